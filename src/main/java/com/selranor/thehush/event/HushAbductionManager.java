/*
 * Picks, carves, tracks and later collapses a small sealed room near a player, and removes a Hush
 * linked to an abduction. findSafeAbductionRoomPos samples random spots and returns the first
 * whose 5x5x5 volume passes isSafeAbductionRoom. carveAbductionRoom checks that volume again, then
 * writes the layout from abductionRoomState. tickAbductionRoomDecay reads the room origin from the
 * player's persistent data under "HushAbductionRoom". Once no survival player is inside and every
 * block is loaded, it clears that key and calls collapseAbductionRoom.
 */
package com.selranor.thehush.event;

import com.selranor.thehush.entity.HushEntity;
import com.selranor.thehush.util.HushWorldSafety;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public final class HushAbductionManager {

    private static final int ABDUCTION_MIN_DISTANCE      = 48;
    private static final int ABDUCTION_RANDOM_DISTANCE   = 96;
    private static final int ABDUCTION_ROOM_MARGIN      = 6;
    private static final int ABDUCTION_ROOM_ATTEMPTS    = 32;

    public BlockPos findSafeAbductionRoomPos(ServerLevel level, ServerPlayer player) {
        int minY = level.m_141937_() + ABDUCTION_ROOM_MARGIN;
        // The top is capped at y=32 and both ends keep a 6-block margin from the build limits. For
        // a world spanning -64 to 320, Y is picked from -58 to 32; a range too narrow for the
        // margins gives null.
        int maxY = Math.min(32, level.m_151558_() - ABDUCTION_ROOM_MARGIN);
        if (maxY < minY) return null;

        for (int attempt = 0; attempt < ABDUCTION_ROOM_ATTEMPTS; attempt++) {
            double randomAngle = level.f_46441_.m_188500_() * Math.PI * 2.0D;
            // nextInt(97) adds 0..96 to the 48-block minimum, so rooms land 48 to 144 blocks from
            // the player horizontally.
            double distance    = ABDUCTION_MIN_DISTANCE + level.f_46441_.m_188503_(ABDUCTION_RANDOM_DISTANCE + 1);

            int targetX = (int) Math.round(player.m_20185_() + Math.cos(randomAngle) * distance);
            int targetZ = (int) Math.round(player.m_20189_() + Math.sin(randomAngle) * distance);
            int targetY = minY + level.f_46441_.m_188503_(maxY - minY + 1);
            BlockPos targetPos = new BlockPos(targetX, targetY, targetZ);

            if (isSafeAbductionRoom(level, targetPos)) {
                return targetPos;
            }
        }
        // Null after 32 failed samples; callers must handle having no room.
        return null;
    }

    private boolean isSafeAbductionRoom(ServerLevel level, BlockPos origin) {
        // Block offsets run -2..2 on x and z and -1..3 on y, so the box ends one past the last
        // offset: -2 to +3 and -1 to +4.
        AABB roomBox = new AABB(
            origin.m_123341_() - 2, origin.m_123342_() - 1, origin.m_123343_() - 2,
            origin.m_123341_() + 3, origin.m_123342_() + 4, origin.m_123343_() + 3
        );
        // Any non-creative, non-spectator player within 4 blocks of the room rejects the spot.
        if (!level.m_6443_(Player.class, roomBox.m_82400_(4.0D),
                player -> !player.m_7500_() && !player.m_5833_()).isEmpty()) {
            return false;
        }
        // All 125 positions must be replaceable; one refusal rejects the whole spot.
        for (int x = -2; x <= 2; x++) {
            for (int y = -1; y <= 3; y++) {
                for (int z = -2; z <= 2; z++) {
                    if (!HushWorldSafety.canReplaceForRoom(level, origin.m_7918_(x, y, z))) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    public boolean carveAbductionRoom(ServerLevel level, BlockPos origin) {
        if (!isSafeAbductionRoom(level, origin)) return false;

        // Original states are kept in write order so a refused write can restore every block
        // already changed; the refused block itself is never added.
        java.util.List<Map.Entry<BlockPos, BlockState>> placed = new java.util.ArrayList<>();
        for (int x = -2; x <= 2; x++) {
            for (int y = -1; y <= 3; y++) {
                for (int z = -2; z <= 2; z++) {
                    BlockPos carvePos  = origin.m_7918_(x, y, z);
                    BlockState original = level.m_8055_(carvePos);
                    BlockState newState = abductionRoomState(x, y, z);
                    // Flag 3 both notifies neighbours and sends the change to clients, both when
                    // carving and when reverting.
                    if (!HushWorldSafety.setBlockIfSafe(level, carvePos, newState, 3)) {
                        for (Map.Entry<BlockPos, BlockState> revert : placed) {
                            level.m_7731_(revert.getKey(), revert.getValue(), 3);
                        }
                        return false;
                    }
                    placed.add(new java.util.AbstractMap.SimpleEntry<>(carvePos, original));
                }
            }
        }
        return true;
    }

    private BlockState abductionRoomState(int x, int y, int z) {
        // Every position on an outer face is shell, leaving a 3x3x3 interior at offsets -1..1 on x
        // and z and 0..2 on y. Inside, the centre column is air at y 0 and 1, and any interior
        // cell not matched below is also air.
        boolean isShell = x == -2 || x == 2 || z == -2 || z == 2 || y == -1 || y == 3;
        if (isShell) return Blocks.f_152589_.m_49966_();
        if (x == 0 && z == 0 && (y == 0 || y == 1)) return Blocks.f_50016_.m_49966_();
        // A lantern state with one boolean property set true sits in the centre of the top
        // interior layer, directly above the air column.
        if (x == 0 && y == 2 && z == 0) return Blocks.f_50682_.m_49966_().m_61124_(LanternBlock.f_153459_, true);
        if ((x == -1 && y == 2 && z == -1) || (x == 1 && y == 2 && z == 1)) return Blocks.f_50033_.m_49966_();
        if ((x == -1 && y == 0 && z == 0) || (x == 0 && y == 0 && z == 1)) return Blocks.f_50088_.m_49966_();
        if (x == 1 && y == 0 && z == -1) return Blocks.f_50310_.m_49966_();
        return Blocks.f_50016_.m_49966_();
    }

    /**
     * A real Hush passed in is discarded directly. With null or an illusion, the first living
     * non-illusion Hush within 64 blocks of the original box is discarded instead.
     */
    public void discardAbductionHush(ServerLevel level, AABB originalAabb, HushEntity hush) {
        if (hush != null && !hush.isIllusion()) {
            hush.m_146870_();
            return;
        }
        var nearbyHushes = level.m_6443_(HushEntity.class, originalAabb.m_82400_(64.0D),
            he -> he.m_6084_() && !he.isIllusion());
        if (!nearbyHushes.isEmpty()) {
            nearbyHushes.get(0).m_146870_();
        }
    }

    public void tickAbductionRoomDecay(ServerPlayer player, ServerLevel level) {
        CompoundTag data  = player.getPersistentData();
        int[]       roomData = data.m_128465_("HushAbductionRoom");
        // A missing key reads as an empty array, so players without a recorded room stop here.
        if (roomData.length < 3) return;

        BlockPos origin   = new BlockPos(roomData[0], roomData[1], roomData[2]);
        AABB     roomBounds = new AABB(
            origin.m_123341_() - 2, origin.m_123342_() - 1, origin.m_123343_() - 2,
            origin.m_123341_() + 3, origin.m_123342_() + 4, origin.m_123343_() + 3
        );
        java.util.List<Player> playersInside = level.m_6443_(Player.class, roomBounds,
            p -> !p.m_7500_() && !p.m_5833_());
        // Unlike the safety check, this box is not inflated: only survival players inside the room
        // itself delay decay.
        if (!playersInside.isEmpty()) return;

        for (int cx = -2; cx <= 2; cx++) {
            for (int cy = -1; cy <= 3; cy++) {
                for (int cz = -2; cz <= 2; cz++) {
                    // If any block is unloaded the method returns with the key kept, so decay is
                    // tried again on a later tick.
                    if (!level.m_46749_(origin.m_7918_(cx, cy, cz))) return;
                }
            }
        }

        // The key is removed before collapsing so the same room is only collapsed once.
        data.m_128473_("HushAbductionRoom");
        collapseAbductionRoom(level, origin);
    }

    private void collapseAbductionRoom(ServerLevel level, BlockPos origin) {
        for (int x = -2; x <= 2; x++) {
            for (int y = -1; y <= 3; y++) {
                for (int z = -2; z <= 2; z++) {
                    BlockPos pos = origin.m_7918_(x, y, z);
                    if (!level.m_46749_(pos)) continue;

                    BlockState existing = level.m_8055_(pos);
                    // Only blocks of the room's own types or air are replaced; anything else now
                    // in the volume is left as it is.
                    boolean isRoomBlock =
                        existing.m_60713_(Blocks.f_152589_) ||
                        existing.m_60713_(Blocks.f_50033_)  ||
                        existing.m_60713_(Blocks.f_50682_)  ||
                        existing.m_60713_(Blocks.f_50310_)  ||
                        existing.m_60713_(Blocks.f_50088_)  ||
                        existing.m_60795_();

                    if (!isRoomBlock) continue;

                    ResourceKey<Level> dim = level.m_46472_();
                    BlockState filler;
                    // The filler depends on the dimension: one block for each of two dimension
                    // keys and a third for every other dimension.
                    if (dim.equals(Level.f_46429_))       filler = Blocks.f_50134_.m_49966_();
                    else if (dim.equals(Level.f_46430_))  filler = Blocks.f_50259_.m_49966_();
                    else                                  filler = Blocks.f_152550_.m_49966_();

                    level.m_7731_(pos, filler, 3);
                    level.m_8767_(ParticleTypes.f_123762_,
                        pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D,
                        2, 0.3D, 0.3D, 0.3D, 0.02D);
                }
            }
        }
    }
}
