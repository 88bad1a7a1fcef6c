/*
 * Keeps a Hush from being harmed or pushed around on the server, as long as the config disallows
 * killing it. Every listener runs at HIGHEST priority and ignores client levels. Damage of the two
 * types in isTrueKillDamage always passes through. Illusions are cancelled or removed outright.
 * For a real Hush, hurt and damage events add to an effective-damage tally, cancel the harm and
 * refill health. Melee hits and prevented deaths trigger recoilPunish, which aggroes the Hush onto
 * the player, applies an effect, shows particles, plays a click and starts a forced reposition
 * run.
 */
package com.selranor.thehush.event;

import com.selranor.thehush.config.HushConfig;
import com.selranor.thehush.entity.HushEntity;
import com.selranor.thehush.init.ModParticles;
import com.selranor.thehush.init.ModSounds;

import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class HushImmortalityHandler {

    // Damage types that always bypass the immortality handling
    private static boolean isTrueKillDamage(DamageSource source) {
        return source.m_276093_(DamageTypes.f_268724_) || source.m_276093_(DamageTypes.f_286979_);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onHurt(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof HushEntity hush)) return;
        if (hush.m_9236_() == null || hush.m_9236_().f_46443_) return;

        if (isTrueKillDamage(event.getSource())) return;

        // Illusions take no damage through this path. They are removed by onAttack or onDeath
        // instead.
        if (hush.isIllusion()) {
            event.setCanceled(true);
            return;
        }

        Entity attacker = event.getSource().m_7639_();
        // Force-aggro happens for every non-ignored player hit, whether or not the Hush can be
        // killed.
        if (attacker instanceof Player attackingPlayer && !isIgnoredPlayer(attackingPlayer)) {
            hush.forceAggroAt(attackingPlayer, event.getSource());
        }

        // When killing is allowed, the hit goes through and is only tallied. No cancel is made
        // here, so health really drops.
        if (HushConfig.canKillHush()) {
            hush.setEffectiveDamageAccumulated(hush.getEffectiveDamageAccumulated() + event.getAmount());
            Entity sourceEntity = event.getSource().m_7639_();
            if (sourceEntity instanceof Player sourcePlayer && !isIgnoredPlayer(sourcePlayer)) {
                hush.forceAggroAt(sourcePlayer, event.getSource());
            }
            // This event fires before health is reduced, so the ratio reflects health before this
            // hit. Going from 60 to 45 out of 100 therefore enrages only on the next hit.
            enrageOnHealthThreshold(hush);
            return;
        }

        // Even when it is immortal, the damage still counts toward the tally, though the hurt
        // event itself is cancelled.
        hush.setEffectiveDamageAccumulated(hush.getEffectiveDamageAccumulated() + event.getAmount());
        event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onDamage(LivingDamageEvent event) {
        if (!(event.getEntity() instanceof HushEntity hush)) return;
        if (hush.m_9236_() == null || hush.m_9236_().f_46443_) return;

        if (isTrueKillDamage(event.getSource())) return;

        // A second layer behind onHurt: anything that still reaches the damage stage is zeroed.
        if (hush.isIllusion()) {
            event.setAmount(0.0f);
            return;
        }

        if (HushConfig.canKillHush()) return;

        event.setAmount(0.0f);
        // Any health lost some other way is refilled to the maximum.
        if (hush.m_21223_() < hush.m_21233_()) {
            hush.m_21153_(hush.m_21233_());
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onKnockback(LivingKnockBackEvent event) {
        if (!(event.getEntity() instanceof HushEntity hush)) return;
        if (hush.m_9236_() == null || hush.m_9236_().f_46443_) return;
        // Knockback is cancelled whatever the config says, even when the Hush can be killed.
        event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof HushEntity hush)) return;
        if (hush.m_9236_() == null || hush.m_9236_().f_46443_) return;

        if (isTrueKillDamage(event.getSource())) return;

        // Illusions are discarded instead of dying, so no death handling or drops follow.
        if (hush.isIllusion()) {
            event.setCanceled(true);
            hush.m_146870_();
            return;
        }

        if (HushConfig.canKillHush()) return;

        event.setCanceled(true);
        // The death is cancelled and health is fully restored, so the Hush is back at full health
        // after a killing blow.
        hush.m_21153_(hush.m_21233_());
        Entity sourceEntity = event.getSource().m_7639_();
        if (sourceEntity instanceof Player player && !isIgnoredPlayer(player)) {
            recoilPunish(hush, player);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onAttack(AttackEntityEvent event) {
        if (!(event.getTarget() instanceof HushEntity hush)) return;
        if (hush.m_9236_() == null || hush.m_9236_().f_46443_) return;

        Player player = event.getEntity();
        if (isIgnoredPlayer(player)) return;

        // Hitting an illusion removes it, and the attack event itself is not cancelled.
        if (hush.isIllusion()) {
            hush.m_146870_();
            return;
        }

        // The dodge flag and recoilPunish run on every melee attempt, including ones that are not
        // cancelled below.
        hush.flagCounterDodge(player);
        recoilPunish(hush, player);
        if (!HushConfig.canKillHush()) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onProjectileImpact(ProjectileImpactEvent event) {
        // Only entity hits are handled. The impact itself is never cancelled here, only flagged.
        if (event.getRayTraceResult().m_6662_() != HitResult.Type.ENTITY) return;
        if (!(event.getRayTraceResult() instanceof EntityHitResult ehr)) return;
        if (!(ehr.m_82443_() instanceof HushEntity hush)) return;
        if (hush.m_9236_() == null || hush.m_9236_().f_46443_) return;
        if (hush.isIllusion()) return;

        Entity shooter = event.getProjectile().m_19749_();
        if (shooter instanceof Player player && !isIgnoredPlayer(player)) {
            // Projectiles more than 24 blocks from the Hush at impact do not set the dodge flag.
            if (hush.m_20270_(event.getProjectile()) <= 24.0D) {
                hush.flagProjectileDodge(player);
            }
        }
    }

    /**
     * Players for whom either check holds never trigger aggro, dodges or punishment.
     */
    private boolean isIgnoredPlayer(Player player) {
        return player.m_7500_() || player.m_5833_();
    }

    private void recoilPunish(HushEntity hush, Player player) {
        hush.forceAggroAt(player);

        // 60 ticks is three seconds at amplifier 0, with no ambient flag and visible particles.
        player.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 60, 0, false, true));

        if (hush.m_9236_() instanceof ServerLevel serverLevel) {
            serverLevel.m_8767_((SimpleParticleType) ModParticles.SHADOW_WISP.get(),
                hush.m_20185_(), hush.m_20186_() + 1.0, hush.m_20189_(),
                20, 0.4, 0.6, 0.4, 0.02);
            serverLevel.m_8767_((SimpleParticleType) ModParticles.HUSH_DARKNESS.get(),
                hush.m_20185_(), hush.m_20186_() + 1.0, hush.m_20189_(),
                15, 0.3, 0.4, 0.3, 0.01);
        }
        // The pitch falls between 0.8 and 0.9, because the random float lies in [0, 1).
        hush.m_5496_((SoundEvent) ModSounds.HUSH_CLICK.get(), 1.0f, 0.8f + hush.m_217043_().m_188501_() * 0.1f);
        hush.startRepositionRunForced(player);
    }

    private void enrageOnHealthThreshold(HushEntity hush) {
        // Each effect is applied only if it is absent. The infinite duration means it is never
        // reapplied once given: at 40/100 only the first applies, and at 20/100 both do.
        float ratio = hush.m_21223_() / hush.m_21233_();
        if (ratio <= 0.5f && !hush.m_21023_(MobEffects.f_19596_)) {
            hush.m_7292_(new MobEffectInstance(MobEffects.f_19596_, Integer.MAX_VALUE, 1, false, false));
        }
        if (ratio <= 0.25f && !hush.m_21023_(MobEffects.f_19600_)) {
            hush.m_7292_(new MobEffectInstance(MobEffects.f_19600_, Integer.MAX_VALUE, 0, false, false));
        }
    }
}
