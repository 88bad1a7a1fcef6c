// Stand-in for the host (Minecraft): the attribute constants the mod reads and sets.
package net.minecraft.world.entity.ai.attributes;

public class Attributes {
    /**
     * These attributes have no bounds, so no value is clamped, unlike Minecraft's ranged
     * attributes.
     */
    public static final Attribute f_22276_ = new Attribute("attribute.name.generic.max_health", 20.0D);
    public static final Attribute f_22277_ = new Attribute("attribute.name.generic.follow_range", 32.0D);
    public static final Attribute f_22278_ = new Attribute("attribute.name.generic.knockback_resistance", 0.0D);
    public static final Attribute f_22279_ = new Attribute("attribute.name.generic.movement_speed", 0.7D);
    public static final Attribute f_22281_ = new Attribute("attribute.name.generic.attack_damage", 2.0D);
    public static final Attribute f_22284_ = new Attribute("attribute.name.generic.armor", 0.0D);
}
