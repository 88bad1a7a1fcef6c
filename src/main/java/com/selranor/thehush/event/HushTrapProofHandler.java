/*
 * Keeps a Hush from being walled in, in two ways. Before a block is placed near a real Hush, the
 * placement is cancelled if it lands on the Hush's key positions or the Hush is already mostly
 * enclosed. Each tick, a Hush that has a stalk target counts how long it stays within a small
 * distance of a stored position while enclosed or motionless, and after 60 such ticks it
 * temporarily clears nearby breakable blocks and forces a reposition run. The handlers are
 * instance methods sharing a per-entity stuck map and one scratch position.
 */
package com.selranor.thehush.event;

import com.selranor.thehush.config.HushConfig;
import com.selranor.thehush.entity.HushEntity;
import com.selranor.thehush.init.ModSounds;
import com.selranor.thehush.system.HushBlockRestoreManager;
import com.selranor.thehush.util.HushWorldSafety;

import java.util.Collections;
import java.util.List;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class HushTrapProofHandler {

    /**
     * Moving more than 0.75 from the stored position restarts the count, while 0.0004 is compared
     * with a squared motion value, i.e. 0.02 before squaring.
     */
    private static final double STUCK_RESET_DISTANCE = 0.75;
    private static final double STUCK_MOTION_SQR = 0.0004;

    /**
     * Ten offsets: the six face neighbours plus four horizontal ones a level higher; five or more
     * solid hits counts as enclosed.
     */
    private static final int[][] NEIGHBOUR_OFFSETS = {
            {0, 0, -1}, {0, 0, 1}, {1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0},
            {0, 1, -1}, {0, 1, 1}, {1, 1, 0}, {-1, 1, 0}
    };

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onBlockPlace(BlockEvent.EntityPlaceEvent event) {
        if (!HushConfig.canBreakBlocks()) return;
        if (!(event.getLevel() instanceof ServerLevel level)) return;

        if (event.getEntity() instanceof Player player) {
            // Placements by players for whom either check holds are ignored, while non-player
            // placers are still filtered.
            if (player.m_7500_() || player.m_5833_()) return;
        }

        BlockPos pos = event.getPos();
        // A missing world-events instance is treated like an empty dimension.
        List<HushEntity> dimensionHushes = HushWorldEvents.getInstance() != null
                ? HushWorldEvents.getInstance().getHushesInDimension(level.m_46472_())
                : Collections.emptyList();
        if (dimensionHushes.isEmpty()) return;

        // Squared distance, so only a Hush within 3 blocks of the block's centre is considered.
        double radiusSq = 9.0;
        for (HushEntity hush : dimensionHushes) {
            if (hush.isIllusion()) continue;
            if (hush.m_20275_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5) > radiusSq)
                continue;

            BlockPos hushPos = hush.m_20183_();
            if (pos.equals(hushPos) || pos.equals(hushPos.m_7494_()) || pos.equals(hushPos.m_6630_(2))) {
                event.setCanceled(true);
                if (event.getEntity() instanceof Player placer) {
                    // The placer takes 3.0 damage attributed to the Hush before being chased, and
                    // the return means the first matching Hush decides the outcome.
                    placer.m_6469_(level.m_269111_().m_269104_(hush, hush), 3.0f);
                    hush.startRepositionRunForced(placer);
                }
                return;
            }

            // Block placed nearby — refuse it if the Hush is already mostly enclosed
            if (countSolidNeighbours(level, hushPos) >= 5) {
                event.setCanceled(true);
                if (event.getEntity() instanceof Player placer) {
                    hush.startRepositionRunForced(placer);
                }
            }
        }
    }

    /**
     * Weak keys keep entries from holding unloaded or removed entities alive.
     */
    private final WeakHashMap<HushEntity, StuckData> stuckMap = new WeakHashMap<>();

    @SubscribeEvent
    public void onEntityUpdate(LivingEvent.LivingTickEvent event) {
        if (!(event.getEntity() instanceof HushEntity hush)) return;
        if (hush.isIllusion()) {
            stuckMap.remove(hush);
            return;
        }
        if (!(hush.m_9236_() instanceof ServerLevel level)) return;

        Player target = hush.getPreferredStalkTarget();
        if (target == null) {
            stuckMap.remove(hush);
            return;
        }

        // A Hush's first tick records its current position as the baseline.
        StuckData data = stuckMap.computeIfAbsent(hush, k -> new StuckData(hush.m_20182_()));
        double moved = hush.m_20182_().m_82554_(data.lastPos);

        // For example, drifting 0.5 keeps counting, while a 1.0 move resets the baseline and
        // count.
        if (moved > STUCK_RESET_DISTANCE) {
            data.reset(hush.m_20182_());
            return;
        }

        if (shouldTrackStuck(level, hush)) {
            data.stuckTicks++;
            if (data.stuckTicks >= 60) {
                // The reset comes first, so another escape needs a fresh 60 qualifying ticks.
                data.reset(hush.m_20182_());
                escapeFromTrap(hush);
            }
        } else {
            data.reset(hush.m_20182_());
        }
    }

    private void escapeFromTrap(HushEntity hush) {
        if (!(hush.m_9236_() instanceof ServerLevel level)) return;
        if (hush.isIllusion()) return;

        BlockPos center = hush.m_20183_();
        // Low motion alone can trigger tracking, so the escape re-checks that the Hush really is
        // boxed in.
        boolean boxedIn = isActuallyTrapped(level, hush) || countSolidNeighbours(level, center) >= 5;
        if (!boxedIn) return;

        if (HushConfig.canBreakBlocks()) {
            // Covers the 3×4×3 box from one below to two above the Hush, 36 positions, swapping
            // only permitted blocks through the restore manager.
            for (BlockPos pos : BlockPos.m_121940_(
                    center.m_7918_(-1, -1, -1), center.m_7918_(1, 2, 1))) {
                BlockState state = level.m_8055_(pos);
                if (canClearTrapBlock(level, pos, state)) {
                    HushBlockRestoreManager.replaceTemporarily(level, pos, state,
                            Blocks.f_50016_.m_49966_());
                }
            }
        }

        // Always attempt escape movement — even if no block was cleared
        Player escapeTo = hush.getPreferredStalkTarget();
        if (escapeTo != null) {
            hush.startRepositionRunForced(escapeTo);
        }

        // Theatrical escape effect
        hush.m_5496_(ModSounds.HUSH_CLICK.get(), 1.0f,
                0.75f + hush.m_217043_().m_188501_() * 0.1f);
        level.m_8767_(ParticleTypes.f_123762_,
                hush.m_20185_(), hush.m_20186_() + 1.0, hush.m_20189_(),
                25, 0.4, 0.5, 0.4, 0.02);
    }

    private boolean isActuallyTrapped(ServerLevel level, HushEntity hush) {
        // Negates the level's check on the Hush's bounding box.
        return !level.m_45756_(hush, hush.m_20191_());
    }

    /**
     * Any one of the three conditions counts the tick as stuck.
     */
    private boolean shouldTrackStuck(ServerLevel level, HushEntity hush) {
        if (isActuallyTrapped(level, hush)) return true;
        if (countSolidNeighbours(level, hush.m_20183_()) >= 5) return true;
        return hush.m_20184_().m_165925_() <= STUCK_MOTION_SQR;
    }

    /**
     * Returns 0 to 10 and reuses the shared mutable position, so each call overwrites it.
     */
    private int countSolidNeighbours(ServerLevel level, BlockPos pos) {
        int count = 0;
        int ox = pos.m_123341_();
        int oy = pos.m_123342_();
        int oz = pos.m_123343_();
        for (int[] off : NEIGHBOUR_OFFSETS) {
            mutablePos.m_122178_(ox + off[0], oy + off[1], oz + off[2]);
            if (isSolidCollision(level, mutablePos)) count++;
        }
        return count;
    }

    private final BlockPos.MutableBlockPos mutablePos = new BlockPos.MutableBlockPos();

    private boolean canClearTrapBlock(ServerLevel level, BlockPos pos, BlockState state) {
        return HushWorldSafety.canBreakBlock(level, pos, state);
    }

    private boolean isSolidCollision(ServerLevel level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        // All three conditions on the state and its shape at this position must hold for a solid
        // hit.
        return !state.m_60795_()
                && state.m_60819_().m_76178_()
                && !state.m_60812_(level, pos).m_83281_();
    }

    /**
     * Holds the baseline position and the count of consecutive stuck ticks for one Hush.
     */
    private static class StuckData {
        Vec3 lastPos;
        int stuckTicks;

        StuckData(Vec3 pos) {
            this.lastPos = pos;
            this.stuckTicks = 0;
        }

        void reset(Vec3 pos) {
            this.lastPos = pos;
            this.stuckTicks = 0;
        }
    }
}
