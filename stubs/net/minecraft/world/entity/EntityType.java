// Stand-in for the host (Minecraft): an entity type: factory, category, size and id; vanilla types are plain instances.
package net.minecraft.world.entity;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

public class EntityType<T extends Entity> {
    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T m_20721_(EntityType<T> type, Level level);
    }

    public static final EntityType<?> f_20457_ = vanilla("f_20457_");
    public static final EntityType<?> f_20458_ = vanilla("f_20458_");
    public static final EntityType<?> f_20479_ = vanilla("f_20479_");
    public static final EntityType<?> f_20481_ = vanilla("f_20481_");
    public static final EntityType<?> f_20492_ = vanilla("f_20492_");
    public static final EntityType<?> f_20495_ = vanilla("f_20495_");
    public static final EntityType<?> f_20499_ = vanilla("f_20499_");
    public static final EntityType<?> f_20501_ = vanilla("f_20501_");
    public static final EntityType<?> f_20503_ = vanilla("f_20503_");
    public static final EntityType<?> f_20510_ = vanilla("f_20510_");
    public static final EntityType<?> f_20520_ = vanilla("f_20520_");
    public static final EntityType<?> f_20524_ = vanilla("f_20524_");
    public static final EntityType<?> f_20549_ = vanilla("f_20549_");
    public static final EntityType<?> f_20553_ = vanilla("f_20553_");
    public static final EntityType<?> f_20554_ = vanilla("f_20554_");
    public static final EntityType<?> f_20555_ = vanilla("f_20555_");
    public static final EntityType<?> f_20557_ = vanilla("f_20557_");
    public static final EntityType<?> f_20558_ = vanilla("f_20558_");
    public static final EntityType<?> f_20560_ = vanilla("f_20560_");
    public static final EntityType<?> f_20562_ = vanilla("f_20562_");
    public static final EntityType<?> f_217015_ = vanilla("f_217015_");

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final EntityDimensions dimensions;
    private final boolean fireImmune;
    private final String id;

    private EntityType(EntityFactory<T> factory, MobCategory category, EntityDimensions dimensions, boolean fireImmune, String id) {
        this.factory = factory;
        this.category = category;
        this.dimensions = dimensions;
        this.fireImmune = fireImmune;
        this.id = id;
    }

    /** A vanilla type the mod compares against, registered as the host registers it; its path is its field, as the mod names no id. */
    private static EntityType<?> vanilla(String field) {
        EntityType<?> type = new EntityType<>(null, MobCategory.MISC, EntityDimensions.m_20395_(0.6F, 1.8F), false, "minecraft:" + field);
        ForgeRegistries.ENTITY_TYPES.register(new ResourceLocation("minecraft", field), type);
        return type;
    }

    /** A new entity of this type in the level, or null for a type without a factory. */
    public T m_20615_(Level level) {
        return this.factory == null ? null : this.factory.m_20721_(this, level);
    }

    public EntityDimensions m_20680_() { return this.dimensions; }

    /** The loot table an entity of this type drops from when it dies: namespace:entities/path. */
    public ResourceLocation hostLootTable() {
        ResourceLocation id = new ResourceLocation(this.id);
        return new ResourceLocation(id.m_135827_(), "entities/" + id.m_135815_());
    }

    public Component m_20676_() {
        return Component.m_237115_("entity." + this.id.replace(':', '.'));
    }

    @Override
    public String toString() {
        return this.id;
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private EntityDimensions dimensions = EntityDimensions.m_20395_(0.6F, 1.8F);
        private boolean fireImmune;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> m_20704_(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        public Builder<T> m_20699_(float width, float height) {
            this.dimensions = EntityDimensions.m_20395_(width, height);
            return this;
        }

        /** Client tracking range: nothing is tracked over a network here. */
        public Builder<T> m_20702_(int range) { return this; }

        /** Update interval: nothing is sent over a network here. */
        public Builder<T> m_20717_(int interval) { return this; }

        public Builder<T> m_20719_() {
            this.fireImmune = true;
            return this;
        }

        public EntityType<T> m_20712_(String id) {
            return new EntityType<>(this.factory, this.category, this.dimensions, this.fireImmune, id);
        }
    }
}
