/*
 * Bridges the voice chat API to the mod: each microphone packet from a player passes config and
 * per-player rate checks, is turned into an intensity in 0..1, and is handed to the server thread.
 * There the speaking player gets a voice impulse packet. In low light and outside a per-player
 * game-time cooldown, the player's attention rises, and so does that of the nearest non-illusion
 * Hush within 64 blocks. Two concurrent maps keyed by player UUID hold the last accepted dispatch
 * time in nanoseconds and the last bump game time, and both entries are removed when the player
 * disconnects.
 */
package com.selranor.thehush.integration;

import com.selranor.thehush.TheHushMod;
import com.selranor.thehush.config.HushConfig;
import com.selranor.thehush.entity.HushEntity;
import com.selranor.thehush.network.HushVoiceImpulsePacket;
import com.selranor.thehush.util.AttentionTracker;

import de.maxhenkel.voicechat.api.ForgeVoicechatPlugin;
import de.maxhenkel.voicechat.api.ServerPlayer;
import de.maxhenkel.voicechat.api.VoicechatApi;
import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.MicrophonePacketEvent;
import de.maxhenkel.voicechat.api.events.PlayerDisconnectedEvent;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraftforge.network.PacketDistributor;

@ForgeVoicechatPlugin
public class HushVoiceChatPlugin implements VoicechatPlugin {
    private static final String PLUGIN_ID = "thehush_voicechat_integration";

    /** Minimum interval between accepted microphone packets per player (~100ms floor). */
    private static final long MIC_DISPATCH_INTERVAL_NANOS = 100_000_000L;

    /**
     * Game time of each player's last attention bump. It is read and written in the server-thread
     * task and removed on disconnect.
     */
    private final Map<UUID, Long> lastBumpGameTime = new ConcurrentHashMap<>();
    /**
     * Holds the System.nanoTime of each player's last accepted microphone packet.
     * claimDispatchWindow updates it with atomic map operations because packets arrive off the
     * server thread.
     */
    private final Map<UUID, Long> lastDispatchNanos = new ConcurrentHashMap<>();

    @Override
    public String getPluginId() {
        return PLUGIN_ID;
    }

    @Override
    public void initialize(VoicechatApi api) {
    }

    @Override
    public void registerEvents(EventRegistration registration) {
        registration.registerEvent(MicrophonePacketEvent.class, this::onMicrophonePacket);
        registration.registerEvent(PlayerDisconnectedEvent.class, this::onPlayerDisconnected);
    }

    private void onMicrophonePacket(MicrophonePacketEvent event) {
        if (!HushConfig.voiceChatIntegrationEnabled()) {
            return;
        }
        VoicechatConnection connection = event.getSenderConnection();
        if (connection == null) {
            return;
        }

        ServerPlayer svcPlayer = connection.getPlayer();
        if (svcPlayer == null) {
            return;
        }

        Object rawPlayer = svcPlayer.getPlayer();
        if (!(rawPlayer instanceof net.minecraft.server.level.ServerPlayer player)) {
            return;
        }

        MinecraftServer server = player.m_20194_();
        if (server == null) {
            return;
        }

        UUID playerId = player.m_20148_();
        long nowNanos = System.nanoTime();
        // Packets that arrive within 100ms of the last accepted one for this player are dropped
        // before any intensity math or server task is scheduled.
        if (!claimDispatchWindow(playerId, nowNanos)) {
            return;
        }

        // Intensity grows linearly with the Opus payload size as 0.4 + len/160 * 0.55, clamped to
        // 0.4..0.95. For example, 80 bytes gives 0.4 + 0.275 = 0.675, and 160 bytes or more
        // reaches the 0.95 cap. The default 0.75 applies when the packet or its data is null.
        float rawIntensity = 0.75F;
        if (event.getPacket() != null && event.getPacket().getOpusEncodedData() != null) {
            int dataLen = event.getPacket().getOpusEncodedData().length;
            rawIntensity = Math.min(0.95F, Math.max(0.4F, 0.4F + (dataLen / 160.0F) * 0.55F));
        }

        // The configured sensitivity can push the value outside 0..1, so it is clamped again. For
        // example, 0.675 * 2 = 1.35 becomes 1.0, and a negative product becomes 0.
        float scaledIntensity = (float) (rawIntensity * HushConfig.voiceSensitivity());
        float finalIntensity = Math.max(0.0F, Math.min(1.0F, scaledIntensity));

        // This handler runs outside the server thread, so all player and level work is deferred
        // through server.execute, with the player and final intensity captured for the task.
        server.execute(() -> applyAttentionAndSyncOnMainThread(player, finalIntensity));
    }

