/*
 * Plays an ambient cue to each online player who has a dangerous vanishing Hush close by, at most
 * once per cooldown window. On the end phase of every server tick, each player is handled in one
 * of three ways: excluded players lose their cooldown, players with an active cooldown count it
 * down, and the rest have the Hushes that HushWorldEvents reports for their dimension scanned. The
 * first Hush passing every check triggers the local sound and two advancement grants, then
 * restarts the cooldown. heartbeatCooldown, keyed by player UUID, is pruned to online players at
 * the end of each tick.
 */
package com.selranor.thehush.event;

import com.selranor.thehush.entity.HushEntity;
import com.selranor.thehush.entity.HushPerception;
import com.selranor.thehush.init.ModSounds;
import com.selranor.thehush.util.HushAdvancements;
import com.selranor.thehush.util.HushPlayerCues;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Plays a proximity cue when a vanishing Hush is close to a player.
 */
public class HushProximityEvent {

    /**
     * Maximum distance, as measured by m_20270_, between a Hush and the player for the cue to
     * play.
     */
    private static final double DANGER_RANGE = 5.0;
    /**
     * After a cue the player is skipped for 60 ticks and scanned again on the 61st.
     */
    private static final int HEARTBEAT_INTERVAL = 60;

    private final Map<UUID, Integer> heartbeatCooldown = new HashMap<>();

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase runs, so each server tick counts once toward the cooldowns.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        Set<UUID> onlinePlayers = new HashSet<>();

        for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) {
            onlinePlayers.add(player.m_20148_());

            if (player.m_7500_() || player.m_5833_()) {
                // Players for whom m_7500_ or m_5833_ holds lose any pending cooldown, so they are
                // scanned on the first tick neither holds.
                heartbeatCooldown.remove(player.m_20148_());
                continue;
            }

            UUID uuid = player.m_20148_();
            int cd = heartbeatCooldown.getOrDefault(uuid, 0);
            if (cd > 0) {
                // A count of 1 is removed rather than stored as 0, so the map only holds positive
                // counts; the player is still skipped on this tick.
                if (cd == 1) {
                    heartbeatCooldown.remove(uuid);
                } else {
                    heartbeatCooldown.put(uuid, cd - 1);
                }
                continue;
            }

            ServerLevel level = player.m_284548_();
            boolean hasThreat = false;

            // Without a HushWorldEvents instance the list is empty and no cue can play.
            List<HushEntity> levelHushes = HushWorldEvents.getInstance() != null 
                ? HushWorldEvents.getInstance().getHushesInDimension(level.m_46472_())
                : Collections.emptyList();

            for (HushEntity h : levelHushes) {
                if (!h.m_6084_() || !h.isVanishing() || h.isIllusion()) {
                    continue;
                }
                // A Hush in a different level object, or one for which isKilledPlayer(player)
                // holds, is ignored.
                if (h.m_9236_() != level || h.isKilledPlayer(player)) {
                    continue;
                }
                // The ceiling test runs last, and only for a Hush already within range and passing
                // isDireVanish.
                if (h.m_20270_(player) <= DANGER_RANGE && isDireVanish(h, player)
                        && !HushPerception.isSeparatedBySolidCeiling(level, player, h)) {
                    hasThreat = true;
                    break; // Short-circuit early when first threat is found!
                }
            }

            if (!hasThreat) {
                continue;
            }

            HushPlayerCues.playLocalSound(
                    player,
                    ModSounds.HUSH_AMBIENT.get(),
                    SoundSource.HOSTILE,
                    player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    0.55f,
                    0.45f + level.f_46441_.m_188501_() * 0.15f,
                    level.f_46441_);

            // Trigger encounter advancements
            HushAdvancements.grant(player, "first_encounter");
            HushAdvancements.grant(player, "breath_on_your_neck");

            // The cooldown is set only when a cue played; a player with no threat is scanned again
            // on the next tick.
            heartbeatCooldown.put(uuid, HEARTBEAT_INTERVAL);
        }

        // Drops entries for players who are no longer online so their UUIDs do not linger in the
        // map.
        heartbeatCooldown.keySet().retainAll(onlinePlayers);
    }

    /**
     * Any one condition is enough: m_5448_ is this player, attention is 90 or more, the player has
     * the HushMarked flag, or the state is HUNTING or ENRAGED. An attention of 89 with none of the
     * others does not count.
     */
    private boolean isDireVanish(final HushEntity hush, final Player player) {
        return hush.m_5448_() == player
                || hush.getAttentionLevel() >= 90
                || player.getPersistentData().m_128471_("HushMarked")
                || hush.getHushState() == HushEntity.HushState.HUNTING
                || hush.getHushState() == HushEntity.HushState.ENRAGED;
    }
}
