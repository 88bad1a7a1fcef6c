// Stand-in for the host (Minecraft): a player: profile, inventory (which holds its hand and armor items), abilities, item cooldowns, open menu.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class Player extends LivingEntity {
    public enum BedSleepingProblem { NOT_POSSIBLE_HERE, NOT_POSSIBLE_NOW, TOO_FAR_AWAY, OBSTRUCTED, OTHER_PROBLEM, NOT_SAFE }

    private static final EntityType<Player> TYPE = EntityType.Builder.<Player>m_20704_((t, l) -> null, MobCategory.MISC)
            .m_20699_(0.6F, 1.8F).m_20712_("minecraft:player");

    static {
        DefaultAttributes.put(TYPE, new AttributeSupplier.Builder()
                .m_22268_(Attributes.f_22276_, 20.0D)
                .m_22268_(Attributes.f_22279_, 0.1D)
                .m_22268_(Attributes.f_22281_, 1.0D)
                .m_22265_());
    }

    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    public final InventoryMenu f_36095_;
    public AbstractContainerMenu f_36096_;
    private boolean sleeping;
    private final FoodData foodData = new FoodData();

    protected Player(Level level, GameProfile profile) {
        super(TYPE, level);
        this.gameProfile = profile;
        this.m_20084_(profile.getId());
        this.f_36095_ = new InventoryMenu(this.inventory);
        this.f_36096_ = this.f_36095_;
    }

    public GameProfile m_36316_() { return this.gameProfile; }
    public Inventory m_150109_() { return this.inventory; }
    public Abilities m_150110_() { return this.abilities; }
    public ItemCooldowns m_36335_() { return this.cooldowns; }
    public FoodData m_36324_() { return this.foodData; }
    /**
     * Always the right arm, whereas the host reads the player's chosen main arm.
     */
    public HumanoidArm m_5737_() { return HumanoidArm.RIGHT; }

    public abstract boolean m_7500_();

    @Override
    public abstract boolean m_5833_();

    @Override
    public Component m_7755_() { return Component.m_237113_(this.gameProfile.getName()); }

    public String m_6302_() { return this.gameProfile.getName(); }

    /** A message shown to the player; kept by the server player. */
    public void m_5661_(Component message, boolean actionBar) {}

    public void m_6330_(SoundEvent sound, SoundSource source, float volume, float pitch) {}

    @Override
    public boolean m_5803_() { return this.sleeping; }

    public void hostSetSleeping(boolean sleeping) { this.sleeping = sleeping; }

    /** Where a player stands at a respawn point: on it, when it and the block above are free; else nowhere. */
    public static Optional<Vec3> m_36130_(ServerLevel level, BlockPos pos, float angle, boolean forced, boolean alive) {
        // Only air at the point and above counts, and angle, forced and alive are ignored. The
        // host tries beds and respawn anchors first and accepts other spots only when forced.
        if (!level.m_8055_(pos).m_60795_() || !level.m_8055_(pos.m_7494_()).m_60795_()) return Optional.empty();
        return Optional.of(Vec3.m_82539_(pos));
    }

    // ---- save: the inventory by slot, and the selected hotbar slot ----
    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        ListTag items = new ListTag();
        for (int i = 0; i < this.inventory.m_6643_(); i++) {
            if (this.inventory.m_8020_(i).m_41619_()) continue;
            CompoundTag item = this.inventory.m_8020_(i).m_41739_(new CompoundTag());
            // Slots 0 to 40 are stored as ints, whereas the host stores byte numbers with armor at
            // 100 to 103 and the offhand at 150.
            item.m_128405_("Slot", i);
            items.add(item);
        }
        tag.m_128365_("Inventory", items);
        tag.m_128405_("SelectedItemSlot", this.inventory.f_35977_);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        ListTag items = tag.m_128437_("Inventory", 10);
        // Slots missing from the list keep their stacks, whereas the host empties the inventory
        // before loading.
        for (int i = 0; i < items.size(); i++) this.inventory.m_6836_(items.m_128728_(i).m_128451_("Slot"), ItemStack.m_41712_(items.m_128728_(i)));
        this.inventory.f_35977_ = tag.m_128451_("SelectedItemSlot");
    }

    @Override
    public ItemStack m_6844_(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> this.inventory.m_36056_();
            case OFFHAND -> this.inventory.f_35976_.get(0);
            case FEET -> this.inventory.f_35975_.get(0);
            case LEGS -> this.inventory.f_35975_.get(1);
            case CHEST -> this.inventory.f_35975_.get(2);
            case HEAD -> this.inventory.f_35975_.get(3);
        };
    }

    @Override
    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> this.inventory.f_35974_.set(this.inventory.f_35977_, stack);
            case OFFHAND -> this.inventory.f_35976_.set(0, stack);
            case FEET -> this.inventory.f_35975_.set(0, stack);
            case LEGS -> this.inventory.f_35975_.set(1, stack);
            case CHEST -> this.inventory.f_35975_.set(2, stack);
            case HEAD -> this.inventory.f_35975_.set(3, stack);
        }
    }

    /** Throws the stack into the level in front of the player. */
    public ItemEntity m_36176_(ItemStack stack, boolean traceItem) {
        if (stack.m_41619_()) return null;
        ItemEntity item = new ItemEntity(this.m_9236_(), this.m_20185_(), this.m_20188_() - 0.3D, this.m_20189_(), stack);
        item.m_32010_(40);
        // No random spread is added and no thrower is recorded, unlike the host.
        item.m_20256_(this.m_20154_().m_82490_(0.3D));
        this.m_9236_().m_7967_(item);
        return item;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        this.cooldowns.m_41518_();
        if (!this.m_213877_()) this.inventory.hostTick();
    }
}
