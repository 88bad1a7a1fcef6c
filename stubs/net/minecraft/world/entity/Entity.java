// Stand-in for the host (Minecraft): base of everything in a level; its position follows its delta movement and stops at solid blocks; the blocks it stands in are told so.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fluids.FluidType;

public abstract class Entity {
    public enum RemovalReason { KILLED, DISCARDED, UNLOADED_TO_CHUNK, UNLOADED_WITH_PLAYER, CHANGED_DIMENSION }

    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final EntityType<?> type;
    private final int id = NEXT_ID.getAndIncrement();
    private Level level;
    private UUID uuid = UUID.randomUUID();
    private double x, y, z;
    private Vec3 deltaMovement = Vec3.f_82478_;
    private float yRot, xRot;
    private AABB bb;
    private EntityDimensions dimensions;
    private Pose pose = Pose.STANDING;
    private RemovalReason removalReason;
    private boolean onGround;
    private float maxUpStep = 0.6F;
    private boolean noGravity;
    private boolean sprinting;
    private boolean shiftKeyDown;
    private boolean invisible;
    private boolean silent;
    private boolean invulnerable;
    private boolean customNameVisible;
    private boolean glowing;
    private int remainingFireTicks;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    private CompoundTag persistentData;
    private Component customName;

    protected final RandomSource f_19796_ = RandomSource.m_216327_();
    protected final SynchedEntityData f_19804_;
    public int f_19797_;
    public boolean f_19794_;
    public float f_19789_;
    public double f_19854_, f_19855_, f_19856_;
    public float f_19859_, f_19860_;
    public boolean f_19862_, f_19863_;
    public boolean f_19864_;
    public boolean f_19812_;
    public int f_19802_;
    public boolean f_146808_;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.dimensions = type == null ? EntityDimensions.m_20395_(0.6F, 1.8F) : type.m_20680_();
        this.f_19804_ = new SynchedEntityData(this);
        this.m_8097_();
        this.m_6034_(0.0D, 0.0D, 0.0D);
    }

    protected void m_8097_() {}

    protected void m_7378_(CompoundTag tag) {}

    protected void m_7380_(CompoundTag tag) {}

    // ---- identity ----
    public EntityType<?> m_6095_() { return this.type; }
    public int m_19879_() { return this.id; }
    public UUID m_20148_() { return this.uuid; }
    public void m_20084_(UUID uuid) { this.uuid = uuid; }
    public Level m_9236_() { return this.level; }
    public void m_284535_(Level level) { this.level = level; }
    public MinecraftServer m_20194_() { return this.level == null ? null : this.level.m_7654_(); }
    public RandomSource m_217043_() { return this.f_19796_; }
    public SynchedEntityData m_20088_() { return this.f_19804_; }
    public DamageSources m_269291_() { return this.level.m_269111_(); }

    public Component m_7755_() {
        return this.type == null ? Component.m_237113_(getClass().getSimpleName()) : this.type.m_20676_();
    }

    public Component m_5446_() { return this.customName != null ? this.customName : this.m_7755_(); }
    public void m_6593_(Component name) { this.customName = name; }

    /** Forge: data that mods keep on the entity; saved with it. */
    public CompoundTag getPersistentData() {
        if (this.persistentData == null) this.persistentData = new CompoundTag();
        return this.persistentData;
    }

    // ---- position ----
    public double m_20185_() { return this.x; }
    public double m_20186_() { return this.y; }
    public double m_20189_() { return this.z; }
    public Vec3 m_20182_() { return new Vec3(this.x, this.y, this.z); }
    public BlockPos m_20183_() { return BlockPos.m_274561_(this.x, this.y, this.z); }
    public int m_146903_() { return Mth.m_14107_(this.x); }
    public int m_146904_() { return Mth.m_14107_(this.y); }
    public int m_146907_() { return Mth.m_14107_(this.z); }
    public double m_20188_() { return this.y + this.m_20192_(); }
    /**
     * Fixed at 0.85 of the height; the game lets each entity type choose its eye height.
     */
    public float m_20192_() { return this.dimensions.f_20378_ * 0.85F; }
    public Vec3 m_146892_() { return new Vec3(this.x, this.m_20188_(), this.z); }
    public float m_20206_() { return this.dimensions.f_20378_; }
    public float m_20205_() { return this.dimensions.f_20377_; }
    public AABB m_20191_() { return this.bb; }

    public void m_6034_(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        float w = this.dimensions.f_20377_ / 2.0F;
        this.bb = new AABB(x - w, y, z - w, x + w, y + this.dimensions.f_20378_, z + w);
    }

    public void m_6027_(double x, double y, double z) { this.m_6034_(x, y, z); }


    public void m_7678_(double x, double y, double z, float yRot, float xRot) {
        this.m_6034_(x, y, z);
        this.f_19854_ = x;
        this.f_19855_ = y;
        this.f_19856_ = z;
        this.m_146922_(yRot);
        this.m_146926_(xRot);
    }

    public void m_6021_(double x, double y, double z) { this.m_7678_(x, y, z, this.yRot, this.xRot); }

    public float m_146908_() { return this.yRot; }
    public float m_146909_() { return this.xRot; }
    public void m_146922_(float yRot) { this.yRot = yRot; }
    /**
     * Clamps pitch to [-90, 90]; the game's setter keeps any finite value as given.
     */
    public void m_146926_(float xRot) { this.xRot = Mth.m_14036_(xRot, -90.0F, 90.0F); }
    public float m_6080_() { return this.yRot; }
    public void m_5616_(float headYRot) {}
    public void m_5618_(float bodyYRot) {}

    public Vec3 m_20154_() { return this.m_20252_(1.0F); }

    /**
     * partialTicks is ignored, so this is the current look; the game blends the previous and
     * current rotation by it.
     */
    public Vec3 m_20252_(float partialTicks) {
        float yaw = this.yRot * ((float) Math.PI / 180F);
        float pitch = this.xRot * ((float) Math.PI / 180F);
        double cp = Math.cos(pitch);
        return new Vec3(-Math.sin(yaw) * cp, -Math.sin(pitch), Math.cos(yaw) * cp);
    }

    public Direction m_6350_() {
        Direction[] byYaw = {Direction.SOUTH, Direction.WEST, Direction.NORTH, Direction.EAST};
        return byYaw[Mth.m_14107_(this.yRot / 90.0F + 0.5D) & 3];
    }

    public double m_20275_(double x, double y, double z) {
        double dx = this.x - x, dy = this.y - y, dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double m_20238_(Vec3 v) { return this.m_20275_(v.f_82479_, v.f_82480_, v.f_82481_); }
    public double m_20280_(Entity e) { return this.m_20275_(e.x, e.y, e.z); }
    public float m_20270_(Entity e) { return (float) Math.sqrt(this.m_20280_(e)); }

    // ---- movement ----
    public Vec3 m_20184_() { return this.deltaMovement; }
    public void m_20256_(Vec3 v) { this.deltaMovement = v; }
    public void m_20334_(double x, double y, double z) { this.deltaMovement = new Vec3(x, y, z); }
    public void m_5997_(double x, double y, double z) { this.deltaMovement = this.deltaMovement.m_82520_(x, y, z); this.f_19812_ = true; }
    public boolean m_20096_() { return this.onGround; }
    public boolean m_20068_() { return this.noGravity; }
    public void m_20242_(boolean noGravity) { this.noGravity = noGravity; }
    public void m_183634_() { this.f_19789_ = 0.0F; }
    public int m_6056_() { return 3; }
    public float m_274421_() { return this.maxUpStep; }
    public void m_274367_(float maxUpStep) { this.maxUpStep = maxUpStep; }

    /** Adds the input, turned by the yaw and scaled by speed, to the delta movement. */
    public void m_19920_(float speed, Vec3 input) {
        double len = input.m_82556_();
        if (len < 1.0E-7D) return;
        Vec3 v = (len > 1.0D ? input.m_82541_() : input).m_82490_(speed);
        double sin = Math.sin(this.yRot * ((float) Math.PI / 180F));
        double cos = Math.cos(this.yRot * ((float) Math.PI / 180F));
        this.deltaMovement = this.deltaMovement.m_82520_(v.f_82479_ * cos - v.f_82481_ * sin, v.f_82480_, v.f_82481_ * cos + v.f_82479_ * sin);
    }

    /** Moves by the vector axis by axis (y, x, z), stopping each axis short of solid blocks. */
    public void m_6478_(MoverType type, Vec3 move) {
        if (this.f_19794_) {
            this.m_6034_(this.x + move.f_82479_, this.y + move.f_82480_, this.z + move.f_82481_);
            return;
        }
        // The step height is never read, so ledges block the move; block speed factors and
        // stuck-in-block slowing are also skipped, unlike in the game.
        double my = allowed(0.0D, move.f_82480_, 0.0D);
        this.m_6034_(this.x, this.y + my, this.z);
        double mx = allowed(move.f_82479_, 0.0D, 0.0D);
        this.m_6034_(this.x + mx, this.y, this.z);
        double mz = allowed(0.0D, 0.0D, move.f_82481_);
        this.m_6034_(this.x, this.y, this.z + mz);
        this.f_19862_ = mx != move.f_82479_ || mz != move.f_82481_;
        this.f_19863_ = my != move.f_82480_;
        boolean wasOnGround = this.onGround;
        this.onGround = this.f_19863_ && move.f_82480_ < 0.0D;
        if (this.f_19862_) {
            this.deltaMovement = new Vec3(mx != move.f_82479_ ? 0.0D : this.deltaMovement.f_82479_, this.deltaMovement.f_82480_,
                    mz != move.f_82481_ ? 0.0D : this.deltaMovement.f_82481_);
        }
        if (this.f_19863_) {
            this.deltaMovement = new Vec3(this.deltaMovement.f_82479_, 0.0D, this.deltaMovement.f_82481_);
        }
        BlockPos below = BlockPos.m_274561_(this.x, this.y - 0.2D, this.z);
        if (my < 0.0D) this.f_19789_ -= (float) my;
        this.m_7840_(my, this.onGround, this.level.m_8055_(below), below);
        if (this.onGround && !wasOnGround) this.f_19789_ = 0.0F;
        this.checkInsideBlocks();
    }

    /** After a move, each block the box stands in is told that the entity is inside it. */
    private void checkInsideBlocks() {
        AABB box = this.bb;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int bx = Mth.m_14107_(box.f_82288_ + 1.0E-7D); bx <= Mth.m_14107_(box.f_82291_ - 1.0E-7D); bx++)
            for (int by = Mth.m_14107_(box.f_82289_ + 1.0E-7D); by <= Mth.m_14107_(box.f_82292_ - 1.0E-7D); by++)
                for (int bz = Mth.m_14107_(box.f_82290_ + 1.0E-7D); bz <= Mth.m_14107_(box.f_82293_ - 1.0E-7D); bz++) {
                    BlockPos pos = p.m_122178_(bx, by, bz).m_7949_();
                    BlockState s = this.level.m_8055_(pos);
                    s.m_60734_().m_7892_(s, this.level, pos, this);
                    if (this.m_213877_()) return;
                }
    }

    /** The part of a move along one axis that keeps the box out of solid blocks. */
    private double allowed(double dx, double dy, double dz) {
        if (dx == 0.0D && dy == 0.0D && dz == 0.0D) return 0.0D;
        if (!collides(this.bb.m_82383_(new Vec3(dx, dy, dz)))) return dx + dy + dz;
        // Ten halvings find the safe fraction to within 1/1024 of the move, so the box can stop
        // just short of the block; the game finds the exact distance.
        double lo = 0.0D, hi = 1.0D;
        for (int i = 0; i < 10; i++) {
            double mid = (lo + hi) / 2.0D;
            if (collides(this.bb.m_82383_(new Vec3(dx * mid, dy * mid, dz * mid)))) hi = mid; else lo = mid;
        }
        return (dx + dy + dz) * lo;
    }

    private boolean collides(AABB box) {
        if (this.level == null) return false;
        int x0 = Mth.m_14107_(box.f_82288_), x1 = Mth.m_14107_(box.f_82291_ - 1.0E-7D);
        int y0 = Mth.m_14107_(box.f_82289_), y1 = Mth.m_14107_(box.f_82292_ - 1.0E-7D);
        int z0 = Mth.m_14107_(box.f_82290_), z1 = Mth.m_14107_(box.f_82293_ - 1.0E-7D);
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int bx = x0; bx <= x1; bx++)
            for (int by = y0; by <= y1; by++)
                for (int bz = z0; bz <= z1; bz++) {
                    p.m_122178_(bx, by, bz);
                    BlockState s = this.level.m_8055_(p);
                    // Any block with a non-empty collision shape fills its whole cell here, so
                    // slabs and fences count as full cubes; the game collides with the real
                    // shapes.
                    if (!s.m_60795_() && !s.m_60812_(this.level, p).m_83281_()) return true;
                }
        return false;
    }

    /**
     * Empty here; the game's base version makes the landed-on block apply fall damage and then
     * clears the fall distance.
     */
    protected void m_7840_(double y, boolean onGround, BlockState state, BlockPos pos) {}

    public void m_7601_(BlockState state, Vec3 motionMultiplier) { this.f_19789_ = 0.0F; }

    // ---- state flags ----
    public boolean m_20142_() { return this.sprinting; }
    public void m_6858_(boolean sprinting) { this.sprinting = sprinting; }
    public boolean m_6144_() { return this.shiftKeyDown; }
    public void m_20260_(boolean shiftKeyDown) { this.shiftKeyDown = shiftKeyDown; }
    public boolean m_6047_() { return this.pose == Pose.CROUCHING; }
    public Pose m_20089_() { return this.pose; }
    public void m_20124_(Pose pose) { this.pose = pose; }
    public void m_6842_(boolean invisible) { this.invisible = invisible; }
    public void m_20225_(boolean silent) { this.silent = silent; }
    public void m_20331_(boolean invulnerable) { this.invulnerable = invulnerable; }
    public void m_20340_(boolean visible) { this.customNameVisible = visible; }
    public void m_146915_(boolean glowing) { this.glowing = glowing; }
    /**
     * Tests only the fluid at the feet block; the game tracks water and lava from the fluid height
     * over the whole box.
     */
    public boolean m_20069_() { return this.level != null && this.level.m_6425_(this.m_20183_()).m_205070_(net.minecraft.tags.FluidTags.f_13131_); }
    public boolean m_204029_(net.minecraft.tags.TagKey<net.minecraft.world.level.material.Fluid> fluid) {
        return this.level != null && this.level.m_6425_(BlockPos.m_274561_(this.x, this.m_20188_(), this.z)).m_205070_(fluid);
    }
    public boolean m_20077_() { return this.level != null && this.level.m_6425_(this.m_20183_()).m_205070_(net.minecraft.tags.FluidTags.f_13132_); }
    public void m_20095_() { this.remainingFireTicks = 0; }
    public boolean m_5833_() { return false; }
    public boolean m_6084_() { return !this.m_213877_(); }
    public boolean m_20177_(Player player) { return this.invisible; }
    public boolean m_5825_() { return false; }
    public boolean m_6063_() { return true; }
    public boolean m_142079_() { return true; }
    public boolean m_6147_() { return false; }
    protected float m_6041_() { return 1.0F; }
    protected float m_20098_() { return 1.0F; }

    // ---- Forge fluid hooks ----
    public boolean canSwimInFluidType(FluidType type) { return true; }
    public boolean canDrownInFluidType(FluidType type) { return true; }
    public boolean isPushedByFluid(FluidType type) { return true; }
    public void jumpInFluid(FluidType type) { this.deltaMovement = this.deltaMovement.m_82520_(0.0D, 0.04D, 0.0D); }
    public void sinkInFluid(FluidType type) { this.deltaMovement = this.deltaMovement.m_82520_(0.0D, -0.04D, 0.0D); }

    // ---- riding ----
    public List<Entity> m_20197_() { return this.passengers; }
    public boolean m_20159_() { return this.vehicle != null; }
    protected boolean m_7341_(Entity vehicle) { return true; }

    public void m_8127_() {
        if (this.vehicle != null) {
            this.vehicle.passengers.remove(this);
            this.vehicle = null;
        }
    }

    // ---- size ----
    public EntityDimensions m_6972_(Pose pose) { return this.type == null ? this.dimensions : this.type.m_20680_(); }

    public void m_6210_() {
        this.dimensions = this.m_6972_(this.pose);
        this.m_6034_(this.x, this.y, this.z);
    }

    // ---- life ----
    public void m_8119_() {
        this.m_6075_();
    }

    public void m_6075_() {
        this.f_19854_ = this.x;
        this.f_19855_ = this.y;
        this.f_19856_ = this.z;
        this.f_19859_ = this.yRot;
        this.f_19860_ = this.xRot;
        // Fire only counts down and never burns; the game's base tick also deals fire damage,
        // updates fluid state and handles falling below the world.
        if (this.remainingFireTicks > 0) this.remainingFireTicks--;
        if (this.f_19802_ > 0) this.f_19802_--;
        this.f_19797_++;
    }

    public boolean m_6469_(DamageSource source, float amount) { return false; }
    /**
     * Only the flag counts; the game also treats removed entities as invulnerable and lets damage
     * through that bypasses invulnerability or comes from a creative player.
     */
    public boolean m_6673_(DamageSource source) { return this.invulnerable; }

    public boolean m_213877_() { return this.removalReason != null; }
    /**
     * Overwrites any earlier reason and leaves passengers mounted; the game keeps the first reason
     * and dismounts every passenger.
     */
    public void m_142687_(RemovalReason reason) { this.removalReason = reason; this.m_8127_(); }
    public void m_146870_() { this.m_142687_(RemovalReason.DISCARDED); }

    public ItemEntity m_19983_(ItemStack stack) {
        // There is no client check, pickup delay or Forge drop capture here, all of which the game
        // applies.
        if (stack.m_41619_() || this.level == null) return null;
        ItemEntity item = new ItemEntity(this.level, this.x, this.y, this.z, stack);
        this.level.m_7967_(item);
        return item;
    }

    public void m_5496_(SoundEvent sound, float volume, float pitch) {
        if (!this.silent && this.level != null) {
            this.level.m_6263_(null, this.x, this.y, this.z, sound, this.m_5720_(), volume, pitch);
        }
    }

    public net.minecraft.sounds.SoundSource m_5720_() { return net.minecraft.sounds.SoundSource.NEUTRAL; }

    public void m_146850_(GameEvent event) {}

    // ---- save ----
    public CompoundTag m_20240_(CompoundTag tag) {
        // Uses PosX/PosY/PosZ/Yaw/Pitch, not the game's Pos and Rotation lists, and leaves out
        // motion, fire, air, fall distance and custom name.
        tag.m_128347_("PosX", this.x);
        tag.m_128347_("PosY", this.y);
        tag.m_128347_("PosZ", this.z);
        tag.m_128350_("Yaw", this.yRot);
        tag.m_128350_("Pitch", this.xRot);
        tag.m_128362_("UUID", this.uuid);
        tag.m_128379_("NoGravity", this.noGravity);
        tag.m_128379_("Invisible", this.invisible);
        tag.m_128379_("Silent", this.silent);
        tag.m_128379_("Invulnerable", this.invulnerable);
        if (this.persistentData != null) tag.m_128365_("ForgeData", this.persistentData.m_6426_());
        this.m_7380_(tag);
        return tag;
    }

    public void m_20258_(CompoundTag tag) {
        this.m_7678_(tag.m_128459_("PosX"), tag.m_128459_("PosY"), tag.m_128459_("PosZ"), tag.m_128457_("Yaw"), tag.m_128457_("Pitch"));
        if (tag.m_128403_("UUID")) this.uuid = tag.m_128342_("UUID");
        this.noGravity = tag.m_128471_("NoGravity");
        this.invisible = tag.m_128471_("Invisible");
        this.silent = tag.m_128471_("Silent");
        this.invulnerable = tag.m_128471_("Invulnerable");
        if (tag.m_128425_("ForgeData", 10)) this.persistentData = tag.m_128469_("ForgeData");
        this.m_7378_(tag);
    }
}
