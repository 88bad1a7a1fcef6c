package com.selranor.thehush.entity.ai.sabotage;

import com.selranor.thehush.config.HushConfig;
import com.selranor.thehush.entity.HushEntity;
import com.selranor.thehush.entity.ai.HushBaseGoal;
import com.selranor.thehush.entity.ai.HushGoalUtils;

import java.util.EnumSet;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.CampfireBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Ambient theft goal: picks a furnace output or campfire item near the entity, walks to it unseen,
 * and removes one stack.
 */
public class HushWorldStealGoal extends HushBaseGoal {

    private static final int   SCAN_RADIUS     = 6;
    /**
     * Grid is 13*5*13 = 845 cells, so a full sweep at 150 per call takes 6 calls.
     */
    private static final int   SCAN_SAMPLES_PER_TICK = 150;
    private static final double REACH_SQR      = 6.25; // 2.5 blocks
    private static final int   SWING_TICKS     = 12;
    private static final int   MAX_ACTIVE_TICKS = 100;
    private static final int   COOLDOWN_SUCCESS = 800;  // 40s minimum after a successful steal
    private static final int   COOLDOWN_FAIL    = 160;  // 8s on no-target or timeout
    @Nullable private BlockPos    stealTarget;
    @Nullable private Player      stealFromPlayer;
    private int swingTimer  = 0;
    private int activeTicks = 0;

    // Incremental scan state — spreads scanning across ticks to avoid per-tick lag spikes
    private int    stealScanCursor = 0;
    private boolean stealScanActive = false;
    @Nullable private BlockPos stealScanBest;
    private double stealScanBestScore = Double.NEGATIVE_INFINITY;

