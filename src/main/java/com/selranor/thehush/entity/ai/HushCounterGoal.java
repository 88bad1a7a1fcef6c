/*
 * Makes the hush sidestep when it is struck. flagDodge records the attacker and raises a flag. The
 * next m_8036_ consumes that flag and picks a landing spot 2 to 3 blocks to one side of the line
 * from the player. m_8056_ then calls m_6842_(true) and gives a horizontal push toward that spot.
 * The goal lasts 10 ticks unless a committed squeeze ends it sooner, and m_8041_'s 60-tick
 * cooldown also makes flagDodge ignore new hits.
 */
package com.selranor.thehush.entity.ai;

import com.selranor.thehush.entity.HushEntity;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public class HushCounterGoal extends HushBaseGoal {
    private Vec3 dodgeTarget = null;
    private int dodgeTicks = 0;
    private Player attacker = null;
    private boolean dodgeFlagged = false;

    public HushCounterGoal(HushEntity hush) {
        super(hush, EnumSet.of(Goal.Flag.MOVE));
    }

    public void flagDodge(Player attacker) {
        // Hits that arrive while the cooldown is above 0 are dropped, not queued.
        if (cooldown <= 0) {
            this.attacker = attacker;
            this.dodgeFlagged = true;
        }
    }

    @Override
    public boolean m_8036_() {
        if (tickCooldown()) return false;
        if (!dodgeFlagged) return false;
        if (hush.isVanishing()) {
            dodgeFlagged = false;
            attacker = null;
            return false;
        }

        // The recorded attacker is used only if it passes all three checks; otherwise the
        // preferred stalk target is used instead.
        Player target = (attacker != null && attacker.m_6084_() && !attacker.m_7500_() && !attacker.m_5833_())
                ? attacker
                : hush.getPreferredStalkTarget();
        dodgeTarget = chooseDodgePos(target);
        // The flag and attacker are cleared even when no spot is found, so each hit gives at most
        // one dodge attempt.
        dodgeFlagged = false;
        attacker = null;

        if (dodgeTarget == null) return false;
        return true;
    }

    @Override
    public boolean m_8045_() {
        return dodgeTicks > 0 && !hush.hasCommittedSqueeze();
    }

    @Override
    public void m_8056_() {
        dodgeTicks = 10;
        hush.m_6842_(true);
        // Primary: run toward dodge target
        double dx = dodgeTarget.f_82479_ - hush.m_20185_();
        double dz = dodgeTarget.f_82481_ - hush.m_20189_();
        double len = Math.sqrt(dx * dx + dz * dz);
        // Give it an immediate charge toward the target
        if (len > 0.001) {
            hush.m_20334_((dx / len) * 0.55, 0.08, (dz / len) * 0.55);
        }
    }

    @Override
    public void m_8037_() {
        dodgeTicks--;
        // m_6842_ goes back to false after 6 ticks, once the count is 4 or less, unless the hush
        // is vanishing.
        if (dodgeTicks <= 4 && !hush.isVanishing()) {
            hush.m_6842_(false);
        }
    }

    @Override
    public void m_8041_() {
        if (!hush.isVanishing()) hush.m_6842_(false);
        attacker = null;
        dodgeTarget = null;
        dodgeTicks = 0;
        cooldown = 60;
        cleanup();
    }

    private Vec3 chooseDodgePos(Player target) {
        if (target == null) return null;

        double dx = hush.m_20185_() - target.m_20185_();
        double dz = hush.m_20189_() - target.m_20189_();
        double len = Math.sqrt(dx * dx + dz * dz);
        if (len < 0.001) return null;

        // Normalize
        dx /= len;
        dz /= len;

        // Perpendicular (left or right of attack direction)
        double side = hush.m_217043_().m_188499_() ? 1.0 : -1.0;
        // This turns the unit vector a quarter turn. With the hush at (0,0) and the player at
        // (-4,0) the vector is (1,0), so side 1 gives (0,1) and side -1 gives (0,-1).
        double perpX = -dz * side;
        double perpZ = dx * side;

        // Dodge 2-3 blocks perpendicular to a random side, falling back to the other side
        double dist = 2.0 + hush.m_217043_().m_188500_();
        double nx = hush.m_20185_() + perpX * dist;
        double nz = hush.m_20189_() + perpZ * dist;

        Vec3 pos = findGroundAt(nx, nz);
        if (pos == null) {
            // Try other side
            nx = hush.m_20185_() - perpX * dist;
            nz = hush.m_20189_() - perpZ * dist;
            pos = findGroundAt(nx, nz);
            if (pos == null) return null;
        }

        return pos;
    }

    private Vec3 findGroundAt(double x, double z) {
        // The search starts at the hush's own height and steps down at most 8 cells. At the first
        // cell that fails m_46859_, it moves back up one and stops.
        BlockPos start = BlockPos.m_274561_(x, hush.m_20186_(), z);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        pos.m_122190_(start);

        for (int i = 0; i < 8; i++) {
            if (!hush.m_9236_().m_46859_(pos)) {
                pos.m_122184_(0, 1, 0);
                break;
            }
            pos.m_122184_(0, -1, 0);
        }

        // The chosen cell and the one above it must pass m_46859_, and the one below must fail it;
        // x and z are then centred on the block.
        if (!hush.m_9236_().m_46859_(pos)) return null;
        if (!hush.m_9236_().m_46859_(pos.m_7494_())) return null;
        if (hush.m_9236_().m_46859_(pos.m_7495_())) return null;

        return new Vec3((double) pos.m_123341_() + 0.5, pos.m_123342_(), (double) pos.m_123343_() + 0.5);
    }
}
