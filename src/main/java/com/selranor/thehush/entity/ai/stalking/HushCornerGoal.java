/*
 * Closes in on a player who is hemmed in: with attention of at least 60 and a valid target within
 * 18 blocks, it needs five or more of the eight surrounding columns to be blocked. It then stares
 * at the player for up to 80 ticks and re-paths every 10 ticks. It continues while the player
 * stays within 22 blocks and the Hush is not hunting or enraged; stopping cleans up and sets a
 * 140-tick cooldown.
 */
package com.selranor.thehush.entity.ai.stalking;

import com.selranor.thehush.entity.HushEntity;
import com.selranor.thehush.entity.ai.HushBaseGoal;
import com.selranor.thehush.entity.ai.HushGoalUtils;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;

public class HushCornerGoal extends HushBaseGoal {
    /**
     * Remaining run time, set to 80 in start; the goal ends once it reaches 0.
     */
    private int activeTicks = 0;

    public HushCornerGoal(HushEntity hush) {
        super(hush, java.util.EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        if (hush.m_9236_() == null) return false;
        if (tickCooldown()) return false;
        if (!isAvailable()) return false;
        if (hush.getAttentionLevel() < 60) return false;
        if (isHuntingOrEnraged()) return false;

        Player t = getValidTarget();
        if (t == null) return false;
        // Starting needs 18 blocks, but continuing allows 22, so small movements near the edge
        // don't end the run.
        if (hush.m_20270_(t) > 18.0) return false;

        if (!isPlayerCornered(t)) return false;

        setGoalTarget(t);
        return true;
    }

    @Override
    public boolean m_8045_() {
        if (hush.m_9236_() == null) return false;
        if (getGoalTarget() == null) return false;
        if (!HushGoalUtils.isValidVictim(getGoalTarget(), hush.m_9236_())) return false;
        if (!isAvailable()) return false;
        if (activeTicks <= 0) return false;
        if (hush.getAttentionLevel() < 60) return false;
        if (isHuntingOrEnraged()) return false;
        return hush.m_20270_(getGoalTarget()) <= 22.0;
    }

    @Override
    public void m_8056_() {
        activeTicks = 80;
        // Moves only if the navigation's check on the player's block passes; otherwise the Hush
        // just turns to look.
        if (getGoalTarget() != null && hush.m_21573_().m_6342_(getGoalTarget().m_20183_())) {
            tryMoveToPlayer(getGoalTarget(), 1.0D);
        }
    }

    @Override
    public void m_8037_() {
        activeTicks--;
        if (getGoalTarget() != null) {
            hush.m_21563_().m_24960_(getGoalTarget(), 30.0f, 30.0f);
            // With the countdown starting at 80, re-pathing can happen at 70, 60 and so on down to
            // 0.
            if (activeTicks % 10 == 0 && hush.m_21573_().m_6342_(getGoalTarget().m_20183_())) {
                tryMoveToPlayer(getGoalTarget(), 1.0D);
            }
        }
    }

    @Override
    public void m_8041_() {
        cleanup();
        activeTicks = 0;
        setCooldown(140);
    }

    /**
     * Checks the eight neighbouring columns. In a one-wide corridor, east, west and the four
     * diagonals are blocked, giving 6, so the player counts as cornered; on open ground the count
     * is 0.
     */
    private boolean isPlayerCornered(Player player) {
        BlockPos pp = player.m_20183_();

        boolean n = isDirectionBlocked(pp.m_122012_(), pp.m_122012_().m_7494_());
        boolean s = isDirectionBlocked(pp.m_122019_(), pp.m_122019_().m_7494_());
        boolean e = isDirectionBlocked(pp.m_122029_(), pp.m_122029_().m_7494_());
        boolean w = isDirectionBlocked(pp.m_122024_(), pp.m_122024_().m_7494_());

        boolean ne = isDirectionBlocked(pp.m_122012_().m_122029_(), pp.m_122012_().m_122029_().m_7494_());
        boolean nw = isDirectionBlocked(pp.m_122012_().m_122024_(), pp.m_122012_().m_122024_().m_7494_());
        boolean se = isDirectionBlocked(pp.m_122019_().m_122029_(), pp.m_122019_().m_122029_().m_7494_());
        boolean sw = isDirectionBlocked(pp.m_122019_().m_122024_(), pp.m_122019_().m_122024_().m_7494_());

        int blockedDirCount = (n ? 1 : 0) + (s ? 1 : 0) + (e ? 1 : 0) + (w ? 1 : 0)
            + (ne ? 1 : 0) + (nw ? 1 : 0) + (se ? 1 : 0) + (sw ? 1 : 0);

        return blockedDirCount >= 5;
    }

    /**
     * A column counts as blocked if either its foot or head block has any collision shape, so a
     * one-high gap or a slab both count.
     */
    private boolean isDirectionBlocked(BlockPos foot, BlockPos head) {
        return !hush.m_9236_().m_8055_(foot).m_60812_(hush.m_9236_(), foot).m_83281_()
            || !hush.m_9236_().m_8055_(head).m_60812_(hush.m_9236_(), head).m_83281_();
    }
}
