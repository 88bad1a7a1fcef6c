/*
 * Plants a shadow tripwire on a floor spot near a target player while nobody is watching The Hush.
 * m_8036_ requires the feature to be enabled, The Hush not to be an illusion, attention between 25
 * and 80, no hunting or enraged state and no observer within 20 blocks, then stores the player.
 * m_8056_ makes up to 16 random tries through findFloorSpot. On success it places the wire, grants
 * a one-time advancement and waits 2400 ticks; on failure it retries after 300.
 */
package com.selranor.thehush.entity.ai.sabotage;

import com.selranor.thehush.config.HushConfig;
import com.selranor.thehush.entity.HushEntity;
import com.selranor.thehush.entity.ai.HushBaseGoal;
import com.selranor.thehush.entity.ai.HushGoalUtils;
import com.selranor.thehush.util.HushAdvancements;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;

public class HushShadowTripwireGoal extends HushBaseGoal {

    /**
     * Reused by every try in findFloorSpot instead of creating a new position each time.
     */
    private final BlockPos.MutableBlockPos candidateScratch = new BlockPos.MutableBlockPos();

    public HushShadowTripwireGoal(HushEntity hush) {
        super(hush, EnumSet.noneOf(Goal.Flag.class));
        // Long initial cooldown — one planted tripwire should be a rare event,
        // not a predictable repeating mechanic.
        setCooldown(600);
    }

    @Override
    public boolean m_8036_() {
        if (hush.m_9236_() == null)
            return false;
        if (tickCooldown())
            return false;
        if (!HushConfig.shadowTripwiresEnabled())
            return false;
        if (hush.isIllusion())
            return false;
        Player player = getValidTarget();
        if (player == null)
            return false;
        if (!attentionInRange(25, 80))
            return false;
        if (!isAvailable())
            return false;
        if (isHuntingOrEnraged())
            return false;
        // Must be unobserved — that's the whole point of a trap instead of a chase.
        if (!isUnobserved(player, 20.0))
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
        if (hush.m_9236_() == null || getGoalTarget() == null)
            return;
        BlockPos spot = findFloorSpot(getGoalTarget());
        if (spot != null) {
            HushGoalUtils.placeShadowTripwire(hush.m_9236_(), spot);
            if (getGoalTarget() instanceof ServerPlayer sp) {
                // A flag in the player's persistent data makes the advancement grant happen only
                // once per player.
                if (!sp.getPersistentData().m_128471_("thehush:granted_shadow_tripwire")) {
                    sp.getPersistentData().m_128379_("thehush:granted_shadow_tripwire", true);
                    HushAdvancements.grant(sp, "shadow_tripwire");
                }
            }
            // Deliberately long cooldown — this is a rare event.
            setCooldown(2400);
        } else {
            // No suitable spot this tick; retry sooner instead of burning
            // the full long cooldown.
            setCooldown(300);
        }
    }

    /**
     * Offsets of m_188503_(9) − 4 horizontally and m_188503_(3) − 1 vertically centre the search
     * on the player's block. The first spot that HushGoalUtils accepts wins, and null after 16
     * misses leads to the short retry cooldown.
     */
    private BlockPos findFloorSpot(Player player) {
        int px = player.m_146903_(), py = player.m_146904_(), pz = player.m_146907_();
        for (int i = 0; i < 16; i++) {
            int x = px + hush.m_9236_().f_46441_.m_188503_(9) - 4;
            int y = py + hush.m_9236_().f_46441_.m_188503_(3) - 1;
            int z = pz + hush.m_9236_().f_46441_.m_188503_(9) - 4;
            candidateScratch.m_122178_(x, y, z);
            if (HushGoalUtils.isValidShadowTripwireSpot(hush.m_9236_(), candidateScratch))
                return candidateScratch.m_7949_();
        }
        return null;
    }
}
