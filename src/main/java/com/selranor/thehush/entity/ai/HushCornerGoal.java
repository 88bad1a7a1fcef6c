/*
 * Drives the hush toward a player who stands where two neighbouring sides are solid, as the n, s,
 * e and w checks name them. It starts only at attention 60 or more and an m_20270_ of 18 or less,
 * but keeps running down to 40 and 22, so small swings neither stop nor restart it. m_8056_ loads
 * an 80-tick budget, m_8037_ spends it and re-paths every 10 ticks, and m_8045_ ends the goal once
 * the budget is gone; m_8041_ then sets a 140-tick cooldown.
 */
package com.selranor.thehush.entity.ai;

import com.selranor.thehush.entity.HushEntity;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;

public class HushCornerGoal extends HushBaseGoal {
    private int activeTicks = 0;

    public HushCornerGoal(HushEntity hush) {
        super(hush, EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        if (tickCooldown()) return false;
        if (!isAvailable()) return false;
        if (hush.getAttentionLevel() < 60) return false;

        Player t = getValidTarget();
        if (t == null) return false;
        if (hush.m_20270_(t) > 18) return false;
        if (!isPlayerCornered(t)) return false;

        target = t;
        return true;
    }

    @Override
    public boolean m_8045_() {
        if (target == null) return false;
        if (!target.m_6084_() || target.m_7500_() || target.m_5833_()) return false;
        if (!isAvailable()) return false;
        if (activeTicks <= 0) return false;
        if (hush.getAttentionLevel() < 40) return false;
        return hush.m_20270_(target) <= 22;
    }

    @Override
    public void m_8056_() {
        activeTicks = 80;
        // The path is issued only when m_6342_ accepts the player's block; otherwise the goal
        // still runs and only turns to look at the player.
        if (hush.m_21573_().m_6342_(target.m_20183_())) {
            hush.m_21573_().m_5624_(target, 1.45);
        }
    }

    @Override
    public void m_8037_() {
        activeTicks--;
        if (target != null) {
            hush.m_21563_().m_24960_(target, 30.0F, 30.0F);
            // The decrement comes first, so from 80 the repaths fire at 70, 60 and so on down to
            // 0, after which m_8045_ returns false.
            if (activeTicks % 10 == 0 && hush.m_21573_().m_6342_(target.m_20183_())) {
                hush.m_21573_().m_5624_(target, 1.45);
            }
        }
    }

    @Override
    public void m_8041_() {
        cleanup();
        activeTicks = 0;
        cooldown = 140;
    }

    /**
     * Only an n or s side paired with an e or w side counts; n and s blocked on their own, as in a
     * corridor, return false.
     */
    private boolean isPlayerCornered(Player player) {
        BlockPos pp = player.m_20183_();
        boolean n = isDirectionBlocked(pp.m_122012_(), pp.m_122012_().m_7494_());
        boolean s = isDirectionBlocked(pp.m_122019_(), pp.m_122019_().m_7494_());
        boolean e = isDirectionBlocked(pp.m_122029_(), pp.m_122029_().m_7494_());
        boolean w = isDirectionBlocked(pp.m_122024_(), pp.m_122024_().m_7494_());

        // Corner if two adjacent directions are blocked.
        return (n && e) || (n && w) || (s && e) || (s && w);
    }

    private boolean isDirectionBlocked(BlockPos foot, BlockPos head) {
        // A side counts as blocked when either its foot cell or the cell above it fails the
        // m_83281_ test on its m_60812_ shape.
        for (BlockPos pos : new BlockPos[]{foot, head}) {
            if (!hush.m_9236_().m_8055_(pos).m_60812_(hush.m_9236_(), pos).m_83281_()) return true;
        }
        return false;
    }
}
