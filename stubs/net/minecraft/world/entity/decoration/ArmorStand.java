// Stand-in for the host (Minecraft): an armor stand; a marker stand is a bodiless point that the "Marker" tag sets.
package net.minecraft.world.entity.decoration;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;

public class ArmorStand extends LivingEntity {
    private static final EntityType<ArmorStand> TYPE = EntityType.Builder.<ArmorStand>m_20704_(ArmorStand::new, MobCategory.MISC)
            .m_20699_(0.5F, 1.975F).m_20712_("minecraft:armor_stand");

    private boolean marker;

    public ArmorStand(EntityType<? extends ArmorStand> type, Level level) {
        super(type, level);
    }

    public ArmorStand(Level level, double x, double y, double z) {
        this(TYPE, level);
        this.m_6034_(x, y, z);
    }

    public boolean m_31677_() { return this.marker; }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128379_("Marker", this.marker);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // Only the flag is set, whereas in the host a marker stand also takes zero-size
        // dimensions.
        this.marker = tag.m_128471_("Marker");
    }
}
