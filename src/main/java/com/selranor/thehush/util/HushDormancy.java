package com.selranor.thehush.util;

import com.selranor.thehush.data.HushRitualWorldData;
import com.selranor.thehush.entity.HushEntity;
import com.selranor.thehush.init.ModSounds;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;

/**
 * Single source of truth for whether The Hush is <b>Dormant</b>.
 *
 * <h3>Concurrency</h3>
 * {@link #isDormant} is served from a {@code volatile} cache that is kept in sync by every
 * mutation and can be cleared with {@link #resetCache}.
 */
public final class HushDormancy {

    private HushDormancy() {}

    /** What caused the change; selects the awakening subtitle. */
    public enum Cause {
        RITUAL_COMPLETE,
        RITUAL_FAILED,
        COMMAND
    }

    /**
     * Cached dormancy state. Until the cache is primed, reads from a non-server level report
     * {@code false} (not dormant).
     */
    private static volatile boolean cachedDormant = false;

    /**
     * Kept separate so that a cached false can be told apart from "not read yet".
     */
    private static volatile boolean cacheInitialized = false;

    /**
     * Only a server level can prime the cache. Other reads return whatever is cached, which is
     * false until a prime happens.
     */
    public static boolean isDormant(Level level) {
        if (level instanceof ServerLevel serverLevel && !cacheInitialized) {
            refreshCache(serverLevel);
        }
        return cachedDormant;
    }

    /** Prime the cache from the level's ritual data. */
    public static void refreshCache(ServerLevel level) {
        // The value is written before the flag. Both are volatile, so a reader who sees the flag
        // set also sees the value.
        cachedDormant = HushRitualWorldData.get(level).isDormant();
        cacheInitialized = true;
    }

    /** Clear the cache. */
    public static void resetCache() {
        cacheInitialized = false;
        cachedDormant = false;
    }

    /**
     * Set the world's dormancy state and react if it actually changed.
     *
     * <h3>Dormancy enacted</h3>
     * Every live Hush that isn't an illusion vanishes at once via
     * {@link HushEntity#trueDespawn()}, then every player gets a title card and
     * {@link ModSounds#HUSH_ENTER_STRUCTURE}.
     *
     * <h3>Dormancy broken</h3>
     * Every player gets a title card, a screech, and a subtitle naming the cause.
     */
    public static void setDormant(ServerLevel level, boolean dormant, Cause cause) {
        HushRitualWorldData data = HushRitualWorldData.get(level);
        // With no transition there is no save and no broadcast, and the cache is still brought in
        // line with the world data.
        if (data.isDormant() == dormant) {
            // No transition; keep the cache warm but stay quiet.
            cachedDormant = dormant;
            cacheInitialized = true;
            return;
        }
        // The state is persisted before the cache and effects, so it sticks even if react returns
        // early.
        data.setDormant(dormant);
        cachedDormant = dormant;
        cacheInitialized = true;

        react(level, dormant, cause);
    }

    private static void react(ServerLevel level, boolean dormant, Cause cause) {
        MinecraftServer server = level.m_7654_();
        // Without a server, the new state is already saved and cached; only the effects are
        // skipped.
        if (server == null) {
            return;
        }

        if (dormant) {
            // Despawn every live Hush that isn't an illusion.
            for (HushEntity hush : List.copyOf(HushEntity.getActiveHushes())) {
                if (hush.m_6084_() && !hush.isIllusion()) {
                    hush.trueDespawn();
                }
            }
        }

        Component title = dormant
                ? Component.m_237115_("thehush.dormancy.banished_title")
                .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD)
                : Component.m_237115_("thehush.dormancy.awakened_title")
                .m_130944_(ChatFormatting.DARK_RED, ChatFormatting.BOLD);

        // The cause only matters on awakening. RITUAL_COMPLETE and COMMAND both get the command
        // subtitle there.
        Component subtitle = Component.m_237115_(dormant
                        ? "thehush.dormancy.banished_subtitle"
                        : cause == Cause.RITUAL_FAILED
                        ? "thehush.dormancy.awakened_subtitle_ritual"
                        : "thehush.dormancy.awakened_subtitle_command")
                .m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC);

        SoundEvent sound = dormant
                ? ModSounds.HUSH_ENTER_STRUCTURE.get()
                : ModSounds.HUSH_SCREECH.get();
        // Dormancy plays low; awakening plays high.
        float pitch = dormant ? 0.5f : 1.4f;

        // Every online player gets this, not just those in this level.
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            player.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(title));
            player.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(subtitle));
            player.m_6330_(sound, SoundSource.MASTER, 1.0f, pitch);
        }
    }
}
