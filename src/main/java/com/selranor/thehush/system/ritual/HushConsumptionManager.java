package com.selranor.thehush.system.ritual;

import com.mojang.logging.LogUtils;
import com.selranor.thehush.TheHushMod;
import com.selranor.thehush.event.HushWorldEvents;
import com.selranor.thehush.init.ModSounds;
import com.selranor.thehush.network.HushCameraShakePacket;
import com.selranor.thehush.system.HushAbductionManager;
import com.selranor.thehush.system.HushSanityManager;
import com.selranor.thehush.system.HushWorldOrchestrator;
import com.selranor.thehush.util.AttentionTracker;
import com.selranor.thehush.util.HushAdvancements;
import com.selranor.thehush.util.HushWorldSafety;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Manages "consumption": instead of dying to the ritual, the player is
 * sealed in a carved 5x5x4 pocket at low health, blinded and nauseated,
 * and must sneak near its centre to build escape progress up to
 * {@link #ESCAPE_CHANNEL_TICKS}. On escape the pocket collapses and the
 * player is returned to the altar at reduced health and sanity. On the
 * third consumption the player is instead ejected to their respawn point.
 */
public final class HushConsumptionManager {

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final int MAX_CONSUMPTIONS = 3;
    private static final float CONSUMPTION_SANITY_DEBT = 5.0F;
    private static final int ESCAPE_CHANNEL_TICKS = 100;
    private static final int ROOM_HALF_SIZE = 2;         // 5x5 pocket
    private static final int ROOM_HEIGHT = 3;

    // Fallback pocket search: random spots at a distance from the player.
    private static final int POCKET_MIN_DISTANCE = 12;
    private static final int POCKET_RANDOM_DISTANCE = 24;
    private static final int POCKET_ATTEMPTS = 24;

    private final HushAbductionManager abductionManager;

    public HushConsumptionManager(HushAbductionManager abductionManager) {
        this.abductionManager = abductionManager;
    }

    /**
     * Attempts to consume the player. Returns {@code true} if the
     * pocket was carved or the player was ejected on their final
     * consumption (meaning the ritual should continue without killing
     * them). Returns {@code false} if no pocket could be carved, in
     * which case the normal death path runs.
     */
    public boolean tryConsume(ServerLevel level, ServerPlayer player, HushRitualInstance ritual) {
        // The count goes up by one per call but is stored only when a pocket is actually carved or
        // on the final ejection. A failed carve therefore does not use up a consumption.
        int count = ritual.consumptionCounts.getOrDefault(player.m_20148_(), 0) + 1;
        // With MAX_CONSUMPTIONS at 3, the first and second consumptions carve a pocket and the
        // third ejects. Later calls also eject, because the count only grows.
        if (count >= MAX_CONSUMPTIONS) {
            // Final consumption: no pocket, the player is thrown back to their respawn point.
            ritual.consumptionCounts.put(player.m_20148_(), count);
            // The persistent flag makes the advancement grant happen only once per player, even
            // across several ejections.
            if (!player.getPersistentData().m_128471_("thehush:granted_survived_consumption")) {
                player.getPersistentData().m_128379_("thehush:granted_survived_consumption", true);
                HushAdvancements.grant(player, "survived_consumption");
            }
            ejectPlayer(level, player);
            return true;
        }

        // Find a carve site: prefer the abduction manager's room position,
        // falling back to a random search around the player.
        BlockPos origin = findPocketSite(level, player);
        // Returning false lets the caller run the normal death path. Nothing has been recorded or
        // changed on the player at this point.
        if (origin == null) {
            LOGGER.warn("[TheHush] Consumption pocket: no safe carve site found near {} for {} — death proceeds normally.",
                    player.m_20183_(), player.m_36316_().getName());
            player.m_5661_(Component.m_237113_("§8§oThe dark couldn't find purchase here..."), true);
            return false;
        }
        // The carve re-validates every cell, so even the abduction manager's site can fail here.
        // The consumption count is still untouched.
        if (!carvePocket(level, origin)) {
            LOGGER.warn("[TheHush] Consumption pocket: carve failed at {} for {} — death proceeds normally.",
                    origin, player.m_36316_().getName());
            return false;
        }

        ritual.consumptionCounts.put(player.m_20148_(), count);
        // Apply the sanity cost.
        HushSanityManager.applyRitualSanityDebt(player, CONSUMPTION_SANITY_DEBT);
        // Attention is raised by 10 and capped at 100 before scaling. For example, 95 gives a
        // target of 100 and 40 gives 50.
        AttentionTracker.setAttention(player, HushWorldOrchestrator.scaleAttentionGain(player, AttentionTracker.getAttention(player), Math.min(100, AttentionTracker.getAttention(player) + 10)));
        // Clear fire, poison and wither, drop to low health, then blind and nauseate.
        player.m_20095_();
        player.m_21195_(MobEffects.f_19614_);
        player.m_21195_(MobEffects.f_19615_);
        // Fire, poison and wither are cleared before health drops to 4, so nothing ticks the
        // player further down while sealed.
        player.m_21153_(4.0F);
        // Blindness lasts 60 ticks and nausea 100 ticks, both at amplifier 0, with no ambient
        // flag, no particles and no icon.
        player.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 60, 0, false, false, false));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19604_, 100, 0, false, false, false));
        // Teleport into the pocket.
        player.m_6021_(origin.m_123341_() + 0.5, origin.m_123342_() + 1.0, origin.m_123343_() + 0.5);
        // Velocity is zeroed so momentum from before the teleport does not carry into the pocket.
        player.m_20334_(0.0, 0.0, 0.0);
        // The room and return position are what tickConsumptionPocket and completeEscape read
        // back. Escape lands the player one block above the altar position.
        player.getPersistentData().m_128385_("thehush:consumption_room", new int[]{origin.m_123341_(), origin.m_123342_(), origin.m_123343_()});
        player.getPersistentData().m_128385_("thehush:consumption_return", new int[]{ritual.altarPos.m_122646_().m_123341_(), ritual.altarPos.m_122646_().m_123342_(), ritual.altarPos.m_122646_().m_123343_()});
        player.getPersistentData().m_128405_("thehush:consumption_progress", 0);
        TheHushMod.NETWORK.send(
                PacketDistributor.PLAYER.with(() -> player),
                new HushCameraShakePacket(20));
        // Ambient feedback.
        level.m_5594_(null, origin, (SoundEvent) ModSounds.HUSH_CAVE_BREATH.get(), SoundSource.PLAYERS, 0.8F, 0.5F);
        player.m_5661_(Component.m_237115_("message.thehush.soul_flame_break_free").m_130944_(new ChatFormatting[]{ChatFormatting.GOLD, ChatFormatting.ITALIC}), true);
        return true;
    }

    /**
     * Finds a 5x5x4 carve site: the abduction manager's safe room position
     * is tried first, then random spots around the player within 16 blocks
     * of their height. Every cell of a fallback site must be replaceable.
     */
    @Nullable
    private BlockPos findPocketSite(ServerLevel level, ServerPlayer player) {
        // This site is not checked with isSiteClear here, because carvePocket validates it anyway.
        BlockPos abductionRoom = abductionManager.findSafeAbductionRoomPos(level, player);
        if (abductionRoom != null) {
            return abductionRoom;
        }
        // Pocket-specific search, kept inside the build height.
        int minY = Math.max(level.m_141937_() + 4, player.m_146904_() - 16);
        int maxY = Math.min(level.m_5736_() - 4, player.m_146904_() + 16);
        // An empty height band, for example when the player is far outside both clamps, skips the
        // search entirely.
        if (maxY < minY) {
            return null;
        }
        for (int attempt = 0; attempt < POCKET_ATTEMPTS; attempt++) {
            double angle = level.f_46441_.m_188500_() * Math.PI * 2.0D;
            // nextInt(25) gives 0 to 24, so the distance is 12 to 36 blocks inclusive.
            double dist = POCKET_MIN_DISTANCE + level.f_46441_.m_188503_(POCKET_RANDOM_DISTANCE + 1);
            int x = (int) Math.round(player.m_20185_() + Math.cos(angle) * dist);
            int z = (int) Math.round(player.m_20189_() + Math.sin(angle) * dist);
            // The +1 makes maxY reachable. With minY 10 and maxY 42, y falls anywhere from 10 to
            // 42.
            int y = minY + level.f_46441_.m_188503_(maxY - minY + 1);
            BlockPos candidate = new BlockPos(x, y, z);
            // Only the origin is tested against the world border. The full 5x5x4 volume must be
            // replaceable.
            if (level.m_6857_().m_61937_(candidate) && isSiteClear(level, candidate)) {
                return candidate;
            }
        }
        return null;
    }

    /** Every cell of the 5x5x4 carve volume must be safe for the pocket to replace. */
    private boolean isSiteClear(ServerLevel level, BlockPos origin) {
        // dy runs 0 to ROOM_HEIGHT inclusive, giving 4 layers: 5*5*4 = 100 cells.
        for (int dx = -ROOM_HALF_SIZE; dx <= ROOM_HALF_SIZE; dx++) {
            for (int dz = -ROOM_HALF_SIZE; dz <= ROOM_HALF_SIZE; dz++) {
                for (int dy = 0; dy <= ROOM_HEIGHT; dy++) {
                    if (!HushWorldSafety.canReplaceForRoom(level, origin.m_7918_(dx, dy, dz))) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /** Carves a 5x5x4 hollow pocket with a solid shell for walls, floor and ceiling. */
    private boolean carvePocket(ServerLevel level, BlockPos origin) {
        // Validate the entire volume up front so the carve aborts before
        // the player is committed and the caller's death path runs cleanly.
        for (int dx = -ROOM_HALF_SIZE; dx <= ROOM_HALF_SIZE; dx++) {
            for (int dz = -ROOM_HALF_SIZE; dz <= ROOM_HALF_SIZE; dz++) {
                for (int dy = 0; dy <= ROOM_HEIGHT; dy++) {
                    if (!HushWorldSafety.canReplaceForRoom(level, origin.m_7918_(dx, dy, dz))) {
                        return false;
                    }
                }
            }
        }
        // Nothing is written until the whole volume has passed validation.
        for (int dx = -ROOM_HALF_SIZE; dx <= ROOM_HALF_SIZE; dx++) {
            for (int dz = -ROOM_HALF_SIZE; dz <= ROOM_HALF_SIZE; dz++) {
                for (int dy = 0; dy <= ROOM_HEIGHT; dy++) {
                    BlockPos p = origin.m_7918_(dx, dy, dz);
                    // The shell is the floor (dy 0), the ceiling (dy 3) and the outer ring (|dx|
                    // or |dz| of 2). That leaves a 3x3x2 interior of 18 air cells.
                    boolean shell = dy == 0 || dy == ROOM_HEIGHT
                            || Math.abs(dx) == ROOM_HALF_SIZE || Math.abs(dz) == ROOM_HALF_SIZE;
                    // Each shell cell independently has a 30% chance of the first block and is
                    // otherwise the second.
                    BlockState state = shell
                            ? (level.f_46441_.m_188501_() < 0.3F
                                    ? Blocks.f_152594_.m_49966_()
                                    : Blocks.f_152589_.m_49966_())
                            : Blocks.f_50627_.m_49966_(); // Air interior
                    // Flag 3 both updates neighbours and sends the change to clients.
                    HushWorldSafety.setBlockIfSafe(level, p, state, 3);
                }
            }
        }
        // A chest facing east beside the centre.
        BlockPos niche = origin.m_7918_(1, 1, 0);
        HushWorldSafety.setBlockIfSafe(level, niche, Blocks.f_50087_.m_49966_().m_61124_(ChestBlock.f_51478_, Direction.EAST), 3);
        // A single lit candle at the centre.
        HushWorldSafety.setBlockIfSafe(level, origin.m_7494_(), Blocks.f_152482_.m_49966_().m_61124_(CandleBlock.f_152791_, true), 3);
        // Scatter particles through the pocket.
        for (int i = 0; i < 16; i++) {
            // Offsets of ±1.5 horizontally and 1 to 2.5 vertically keep the particles within the
            // interior.
            double px = origin.m_123341_() + (level.f_46441_.m_188500_() * 3.0D - 1.5D);
            double py = origin.m_123342_() + 1.0D + level.f_46441_.m_188500_() * 1.5D;
            double pz = origin.m_123343_() + (level.f_46441_.m_188500_() * 3.0D - 1.5D);
            level.m_8767_(ParticleTypes.f_123746_, px, py, pz, 1, 0.0D, 0.02D, 0.0D, 0.01D);
        }
        return true;
    }

    /**
     * Called periodically for a player sealed in a consumption pocket.
     * Sneaking near the centre accumulates escape progress; being away
     * from it or not sneaking drains it. On full escape progress the
     * pocket collapses and the player is sent to their return point.
     */
    public void tickConsumptionPocket(ServerPlayer player, ServerLevel level) {
        int[] room = player.getPersistentData().m_128465_("thehush:consumption_room");
        // With no room recorded, the array has fewer than 3 entries and the tick does nothing.
        if (room.length < 3) {
            return;
        }
        BlockPos origin = new BlockPos(room[0], room[1], room[2]);
        // Distance is measured from the origin's block centre, while the player's feet sit at y+1.
        // The minimum is therefore 0.25, and standing 1.5 blocks off-centre gives 2.25+0.25 = 2.5.
        double distSq = player.m_20275_(origin.m_123341_() + 0.5D, origin.m_123342_() + 0.5D, origin.m_123343_() + 0.5D);
        // 4.0 is a radius of 2 blocks, squared.
        boolean inside = distSq <= 4.0D;
        int progress = player.getPersistentData().m_128451_("thehush:consumption_progress");
        if (inside && player.m_6144_()) {
            // Each qualifying call adds 20, so five consecutive sneaking calls reach 100. The real
            // time this takes depends on how often the caller runs this.
            progress += 20;
            player.getPersistentData().m_128405_("thehush:consumption_progress", progress);
            // Escape channel effect.
            level.m_8767_(ParticleTypes.f_123745_, origin.m_123341_() + 0.5D, origin.m_123342_() + 0.5D, origin.m_123343_() + 0.5D, 6, 0.2D, 0.2D, 0.2D, 0.02D);
            if (progress >= ESCAPE_CHANNEL_TICKS) {
                completeEscape(level, player, origin);
            }
        } else {
            // Not sneaking near the centre, progress drains.
            progress = Math.max(0, progress - 10);
            player.getPersistentData().m_128405_("thehush:consumption_progress", progress);
        }
    }

    private void completeEscape(ServerLevel level, ServerPlayer player, BlockPos origin) {
        // The room tag is removed first so later ticks return early.
        player.getPersistentData().m_128473_("thehush:consumption_room");
        player.getPersistentData().m_128473_("thehush:consumption_progress");
        player.m_21195_(MobEffects.f_19610_);
        player.m_21195_(MobEffects.f_19604_);
        // The return position is read before its tag is removed.
        int[] returnPos = player.getPersistentData().m_128465_("thehush:consumption_return");
        player.getPersistentData().m_128473_("thehush:consumption_return");
        BlockPos returnTo = returnPos.length >= 3
                ? new BlockPos(returnPos[0], returnPos[1], returnPos[2])
                : origin;
        player.m_6021_(returnTo.m_123341_() + 0.5D, returnTo.m_123342_() + 1.0D, returnTo.m_123343_() + 0.5D);
        // 40% of max health, never below 1. A max of 20 gives 8.
        player.m_21153_(Math.max(1.0F, player.m_21233_() * 0.4F)); // 40% max health — alive but shaken.
        HushWorldEvents events = HushWorldEvents.getInstance();
        // If the world events instance is absent, sanity is left unchanged.
        if (events != null) {
            float target = HushSanityManager.effectiveMaxSanity(player.m_20148_()) * 0.4F;
            events.getSanityManager().setSanity(player.m_20148_(), target);
        }
        // The player is already teleported out, so collapsing behind them does not fill the space
        // they stand in.
        level.m_5594_(null, origin, SoundEvents.f_12275_, SoundSource.PLAYERS, 0.8F, 1.2F);
        // Collapse the pocket behind them.
        collapsePocket(level, origin);
    }

    private void collapsePocket(ServerLevel level, BlockPos origin) {
        for (int dx = -ROOM_HALF_SIZE; dx <= ROOM_HALF_SIZE; dx++) {
            for (int dz = -ROOM_HALF_SIZE; dz <= ROOM_HALF_SIZE; dz++) {
                for (int dy = 0; dy <= ROOM_HEIGHT; dy++) {
                    BlockPos p = origin.m_7918_(dx, dy, dz);
                    // Cells failing the m_46749_ check are skipped entirely and stay as carved.
                    if (level.m_46749_(p)) {
                        // Break unprotected block entities with drops before filling the cell.
                        if (level.m_8055_(p).m_155947_() && !HushWorldSafety.isBlockProtected(level, p)) {
                            level.m_46961_(p, true);
                        }
                        // The whole volume, interior included, becomes solid.
                        HushWorldSafety.setBlockIfSafe(level, p, Blocks.f_152550_.m_49966_(), 3);
                        level.m_8767_(ParticleTypes.f_123762_, p.m_123341_() + 0.5D, p.m_123342_() + 0.5D, p.m_123343_() + 0.5D, 2, 0.3D, 0.3D, 0.3D, 0.02D);
                    }
                }
            }
        }
    }

    private void ejectPlayer(ServerLevel level, ServerPlayer player) {
        // Clearing the pocket tags stops tickConsumptionPocket from acting on a stale room.
        player.getPersistentData().m_128473_("thehush:consumption_room");
        player.getPersistentData().m_128473_("thehush:consumption_progress");
        player.getPersistentData().m_128473_("thehush:consumption_return");
        player.m_21219_();
        // Return to the player's own respawn point (where they'd normally
        // come back from death) rather than always dropping at world spawn.
        BlockPos bed = player.m_8961_();
        // The respawn level is looked up only when both the position and dimension are set.
        // Otherwise, or when the respawn point has no spot to stand, the current level's
        // m_220360_ position is used.
        ServerLevel bedLevel = bed != null && player.m_8963_() != null
                ? level.m_7654_().m_129880_(player.m_8963_())
                : null;
        Vec3 standAt = bedLevel != null && bed != null
                ? Player.m_36130_(bedLevel, bed, player.m_8962_(), player.m_8964_(), true).orElse(null)
                : null;
        if (standAt != null) {
            player.m_8999_(bedLevel, standAt.f_82479_, standAt.f_82480_, standAt.f_82481_, player.m_146908_(), player.m_146909_());
        } else {
            player.m_6021_(level.m_220360_().m_123341_() + 0.5D, level.m_220360_().m_123342_(), level.m_220360_().m_123343_() + 0.5D);
        }
        // 50% of max health, never below 1. A max of 20 gives 10.
        player.m_21153_(Math.max(1.0F, player.m_21233_() * 0.5F));
        player.m_240418_(Component.m_237113_("§4§lYou are lost to the dark.§r"), false);
    }
}
