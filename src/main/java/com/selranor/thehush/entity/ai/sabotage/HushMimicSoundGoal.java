/*
 * Plays one mimicked sound to a single target player from a point 15 to 20 blocks past them, on
 * the side away from The Hush, once attention is high enough and nobody is watching. m_8036_ runs
 * a chain of gates, may swap to a different unwatched victim within 48 blocks, and stores the
 * chosen player with setGoalTarget; m_8056_ reads that target back, builds the sound position,
 * asks pickSound for a sound and then calls resetCooldown. The cooldown gets shorter as the
 * target's recorded hiding preference rises, and pickSound weighs its choices by the current
 * attention level.
 */
package com.selranor.thehush.entity.ai.sabotage;

import com.selranor.thehush.config.HushConfig;
import com.selranor.thehush.entity.HushEntity;
import com.selranor.thehush.entity.ai.HushBaseGoal;
import com.selranor.thehush.entity.ai.HushGoalUtils;
import com.selranor.thehush.init.ModSounds;
import com.selranor.thehush.util.HushPlayerCues;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;

public class HushMimicSoundGoal extends HushBaseGoal {

    /**
     * With no hiding preference the cooldown is COOLDOWN_MIN plus a random offset of up to
     * COOLDOWN_RND ticks.
     */
    private static final int COOLDOWN_MIN = 320;
    private static final int COOLDOWN_RND = 240;
    /**
     * Scales how much the target's hiding preference cuts COOLDOWN_MIN; at a preference of 1.0 the
     * minimum drops from 320 to 192.
     */
    private static final double HIDING_COOLDOWN_REDUCTION = 0.4;
    /**
     * Lower clamp for the adjusted minimum in resetCooldown, also used as the delay before the
     * first attempt.
     */
    private static final int COOLDOWN_MIN_FLOOR = 80; // minimum ~4s even for extreme hiders

    public HushMimicSoundGoal(HushEntity hush) {
        super(hush, EnumSet.noneOf(Goal.Flag.class));
        // Initial delay so mimicry doesn't start immediately
        setCooldown(COOLDOWN_MIN_FLOOR);
    }

    @Override
    public boolean m_8036_() {
        if (hush.m_9236_() == null)
            return false;
        // The cooldown is checked before the config and attention tests, so it keeps being
        // processed even while mimicry is switched off.
        if (tickCooldown())
            return false;
        if (!HushConfig.canMimicSounds())
            return false;
        if (!isAvailable())
            return false;
        if (hush.getAttentionLevel() < 30)
            return false;
        Player player = getValidTarget();
        if (player == null)
            return false;
        if (hush.isPlayerLookingAtMe(player))
            return false;
        if (hush.isAnyPlayerLooking(12.0, player))
            return false;

        // 45% chance to switch to another nearby valid victim who isn't looking
        // at The Hush, when one is available.
        List<? extends Player> candidates = hush.m_9236_().m_6907_().stream()
                .filter(p -> HushGoalUtils.isValidVictim(p, hush.m_9236_()) && hush.m_20270_(p) <= 48.0)
                .toList();
        // The list can include the current target, which is why more than one candidate is
        // required. The 45% roll happens before any candidate is examined, so the real switch rate
        // is lower: the loop takes the first other candidate in list order who is not looking, and
        // if none qualifies the original player is kept.
        if (candidates.size() > 1 && hush.m_9236_().f_46441_.m_188501_() < 0.45f) {
            for (Player cand : candidates) {
                if (cand != player && !hush.isPlayerLookingAtMe(cand)) {
                    player = cand;
                    break;
                }
            }
        }
        setGoalTarget(player);
        return true;
    }

    @Override
    public boolean m_8045_() {
        return false;
    }

    @Override
    public void m_8056_() {
        if (hush.m_9236_() == null) {
            resetCooldown();
            return;
        }
        if (getGoalTarget() == null) {
            resetCooldown();
            return;
        }

        // The horizontal direction from The Hush to the target is extended past the target. For
        // example, with The Hush at x=0 and the player at x=10 on the same z, len is 10, and a
        // radius of 17 puts the sound at x=27, behind the player from The Hush's side.
        double dx = getGoalTarget().m_20185_() - hush.m_20185_();
        double dz = getGoalTarget().m_20189_() - hush.m_20189_();
        double len = Math.sqrt(dx * dx + dz * dz);
        double radius = 15.0 + hush.m_9236_().f_46441_.m_188500_() * 5.0;

        double fx, fz;
        // Within half a block the direction vector is too short to trust and len could reach zero,
        // so a random angle around the player is used instead.
        if (len > 0.5) {
            fx = getGoalTarget().m_20185_() + (dx / len) * radius;
            fz = getGoalTarget().m_20189_() + (dz / len) * radius;
        } else {
            double angle = hush.m_9236_().f_46441_.m_188500_() * Math.PI * 2.0;
            fx = getGoalTarget().m_20185_() + Math.cos(angle) * radius;
            fz = getGoalTarget().m_20189_() + Math.sin(angle) * radius;
        }

        // Height comes from the target's m_20188_ value, not The Hush's, so the sound sits level
        // with the player.
        double fy = getGoalTarget().m_20188_();

        SoundEvent sound = pickSound();
        float vol = 0.35f + hush.m_9236_().f_46441_.m_188501_() * 0.25f; // 0.35–0.60: ambient, not shouted
        float pitch = 0.85f + hush.m_9236_().f_46441_.m_188501_() * 0.30f; // 0.85–1.15

        // The heartbeat is compared by identity with the registered sound, and it overrides the
        // random volume and pitch chosen above.
        if (sound == ModSounds.HUSH_HEARTBEAT.get()) {
            vol = 0.8f; // Fixed volume and narrow pitch range for the heartbeat
            pitch = 0.95f + hush.m_9236_().f_46441_.m_188501_() * 0.1f;
        }

        // A target that is not a ServerPlayer hears nothing, but the cooldown below is still
        // reset.
        if (getGoalTarget() instanceof ServerPlayer sp) {
            HushPlayerCues.playLocalSound(sp, sound, SoundSource.HOSTILE, fx, fy, fz, vol, pitch,
                    hush.m_9236_().f_46441_);
        }
        resetCooldown();
    }

