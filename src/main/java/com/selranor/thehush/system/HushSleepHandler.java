/*
 * Decides whether a player may sleep, based on nearby hushes, attention, sanity, eclipse and the
 * night-of-the-hush setting. wouldDenySleep is a silent yes/no query centred on the player.
 * handleSleepAttempt applies the same rules around the bed, adds a ward sanctuary exemption and
 * plays denial feedback. Both share a once-per-day random roll stored under the same
 * persistent-data keys, so whichever runs first on a given day fixes the outcome for the other.
 */
package com.selranor.thehush.system;

import com.selranor.thehush.config.HushConfig;
import com.selranor.thehush.entity.HushEntity;
import com.selranor.thehush.init.ModParticles;
import com.selranor.thehush.init.ModSounds;
import com.selranor.thehush.util.AttentionTracker;
import com.selranor.thehush.util.HushEclipseGate;
import com.selranor.thehush.util.HushMemory;
import com.selranor.thehush.util.HushPlayerCues;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.AABB;

public final class HushSleepHandler {

    private HushSleepHandler() {}

    /** True when sleeping should be cancelled. */
    public static boolean wouldDenySleep(ServerPlayer sp) {
        // Returns true when sleep should be cancelled.
        ServerLevel level = sp.m_284548_();
        int attention = AttentionTracker.getAttention(sp);
        float sanity = HushSanityManager.getSanityForPlayer(sp);
        // Any living non-illusion hush inside the box grown by 32 around the player's block
        // counts, with no line-of-sight test.
        List<HushEntity> nearbyHushes = level.m_6443_(HushEntity.class,
            new AABB(sp.m_20183_()).m_82400_(32),
            h -> h.m_6084_() && !h.isIllusion());

        // The ordinary rules apply only outside an eclipse and when the night rule is not in
        // force. In the other branch, proximity, attention and sanity are never checked.
        if (!HushEclipseGate.isEclipse(level) && (!HushConfig.nightOfTheHushEnabled() || !level.m_46462_())) {
            if (!nearbyHushes.isEmpty()) {
                return true;
            }
            if (attention >= 40) {
                return true;
            }
            if (sanity < 30f) {
                return true;
            }
        } else {
            // Eclipse always denies. Night only if config on + roll (fixed once per game day).
            long dayNumber = level.m_46468_() / 24000L;
            long storedDay = sp.getPersistentData().m_128454_("thehush:night_denial_checked_day");
            boolean rollDenied;
            // The presence check means a stored roll is reused only if it was saved for this day.
            // Otherwise a fresh 30% roll is made and saved with its day, even when only the
            // eclipse led here.
            if (sp.getPersistentData().m_128441_("thehush:night_denial_checked_day") && storedDay == dayNumber) {
                rollDenied = sp.getPersistentData().m_128471_("thehush:night_denial_result");
            } else {
                rollDenied = level.f_46441_.m_188501_() < 0.30f;
                sp.getPersistentData().m_128356_("thehush:night_denial_checked_day", dayNumber);
                sp.getPersistentData().m_128379_("thehush:night_denial_result", rollDenied);
            }
            // && binds tighter than ||, so this reads as (night rule on and m_46462_ and roll
            // denied) or eclipse.
            if (HushConfig.nightOfTheHushEnabled() && level.m_46462_() && rollDenied || HushEclipseGate.isEclipse(level)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return {@code true} if the sleep attempt was denied, {@code false} if sleep may proceed.
     */
    public static boolean handleSleepAttempt(ServerPlayer sp, BlockPos bedPos, HushSanityManager sanityManager) {
        ServerLevel level = sp.m_284548_();
        int attention = AttentionTracker.getAttention(sp);
        // Sanity comes from the passed manager instance, not from the static lookup that
        // wouldDenySleep uses.
        float sanity = sanityManager.getSanity(sp.m_20148_());

        // The box is centred on the bed rather than the player, so the result can differ from
        // wouldDenySleep when the two are far apart.
        List<HushEntity> nearbyHushes = level.m_6443_(HushEntity.class,
            new AABB(bedPos).m_82400_(32),
            h -> h.m_6084_() && !h.isIllusion());

        boolean inWardSanctuary = HushWardRegistry.isInsideWard(level, bedPos);
        // 256.0 is 16 squared, so this finds a hunting or enraged hush within 16 blocks of the
        // player.
        boolean closeEnragedHush = nearbyHushes.stream()
            .anyMatch(h -> h.m_20280_(sp) < 256.0
                && (h.getHushState() == HushEntity.HushState.ENRAGED
                    || h.getHushState() == HushEntity.HushState.HUNTING));

        // Inside a ward, sleep proceeds with a glow message. A close hunting or enraged hush
        // cancels the exemption, and because that hush is also in nearbyHushes, the proximity
        // denial below follows.
        if (inWardSanctuary && !closeEnragedHush) {
            sp.m_5661_(Component.m_237115_("message.thehush.sleep_sanctuary")
                .m_130944_(ChatFormatting.DARK_AQUA, ChatFormatting.ITALIC), true);
            level.m_8767_(ModParticles.HUSH_GLOW.get(),
                bedPos.m_123341_() + 0.5, bedPos.m_123342_() + 0.6, bedPos.m_123343_() + 0.5,
                8, 0.3, 0.2, 0.3, 0.01);
            return false;
        }

        String denialKey = null;
        // The first matching rule picks the message, in the order proximity, then attention, then
        // sanity.
        if (!HushEclipseGate.isEclipse(level) && (!HushConfig.nightOfTheHushEnabled() || !level.m_46462_())) {
            if (!nearbyHushes.isEmpty()) {
                denialKey = "message.thehush.sleep_denied.proximity";
            } else if (attention >= 40) {
                denialKey = "message.thehush.sleep_denied.attention";
            } else if (sanity < 30f) {
                denialKey = "message.thehush.sleep_denied.sanity";
            }
        } else {
            long dayNumber = level.m_46468_() / 24000L;
            long storedDay = sp.getPersistentData().m_128454_("thehush:night_denial_checked_day");
            boolean rollDenied;
            if (sp.getPersistentData().m_128441_("thehush:night_denial_checked_day") && storedDay == dayNumber) {
                rollDenied = sp.getPersistentData().m_128471_("thehush:night_denial_result");
            } else {
                rollDenied = level.f_46441_.m_188501_() < 0.30f;
                sp.getPersistentData().m_128356_("thehush:night_denial_checked_day", dayNumber);
                sp.getPersistentData().m_128379_("thehush:night_denial_result", rollDenied);
            }
            // Night and eclipse denials share the same night message key.
            if (HushConfig.nightOfTheHushEnabled() && level.m_46462_() && rollDenied) {
                denialKey = "message.thehush.sleep_denied.night";
            } else if (HushEclipseGate.isEclipse(level)) {
                denialKey = "message.thehush.sleep_denied.night";
            }
        }

        // A null key means no rule matched, so sleep goes on with no feedback.
        if (denialKey == null) {
            return false;
        }

        sp.m_5661_(Component.m_237115_(denialKey)
            .m_130944_(ChatFormatting.DARK_RED, ChatFormatting.ITALIC), true);
        HushPlayerCues.playHeadSound(sp, ModSounds.HUSH_HEARTBEAT.get(), SoundSource.HOSTILE,
            0.7f, 0.85f, level.f_46441_);
        level.m_5594_(null, bedPos, ModSounds.HUSH_CREAK.get(), SoundSource.BLOCKS, 0.8f, 0.9f);
        double px = bedPos.m_123341_() + 0.5;
        double py = bedPos.m_123342_() + 0.6;
        double pz = bedPos.m_123343_() + 0.5;
        level.m_8767_(ModParticles.SHADOW_WISP.get(),
            px, py, pz, 10, 0.3, 0.2, 0.3, 0.02);
        level.m_8767_(ModParticles.HUSH_DARKNESS.get(),
            px, py, pz, 8, 0.2, 0.2, 0.2, 0.01);
        // The violation is reported whenever attention is 40 or more, even when the denial came
        // from the night roll or the eclipse.
        if (attention >= 40) {
            HushMemory.reportViolation(sp, HushMemory.RuleViolation.SLEEPING);
        }
        return true;
    }
}
