/*
 * Plays a misleading sound 15 to 20 blocks past the player, on the side away from the entity. It
 * runs when its cooldown allows, attention is at least 20, a valid target exists and that target
 * is not looking at it. The sound depends on attention: a rare hunt cue above 70, an animal or
 * cave mimic from 30 to 74, and otherwise one of four of the entity's own cues. All work happens
 * in start, which then rerolls the cooldown from COOLDOWN_MIN and COOLDOWN_RND.
 */
package com.selranor.thehush.entity.ai;

import com.selranor.thehush.entity.HushEntity;
import com.selranor.thehush.init.ModSounds;
import com.selranor.thehush.util.HushPlayerCues;

import java.util.EnumSet;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LightLayer;

/**
 * Plays nearby-sounding cues around the player as a pre-hunt manipulation.
 */
public class HushMimicSoundGoal extends HushBaseGoal {

    /**
     * The cooldown after each attempt is 320 plus m_188503_ drawn with bound COOLDOWN_RND + 1.
     */
    private static final int COOLDOWN_MIN = 320;
    private static final int COOLDOWN_RND = 240;

    public HushMimicSoundGoal(HushEntity hush) {
        super(hush, EnumSet.noneOf(Goal.Flag.class));
        // A short first delay compared with the rerolled cooldown used after each attempt.
        this.cooldown = 80;
    }

    @Override
    public boolean m_8036_() {
        if (tickCooldown()) return false;
        if (!isAvailable()) return false;
        if (hush.getAttentionLevel() < 20) return false;

        Player target = getValidTarget();
        if (target == null) return false;
        if (hush.isPlayerLookingAtMe(target)) return false;
        this.target = target;
        return true;
    }

    @Override
    public boolean m_8045_() { return false; }

    @Override
    public void m_8056_() {
        // A missing target still costs a full rerolled cooldown.
        if (target == null) {
            resetCooldown();
            return;
        }
        // Place sound beyond the player, on the side away from The Hush
        double dx = target.m_20185_() - hush.m_20185_();
        double dz = target.m_20189_() - hush.m_20189_();
        double len = Math.sqrt(dx * dx + dz * dz);
        double radius = 15 + hush.m_9236_().f_46441_.m_188500_() * 5;

        double fx, fz;
        // Extends the entity-to-player direction past the player. For example, the entity at x 0,
        // the player at x 10 with dz 0 and a radius of 17 give fx 27. Below 0.5 of separation the
        // direction is unreliable, so a random angle is used instead.
        if (len > 0.5) {
            fx = target.m_20185_() + (dx / len) * radius;
            fz = target.m_20189_() + (dz / len) * radius;
        } else {
            double angle = hush.m_9236_().f_46441_.m_188500_() * Math.PI * 2;
            fx = target.m_20185_() + Math.cos(angle) * radius;
            fz = target.m_20189_() + Math.sin(angle) * radius;
        }
        // The height always comes from the target, not the entity.
        double fy = target.m_20186_();

        SoundEvent sound = pickSound();
        // Other cues get a volume of 0.35 to 0.6 and a pitch of 0.85 to 1.15.
        float vol = 0.35f + hush.m_9236_().f_46441_.m_188501_() * 0.25f;
        float pitch = 0.85f + hush.m_9236_().f_46441_.m_188501_() * 0.3f;
        // The hunt cue plays louder at a fixed pitch
        if (sound == ModSounds.HUSH_HUNT.get()) { vol = 0.8f; pitch = 1.0f; }
        // ServerPlayer targets get the sound through HushPlayerCues.playLocalSound. Other players
        // fall back to m_6263_ with a null first argument.
        if (target instanceof ServerPlayer sp) {
            HushPlayerCues.playLocalSound(sp, sound, SoundSource.HOSTILE, fx, fy, fz, vol, pitch, hush.m_9236_().f_46441_);
        } else {
            hush.m_9236_().m_6263_(null, fx, fy, fz, sound, SoundSource.HOSTILE, vol, pitch);
        }
        resetCooldown();
    }

    @Override
    public void m_8041_() {}

    private void resetCooldown() {
        cooldown = COOLDOWN_MIN + hush.m_9236_().f_46441_.m_188503_(COOLDOWN_RND + 1);
    }

    private SoundEvent pickSound() {
        int att = hush.getAttentionLevel();
        // Above 70 there is a 15% chance of the hunt cue. A failed roll there still lets attention
        // 71 to 74 reach the animal branch.
        if (att > 70 && hush.m_9236_().f_46441_.m_188501_() < 0.15f) {
            return ModSounds.HUSH_HUNT.get();
        }
        // Mimic nearby animals based on context
        if (att >= 30 && att < 75 && hush.m_9236_().f_46441_.m_188501_() < 0.25f) {
            return pickAnimalMimic();
        }
        // Otherwise pick from Hush's own cues
        int roll = hush.m_9236_().f_46441_.m_188503_(4);
        return switch (roll) {
            case 0 -> ModSounds.HUSH_STEP.get();
            case 1 -> ModSounds.HUSH_AMBIENT.get();
            case 2 -> ModSounds.HUSH_MIMIC_BREAK.get();
            default -> ModSounds.HUSH_WATCHING.get();
        };
    }

    /** Picks an animal cue that blends with overworld/cave context. */
    private SoundEvent pickAnimalMimic() {
        Player target = hush.getPreferredStalkTarget();
        // Uses the preferred stalk target, not the goal's target. It counts as outdoors above y 50
        // or with sky light above 0, and a null stalk target always leads to cave sounds.
        boolean overworld = target != null
            && (target.m_20186_() > 50 || hush.m_9236_().m_45517_(
                    LightLayer.SKY,
                    target.m_20183_()) > 0);
        if (!overworld) {
            return pickCaveMimic();
        }
        return switch (hush.m_9236_().f_46441_.m_188503_(7)) {
            case 0 -> SoundEvents.f_11830_;
            case 1 -> SoundEvents.f_12341_;
            case 2 -> SoundEvents.f_12233_;
            case 3 -> SoundEvents.f_11750_;
            case 4 -> SoundEvents.f_11793_;
            case 5 -> SoundEvents.f_12617_;
            default -> SoundEvents.f_11731_;
        };
    }

    private SoundEvent pickCaveMimic() {
        return switch (hush.m_9236_().f_46441_.m_188503_(5)) {
            case 0 -> SoundEvents.f_144130_;
            case 1 -> SoundEvents.f_144129_;
            case 2 -> SoundEvents.f_11749_;
            case 3 -> SoundEvents.f_12442_;
            default -> SoundEvents.f_11993_;
        };
    }
}
