// Stand-in for the host (Minecraft): an item stack lying in the level.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private static final EntityType<ItemEntity> TYPE = EntityType.Builder.<ItemEntity>m_20704_((t, l) -> new ItemEntity(l, 0, 0, 0, ItemStack.f_41583_), net.minecraft.world.entity.MobCategory.MISC)
            .m_20699_(0.25F, 0.25F).m_20712_("minecraft:item");

    private ItemStack item;
    private int pickupDelay;
    private int age;
    private boolean unlimitedLifetime;

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        super(TYPE, level);
        this.item = stack;
        this.m_6034_(x, y, z);
    }

    public ItemStack m_32055_() { return this.item; }
    public void m_32010_(int delay) { this.pickupDelay = delay; }

    /** Never despawns of age. */
    public void m_32060_() { this.unlimitedLifetime = true; }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (this.pickupDelay > 0 && this.pickupDelay != Short.MAX_VALUE) this.pickupDelay--;
        this.m_20256_(this.m_20184_().m_82520_(0.0D, -0.04D, 0.0D));
        this.m_6478_(net.minecraft.world.entity.MoverType.SELF, this.m_20184_());
        // Only air drag applies here. The host also slows a grounded item by the block's friction
        // and merges nearby item stacks.
        this.m_20256_(this.m_20184_().m_82542_(0.98D, 0.98D, 0.98D));
        if (!this.unlimitedLifetime && ++this.age >= 6000) this.m_146870_();
    }
}