    public HushWorldStealGoal(HushEntity hush) {
        super(hush, EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        setCooldown(200); // 10s before the first steal
    }

    @Override
    public boolean m_8036_() {
        if (hush.m_9236_() == null)                  return false;
        if (tickCooldown())                        return false;
        if (!HushConfig.canStealFromFurnaces())    return false;
        if (isHuntingOrEnraged())                  return false;
        // Requires attention of at least 50.
        if (hush.getAttentionLevel() < 50)         return false;
        if (!isAvailable())                        return false;

        Player player = getValidTarget();
        if (player == null) return false;

        // Must be unobserved — ambient sabotage, not a spectacle
        if (!isUnobserved(player, 12.0)) return false;

        // Drive the incremental scan; returns null until the full grid has been sampled
        BlockPos scanResult = tickStealTargetScan(player);
        // Once the sweep completes stealScanActive is false and scanResult holds the best spot or
        // null.
        if (stealScanActive) return false; // still mid-scan, try again next tick
        // A full sweep with nothing stealable sets the 160 tick failure cooldown.
        if (scanResult == null) { setCooldown(COOLDOWN_FAIL); return false; }
        stealTarget     = scanResult;
        stealFromPlayer = player;
        return true;
    }

    @Override
    public boolean m_8045_() {
        if (hush.m_9236_() == null || stealTarget == null) return false;
        if (isHuntingOrEnraged())                        return false;
        if (!isAvailable())                              return false;
        // The victim is revalidated every tick, not just at start.
        if (!HushGoalUtils.isValidVictim(stealFromPlayer, hush.m_9236_())) return false;
        // Must be unobserved for the ENTIRE reach/swing sequence — not just at start.
        // If the player turns or moves into LOS mid-approach, abort immediately.
        if (!isUnobserved(stealFromPlayer, 12.0)) return false;
        // Hard wall-clock cap so a stuck nav-target can't run forever
        if (activeTicks >= MAX_ACTIVE_TICKS) return false;
        // Ends as soon as the block empties, including when a player takes the item first.
        return hasStealableItem(stealTarget);
    }

    @Override
    public void m_8056_() {
        swingTimer  = 0;
        activeTicks = 0;
        moveToTarget();
    }

    @Override
    public void m_8037_() {
        if (hush.m_9236_() == null || stealTarget == null) return;
        activeTicks++;

        // Face the target block
        hush.m_21563_().m_24950_(stealTarget.m_123341_() + 0.5, stealTarget.m_123342_() + 0.5,
            stealTarget.m_123343_() + 0.5, 30.0F, 30.0F);

        double distSqr = hush.m_20275_(stealTarget.m_123341_() + 0.5, stealTarget.m_123342_() + 0.5,
            stealTarget.m_123343_() + 0.5);

        if (distSqr <= REACH_SQR) {
            // Close enough — stop and do a reach-animation swing
            hush.m_21573_().m_26573_();
            // Needs 12 consecutive ticks within reach; stepping out resets the count.
            swingTimer++;
            if (swingTimer >= SWING_TICKS) {
                boolean stole = performSteal(stealTarget);
                setCooldown(stole ? COOLDOWN_SUCCESS : COOLDOWN_FAIL);
                // Clearing the target makes canContinueToUse false at the next check.
                stealTarget = null; // end goal after performSteal regardless
            }
        } else {
            // Approach — reset swing and keep moving
            swingTimer = 0;
            // Repaths every 15 ticks or whenever navigation has stopped.
            if (hush.f_19797_ % 15 == 0 || !hush.m_21573_().m_26572_()) moveToTarget();
        }
    }

    @Override
    public void m_8041_() {
        // stealTarget is still set only when performSteal never ran, so a finished steal keeps the
        // cooldown set at line 382.
        boolean timedOut = activeTicks >= MAX_ACTIVE_TICKS && stealTarget != null;
        stealTarget     = null;
        stealFromPlayer = null;
        swingTimer      = 0;
        activeTicks     = 0;
        hush.m_21573_().m_26573_();
        // If we timed out without completing a steal, enforce the short failure cooldown
        // so the goal doesn't spin-start immediately at a structurally unreachable target.
        if (timedOut && getCooldown() < COOLDOWN_FAIL) {
            setCooldown(COOLDOWN_FAIL);
        }
    }

    private void moveToTarget() {
        tryMoveToBlock(stealTarget, 1.0);
    }

    @Nullable
    private BlockPos tickStealTargetScan(Player player) {
        BlockPos center = hush.m_20183_();
        int sizeX = SCAN_RADIUS * 2 + 1;
        int sizeY = 5;
        int sizeZ = SCAN_RADIUS * 2 + 1;
        int total = sizeX * sizeY * sizeZ;
        if (!stealScanActive) {
            stealScanActive    = true;
            stealScanCursor    = 0;
            stealScanBest      = null;
            stealScanBestScore = Double.NEGATIVE_INFINITY;
        }
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int sampled = 0;
        while (sampled < SCAN_SAMPLES_PER_TICK && stealScanCursor < total) {
            int idx = stealScanCursor;
            int x   = (idx / (sizeY * sizeZ)) - SCAN_RADIUS;
            int rem = idx % (sizeY * sizeZ);
            // Vertical range is -2..2 around the entity.
            int y   = (rem / sizeZ) - 2;
            int z   = (rem % sizeZ) - SCAN_RADIUS;
            stealScanCursor++;
            sampled++;
            pos.m_122178_(center.m_123341_() + x, center.m_123342_() + y, center.m_123343_() + z);
            // Skip unloaded chunks
            if (!hush.m_9236_().m_46749_(pos)) continue;
            if (!hasStealableItem(pos))      continue;
            boolean hidden = hush.isSpotHiddenFrom(player, pos);
            // Hidden +18, visible -8, minus distance. The farthest cell is sqrt(76) ≈ 8.7 blocks,
            // so any hidden spot (≥ 9.3) beats any visible one (≤ -8). Ties keep the earlier cell.
            double score   = (hidden ? 18.0 : -8.0) - Math.sqrt(center.m_123331_(pos));
            if (score > stealScanBestScore) {
                stealScanBestScore = score;
                // Copied because pos is reused for every sample.
                stealScanBest      = pos.m_7949_();
            }
        }
        if (stealScanCursor >= total) {
            stealScanActive = false;
            return stealScanBest;
        }
        return null;
    }

    /** Returns true when the block at pos holds an item Hush can steal. */
    private boolean hasStealableItem(BlockPos pos) {
        // Never target unloaded chunks
        if (!hush.m_9236_().m_46749_(pos)) return false;
        BlockState blockState = hush.m_9236_().m_8055_(pos);
        // AbstractFurnaceBlock covers FurnaceBlock, BlastFurnaceBlock, and SmokerBlock
        if (blockState.m_60734_() instanceof AbstractFurnaceBlock &&
                hush.m_9236_().m_7702_(pos) instanceof AbstractFurnaceBlockEntity furnace) {
            // Only slot 2, the result slot, counts; input and fuel are ignored.
            return !furnace.m_8020_(2).m_41619_();
        }
        // Campfires: check if any slot has items
        if (blockState.m_204336_(BlockTags.f_13087_) &&
                hush.m_9236_().m_7702_(pos) instanceof CampfireBlockEntity campfire) {
            NonNullList<ItemStack> items = campfire.m_59065_();
            for (int i = 0; i < items.size(); i++) {
                if (!items.get(i).m_41619_()) return true;
            }
            return false;
        }
        return false;
    }

    /** Performs the actual extraction. Returns true if an item was stolen, false if already empty. */
    private boolean performSteal(BlockPos pos) {
        // Skip if the chunk is no longer loaded
        if (!hush.m_9236_().m_46749_(pos)) return false;
        hush.triggerHushAnimation("steal");
        BlockState blockState = hush.m_9236_().m_8055_(pos);
        // Stolen items are attributed to the targeted player, if any
        UUID owner = (stealFromPlayer != null)
            ? stealFromPlayer.m_20148_()
            : null;
        boolean stole = false;
        if (blockState.m_60734_() instanceof AbstractFurnaceBlock && hush.m_9236_().m_7702_(pos) instanceof AbstractFurnaceBlockEntity furnace) {
            ItemStack result = furnace.m_8020_(2);
            if (!result.m_41619_()) {
                // A copy is stashed before the slot is emptied.
                hush.stashStolenItem(result.m_41777_(), owner);
                furnace.m_6836_(2, ItemStack.f_41583_);
                furnace.m_6596_();
                // Flag 3 updates neighbours and sends the change to clients.
                hush.m_9236_().m_7260_(pos, blockState, blockState, 3);
                stole = true;
            }
        } else if (blockState.m_204336_(BlockTags.f_13087_) && hush.m_9236_().m_7702_(pos) instanceof CampfireBlockEntity campfire) {
            // Campfires hold up to 4 items simultaneously — steal the first occupied slot
            CompoundTag tag = campfire.m_187480_();
            // Only index i is zeroed; the length checks cover arrays shorter than the item list.
            int[] cookingTimes      = tag.m_128465_("CookingTimes");
            int[] cookingTotalTimes = tag.m_128465_("CookingTotalTimes");
            NonNullList<ItemStack> campfireItems = campfire.m_59065_();
            for (int i = 0; i < campfireItems.size(); i++) {
                if (!campfireItems.get(i).m_41619_()) {
                    hush.stashStolenItem(campfireItems.get(i).m_41777_(), owner);
                    if (cookingTimes.length > i)      cookingTimes[i]      = 0;
                    if (cookingTotalTimes.length > i) cookingTotalTimes[i] = 0;
                    tag.m_128385_("CookingTimes",      cookingTimes);
                    tag.m_128385_("CookingTotalTimes", cookingTotalTimes);
                    campfire.m_142466_(tag);
                    // Clear the slot after loading, since the saved tag still holds the item
                    campfireItems.set(i, ItemStack.f_41583_);
                    campfire.m_6596_();
                    hush.m_9236_().m_7260_(pos, blockState, blockState, 3);
                    stole = true;
                    break;
                }
            }
        }
        if (stole) {
            // Sound plays only when something was taken.
            hush.m_9236_().m_5594_(null, hush.m_20183_(), SoundEvents.f_12019_, SoundSource.HOSTILE, 0.3F, 0.5F);
        }
        return stole;
    }
}
