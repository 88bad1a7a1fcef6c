// Stand-in for the host (Minecraft): conditions for picking a target: range, a filter, and whether to skip unattackable players.
package net.minecraft.world.entity.ai.targeting;

import java.util.function.Predicate;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class TargetingConditions {
    private final boolean isCombat;
    private Predicate<LivingEntity> selector;

    private TargetingConditions(boolean isCombat) {
        this.isCombat = isCombat;
    }

    public static TargetingConditions m_148352_() { return new TargetingConditions(true); }
    public static TargetingConditions m_148353_() { return new TargetingConditions(false); }

    /** Line of sight is never checked here. */
    public TargetingConditions m_148355_() {
        return this;
    }

    public TargetingConditions m_26888_(Predicate<LivingEntity> selector) {
        this.selector = selector;
        return this;
    }

    public boolean m_26885_(LivingEntity source, LivingEntity target) {
        if (source == target || !target.m_6084_()) return false;
        if (this.isCombat && (target.m_5833_() || (target instanceof Player p && p.m_7500_()))) return false;
        if (this.selector != null && !this.selector.test(target)) return false;
        return true;
    }
}
