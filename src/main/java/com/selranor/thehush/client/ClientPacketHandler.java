/*
 * Turns the values passed to its static methods into client-side effects. Most handlers forward
 * their arguments to HushClientState or HushAudioBusManager, some of them only when a ClientConfig
 * flag allows it. The rest start and stop positional sounds. Started sounds are kept in static
 * maps keyed by BlockPos, so a later start at the same position replaces the earlier sound and a
 * stop can find it. tickCrackles forgets every cassette entry once f_91073_ is null.
 */
package com.selranor.thehush.client;

import com.selranor.thehush.client.audio.HushAudioBusManager;
import com.selranor.thehush.client.screen.HushPageScreen;
import com.selranor.thehush.config.ClientConfig;
import com.selranor.thehush.init.ModSounds;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public class ClientPacketHandler {
    /**
     * Crackle instance started by startCassettePlayback at each position, kept so it can be passed
     * to m_120399_ when it is replaced or stopped.
     */
    private static final Map<BlockPos, SoundInstance> activeCrackles = new ConcurrentHashMap<>();
    private static final Map<BlockPos, SoundInstance> activeTracks = new ConcurrentHashMap<>();
    /**
     * Sound id of the track at each position, written together with activeTracks so that a stop
     * can also call m_120386_ with the id. containsValue on this map decides whether another
     * position still uses that id.
     */
    private static final Map<BlockPos, ResourceLocation> activeTrackIds = new ConcurrentHashMap<>();
    /**
     * At most one looping ambient per position; startRitualAmbient replaces it on every call.
     */
    private static final Map<BlockPos, SoundInstance> activeRitualAmbients = new ConcurrentHashMap<>();

    /**
     * Pure pass-through with no validation or clamping here, so HushClientState gets the values
     * exactly as this method receives them.
     */
    public static void handleRitualState(int state, int phase, int remainingTicks, BlockPos altarPos, int[] sealProgress, int sealFocusTimeTicks, int consumedPlayerCount) {
        HushClientState.setRitualState(state, phase, remainingTicks, altarPos, sealProgress, sealFocusTimeTicks, consumedPlayerCount);
    }

    public static void handleSkillCheck(
            int checkId,
            byte sealIndex,
            long serverStartTick,
            short durationTicks,
            byte zoneStartPercent,
            byte zoneWidthPercent,
            byte greatWidthPercent,
            int visualSeed
    ) {
        // Like handleRitualState, forwards every field unchanged and in the same order.
        HushClientState.setSkillCheck(
                checkId,
                sealIndex,
                serverStartTick,
                durationTicks,
                zoneStartPercent,
                zoneWidthPercent,
                greatWidthPercent,
                visualSeed
        );
    }

    public static void startRitualAmbient(BlockPos pos, int phase) {
        // Stopping first makes a repeated call at the same position, such as a switch from phase 2
        // to 3, replace the running ambient instead of layering two loops. It also runs before the
        // null check below, so the old map entry is dropped even when no new sound can be started.
        stopRitualAmbient(pos);

        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.m_91106_() == null) {
            return;
        }

        // Only phases 2 and 3 get their own sound. Any other value, including 0, 1 or an
        // out-of-range number, falls back to HUSH_AMBIENT.
        SoundEvent ambient = switch (phase) {
            case 2 -> ModSounds.HUSH_AMBIENT_CLOSE.get();
            case 3 -> ModSounds.HUSH_AMBIENT_HUNT.get();
            default -> ModSounds.HUSH_AMBIENT.get();
        };

        // Volume follows the same phase choice, so phase 3 plays at 0.70, twice the default 0.35.
        float volume = switch (phase) {
            case 2 -> 0.5f; // Close
            case 3 -> 0.70f; // Hunt
            default -> 0.35f; // Ambient
        };

        // Built to loop (true) with no delay and LINEAR attenuation, and centred on the block by
        // adding 0.5 to each coordinate. For example, pos (10, 64, -3) gives (10.5, 64.5, -2.5).
        SimpleSoundInstance ambientInstance = new SimpleSoundInstance(
                ambient.m_11660_(),
                SoundSource.BLOCKS,
                volume,
                1.0f,
                RandomSource.m_216327_(),
                true,
                0,
                SoundInstance.Attenuation.LINEAR,
                (double) pos.m_123341_() + 0.5,
                (double) pos.m_123342_() + 0.5,
                (double) pos.m_123343_() + 0.5,
                false
        );

        minecraft.m_91106_().m_120367_(ambientInstance);
        // Recorded only after m_120367_ has run, so stopRitualAmbient or the next start can find
        // this instance.
        activeRitualAmbients.put(pos, ambientInstance);
    }

    public static void stopRitualAmbient(BlockPos pos) {
        Minecraft minecraft = Minecraft.m_91087_();
        // The entry is removed whether or not m_91106_() is available, so a stop always clears the
        // map. Stopping a position that has no ambient does nothing.
        SoundInstance ambient = activeRitualAmbients.remove(pos);
        if (minecraft.m_91106_() != null && ambient != null) {
            minecraft.m_91106_().m_120399_(ambient);
        }
    }

    public static void openHushPage(int variant, int unlockedMask, boolean openGui) {
        // With openGui true, a new HushPageScreen replaces whatever screen is open. With false,
        // the mask only reaches an already open HushPageScreen and otherwise has no effect, so an
        // update never opens a screen by itself.
        if (openGui) {
            Minecraft.m_91087_().m_91152_(new HushPageScreen(variant, unlockedMask));
        } else if (Minecraft.m_91087_().f_91080_ instanceof HushPageScreen pageScreen) {
            pageScreen.updateUnlockedMask(unlockedMask);
        }
    }

    public static void handleFakeMessage(String message, int displayTicks) {
        // While the flag is off, messages are dropped rather than queued, so turning the flag on
        // later shows none of the earlier ones.
        if (ClientConfig.enableFakeErrorMessagesCache) {
            HushClientState.pushFakeErrorMessage(message, displayTicks);
        }
    }

    public static void handleCameraShake(int ticks) {
        HushClientState.setCameraShakeTicks(ticks);
    }

    public static void handleAcousticVacuum(int durationTicks) {
        HushAudioBusManager.triggerImpulseDucking(durationTicks);
    }

    public static void handleVoiceImpulse(float intensity) {
        HushClientState.triggerAcousticImpulse(intensity);
    }

    public static void handleFakePlayer(UUID fakeUuid, String fakeUsername) {
        if (ClientConfig.enableFakePlayerEntriesCache) {
            HushClientState.triggerFakePlayer(fakeUuid, fakeUsername);
        }
    }

    public static void handleFakeChat(String senderName, String message) {
        if (!ClientConfig.enableFakeChatCache) {
            return;
        }

        // This call is reached only after the config check, so it does not run while the flag is
        // off. When it returns true, the message can still be dropped by the f_91065_ check below.
        if (!HushClientState.consumeFakeChatSlot()) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91065_ == null) {
            return;
        }

        // The line is a literal Component of the form "<" + sender + "> " + message; for example,
        // sender X and message hello give "<X> hello".
        minecraft.f_91065_.m_93076_().m_93785_(Component.m_237113_("<" + senderName + "> " + message));
    }

    public static void handleParanoia(int routineScore, int heartbeatIntervalTicks, float sanity, byte tensionBand) {
        HushClientState.setRoutineScore(routineScore);
        // With the heartbeat flag off, the interval is set to 0 rather than skipped, so any stored
        // interval is overwritten. The other three values are always stored.
        HushClientState.setHeartbeatInterval(ClientConfig.enableHeartbeatCache ? heartbeatIntervalTicks : 0);
        HushClientState.setSanity(sanity);
        HushClientState.setTensionBand(tensionBand);
    }

    public static void startCassettePlayback(BlockPos pos) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Unlike stopRitualAmbient, this returns before touching the map, so when m_91106_() is
        // null any crackle recorded at pos stays recorded.
        if (minecraft.m_91106_() == null) {
            return;
        }

        // A crackle already at pos is stopped and replaced, so repeated starts keep one loop per
        // position. Any track at pos is left untouched.
        SoundInstance crackle = activeCrackles.remove(pos);
        if (crackle != null) {
            minecraft.m_91106_().m_120399_(crackle);
        }

        // Looping crackle at a fixed volume of 0.3 on BLOCKS, centred on the block like the ritual
        // ambient.
        SimpleSoundInstance crackleInstance = new SimpleSoundInstance(
                ModSounds.CASSETTE_CRACKLE.get().m_11660_(),
                SoundSource.BLOCKS,
                0.3f,
                1.0f,
                RandomSource.m_216327_(),
                true,
                0,
                SoundInstance.Attenuation.LINEAR,
                (double) pos.m_123341_() + 0.5,
                (double) pos.m_123342_() + 0.5,
                (double) pos.m_123343_() + 0.5,
                false);
        minecraft.m_91106_().m_120367_(crackleInstance);
        activeCrackles.put(pos, crackleInstance);
    }

    public static void startCassetteTrack(BlockPos pos, ResourceLocation soundId) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.m_91106_() != null) {
            // Stop previous track
            SoundInstance old = activeTracks.remove(pos);
            if (old != null) {
                minecraft.m_91106_().m_120399_(old);
            }

            // Stop anything still playing under the previous track id, unless another position still plays it
            ResourceLocation oldId = activeTrackIds.remove(pos);
            // The entry for pos is removed before containsValue runs, so only other positions
            // count. If positions A and B both play id X, restarting A finds X still at B and
            // skips m_120386_, which would otherwise cut off B's track too.
            if (oldId != null && !activeTrackIds.containsValue(oldId)) {
                minecraft.m_91106_().m_120386_(oldId, null);
            }

            // The track plays once (looping false) on RECORDS at volume 1.5, centred on the block.
            SimpleSoundInstance trackInstance = new SimpleSoundInstance(
                    soundId,
                    SoundSource.RECORDS,
                    1.5f,
                    1.0f,
                    RandomSource.m_216327_(),
                    false,
                    0,
                    SoundInstance.Attenuation.LINEAR,
                    (double) pos.m_123341_() + 0.5,
                    (double) pos.m_123342_() + 0.5,
                    (double) pos.m_123343_() + 0.5,
                    false);
            minecraft.m_91106_().m_120367_(trackInstance);
            activeTracks.put(pos, trackInstance);
            // Both maps are written together, which keeps activeTracks and activeTrackIds in step
            // for stopCassettePlayback and tickCrackles.
            activeTrackIds.put(pos, soundId);
        }
    }

    /**
     * Stops the crackle and track instance at pos, plus the track id when no other position shares
     * it. The maps are only touched when m_91106_() is non-null; otherwise their entries stay
     * until a later stop or tickCrackles.
     */
    public static void stopCassettePlayback(BlockPos pos) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.m_91106_() != null) {
            SoundInstance crackle = activeCrackles.remove(pos);
            if (crackle != null) {
                minecraft.m_91106_().m_120399_(crackle);
            }

            SoundInstance track = activeTracks.remove(pos);
            if (track != null) {
                minecraft.m_91106_().m_120399_(track);
            }

            ResourceLocation trackId = activeTrackIds.remove(pos);
            if (trackId != null && !activeTrackIds.containsValue(trackId)) {
                minecraft.m_91106_().m_120386_(trackId, null);
            }
        }
    }

    /**
     * Does nothing while f_91073_ is non-null, so tracks and crackles are never ended here while a
     * level is loaded.
     */
    public static void tickCrackles() {
        // Early exit: with no crackles and no tracks there is nothing to stop, so f_91073_ is not
        // read at all.
        if (activeCrackles.isEmpty() && activeTracks.isEmpty()) {
            return;
        }

        // Without a loaded level, stop and forget all cassette sounds
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            Minecraft minecraft = Minecraft.m_91087_();
            if (minecraft.m_91106_() != null) {
                for (SoundInstance sound : activeCrackles.values()) {
                    minecraft.m_91106_().m_120399_(sound);
                }
                for (SoundInstance sound : activeTracks.values()) {
                    minecraft.m_91106_().m_120399_(sound);
                }
            }
            // All three maps are cleared even when m_91106_() is null, so their entries are forgotten
            // in either case.
            activeCrackles.clear();
            activeTracks.clear();
            activeTrackIds.clear();
        }
    }
}
