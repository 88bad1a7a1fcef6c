/*
 * Plays a heartbeat to a player when a vanishing, non-illusion hush nearby is a dire threat to
 * them, and spaces repeats with a per-player cooldown map. tickForPlayer makes the whole decision
 * on each call. It counts down the cooldown and scans the level's hushes for a threat. If the
 * audio director already has a heartbeat running it stops there; otherwise it plays the sound,
 * grants two one-time advancements and sets the next delay. The cooldown map is the only state:
 * retainPlayers and clearPlayer prune it, and isDireVanish supplies the threat test used by both
 * scans.
 */
package com.selranor.thehush.system;

import com.selranor.thehush.config.HushConfig;
import com.selranor.thehush.entity.HushEntity;
import com.selranor.thehush.entity.HushPerception;
import com.selranor.thehush.init.ModSounds;
import com.selranor.thehush.util.HushAdvancements;
import com.selranor.thehush.util.HushPlayerCues;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;

public class HushProximityEvent implements HushManager {

    /**
     * Remaining calls to skip before the next scan, per player; a missing entry means scan now.
     * Entries are removed rather than left at zero.
     */
    private final Map<UUID, Integer> heartbeatCooldown = new ConcurrentHashMap<>();
    private static final int HEARTBEAT_MISS_COOLDOWN = 10;

    public void tickForPlayer(ServerPlayer player, List<HushEntity> levelHushes, HushAudioDirector audioDirector) {
        if (!HushConfig.proximityHeartbeatEnabled()) return;
        // When m_7500_, m_5833_ or m_21224_ holds, the cooldown is dropped, so the player is
        // scanned at once after the condition clears.
        if (player.m_7500_() || player.m_5833_() || player.m_21224_()) {
            heartbeatCooldown.remove(player.m_20148_());
            return;
        }

        UUID uuid = player.m_20148_();
        int cd = heartbeatCooldown.getOrDefault(uuid, 0);
        if (cd > 0) {
            // Starting from 10, ten calls are skipped and the entry is removed at 1, so the
            // eleventh call scans.
            if (cd == 1) heartbeatCooldown.remove(uuid);
            else heartbeatCooldown.put(uuid, cd - 1);
            return;
        }

        double dangerRange = HushConfig.proximityDangerRange();
        boolean hasThreat = false;
        for (HushEntity h : levelHushes) {
            if (!h.m_6084_() || !h.isVanishing() || h.isIllusion()) continue;
            if (h.isKilledPlayer(player)) continue;
            // m_20280_ is compared against the squared range, so no square root is taken.
            if (h.m_20280_(player) > dangerRange * dangerRange) continue;
            if (!isDireVanish(h, player)) continue;
            if (HushPerception.isSeparatedBySolidCeiling(player.m_284548_(), player, h)) continue;
            hasThreat = true;
            break;
        }

        if (!hasThreat) {
            heartbeatCooldown.put(uuid, HEARTBEAT_MISS_COOLDOWN);
            return;
        }

        // A heartbeat that is already playing still sets the short miss cooldown, so the check is
        // retried after about ten calls rather than on every call.
        if (audioDirector.isHeartbeatActive(uuid)) {
            heartbeatCooldown.put(uuid, HEARTBEAT_MISS_COOLDOWN);
            return;
        }

        // Pitch is 0.85 plus 0.15 times a random draw from the level's source.
        HushPlayerCues.playLocalSound(player, ModSounds.HUSH_HEARTBEAT.get(), SoundSource.HOSTILE,
            player.m_20185_(), player.m_20186_(), player.m_20189_(), 0.6f,
            0.85f + player.m_9236_().f_46441_.m_188501_() * 0.15f, player.m_9236_().f_46441_);

        // Each persistent flag limits its advancement grant to once per player; both are granted
        // on the first heartbeat that plays.
        if (!player.getPersistentData().m_128471_("thehush:granted_first_encounter")) {
            player.getPersistentData().m_128379_("thehush:granted_first_encounter", true);
            HushAdvancements.grant(player, "first_encounter");
        }
        if (!player.getPersistentData().m_128471_("thehush:granted_breath_on_your_neck")) {
            player.getPersistentData().m_128379_("thehush:granted_breath_on_your_neck", true);
            HushAdvancements.grant(player, "breath_on_your_neck");
        }

        int interval = Math.max(100, com.selranor.thehush.config.HushConfig.proximityHeartbeatInterval());
        // The attention of the first threatening hush in range scales the interval; it never drops below 60 ticks.
        for (HushEntity h : levelHushes) {
            if (!h.m_6084_() || !h.isVanishing() || h.isIllusion() || h.isKilledPlayer(player)) {
                continue;
            }
            if (h.m_20280_(player) <= dangerRange * dangerRange && isDireVanish(h, player)
                && !HushPerception.isSeparatedBySolidCeiling(player.m_284548_(), player, h)) {
                // Example: a configured interval of 200 with attention 90 gives 200*60/90 = 133
                // ticks. Attention of 30 or less counts as 30 and doubles 200 to 400. Attention
                // 150 with the minimum of 100 gives 40, which is raised to 60.
                int attn = Math.max(30, h.getAttentionLevel());
                interval = Math.max(60, (interval * 60) / attn);
                break;
            }
        }
        heartbeatCooldown.put(uuid, Math.max(60, interval));
    }

    @Override
    public void retainPlayers(Set<UUID> onlinePlayers) {
        heartbeatCooldown.keySet().retainAll(onlinePlayers);
    }

    @Override
    public void clearPlayer(UUID uuid) {
        heartbeatCooldown.remove(uuid);
    }

    /**
     * A hush counts as dire if any one of these holds: m_5448_ is this player, its attention is 90
     * or more, the player carries the thehush:marked flag, or it is hunting or enraged.
     */
    private boolean isDireVanish(HushEntity hush, Player player) {
        return hush.m_5448_() == player
            || hush.getAttentionLevel() >= 90
            || player.getPersistentData().m_128471_("thehush:marked")
            || hush.getHushState() == HushEntity.HushState.HUNTING
            || hush.getHushState() == HushEntity.HushState.ENRAGED;
    }
}
