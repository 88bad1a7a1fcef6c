package com.selranor.thehush.entity.ai;

import com.selranor.thehush.util.HushWorldSafety;

import javax.annotation.Nullable;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;

/**
 * Shared utility methods for Hush AI goals: victim validation, illusion and shadow tripwire
 * placement, box/corner checks, ceiling/standable/swimmable checks and shield counters.
 */
public final class HushGoalUtils {

    private HushGoalUtils() {}

    // --- Victim validation ---

    /** True if the player exists, is alive, and isn't in creative or spectator mode. */
    public static boolean isValidVictim(@Nullable Player player) {
        return player != null && player.m_6084_() && !player.m_7500_() && !player.m_5833_();
    }

    /** True if the player is a valid hunt/stalk victim in the given level. */
    public static boolean isValidVictim(@Nullable Player player, net.minecraft.world.level.Level level) {
        // Levels are compared by reference, so a player in another dimension is never a valid
        // victim.
        return isValidVictim(player) && player.m_9236_() == level;
    }

    /** True if the block at {@code pos} carries one of the two accepted illusion base tags. */
    public static boolean isIllusionBase(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos) {
        net.minecraft.world.level.block.state.BlockState s = level.m_8055_(pos);
        return s.m_204336_(net.minecraft.tags.BlockTags.f_13061_)
                || s.m_204336_(net.minecraft.tags.BlockTags.f_13062_);
    }

    // --- Illusion block placement ---

    /** Place an illusion block at the given position with the correct color variant. */
    public static void placeIllusionBlock(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos) {
        // When the config refuses the spot, the position is not read at all. Outside a ServerLevel
        // the call does nothing.
        if (!com.selranor.thehush.config.HushConfig.canPlaceIllusionAt(level, pos)) return;
        com.selranor.thehush.block.IllusionVariant variant = com.selranor.thehush.block.IllusionVariant.get(level, pos);
        if (level instanceof net.minecraft.server.level.ServerLevel serverLevel) {
            // Flag 3 both updates neighbours and sends the change to clients.
            HushWorldSafety.setBlockIfSafe(serverLevel, pos,
                    com.selranor.thehush.init.ModBlocks.ILLUSION_BLOCK.get().m_49966_()
                            .m_61124_(com.selranor.thehush.block.IllusionBlock.VARIANT, variant),
                    3);
        }
    }

    /** Place an illusion block and mark it as a gaslight wall if placement succeeded. */
    public static void placeGaslightWall(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos) {
        if (!com.selranor.thehush.config.HushConfig.canPlaceIllusionAt(level, pos)) return;
        com.selranor.thehush.block.IllusionVariant variant = com.selranor.thehush.block.IllusionVariant.get(level, pos);
        if (level instanceof net.minecraft.server.level.ServerLevel serverLevel) {
            boolean placed = HushWorldSafety.setBlockIfSafe(serverLevel, pos,
                    com.selranor.thehush.init.ModBlocks.ILLUSION_BLOCK.get().m_49966_()
                            .m_61124_(com.selranor.thehush.block.IllusionBlock.VARIANT, variant),
                    3);
            // The wall marker is added only for a block this call actually placed, so a refused
            // placement never marks the existing block.
            if (placed) {
                com.selranor.thehush.block.IllusionBlock.markGaslightWall(serverLevel, pos);
            }
        }
    }

    // --- Shadow tripwire placement ---

    /**
     * True when {@code pos} can host a shadow tripwire.
     *
     * <p>Conditions:
     * <ul>
     *   <li>Target cell is empty.</li>
     *   <li>Target cell light level is at most 4.</li>
     *   <li>Block directly below holds no fluid and has a face-up support.</li>
     * </ul>
     */
    public static boolean isValidShadowTripwireSpot(net.minecraft.world.level.Level level,
                                                    net.minecraft.core.BlockPos pos) {
        // The checks run from cheapest to most specific, and the first failure returns false.
        if (!level.m_46859_(pos)) return false;
        if (level.m_46803_(pos) > 4) return false;
        net.minecraft.core.BlockPos below = pos.m_7495_();
        net.minecraft.world.level.block.state.BlockState belowState = level.m_8055_(below);
        if (!belowState.m_60819_().m_76178_()) return false;
        return belowState.m_60783_(level, below, net.minecraft.core.Direction.UP);
    }

