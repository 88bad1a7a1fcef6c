// Stand-in for the host (Minecraft): a cause of damage: its type and the entities behind it.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class DamageSource {
    private final Holder<DamageType> type;
    private final Entity directEntity;
    private final Entity causingEntity;

    public DamageSource(Holder<DamageType> type, Entity directEntity, Entity causingEntity) {
        this.type = type;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
    }

    public DamageSource(Holder<DamageType> type, Entity entity) {
        this(type, entity, entity);
    }

    public DamageSource(Holder<DamageType> type) {
        this(type, null, null);
    }

    public Holder<DamageType> m_269150_() { return this.type; }
    public Entity m_7639_() { return this.causingEntity; }
    public Entity m_7640_() { return this.directEntity; }
    public String m_19385_() { return this.type.m_203334_().f_268677_(); }

    public boolean m_276093_(ResourceKey<DamageType> key) {
        return this.type.m_203543_().map(k -> k.equals(key)).orElse(false);
    }

    /** "death.attack.<id>" with the victim's name, and the killer's when there is one. */
    public Component m_6157_(LivingEntity victim) {
        // With a causing entity this uses "<key>.player"; the game uses the plain key then and
        // keeps ".player" for kill credit on sources with no entities.
        String key = "death.attack." + this.m_19385_();
        return this.causingEntity == null
                ? Component.m_237110_(key, victim.m_5446_())
                : Component.m_237110_(key + ".player", victim.m_5446_(), this.causingEntity.m_5446_());
    }
}
