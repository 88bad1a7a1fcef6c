// Stand-in for the host (Minecraft): makes the damage sources the mod deals.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class DamageSources {

    private static Holder<DamageType> holder(ResourceKey<DamageType> key) {
        String path = key.m_135782_().m_135815_();
        return Holder.of(key, new DamageType(path));
    }

    public DamageSource m_269333_(LivingEntity attacker) {
        // Any Player attacker gets player_attack here; the game's counterpart always gives
        // mob_attack.
        return new DamageSource(holder(attacker instanceof Player ? DamageTypes.PLAYER_ATTACK : DamageTypes.MOB_ATTACK), attacker);
    }

    public DamageSource m_269104_(Entity direct, Entity causing) {
        return new DamageSource(holder(DamageTypes.INDIRECT_MAGIC), direct, causing);
    }

}