    /** Place a shadow tripwire if the spot is valid AND shadow tripwires are enabled. */
    public static void placeShadowTripwire(net.minecraft.world.level.Level level,
                                           net.minecraft.core.BlockPos pos) {
        // The config switch is checked first, so when tripwires are disabled no block state is
        // read.
        if (!com.selranor.thehush.config.HushConfig.shadowTripwiresEnabled()) return;
        if (!isValidShadowTripwireSpot(level, pos)) return;
        if (level instanceof net.minecraft.server.level.ServerLevel serverLevel) {
            HushWorldSafety.setBlockIfSafe(serverLevel, pos,
                    com.selranor.thehush.init.ModBlocks.HUSH_SHADOW_TRIPWIRE.get().m_49966_(),
                    3);
        }
    }

    // --- Box / corner / collision ---

    /**
     * If exactly one horizontal side of the player's 2-block column is open (no collision at
     * feet and head height), returns the feet-level position of that side; otherwise {@code null}.
     */
    @Nullable
    public static net.minecraft.core.BlockPos findBoxExit(net.minecraft.world.level.Level level, Player player) {
        net.minecraft.core.BlockPos feet = player.m_20183_();
        net.minecraft.core.BlockPos head = feet.m_7494_();

        net.minecraft.core.BlockPos openSide = null;
        int openSides = 0;
        // Only the four horizontal directions are scanned. A side counts as open only if both its
        // feet and head cells have empty collision.
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            net.minecraft.core.BlockPos sideFeet = feet.m_121945_(dir);
            net.minecraft.core.BlockPos sideHead = head.m_121945_(dir);
            boolean feetOpen = level.m_8055_(sideFeet).m_60812_(level, sideFeet).m_83281_();
            boolean headOpen = level.m_8055_(sideHead).m_60812_(level, sideHead).m_83281_();
            if (feetOpen && headOpen) {
                openSides++;
                openSide = sideFeet;
            }
        }
        // openSide holds the last open side found, and it is returned only when it was the sole
        // open one.
        return openSides == 1 ? openSide : null;
    }

    /**
     * True if the player is cornered: at least 3 sides of their 2-block vertical column are
     * solid in the horizontal plane.
     */
    public static boolean isCorneredInBox(net.minecraft.world.level.Level level, Player player) {
        net.minecraft.core.BlockPos feet = player.m_20183_();
        net.minecraft.core.BlockPos head = feet.m_7494_();

        int openCount = 0;
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            net.minecraft.core.BlockPos sideFeet = feet.m_121945_(dir);
            net.minecraft.core.BlockPos sideHead = head.m_121945_(dir);
            boolean feetOpen = level.m_8055_(sideFeet).m_60812_(level, sideFeet).m_83281_();
            boolean headOpen = level.m_8055_(sideHead).m_60812_(level, sideHead).m_83281_();
            if (feetOpen && headOpen) openCount++;
            // Returns early on the second open side. Zero open sides also count as cornered.
            if (openCount > 1) return false; // two or more open sides = not cornered
        }
        return true;
    }

    /** True if the position has a block with a collision shape. */
    public static boolean hasCollisionAt(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos) {
        // This is the inverse of the open-side test used by the box checks.
        return !level.m_8055_(pos).m_60812_(level, pos).m_83281_();
    }

    // --- Ceiling & standable navigation ---

    /** Valid ceiling block: loaded, not air, not in the excluded tag, face-down support and collision. */
    public static boolean isValidCeilingBlock(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos) {
        // Unloaded positions are rejected before any block state is read.
        if (level == null || pos == null || !level.m_46749_(pos)) {
            return false;
        }
        net.minecraft.world.level.block.state.BlockState state = level.m_8055_(pos);
        // Air and blocks in the excluded tag are rejected even if they have a full underside.
        if (state.m_60795_() || state.m_204336_(net.minecraft.tags.BlockTags.f_13035_)) {
            return false;
        }
        if (state.m_60783_(level, pos, Direction.DOWN) && !state.m_60812_(level, pos).m_83281_()) {
            return true;
        }
        return false;
    }

    /** Valid standable spot: open, fluid-free feet and head cells over a solid, dry floor. */
    public static boolean isStandable(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos) {
        return isStandable(level, pos, new net.minecraft.core.BlockPos.MutableBlockPos());
    }

    /** Valid standable spot using an existing mutable — avoids new BlockPos on scoring loops. */
    public static boolean isStandable(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos,
            net.minecraft.core.BlockPos.MutableBlockPos scratch) {
        // scratch is overwritten here, so after the call it holds the floor position or one of the
        // earlier cells.
        if (level == null || pos == null || !level.m_46749_(pos)) {
            return false;
        }
        int px = pos.m_123341_();
        int py = pos.m_123342_();
        int pz = pos.m_123343_();
        scratch.m_122178_(px, py, pz);
        net.minecraft.world.level.block.state.BlockState feetState = level.m_8055_(scratch);
        // The feet cell must be free of both collision and fluid. Waterlogged open blocks fail
        // here.
        if (!feetState.m_60812_(level, scratch).m_83281_() || !feetState.m_60819_().m_76178_()) {
            return false;
        }
        scratch.m_142448_(py + 1);
        net.minecraft.world.level.block.state.BlockState headState = level.m_8055_(scratch);
        if (!headState.m_60812_(level, scratch).m_83281_() || !headState.m_60819_().m_76178_()) {
            return false;
        }
        scratch.m_142448_(py - 1);
        net.minecraft.world.level.block.state.BlockState floorState = level.m_8055_(scratch);
        // A fluid floor is rejected before its support is checked.
        if (!floorState.m_60819_().m_76178_()) {
            return false;
        }
        return !floorState.m_60812_(level, scratch).m_83281_()
                && floorState.m_60783_(level, scratch, Direction.UP);
    }

    /**
     * True if the position holds fluid, or it and the cell above are empty and the cell above
     * reports a fluid.
     */
    public static boolean isSwimmable(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos) {
        return isSwimmable(level, pos, new net.minecraft.core.BlockPos.MutableBlockPos());
    }

    /** True if swimmable using an existing mutable — avoids new BlockPos on scoring loops. */
    public static boolean isSwimmable(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos,
            net.minecraft.core.BlockPos.MutableBlockPos scratch) {
        // Unlike isStandable, this does not check for nulls or whether the chunk is loaded.
        int px = pos.m_123341_();
        int py = pos.m_123342_();
        int pz = pos.m_123343_();
        scratch.m_122178_(px, py, pz);
        // Any fluid in the cell itself is enough, and the air checks below are skipped.
        if (!level.m_8055_(scratch).m_60819_().m_76178_()) return true;
        scratch.m_122178_(px, py, pz);
        if (!level.m_46859_(scratch)) return false;
        scratch.m_142448_(py + 1);
        if (!level.m_46859_(scratch)) return false;
        // Reached only when both this cell and the cell above are air.
        return !level.m_6425_(scratch).m_76178_();
    }

    // --- Shield counter-tactics ---

    /** Break the player's shield block (shield cooldown of 5 seconds) if counter tactics are enabled. */
    public static void breakShieldBlock(Player target) {
        if (!com.selranor.thehush.config.HushConfig.adaptiveCounterTacticsEnabled()) return;
        // A player who is not using a shield is left alone, so no cooldown is applied.
        if (!target.m_21254_()) return;
        // Stop using the item, then put shields on cooldown
        target.m_5810_();
        // 100 ticks is 5 seconds at 20 ticks per second. The cooldown is set on the item type, so
        // every shield the player holds is blocked.
        target.m_36335_().m_41524_(net.minecraft.world.item.Items.f_42740_, 100);
    }
}
