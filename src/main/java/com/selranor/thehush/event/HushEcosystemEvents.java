/*
 * Forge event hooks that fit a Hush into other mobs' behaviour. When a pathfinding mob joins a
 * server level, it gets one avoid-Hush goal, with distance and speeds chosen by its kind. Target
 * changes onto a Hush are cancelled. Damage to a Hush is cancelled unless a player caused it or it
 * is one of two exempt damage types. Every 40 ticks, wardens near each live, non-illusion Hush are
 * cleared of Hush targets and, in low light, sometimes reacted to with particles.
 */
package com.selranor.thehush.event;

import com.selranor.thehush.config.HushConfig;
import com.selranor.thehush.entity.HushEntity;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.AvoidEntityGoal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "thehush")
public class HushEcosystemEvents {

    /**
     * Weak keys let mobs that are no longer referenced be collected, so the set does not grow with
     * every mob ever spawned.
     */
    private static final Set<PathfinderMob> HUSH_GOAL_INJECTED =
        Collections.newSetFromMap(new WeakHashMap<>());

    /**
     * Only monsters of these types get the avoid goal. Other monsters are left unchanged.
     */
    private static final Set<EntityType<?>> HUSH_AWARE_MONSTERS = Set.of(
        EntityType.f_20501_,
        EntityType.f_20458_,
        EntityType.f_20562_,
        EntityType.f_20524_,
        EntityType.f_20481_,
        EntityType.f_20558_,
        EntityType.f_20479_,
        EntityType.f_20554_,
        EntityType.f_20495_,
        EntityType.f_217015_
    );

    @SubscribeEvent
    public static void onEntityJoinWorld(EntityJoinLevelEvent event) {
        if (event.getLevel().m_5776_()) return;
        if (!HushConfig.ecosystemAvoidanceEnabled()) return;
        if (!(event.getEntity() instanceof PathfinderMob mob)) return;
        if (mob instanceof HushEntity) return;
        // add returns false for a mob already in the set, so repeat join events for the same
        // object never stack a second goal.
        if (!HUSH_GOAL_INJECTED.add(mob)) return;

        // Monster is tested first, so a mob that is also a villager or animal subtype gets the
        // monster rule. An iron golem matches only its own branch.
        if (mob instanceof Monster) {
            if (HUSH_AWARE_MONSTERS.contains(mob.m_6095_())) {
                // The arguments are the avoided class, the distance at which avoidance starts, and
                // the walk and sprint speed multipliers. Monsters flee 16 blocks out at 1.0
                // walking and 1.2 sprinting.
                mob.f_21345_.m_25352_(3, new AvoidEntityGoal<>(mob, HushEntity.class, 16.0F, 1.0D, 1.2D));
            }
        } else if (mob instanceof AbstractVillager) {
            mob.f_21345_.m_25352_(2, new AvoidEntityGoal<>(mob, HushEntity.class, 16.0F, 0.8D, 1.0D));
        } else if (mob instanceof Animal) {
            mob.f_21345_.m_25352_(3, new AvoidEntityGoal<>(mob, HushEntity.class, 12.0F, 1.0D, 1.2D));
        } else if (mob instanceof IronGolem) {
            mob.f_21345_.m_25352_(2, new AvoidEntityGoal<>(mob, HushEntity.class, 10.0F, 0.7D, 0.9D));
        }
    }

    @SubscribeEvent
    public static void onLivingChangeTarget(LivingChangeTargetEvent event) {
        // The new target is also nulled, in case another listener runs despite the cancel.
        if (event.getNewTarget() instanceof HushEntity) {
            event.setCanceled(true);
            event.setNewTarget(null);
        }
    }

    /**
     * HIGHEST priority cancels the damage before lower-priority listeners see the event.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onHushDamagedByMob(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof HushEntity)) return;
        // Damage with no source entity is not from a player either, so it is cancelled here too,
        // except the out-of-world and kill damage that HushImmortalityHandler lets through.
        if (event.getSource().m_7639_() instanceof Player) return;
        if (event.getSource().m_276093_(DamageTypes.f_268724_) || event.getSource().m_276093_(DamageTypes.f_286979_)) return;
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onWardenNearHush(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.level instanceof ServerLevel serverLevel)) return;
        // Runs once every 40 ticks, which is two seconds at 20 ticks per second, to limit the
        // entity searches.
        if (serverLevel.m_46467_() % 40L != 0L) return;

        Set<HushEntity> hushes = HushEntity.getActiveHushes();
        if (hushes.isEmpty()) return;

        for (HushEntity hush : hushes) {
            // Removed Hushes, illusions and Hushes in another level are skipped, since the search
            // below uses this level.
            if (hush.isIllusion() || hush.m_213877_() || hush.m_9236_() != serverLevel) continue;

            List<Warden> wardens = serverLevel.m_6443_(
                Warden.class,
                hush.m_20191_().m_82400_(16.0D),
                w -> w.m_6084_() && !w.m_213877_()
            );

            for (Warden warden : wardens) {
                // Any warden within 16 blocks of the box that targets a Hush loses that target.
                if (warden.m_5448_() instanceof HushEntity) {
                    warden.m_6710_(null);
                }

                int lightLevel = warden.m_9236_().m_46803_(warden.m_20183_());
                // Needs block light under 7, and then fires on 15% of checks. Each warden in range
                // rolls independently every 40 ticks.
                if (lightLevel < 7 && serverLevel.f_46441_.m_188501_() < 0.15f) {
                    warden.m_219441_(hush);
                    serverLevel.m_8767_(ParticleTypes.f_123746_,
                        warden.m_20185_(), warden.m_20186_() + 1.5, warden.m_20189_(),
                        3, 0.3, 0.3, 0.3, 0.02);
                }
            }
        }
    }
}
