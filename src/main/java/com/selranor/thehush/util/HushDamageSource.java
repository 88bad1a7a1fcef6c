/*
 * A DamageSource whose death message becomes a line from HushWorldEvents when spooky death
 * messages are enabled in the config; its constructors pass their arguments straight to the
 * superclass.
 */
package com.selranor.thehush.util;

import com.selranor.thehush.config.HushConfig;
import com.selranor.thehush.event.HushWorldEvents;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class HushDamageSource extends DamageSource {
    public HushDamageSource(Holder<DamageType> type, @Nullable Entity directEntity, @Nullable Entity causingEntity) {
        super(type, directEntity, causingEntity);
    }

    public HushDamageSource(Holder<DamageType> type, @Nullable Entity entity) {
        super(type, entity);
    }

    public HushDamageSource(Holder<DamageType> type) {
        super(type);
    }

    /**
     * Passes the victim's name string from m_5446_() and the victim's own random source to pick
     * the message; with the option off, the superclass message is returned unchanged.
     */
    @Override
    public Component m_6157_(LivingEntity victim) {
        if (HushConfig.spookyDeathMessagesEnabled()) {
            String name = victim.m_5446_().getString();
            return HushWorldEvents.getSpookyDeathMessage(name, victim.m_217043_());
        }
        return super.m_6157_(victim);
    }
}
