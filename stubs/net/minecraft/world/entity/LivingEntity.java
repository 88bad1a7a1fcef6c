// Stand-in for the host (Minecraft): an entity with health, attributes, effects, equipment and a plain walking travel step.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.CombatTracker;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;

/**
 * Keeps a living entity's attributes, health, effects, equipment and item use in plain maps and
 * fields. The constructor fills default attributes, lays the type's supplied values over them and
 * sets health to the maximum. Damage runs through Forge's hurt and damage events into death, loot
 * and removal. Each tick counts down the hurt, attacker, effect and item-use timers before the
 * walking step.
 */
public abstract class LivingEntity extends Entity {
    private final Map<Attribute, AttributeInstance> attributes = new HashMap<>();
    private final Map<MobEffect, MobEffectInstance> effects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final CombatTracker combatTracker = new CombatTracker(this);
    private float health;
    private float speed;
    private boolean dead;
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    private int lastHurtByPlayerTime;
    private DamageSource lastDamageSource;
    private ItemStack useItem = ItemStack.f_41583_;
    private InteractionHand useHand = InteractionHand.MAIN_HAND;
    private int useItemRemaining;
    private boolean swinging;

    public float f_20883_, f_20884_, f_20885_, f_20886_;
    public int f_20916_;
    public float f_20900_, f_20901_, f_20902_;
    public boolean f_20911_;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        AttributeSupplier supplier = type == null ? null : DefaultAttributes.get(type);
        for (Attribute a : new Attribute[] {Attributes.f_22276_, Attributes.f_22279_, Attributes.f_22277_, Attributes.f_22281_, Attributes.f_22284_, Attributes.f_22278_}) {
            this.attributes.put(a, new AttributeInstance(a, a.m_22082_()));
        }
        if (supplier != null) {
            supplier.values().forEach((a, v) -> this.attributes.put(a, new AttributeInstance(a, v)));
        }
        this.health = this.m_21233_();
    }

    /**
     * Registers no synched data in this stub, whereas Minecraft's LivingEntity defines entries
     * such as health here.
     */
    @Override
    protected void m_8097_() {}

    // ---- attributes ----
    public AttributeInstance m_21051_(Attribute attribute) { return this.attributes.get(attribute); }

    public double m_21133_(Attribute attribute) {
        AttributeInstance a = this.attributes.get(attribute);
        return a == null ? attribute.m_22082_() : a.m_22135_();
    }

    // ---- health ----
    public float m_21223_() { return this.health; }
    public void m_21153_(float health) { this.health = Math.max(0.0F, Math.min(health, this.m_21233_())); }
    public float m_21233_() { return (float) this.m_21133_(Attributes.f_22276_); }
    public void m_5634_(float amount) { if (this.health > 0.0F) this.m_21153_(this.health + amount); }
    public boolean m_21224_() { return this.health <= 0.0F; }

    @Override
    public boolean m_6084_() { return !this.m_213877_() && this.health > 0.0F; }

    public boolean m_6040_() { return false; }
    public boolean m_142391_() { return this.m_6084_(); }

    public CombatTracker m_21231_() { return this.combatTracker; }
    public LivingEntity m_21188_() { return this.lastHurtByMob; }
    public int m_21215_() { return this.lastHurtByMobTimestamp; }
    public DamageSource m_21225_() { return this.lastDamageSource; }

    public void m_6703_(LivingEntity attacker) {
        this.lastHurtByMob = attacker;
        this.lastHurtByMobTimestamp = this.f_19797_;
    }

    /** Takes damage: Forge's hurt and damage events may change or cancel it; at no health the entity dies, dropping its type's loot (a player who hurt it in the last 100 ticks killed it). */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (this.m_6673_(source) || this.m_9236_().f_46443_ || this.dead || this.health <= 0.0F) return false;
        // While f_19802_ is above 10, this stub refuses all damage; Minecraft instead lets a
        // bigger hit through and deals only the part above the last one. This stub also applies no
        // armor, protection or absorption to the amount.
        if (this.f_19802_ > 10) return false;
        LivingHurtEvent hurt = new LivingHurtEvent(this, source, amount);
        if (MinecraftForge.EVENT_BUS.post(hurt) || hurt.getAmount() <= 0.0F) return false;
        LivingDamageEvent damage = new LivingDamageEvent(this, source, hurt.getAmount());
        if (MinecraftForge.EVENT_BUS.post(damage) || damage.getAmount() <= 0.0F) return false;
        float dealt = damage.getAmount();
        this.combatTracker.m_289194_(source, dealt);
        this.lastDamageSource = source;
        this.health = Math.max(0.0F, this.health - dealt);
        this.f_20916_ = 10;
        this.f_19802_ = 20;
        if (source.m_7639_() instanceof LivingEntity attacker) this.m_6703_(attacker);
        if (source.m_7639_() instanceof net.minecraft.world.entity.player.Player) this.lastHurtByPlayerTime = 100;
        SoundEvent hurtSound = this.m_7975_(source);
        if (hurtSound != null) this.m_5496_(hurtSound, this.m_6121_(), 1.0F);
        if (this.health <= 0.0F) this.m_6667_(source);
        return true;
    }

    public void m_6667_(DamageSource source) {
        if (this.dead || this.m_213877_()) return;
        if (MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this, source))) {
            if (this.health <= 0.0F) this.health = 1.0F;
            return;
        }
        this.dead = true;
        this.health = 0.0F;
        SoundEvent deathSound = this.m_5592_();
        if (deathSound != null) this.m_5496_(deathSound, this.m_6121_(), 1.0F);
        boolean byPlayer = this.lastHurtByPlayerTime > 0;
        if (this.m_20194_() != null && this.m_6095_() != null) {
            // Loot is dropped straight from the table here, with looting passed as 0 and no Forge
            // drops event posted, unlike Minecraft with Forge.
            for (ItemStack stack : this.m_20194_().hostLoot().hostTable(this.m_6095_().hostLootTable()).hostRoll(this.f_19796_, byPlayer)) this.m_19983_(stack);
        }
        this.m_7472_(source, 0, byPlayer);
        // The entity is removed at once here, whereas Minecraft keeps a dead entity for its death
        // animation before removing it.
        this.m_142687_(RemovalReason.KILLED);
    }

    protected void m_7472_(DamageSource source, int looting, boolean hitByPlayer) {}

    public void m_147240_(double strength, double ratioX, double ratioZ) {
        LivingKnockBackEvent event = new LivingKnockBackEvent(this, (float) strength, ratioX, ratioZ);
        if (MinecraftForge.EVENT_BUS.post(event)) return;
        double s = event.getStrength() * (1.0D - this.m_21133_(Attributes.f_22278_));
        if (s <= 0.0D) return;
        Vec3 push = new Vec3(event.getRatioX(), 0.0D, event.getRatioZ()).m_82541_().m_82490_(s);
        Vec3 v = this.m_20184_();
        this.m_20334_(v.f_82479_ / 2.0D - push.f_82479_, this.m_20096_() ? Math.min(0.4D, v.f_82480_ / 2.0D + s) : v.f_82480_, v.f_82481_ / 2.0D - push.f_82481_);
    }

    public boolean m_7327_(Entity target) {
        float damage = (float) this.m_21133_(Attributes.f_22281_);
        return target.m_6469_(this.m_269291_().m_269333_(this), damage);
    }

    // ---- sounds ----
    protected SoundEvent m_7975_(DamageSource source) { return null; }
    protected SoundEvent m_5592_() { return null; }
    protected float m_6121_() { return 1.0F; }
    protected void m_7355_(BlockPos pos, BlockState state) {}

    // ---- effects ----
    public boolean m_7292_(MobEffectInstance effect) {
        // This stub replaces the old instance unless the old one has a higher amplifier, and posts
        // no Forge event; Minecraft merges the new effect into an existing one.
        MobEffectInstance old = this.effects.get(effect.m_19544_());
        if (old != null && old.m_19564_() > effect.m_19564_()) return false;
        this.effects.put(effect.m_19544_(), effect);
        return true;
    }

    public boolean m_21023_(MobEffect effect) { return this.effects.containsKey(effect); }
    public boolean m_21195_(MobEffect effect) { return this.effects.remove(effect) != null; }

    public boolean m_21219_() {
        boolean any = !this.effects.isEmpty();
        this.effects.clear();
        return any;
    }

    // ---- equipment and items ----
    public ItemStack m_6844_(EquipmentSlot slot) { return this.equipment.getOrDefault(slot, ItemStack.f_41583_); }
    public void m_8061_(EquipmentSlot slot, ItemStack stack) { this.equipment.put(slot, stack); }
    public ItemStack m_21120_(InteractionHand hand) { return this.m_6844_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND); }
    public void m_21008_(InteractionHand hand, ItemStack stack) { this.m_8061_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack); }
    public ItemStack m_21205_() { return this.m_6844_(EquipmentSlot.MAINHAND); }
    public ItemStack m_21206_() { return this.m_6844_(EquipmentSlot.OFFHAND); }
    public Iterable<ItemStack> m_6168_() { return new ArrayList<>(java.util.List.of(this.m_6844_(EquipmentSlot.FEET), this.m_6844_(EquipmentSlot.LEGS), this.m_6844_(EquipmentSlot.CHEST), this.m_6844_(EquipmentSlot.HEAD))); }

    public ItemStack m_21211_() { return this.useItem; }
    public boolean m_6117_() { return !this.useItem.m_41619_(); }
    public boolean m_21254_() { return this.m_6117_() && this.useItem.m_41720_() == net.minecraft.world.item.Items.f_42740_; }

    /** Starts using the stack in the hand (eating it) for its use duration. */
    public void m_6672_(InteractionHand hand) {
        ItemStack stack = this.m_21120_(hand);
        // No Forge start-of-use event is posted here, unlike Minecraft with Forge.
        if (stack.m_41619_() || this.m_6117_()) return;
        this.useItem = stack;
        this.useHand = hand;
        this.useItemRemaining = stack.m_41779_();
    }

    public void m_5810_() {
        this.useItem = ItemStack.f_41583_;
        this.useItemRemaining = 0;
    }

    public void m_6674_(InteractionHand hand) { this.swinging = true; }

    public boolean m_5803_() { return false; }
    public boolean m_21255_() { return false; }

    /** Tells watchers that the item in the hand broke; nobody watches here. */
    public void m_21190_(InteractionHand hand) {}

    public boolean m_142582_(Entity target) {
        if (target.m_9236_() != this.m_9236_()) return false;
        Vec3 from = this.m_146892_();
        Vec3 to = target.m_146892_();
        if (from.m_82554_(to) > 128.0D) return false;
        return this.m_9236_().m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).m_6662_() == HitResult.Type.MISS;
    }

    // ---- movement ----
    public float m_6113_() { return this.speed; }
    public void m_7910_(float speed) { this.speed = speed; }
    public void m_21564_(float zza) { this.f_20902_ = zza; }
    public void m_6862_(boolean jumping) { this.f_20911_ = jumping; }

    @Override
    public float m_6080_() { return this.f_20885_; }

    @Override
    public void m_5616_(float headYRot) { this.f_20885_ = headYRot; }

    @Override
    public void m_5618_(float bodyYRot) { this.f_20883_ = bodyYRot; }

    protected float m_6118_() { return 0.42F * this.m_20098_(); }

    protected void m_6135_() {
        Vec3 v = this.m_20184_();
        this.m_20334_(v.f_82479_, this.m_6118_(), v.f_82481_);
    }

    /**
     * The walking step: the travel input, turned by the yaw, accelerates the entity on the ground
     * (less in the air); it then moves, falls under gravity and slows by friction.
     */
    public void m_7023_(Vec3 travelVector) {
        boolean ground = this.m_20096_();
        float accel = ground ? this.m_6113_() * 0.21600002F / (0.546F * 0.546F * 0.546F) * this.m_6041_() : 0.02F;
        if (this.m_6147_() && this.f_19862_) {
            Vec3 v = this.m_20184_();
            this.m_20334_(v.f_82479_, 0.2D, v.f_82481_);
        }
        this.m_19920_(accel, travelVector);
        this.m_6478_(MoverType.SELF, this.m_20184_());
        Vec3 v = this.m_20184_();
        double fy = this.m_20068_() ? v.f_82480_ * 0.98D : (v.f_82480_ - 0.08D) * 0.98D;
        float friction = this.m_20096_() ? 0.546F : 0.91F;
        this.m_20334_(v.f_82479_ * friction, fy, v.f_82481_ * friction);
    }

    public void m_267651_(boolean flying) {}

    protected void m_8024_() {}

    public void m_8107_() {
        if (this.f_20911_ && this.m_20096_()) this.m_6135_();
        this.m_8024_();
        this.m_7023_(new Vec3(this.f_20900_, this.f_20901_, this.f_20902_));
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(this))) return;
        this.f_20884_ = this.f_20883_;
        this.f_20886_ = this.f_20885_;
        if (this.f_20916_ > 0) this.f_20916_--;
        if (this.lastHurtByPlayerTime > 0) this.lastHurtByPlayerTime--;
        if (this.lastHurtByMob != null && (!this.lastHurtByMob.m_6084_() || this.f_19797_ - this.lastHurtByMobTimestamp > 100)) this.lastHurtByMob = null;
        this.effects.values().removeIf(e -> !e.tickDown());
        if (this.m_6117_() && --this.useItemRemaining <= 0) this.finishUsingItem();
        this.swinging = false;
        if (!this.m_213877_()) this.m_8107_();
    }

    private void finishUsingItem() {
        ItemStack used = this.useItem;
        ItemStack before = used.m_41777_();
        this.useItem = ItemStack.f_41583_;
        ItemStack result = used.m_41671_(this.m_9236_(), this);
        LivingEntityUseItemEvent.Finish event = new LivingEntityUseItemEvent.Finish(this, before, 0, result);
        MinecraftForge.EVENT_BUS.post(event);
        result = event.getResultStack();
        if (result != used) this.m_21008_(this.useHand, result);
    }

    // ---- save ----
    @Override
    protected void m_7380_(CompoundTag tag) {
        // Only health is saved and read back in this stub; Minecraft's LivingEntity also stores
        // effects, attributes and more.
        tag.m_128350_("Health", this.health);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        if (tag.m_128441_("Health")) this.health = tag.m_128457_("Health");
    }

    /** Forge's hook: the target a mob is about to take, after listeners may change or cancel it. */
    protected static LivingEntity changeTarget(LivingEntity mob, LivingEntity target) {
        LivingChangeTargetEvent event = new LivingChangeTargetEvent(mob, target);
        if (MinecraftForge.EVENT_BUS.post(event)) return null;
        return event.getNewTarget();
    }
}
