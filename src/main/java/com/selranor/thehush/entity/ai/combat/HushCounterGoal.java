/*
 * Turns a dodge request from outside into a short, fast sidestep. flagDodge or flagProjectileDodge
 * records the attacker and raises a flag. m_8036_ uses up that flag and picks a standable landing
 * spot beside the hush. m_8056_ then pushes velocity toward that spot through the velocity
 * pipeline, and m_8037_ counts ticks down until m_8045_ fails. m_8041_ then clears the velocity
 * and starts the cooldown. The projectileDodge value, fixed when the request is flagged, sets the
 * duration, speed and cooldown.
 */
package com.selranor.thehush.entity.ai.combat;

import com.selranor.thehush.entity.HushEntity;
import com.selranor.thehush.entity.ai.HushBaseGoal;
import com.selranor.thehush.entity.ai.HushGoalUtils;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public class HushCounterGoal extends HushBaseGoal {

    private Vec3   dodgeTarget  = null;
    private int    dodgeTicks   = 0;
    private Player attacker     = null;
    private boolean dodgeFlagged = false;
    private boolean projectileDodge = false;

    public HushCounterGoal(HushEntity hush) {
        super(hush, EnumSet.of(Goal.Flag.MOVE));
    }

    public void flagDodge(Player attacker) {
        // tickCooldown() also runs here, so each flag call advances it. A request that arrives
        // while getCooldown() is above zero is dropped.
        if (hush.m_9236_() != null) tickCooldown();
        if (getCooldown() <= 0) {
            this.attacker = attacker;
            this.dodgeFlagged = true;
            // Any later request overwrites an earlier one, so the latest flag decides whether this
            // counts as a projectile dodge.
            this.projectileDodge = false;
        }
    }

    public void flagProjectileDodge(Player attacker) {
        if (hush.m_9236_() != null) tickCooldown();
        if (getCooldown() <= 0) {
            this.attacker = attacker;
            this.dodgeFlagged = true;
            this.projectileDodge = true;
        }
    }

    @Override
    public boolean m_8036_() {
        if (hush.m_9236_() == null) return false;
        if (tickCooldown()) return false;
        if (!dodgeFlagged) return false;
        // A request made while vanishing is thrown away rather than kept for later.
        if (hush.isVanishing()) {
            dodgeFlagged = false;
            attacker = null;
            return false;
        }
        // Dodge relative to the attacker if still a valid survival player, otherwise the stalk target
        Player target = (attacker != null
                && attacker.m_6084_() && !attacker.m_7500_()
                && !attacker.m_5833_()) ? attacker : hush.getPreferredStalkTarget();
        // A null target makes chooseDodgePos return null, which cancels the dodge below.
        dodgeTarget = chooseDodgePos(target);
        if (dodgeTarget == null) {
            dodgeFlagged = false;
            attacker = null;
            return false;
        }
        // The flag is cleared on success as well as on failure, so one request can start at most
        // one dodge.
        dodgeFlagged = false;
        attacker = null;
        return true;
    }

    @Override
    public boolean m_8045_() {
        if (hush.m_9236_() == null) return false;
        // The dodge ends early once a squeeze is committed.
        return dodgeTicks > 0 && !hush.hasCommittedSqueeze();
    }

    @Override
    public void m_8056_() {
        dodgeTicks = projectileDodge ? 8 : 10;
        hush.triggerHushAnimation("dodge");
        double dx = dodgeTarget.f_82479_ - hush.m_20185_();
        double dz = dodgeTarget.f_82481_ - hush.m_20189_();
        double len = Math.sqrt(dx * dx + dz * dz);
        // Guards against dividing by a near-zero length. If the spot lies straight above or below,
        // the animation and timer still run but no velocity is set.
        if (len > 0.001) {
            double speed = projectileDodge ? 0.75 : 0.55;
            // For example, dx=3, dz=4 gives len=5; a projectile dodge then pushes (0.45, 0.08,
            // 0.6).
            hush.getVelocityPipeline().setGoalVelocity(new Vec3(dx / len * speed, 0.08, dz / len * speed), this);
        }
    }

    @Override
    public void m_8037_() {
        dodgeTicks--;
    }

    @Override
    public void m_8041_() {
        hush.getVelocityPipeline().clearGoalVelocity(this);
        attacker = null;
        dodgeTarget = null;
        dodgeTicks = 0;
        // Projectile dodges come back twice as fast: 30 against 60.
        setCooldown(projectileDodge ? 30 : 60);
        projectileDodge = false;
        cleanup();
    }

    // Tries a sidestep to one side, then the other, then a short step away from the target
    private Vec3 chooseDodgePos(Player target) {
        if (target == null) return null;
        double dx = hush.m_20185_() - target.m_20185_();
        double dz = hush.m_20189_() - target.m_20189_();
        double len = Math.sqrt(dx * dx + dz * dz);
        if (len < 0.001) return null;
        dx /= len; dz /= len;
        // Rotates the unit vector pointing away from the target by 90 degrees. For example, away
        // (1,0) with side 1 gives perp (0,1).
        double side  = hush.m_217043_().m_188499_() ? 1.0 : -1.0;
        double perpX = -dz * side;
        double perpZ =  dx * side;
        double dist  = 2.0 + hush.m_217043_().m_188500_();
        double nx = hush.m_20185_() + perpX * dist;
        double nz = hush.m_20189_() + perpZ * dist;
        Vec3 pos = findGroundAt(nx, nz);
        if (pos == null) {
            nx = hush.m_20185_() - perpX * dist;
            nz = hush.m_20189_() - perpZ * dist;
            pos = findGroundAt(nx, nz);
            if (pos == null) {
                // The last resort is half the distance straight away from the target.
                nx = hush.m_20185_() + dx * dist * 0.5;
                nz = hush.m_20189_() + dz * dist * 0.5;
                pos = findGroundAt(nx, nz);
                if (pos == null) return null;
            }
        }
        return pos;
    }

    // Climbs out of solid blocks, then drops down to the first air block above ground
    private Vec3 findGroundAt(double x, double z) {
        // The search starts at the hush's own block height at the new x and z.
        BlockPos start = BlockPos.m_274561_(x, hush.m_20183_().m_123342_(), z);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        pos.m_122190_(start);
        if (!hush.m_9236_().m_46859_(pos)) {
            for (int i = 0; i < 6; i++) {
                pos.m_122184_(0, 1, 0);
                if (hush.m_9236_().m_46859_(pos)) break;
            }
        }
        for (int i = 0; i < 64; i++) {
            // On reaching a block that fails the check, it steps back up one, so pos lands on the
            // empty block just above it.
            if (!hush.m_9236_().m_46859_(pos)) { pos.m_122184_(0, 1, 0); break; }
            pos.m_122184_(0, -1, 0);
        }
        // Returns the centre of that block column.
        if (HushGoalUtils.isStandable(hush.m_9236_(), pos))
            return new Vec3(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5);
        return null;
    }
}
