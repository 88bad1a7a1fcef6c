// Stand-in for the host (Minecraft): an item frame on a block face, holding one item at a rotation.
package net.minecraft.world.entity.decoration;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemFrame extends Entity {
    private static final EntityType<ItemFrame> TYPE = EntityType.Builder.<ItemFrame>m_20704_(ItemFrame::new, MobCategory.MISC)
            .m_20699_(0.5F, 0.5F).m_20712_("minecraft:item_frame");

    private ItemStack item = ItemStack.f_41583_;
    private int rotation;
    private Direction direction = Direction.SOUTH;

    public ItemFrame(EntityType<? extends ItemFrame> type, Level level) {
        super(type, level);
    }

    public ItemFrame(Level level, BlockPos pos, Direction direction) {
        this(TYPE, level);
        this.direction = direction;
        this.m_6034_(pos.m_123341_() + 0.5D, pos.m_123342_() + 0.25D, pos.m_123343_() + 0.5D);
    }

    public Direction m_6350_() { return this.direction; }
    /**
     * The whole stack is copied, whereas the host trims a non-empty copy to a count of one.
     */
    public void m_31789_(ItemStack stack, boolean update) { this.item = stack.m_41777_(); }
    public int m_31823_() { return this.rotation; }
    public void m_31770_(int rotation) { this.rotation = rotation % 8; }
}