    @Override
    public void m_8041_() {
    }

    /**
     * Example: a hiding preference of 0.5 gives 320 × (1 − 0.2) = 256 as the minimum, before the
     * random offset is added. The 80 floor only applies once the preference exceeds 1.875. When
     * the level is null, The Hush's own m_217043_ random source is used.
     */
    private void resetCooldown() {
        Level level = hush.m_9236_();
        // Hiding preference influences how often The Hush chooses to mimic sounds.
        float hidingPref = getGoalTarget() != null
                ? hush.getBlackboard().getProfile(getGoalTarget().m_20148_()).getHidingPreference()
                : 0f;
        int adjustedMin = Math.max(COOLDOWN_MIN_FLOOR,
                (int) (COOLDOWN_MIN * (1.0 - hidingPref * HIDING_COOLDOWN_REDUCTION)));
        setCooldown(adjustedMin + (level != null ? level.f_46441_ : hush.m_217043_()).m_188503_(COOLDOWN_RND + 1));
    }

    /**
     * The two special branches overlap at attention 71 to 74, where a failed heartbeat roll can
     * still lead to an animal mimic. Any roll that fails falls through to the four generic Hush
     * sounds.
     */
    private SoundEvent pickSound() {
        int attention = hush.getAttentionLevel();

        // Occasional heartbeat at very high attention — tells the player
        // "something is close" even before visual contact.
        if (attention > 70 && hush.m_9236_().f_46441_.m_188501_() < 0.15f) {
            return ModSounds.HUSH_HEARTBEAT.get();
        }

        // Mid-attention (~30–74): try to mimic an ambient animal so the sabotage
        // is subtle rather than immediate jumpscare noise.
        if (attention >= 30 && attention < 75 && hush.m_9236_().f_46441_.m_188501_() < 0.25f) {
            return pickAnimalMimic();
        }

        // Fallback to random Hush sounds
        return switch (hush.m_9236_().f_46441_.m_188503_(4)) {
            // The default arm is listed first but only catches the remaining value 3.
            default -> ModSounds.HUSH_WATCHING.get();
            case 0 -> ModSounds.HUSH_STEP.get();
            case 1 -> ModSounds.HUSH_AMBIENT.get();
            case 2 -> ModSounds.HUSH_MIMIC_BREAK.get();
        };
    }

    /** Return an ambient animal sound, picking surface or cave sounds by the stalk target's position. */
    private SoundEvent pickAnimalMimic() {
        // Rough surface check: skylit dimension and player Y near sea level or sky light visible
        Player player = hush.getPreferredStalkTarget();
        // The surface test uses The Hush's preferred stalk target, which may not be the player who
        // hears the sound. With no stalk target, the cave set is chosen.
        boolean nearSurface = hush.m_9236_().m_6042_().f_223549_()
                && player != null
                && (player.m_20186_() > hush.m_9236_().m_5736_() - 13
                        || hush.m_9236_().m_45517_(LightLayer.SKY,
                                player.m_20183_()) > 0);

        if (nearSurface) {
            // There are seven surface choices; the default arm covers the one index not listed.
            return switch (hush.m_9236_().f_46441_.m_188503_(7)) {
                default -> SoundEvents.f_11731_;
                case 0 -> SoundEvents.f_11830_;
                case 1 -> SoundEvents.f_12341_;
                case 2 -> SoundEvents.f_12233_;
                case 3 -> SoundEvents.f_11750_;
                case 4 -> SoundEvents.f_11793_;
                case 5 -> SoundEvents.f_12617_;
            };
        } else {
            // Cave / underground sounds
            return switch (hush.m_9236_().f_46441_.m_188503_(5)) {
                default -> SoundEvents.f_11993_;
                case 0 -> SoundEvents.f_144130_;
                case 1 -> SoundEvents.f_144129_;
                case 2 -> SoundEvents.f_11749_;
                case 3 -> SoundEvents.f_12442_;
            };
        }
    }
}
