// Stand-in for the host (Minecraft): remembers the last damage a living entity took, for its death message.
package net.minecraft.world.damagesource;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;

public class CombatTracker {
    private final LivingEntity mob;
    private DamageSource lastSource;

    public CombatTracker(LivingEntity mob) {
        this.mob = mob;
    }

    public void m_289194_(DamageSource source, float damage) {
        this.lastSource = source;
    }

    public Component m_19293_() {
        return this.lastSource == null
                ? Component.m_237110_("death.attack.generic", this.mob.m_5446_())
                : this.lastSource.m_6157_(this.mob);
    }
}
