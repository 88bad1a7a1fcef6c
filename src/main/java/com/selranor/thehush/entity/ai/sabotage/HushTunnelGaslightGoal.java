/*
 * Walls off the corridor three blocks behind a target player who is walking forward through it,
 * provided nobody sees it happen. m_8036_ checks config, illusion state, attention between 30 and
 * 80, watchers, forward movement, corridor enclosure and an illusion base near the seal spot, and
 * also requires that spot to be hidden from the player. m_8056_ works out the seal spot again from
 * the target's current facing and position and fills the open cells of a 3-wide, 2-high section.
 * Both the cooldown and the stored target are reset after sealing, and the target is also cleared
 * in m_8041_. The two static helpers hold the movement and enclosure rules.
 */
package com.selranor.thehush.entity.ai.sabotage;

import com.selranor.thehush.config.HushConfig;
import com.selranor.thehush.entity.HushEntity;
import com.selranor.thehush.entity.ai.HushBaseGoal;
import com.selranor.thehush.entity.ai.HushGoalUtils;
import com.selranor.thehush.util.HushAdvancements;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;

public class HushTunnelGaslightGoal extends HushBaseGoal {

    public HushTunnelGaslightGoal(HushEntity hush) {
        super(hush, EnumSet.noneOf(Goal.Flag.class));
        // Start on the full configured cooldown
        setCooldown(HushConfig.tunnelGaslightCooldownTicks());
    }

    @Override
    public boolean m_8036_() {
        if (hush.m_9236_() == null)
            return false;
        if (tickCooldown())
            return false;
        if (!HushConfig.canSealTunnels())
            return false;
        if (hush.isIllusion())
            return false;

        Player player = getValidTarget();
        if (player == null)
            return false;
        if (!attentionInRange(30, 80))
            return false;
        if (!isAvailable())
            return false;
        if (isHuntingOrEnraged())
            return false;

        // Must not be watched (so we're not seen placing the walls)
        if (hush.isPlayerLookingAtMe(player))
            return false;
        if (hush.isAnyPlayerLooking(15.0, player))
            return false;

        Direction facing = player.m_6350_();
        // Moving sideways or backwards fails this test, so the wall only lands behind a player who
        // is heading away from it.
        if (!isMovingForward(player.m_20184_().f_82479_, player.m_20184_().f_82481_, facing.m_122429_(),
                facing.m_122431_())) {
            return false;
        }

        // Check for enclosed corridor (floor, ceiling and a wall on at least one side)
        BlockPos feet = player.m_20183_();
        // Side walls are taken relative to the player's facing. The ceiling is checked two blocks
        // above the feet, leaving the player's two-block-high space in between.
        boolean leftSolid = HushGoalUtils.hasCollisionAt(hush.m_9236_(), feet.m_121945_(facing.m_122428_()));
        boolean rightSolid = HushGoalUtils.hasCollisionAt(hush.m_9236_(), feet.m_121945_(facing.m_122427_()));
        boolean ceilingSolid = HushGoalUtils.hasCollisionAt(hush.m_9236_(), feet.m_6630_(2));
        boolean floorSolid = HushGoalUtils.hasCollisionAt(hush.m_9236_(), feet.m_7495_());

        if (!isEnclosedCorridor(leftSolid, rightSolid, ceilingSolid, floorSolid))
            return false;

        // Check for an illusion base around the seal spot behind the player
        BlockPos sealCenter = feet.m_5484_(facing.m_122424_(), 3);
        boolean hasIllusionBelow = HushGoalUtils.isIllusionBase(hush.m_9236_(), sealCenter.m_7495_());
        boolean hasIllusionLeft = HushGoalUtils.isIllusionBase(hush.m_9236_(), sealCenter.m_121945_(facing.m_122428_()));
        boolean hasIllusionRight = HushGoalUtils.isIllusionBase(hush.m_9236_(),
                sealCenter.m_121945_(facing.m_122427_()));

        // An illusion base at any one of the three probed neighbours of the seal centre is enough.
        if (!hasIllusionBelow && !hasIllusionLeft && !hasIllusionRight)
            return false;

        // Only seal if the spot is hidden from this player
        if (!hush.isSpotHiddenFrom(player, sealCenter))
            return false;

        setGoalTarget(player);
        return true;
    }

    @Override
    public boolean m_8045_() {
        return false;
    }

    @Override
    public void m_8056_() {
        Player target = this.getGoalTarget();
        if (hush.m_9236_() == null || target == null)
            return;

        Direction facing = target.m_6350_();
        Direction side = facing.m_122427_();

        // Seal a 3-wide, 2-high wall three blocks behind the player
        BlockPos sealCenter = target.m_20183_().m_5484_(facing.m_122424_(), 3);

        // The six cells are the centre and one block to each side, each together with the block
        // above it.
        BlockPos[] cells = {
                sealCenter, sealCenter.m_7494_(),
                sealCenter.m_121945_(side), sealCenter.m_121945_(side).m_7494_(),
                sealCenter.m_121945_(side.m_122424_()), sealCenter.m_121945_(side.m_122424_()).m_7494_()
        };

        for (BlockPos p : cells) {
            // Each cell is tested on its own, so a section that is partly blocked still gets walls
            // in whichever cells pass m_46859_.
            if (hush.m_9236_().m_46859_(p)) {
                HushGoalUtils.placeGaslightWall(hush.m_9236_(), p);
            }
        }

        if (target instanceof ServerPlayer sp) {
            if (!sp.getPersistentData().m_128471_("thehush:granted_tunnel_gaslight")) {
                sp.getPersistentData().m_128379_("thehush:granted_tunnel_gaslight", true);
                HushAdvancements.grant(sp, "tunnel_gaslight");
            }
        }

        // The cooldown and target are reset even when no cell passed the check and nothing was
        // placed.
        setCooldown(HushConfig.tunnelGaslightCooldownTicks());
        resetTarget();
    }

    @Override
    public void m_8041_() {
        resetTarget();
    }

    /**
     * Dot product of horizontal velocity with the facing's x and z components. Example: facing
     * along +z with a z velocity of 0.1 gives 0.1, which passes; pure sideways motion gives 0 and
     * fails.
     */
    public static boolean isMovingForward(double velocityX, double velocityZ, double facingX, double facingZ) {
        double dot = velocityX * facingX + velocityZ * facingZ;
        return dot > 0.02;
    }

    /**
     * Example: floor and ceiling solid with only the left side solid passes; an open ceiling fails
     * even with both side walls present.
     */
    public static boolean isEnclosedCorridor(boolean leftSolid, boolean rightSolid, boolean ceilingSolid,
            boolean floorSolid) {
        // Requires vertical enclosure (floor and ceiling) plus at least one side wall
        return ceilingSolid && floorSolid && (leftSolid || rightSolid);
    }
}
