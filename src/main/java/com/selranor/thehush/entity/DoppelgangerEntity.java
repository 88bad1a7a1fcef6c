/*
 * A pathfinding mob whose shared state sits in three synced data entries (an optional copied-skin
 * owner UUID, a stalker flag and an optional viewer UUID), while two plain counters drive its
 * server-side lifetime and ambient actions. On the server each tick counts the lifetime down and
 * calls m_146870_ at zero; until then a timer fires a random small action every 30 to 89 ticks.
 * DoppelgangerFleeGoal, added with priority value 0, supplies its reaction to being seen.
 */
package com.selranor.thehush.entity;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class DoppelgangerEntity extends PathfinderMob {
    /**
     * Both UUID entries hold an Optional, so an empty Optional means no owner or no viewer; the
     * setters turn a null argument into that empty value.
     */
    private static final EntityDataAccessor<Optional<UUID>> DATA_COPIED_SKIN_OWNER = SynchedEntityData.m_135353_(DoppelgangerEntity.class, EntityDataSerializers.f_135041_);
    private static final EntityDataAccessor<Boolean> DATA_IS_STALKER = SynchedEntityData.m_135353_(DoppelgangerEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Optional<UUID>> DATA_HALLUCINATION_VIEWER = SynchedEntityData.m_135353_(DoppelgangerEntity.class, EntityDataSerializers.f_135041_);

    /**
     * Starts at 200, already inside the clamp range; setLifetimeTicks is the only path here that
     * bounds later values.
     */
    private int lifetimeTicks = 200;
    private int microActionTimer = 40;

    public static final int LIFETIME_TICKS_MIN = 100;
    public static final int LIFETIME_TICKS_MAX = 400;

    public DoppelgangerEntity(EntityType<? extends DoppelgangerEntity> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 20.0)
                .m_22268_(Attributes.f_22279_, 0.28)
                .m_22268_(Attributes.f_22277_, 32.0);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(DATA_COPIED_SKIN_OWNER, Optional.empty());
        this.f_19804_.m_135372_(DATA_IS_STALKER, false);
        this.f_19804_.m_135372_(DATA_HALLUCINATION_VIEWER, Optional.empty());
    }

    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(0, new DoppelgangerFleeGoal(this));
        this.f_21345_.m_25352_(1, new RandomStrollGoal(this, 0.55D));
        this.f_21345_.m_25352_(2, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.f_21345_.m_25352_(3, new RandomLookAroundGoal(this));
    }

    public Optional<UUID> getCopiedSkinOwner() {
        return this.f_19804_.m_135370_(DATA_COPIED_SKIN_OWNER);
    }

    public void setCopiedSkinOwner(@Nullable UUID ownerUuid) {
        this.f_19804_.m_135381_(DATA_COPIED_SKIN_OWNER, Optional.ofNullable(ownerUuid));
    }

    // Only the named viewer can see this doppel
    public void setHallucinationViewer(@Nullable UUID viewerUuid) {
        this.f_19804_.m_135381_(DATA_HALLUCINATION_VIEWER, Optional.ofNullable(viewerUuid));
    }

    /**
     * When a viewer is stored, every other player gets true here without reaching super; with no
     * viewer, or for the viewer itself, super decides.
     */
    @Override
    public boolean m_20177_(Player player) {
        Optional<UUID> viewer = this.f_19804_.m_135370_(DATA_HALLUCINATION_VIEWER);
        if (viewer.isPresent() && !viewer.get().equals(player.m_20148_())) {
            return true; // invisible to everyone except the viewer
        }
        return super.m_20177_(player);
    }

    // Stalker mode
    public boolean isStalker() {
        return this.f_19804_.m_135370_(DATA_IS_STALKER);
    }

    public void setStalker(boolean stalker) {
        this.f_19804_.m_135381_(DATA_IS_STALKER, stalker);
        // Passing false only clears the flag; the crouch and pose set for stalker mode stay until
        // a later micro-action toggles them.
        if (stalker) {
            this.m_20260_(true);
            this.m_20124_(Pose.CROUCHING);
        }
    }

    public void setLifetimeTicks(int ticks) {
        // Clamps into 100..400: 50 becomes 100, 250 stays, 1000 becomes 400.
        this.lifetimeTicks = Math.max(LIFETIME_TICKS_MIN, Math.min(LIFETIME_TICKS_MAX, ticks));
    }

    // Scales lifetime from routine score and sanity.
    public static int computeAdaptiveLifetime(int routineScore, float sanity) {
        // Branch order matters: score 80 with sanity 20 gives 400, score 80 with sanity 50 falls
        // through and gives 110, and score 10 with sanity 35 gives 120. The second branch can go
        // below the minimum, e.g. score 60 gives 90, which setLifetimeTicks would raise to 100.
        if (routineScore >= 75 && sanity < 30f) return LIFETIME_TICKS_MAX;
        if (routineScore >= 50) return 80 + (routineScore - 50);
        if (sanity < 40f) return 120;
        return LIFETIME_TICKS_MIN;
    }

    // Micro-actions
    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!this.m_9236_().f_46443_) {
            // Countdown lifetime
            this.lifetimeTicks--;
            if (this.lifetimeTicks <= 0) {
                this.m_146870_();
                return;
            }
            // Micro-action ambient
            this.microActionTimer--;
            if (this.microActionTimer <= 0) {
                this.microActionTimer = 30 + this.f_19796_.m_188503_(60);
                // One roll picks the action: below 0.35 the main-hand call, up to 0.55 a crouch
                // toggle, up to 0.75 the m_146926_ call, otherwise nothing. In stalker mode the
                // toggle is skipped, so rolls from 0.35 to 0.75 all reach m_146926_ and the
                // stalker stays crouched.
                float r = this.f_19796_.m_188501_();
                if (r < 0.35f) {
                    this.m_6674_(InteractionHand.MAIN_HAND);
                } else if (r < 0.55f && !isStalker()) {
                    boolean newState = !this.m_6144_();
                    this.m_20260_(newState);
                    this.m_20124_(newState ? Pose.CROUCHING : Pose.STANDING);
                } else if (r < 0.75f) {
                    // The argument is (r2 - 0.5) * 35 with r2 a fresh float, so it spans -17.5 to
                    // 17.5; r2 = 0.9 gives 14.
                    this.m_146926_((this.f_19796_.m_188501_() - 0.5f) * 35f);
                }
            }
        }
    }

    // Quieter footsteps
    @Override
    protected void m_7355_(BlockPos pos, BlockState state) {
        // A sound plays only when m_76178_ holds for the block's fluid state; sound, volume and
        // pitch come from the block's SoundType, with volume scaled by 0.45 and pitch by 0.95.
        if (state.m_60819_().m_76178_()) {
            SoundType soundType = state.m_60827_();
            this.m_5496_(soundType.m_56776_(), soundType.m_56773_() * 0.45f, soundType.m_56774_() * 0.95f);
        }
    }

    /**
     * This override and the four after it ignore their arguments and return a constant: false
     * here, true for m_6673_, and false for m_7341_, m_6785_ and m_8028_.
     */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        return false;
    }

    @Override
    public boolean m_6673_(DamageSource source) {
        return true;
    }

    @Override
    protected boolean m_7341_(Entity vehicle) {
        return false;
    }

    @Override
    public boolean m_6785_(double distanceToClosestPlayer) {
        return false;
    }

    @Override
    protected boolean m_8028_() {
        return false;
    }
}