    /**
     * Claims the window without locks. putIfAbsent wins outright for a player's first packet.
     * Otherwise the stored time is swapped with replace(old, new) only if it is still unchanged,
     * so two concurrent packets cannot both pass the same window. A failed replace means another
     * thread moved the time, so the loop re-reads it.
     */
    private boolean claimDispatchWindow(UUID playerId, long nowNanos) {
        while (true) {
            Long previous = lastDispatchNanos.putIfAbsent(playerId, nowNanos);
            if (previous == null) {
                return true;
            }
            if (nowNanos - previous < MIC_DISPATCH_INTERVAL_NANOS) {
                return false;
            }
            if (lastDispatchNanos.replace(playerId, previous, nowNanos)) {
                return true;
            }
        }
    }

    private void applyAttentionAndSyncOnMainThread(net.minecraft.server.level.ServerPlayer player, float intensity) {
        if (player.m_213877_() || player.m_7500_() || player.m_5833_()) {
            return;
        }

        // The impulse packet is sent before the light and cooldown checks, so the speaking player
        // receives it even when no attention is added.
        TheHushMod.NETWORK.send(PacketDistributor.PLAYER.with(() -> player), new HushVoiceImpulsePacket(intensity));

        // Attention only rises when m_46803_ at the player's block position returns 4 or less.
        if (player.m_9236_().m_46803_(player.m_20183_()) > 4) {
            return;
        }

        long now = player.m_9236_().m_46467_();
        UUID playerId = player.m_20148_();
        Long lastBump = lastBumpGameTime.get(playerId);
        // The cooldown is counted in level game ticks, not packets, so a player's first bump
        // always passes.
        if (lastBump != null && now - lastBump < HushConfig.voiceBumpCooldownTicks()) {
            return;
        }
        lastBumpGameTime.put(playerId, now);

        int baseGain = HushConfig.voiceAttentionGain();
        // Gain scales the configured base by intensity, with a floor of 1. For example, a base of
        // 10 at 0.675 rounds 6.75 to 7, and a base of 1 at 0.4 still gives 1.
        int gain = Math.max(1, Math.round(baseGain * intensity));
        AttentionTracker.setAttention(player, AttentionTracker.getAttention(player) + gain);

        if (player.m_9236_() instanceof ServerLevel serverLevel) {
            // The predicate limits candidates to Hush entities that are not illusions. The nearest
            // one inside the player's bounding box inflated by 64 blocks receives the same gain as
            // the player.
            TargetingConditions conditions = TargetingConditions.m_148353_()
                    .m_148355_()
                    .m_26888_(entity -> entity instanceof HushEntity hushEntity && !hushEntity.isIllusion());

            HushEntity hush = serverLevel.m_45963_(HushEntity.class, conditions, player, player.m_20185_(), player.m_20186_(), player.m_20189_(), player.m_20191_().m_82400_(64.0D));
            if (hush != null) {
                hush.setAttentionLevel(hush.getAttentionLevel() + gain);
            }
        }
    }

    private void onPlayerDisconnected(PlayerDisconnectedEvent event) {
        lastBumpGameTime.remove(event.getPlayerUuid());
        lastDispatchNanos.remove(event.getPlayerUuid());
    }
}
