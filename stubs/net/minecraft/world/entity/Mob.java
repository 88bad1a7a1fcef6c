// Stand-in for the host (Minecraft): a living entity whose server step runs its target and goal selectors, navigation, move, look and jump controls.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.JumpControl;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.pathfinder.BlockPathTypes;

public abstract class Mob extends LivingEntity {
    public final GoalSelector f_21345_ = new GoalSelector();
    public final GoalSelector f_21346_ = new GoalSelector();
    /** Reached by reflection (ObfuscationReflectionHelper); not final. */
    protected MoveControl f_21342_;
    protected LookControl f_21365_;
    protected JumpControl f_21343_;
    protected PathNavigation f_21344_;
    protected int f_21364_;
    private final Map<BlockPathTypes, Float> pathfindingMalus = new EnumMap<>(BlockPathTypes.class);
    private final Map<EquipmentSlot, Float> dropChances = new EnumMap<>(EquipmentSlot.class);
    private LivingEntity target;
    private boolean persistenceRequired;
    private int ambientSoundTime;
    private boolean noAi;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.f_21342_ = new MoveControl(this);
        this.f_21365_ = new LookControl(this);
        this.f_21343_ = new JumpControl(this);
        this.f_21344_ = this.m_6037_(level);
        if (level != null && !level.m_5776_()) {
            this.m_8099_();
        }
    }

    protected void m_8099_() {}

    protected PathNavigation m_6037_(Level level) {
        return new GroundPathNavigation(this, level);
    }

    public static AttributeSupplier.Builder m_21552_() {
        return new AttributeSupplier.Builder()
                .m_22268_(Attributes.f_22276_, 20.0D)
                .m_22268_(Attributes.f_22277_, 16.0D)
                .m_22268_(Attributes.f_22278_, 0.0D)
                .m_22268_(Attributes.f_22279_, 0.7D)
                .m_22268_(Attributes.f_22284_, 0.0D);
    }

    public LookControl m_21563_() { return this.f_21365_; }
    public MoveControl m_21566_() { return this.f_21342_; }
    public JumpControl m_21569_() { return this.f_21343_; }
    public PathNavigation m_21573_() { return this.f_21344_; }

    public LivingEntity m_5448_() { return this.target; }

    /** Sets the attack target; Forge's change-target event may replace or cancel it. */
    public void m_6710_(LivingEntity target) {
        this.target = target == null ? null : changeTarget(this, target);
    }

    public float m_21439_(BlockPathTypes type) {
        Float malus = this.pathfindingMalus.get(type);
        return malus == null ? type.m_77124_() : malus;
    }

    public void m_21441_(BlockPathTypes type, float malus) {
        this.pathfindingMalus.put(type, malus);
    }

    public void m_21409_(EquipmentSlot slot, float chance) {
        this.dropChances.put(slot, chance);
    }

    public int m_8132_() { return 40; }

    public void m_21391_(Entity entity, float maxYRot, float maxXRot) {
        double dx = entity.m_20185_() - this.m_20185_();
        double dz = entity.m_20189_() - this.m_20189_();
        // Eye height is used for every entity here, while Minecraft's lookAt aims at the middle of
        // the bounding box when the entity is not living.
        double dy = entity.m_20188_() - this.m_20188_();
        float yRot = (float) (Math.atan2(dz, dx) * (180.0D / Math.PI)) - 90.0F;
        float xRot = (float) -(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)) * (180.0D / Math.PI));
        this.m_146922_(this.m_146908_() + net.minecraft.util.Mth.m_14036_(net.minecraft.util.Mth.m_14177_(yRot - this.m_146908_()), -maxYRot, maxYRot));
        this.m_146926_(this.m_146909_() + net.minecraft.util.Mth.m_14036_(net.minecraft.util.Mth.m_14177_(xRot - this.m_146909_()), -maxXRot, maxXRot));
    }

    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType spawnType,
            SpawnGroupData groupData, CompoundTag dataTag) {
        // This stub returns the group data unchanged; Minecraft's Mob also adds a random
        // follow-range bonus and may make the mob left-handed.
        return groupData;
    }

    protected InteractionResult m_6071_(Player player, InteractionHand hand) { return InteractionResult.PASS; }


    public boolean m_6785_(double distanceToClosestPlayer) { return true; }
    protected boolean m_8028_() { return true; }
    public void m_21557_(boolean noAi) { this.noAi = noAi; }
    public boolean m_21525_() { return this.noAi; }


    protected SoundEvent m_7515_() { return null; }
    public int m_8100_() { return 80; }

    /** A mob's walking speed is also its forward input: setting the speed is what makes it walk. */
    @Override
    public void m_7910_(float speed) {
        super.m_7910_(speed);
        this.m_21564_(speed);
    }

    @Override
    protected void m_8024_() {
        if (this.noAi) return;
        // Both selectors run fully on every step here; Minecraft does so only every other tick,
        // ticking just the running goals in between, and also updates sensing.
        this.f_21346_.m_25373_();
        this.f_21345_.m_25373_();
        this.f_21344_.m_7638_();
        this.f_21342_.m_8126_();
        this.f_21365_.m_8128_();
        this.f_21343_.m_8124_();
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!this.m_9236_().f_46443_ && this.m_6084_() && this.f_19796_.m_188503_(1000) < this.ambientSoundTime++) {
            this.ambientSoundTime = -this.m_8100_();
            SoundEvent ambient = this.m_7515_();
            // Pitch is fixed at 1 here; Minecraft plays ambient sounds at the mob's randomized
            // voice pitch.
            if (ambient != null) this.m_5496_(ambient, this.m_6121_(), 1.0F);
        }
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // This stub saves and loads only this flag; Minecraft's Mob also stores equipment, drop
        // chances, leash and NoAI.
        tag.m_128379_("PersistenceRequired", this.persistenceRequired);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.persistenceRequired = tag.m_128471_("PersistenceRequired");
    }
}
