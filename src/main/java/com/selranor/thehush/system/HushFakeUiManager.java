/*
 * Sends disguised messages to one player at a time: fake error and crash messages, a fake player
 * entry with an optional chat line, and a meta screen. Message text comes from arrays of keys. A
 * key is picked with the level's random source and resolved through Language.m_128107_(). When
 * that lookup returns the key unchanged, the hard-coded fallback table in resolveRawFallback
 * supplies the text instead. Every send goes through TheHushMod.NETWORK with
 * PacketDistributor.PLAYER, so only the given player receives it. The meta screen also grants an
 * advancement the first time it is sent to each player, tracked by a flag in the player's
 * persistent data.
 */
package com.selranor.thehush.system;

import com.selranor.thehush.TheHushMod;
import com.selranor.thehush.network.HushFakeChatPacket;
import com.selranor.thehush.network.HushFakeMessagePacket;
import com.selranor.thehush.network.HushFakePlayerPacket;
import com.selranor.thehush.network.HushMetaScreenPacket;
import com.selranor.thehush.util.HushAdvancements;
import com.selranor.thehush.util.HushFakeIdentity;

import java.util.UUID;

import net.minecraft.locale.Language;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.PacketDistributor;

public final class HushFakeUiManager {

    /**
     * The class holds only static members and is never instantiated.
     */
    private HushFakeUiManager() {}

    /**
     * This holds 35 keys, error.0 through error.34, and the index in each name matches its
     * position. It has no access modifier, so other classes in this package can read it.
     * sendFakeError uses the array length as the bound for its random index. Adding a key
     * therefore needs both a new entry here and a matching case in resolveRawFallback, or the raw
     * key text is shown whenever the lookup has no entry for it.
     */
    static final String[] FAKE_ERROR_KEYS = {
        "fake_message.thehush.error.0", "fake_message.thehush.error.1",
        "fake_message.thehush.error.2", "fake_message.thehush.error.3",
        "fake_message.thehush.error.4", "fake_message.thehush.error.5",
        "fake_message.thehush.error.6", "fake_message.thehush.error.7",
        "fake_message.thehush.error.8", "fake_message.thehush.error.9",
        "fake_message.thehush.error.10", "fake_message.thehush.error.11",
        "fake_message.thehush.error.12", "fake_message.thehush.error.13",
        "fake_message.thehush.error.14", "fake_message.thehush.error.15",
        "fake_message.thehush.error.16", "fake_message.thehush.error.17",
        "fake_message.thehush.error.18", "fake_message.thehush.error.19",
        "fake_message.thehush.error.20", "fake_message.thehush.error.21",
        "fake_message.thehush.error.22", "fake_message.thehush.error.23",
        "fake_message.thehush.error.24", "fake_message.thehush.error.25",
        "fake_message.thehush.error.26", "fake_message.thehush.error.27",
        "fake_message.thehush.error.28", "fake_message.thehush.error.29",
        "fake_message.thehush.error.30", "fake_message.thehush.error.31",
        "fake_message.thehush.error.32", "fake_message.thehush.error.33",
        "fake_message.thehush.error.34"
    };

    /**
     * This holds 16 keys, crash.0 through crash.15, and follows the same rules as FAKE_ERROR_KEYS.
     * sendFakeCrash is the only method here that reads it.
     */
    static final String[] FAKE_CRASH_KEYS = {
        "fake_message.thehush.crash.0", "fake_message.thehush.crash.1",
        "fake_message.thehush.crash.2", "fake_message.thehush.crash.3",
        "fake_message.thehush.crash.4", "fake_message.thehush.crash.5",
        "fake_message.thehush.crash.6", "fake_message.thehush.crash.7",
        "fake_message.thehush.crash.8", "fake_message.thehush.crash.9",
        "fake_message.thehush.crash.10", "fake_message.thehush.crash.11",
        "fake_message.thehush.crash.12", "fake_message.thehush.crash.13",
        "fake_message.thehush.crash.14", "fake_message.thehush.crash.15"
    };

    /**
     * This holds 30 keys, chat.0 through chat.29. sendFakePlayerEntry resolves them with
     * resolveRaw directly, so chat text skips the 120-character cut applied to errors and crashes.
     */
    static final String[] FAKE_CHAT_KEYS = {
        "fake_message.thehush.chat.0", "fake_message.thehush.chat.1",
        "fake_message.thehush.chat.2", "fake_message.thehush.chat.3",
        "fake_message.thehush.chat.4", "fake_message.thehush.chat.5",
        "fake_message.thehush.chat.6", "fake_message.thehush.chat.7",
        "fake_message.thehush.chat.8", "fake_message.thehush.chat.9",
        "fake_message.thehush.chat.10", "fake_message.thehush.chat.11",
        "fake_message.thehush.chat.12", "fake_message.thehush.chat.13",
        "fake_message.thehush.chat.14", "fake_message.thehush.chat.15",
        "fake_message.thehush.chat.16", "fake_message.thehush.chat.17",
        "fake_message.thehush.chat.18", "fake_message.thehush.chat.19",
        "fake_message.thehush.chat.20", "fake_message.thehush.chat.21",
        "fake_message.thehush.chat.22", "fake_message.thehush.chat.23",
        "fake_message.thehush.chat.24", "fake_message.thehush.chat.25",
        "fake_message.thehush.chat.26", "fake_message.thehush.chat.27",
        "fake_message.thehush.chat.28", "fake_message.thehush.chat.29"
    };

    /**
     * Resolution takes two steps: first the Language lookup, then the fallback table. A lookup
     * result equal to the key is treated as a miss.
     */
    public static String resolveRaw(String key) {
        String resolved = Language.m_128107_().m_6834_(key);
        // A real entry whose text equals its own key would also land here. That is harmless,
        // because the fallback's default case returns the key anyway.
        if (resolved.equals(key)) return resolveRawFallback(key);
        return resolved;
    }

    /**
     * This is public, so callers can resolve a key without the Language lookup. The ghost.thehush
     * keys and fake_message.thehush.item_consume are in none of the three arrays, so those cases
     * are used only when a key is passed in directly. The item_consume text contains a %s
     * placeholder that nothing here fills in.
     */
    public static String resolveRawFallback(String key) {
        return switch (key) {
            // ── Errors ────────────────────────────────────────────────────────
            case "fake_message.thehush.error.0"  -> "\u00a74[!] \u00a7fConnection lost  --  \u00a7c\u00a7lHost unreachable";
            case "fake_message.thehush.error.1"  -> "\u00a74[!] \u00a7fTicking entity  --  \u00a7c\u00a7lskipped \u00a7f2 blocks";
            case "fake_message.thehush.error.2"  -> "\u00a74[!] \u00a7fInternal exception: java.lang.OutOfMemoryError";
            case "fake_message.thehush.error.3"  -> "\u00a74[!] \u00a7fEncountered unregistered dimension  --  \u00a7c\u00a7l?";
            case "fake_message.thehush.error.4"  -> "\u00a74[!] \u00a7fSound pool exhausted  --  64/64 channels in use";
            case "fake_message.thehush.error.5"  -> "\u00a7e[\u00a7c!\u00a7e] \u00a7fCan't keep up! Is the server overloaded?";
            case "fake_message.thehush.error.6"  -> "\u00a74[!] \u00a7fShader program #482  --  \u00a7c\u00a7lcompile error";
            case "fake_message.thehush.error.7"  -> "\u00a74[!] \u00a7fBlock entity update overflow  --  \u00a7c\u00a7lqueued";
            case "fake_message.thehush.error.8"  -> "\u00a74[!] \u00a7fCannot resolve resource ID: \u00a7c\u00a7lthehush:??_??";
            case "fake_message.thehush.error.9"  -> "\u00a74[!] \u00a7fGL ERROR: \u00a7c\u00a7l1285\u00a7f (out of memory)";
            case "fake_message.thehush.error.10" -> "\u00a74[!] \u00a7fjava.lang.NullPointerException  --  \u00a7c\u00a7lat world tick";
            case "fake_message.thehush.error.11" -> "\u00a74[!] \u00a7fRecursion depth exceeded  --  \u00a7c\u00a7lticking entity";
            case "fake_message.thehush.error.12" -> "\u00a74[!] \u00a7fIOException: Failed to read chunk \u00a7c\u00a7lon disk";
            case "fake_message.thehush.error.13" -> "\u00a74[!] \u00a7fVerification failed: \u00a7c\u00a7lclass bytes mismatch";
            case "fake_message.thehush.error.14" -> "\u00a74[!] \u00a7fDuplicate registry entry: \u00a7c\u00a7lthehush:shadow";
            case "fake_message.thehush.error.15" -> "\u00a74[!] \u00a7fNative code failed to load  --  \u00a7c\u00a7llwjgl error";
            case "fake_message.thehush.error.16" -> "\u00a74[!] \u00a7fClassCastException: \u00a7c\u00a7lEntity cannot be cast";
            case "fake_message.thehush.error.17" -> "\u00a74[!] \u00a7fServer watchdog: \u00a7c\u00a7ltick loop frozen";
            case "fake_message.thehush.error.18" -> "\u00a74[!] \u00a7fAccess denied: \u00a7c\u00a7lpermission level 4 required";
            case "fake_message.thehush.error.19" -> "\u00a74[!] \u00a7fjava.net.ConnectException: \u00a7c\u00a7lconnection refused";
            case "fake_message.thehush.error.20" -> "\u00a74[!] \u00a7fReadTimeoutException: \u00a7c\u00a7lno dat\u00a7eceived for 30s";
            case "fake_message.thehush.error.21" -> "\u00a74[!] \u00a7fChunk loading error: \u00a7c\u00a7lmissing palette entry at [8, 3, -12]";
            case "fake_message.thehush.error.22" -> "\u00a74[!] \u00a7fPacket decompression failed: \u00a7c\u00a7linvalid deflate block data";
            case "fake_message.thehush.error.23" -> "\u00a74[!] \u00a7fSoundSystem error: \u00a7c\u00a7lOpenAL source 4823 not found\u00a7f  --  buffer discarded";
            case "fake_message.thehush.error.24" -> "\u00a74[!] \u00a7fServer sent unknown level event \u00a7c\u00a7l#0x7F??";
            case "fake_message.thehush.error.25" -> "\u00a74[!] \u00a7fPlayerList inconsistency: \u00a7c\u00a7lduplicate UUID detected";
            case "fake_message.thehush.error.26" -> "\u00a74[!] \u00a7fDimension sync failed: \u00a7c\u00a7lno dat\u00a7or 'thehush:the_hush'";
            case "fake_message.thehush.error.27" -> "\u00a74[!] \u00a7fRendering error: \u00a7c\u00a7lentity model contains no geometry data";
            case "fake_message.thehush.error.28" -> "\u00a74[!] \u00a7fCannot start server: \u00a7c\u00a7lport 25565 already in use";
            case "fake_message.thehush.error.29" -> "\u00a74[!] \u00a7fEncryption error: \u00a7c\u00a7linvalid RS\u00a7ey from session server";
            case "fake_message.thehush.error.30" -> "\u00a74[!] \u00a7fSkin download failed: \u00a7c\u00a7lconnection reset by remote host";
            case "fake_message.thehush.error.31" -> "\u00a74[!] \u00a7fWorld save failed: \u00a7c\u00a7linsufficient disk space";
            case "fake_message.thehush.error.32" -> "\u00a74[!] \u00a7fMemory leak detected: \u00a7c\u00a7l482MB retained\u00a7f in chunk region";
            case "fake_message.thehush.error.33" -> "\u00a74[!] \u00a7fAuth servers offline. \u00a7eYou may be disconnected shortly.";
            case "fake_message.thehush.error.34" -> "\u00a74[!] \u00a7fBiome registry conflict: \u00a7c\u00a7l'thehush:veil' already registered";

            // ── Crashes ───────────────────────────────────────────────────────
            case "fake_message.thehush.crash.0"  -> "\u00a74\u00a7lMINECRAFT HAS CRASHED";
            // Every error and crash key in the arrays above has a case in these two groups. The
            // case labels must match the array strings exactly, because switch on a String
            // compares by equals.
            case "fake_message.thehush.crash.1"  -> "\u00a74\u00a7lFATAL ERROR  --  \u00a7f\u00a7lSaving world...";
            case "fake_message.thehush.crash.2"  -> "\u00a74\u00a7l\u00a7RITICAL ERROR OCCURRED";
            case "fake_message.thehush.crash.3"  -> "\u00a74\u00a7lJVM OUT OF MEMORY  --  \u00a7f\u00a7lProcess terminated.";
            case "fake_message.thehush.crash.4"  -> "\u00a74\u00a7lWATCHDOG FIRED  --  \u00a7f\u00a7lServer thread hung";
            case "fake_message.thehush.crash.5"  -> "\u00a74\u00a7lCHUNK DAT\u00a7ORRUPTED  --  \u00a7f\u00a7lRegion file unreadable";
            case "fake_message.thehush.crash.6"  -> "\u00a74\u00a7lRECURSIVE UPDATE LOOP  --  \u00a7f\u00a7lBlock position overflow";
            case "fake_message.thehush.crash.7"  -> "\u00a74\u00a7lCONNECTION TERMINATED  --  \u00a7f\u00a7lHost unreachable";
            case "fake_message.thehush.crash.8"  -> "\u00a74\u00a7lPLAYER DAT\u00a7ORRUPTED  --  \u00a7f\u00a7lInventory NBT checksum failed";
            case "fake_message.thehush.crash.9"  -> "\u00a74\u00a7lRENDER LOOP DEADLOCK  --  \u00a7f\u00a7lGPU driver unresponsive for 15s";
            case "fake_message.thehush.crash.10" -> "\u00a74\u00a7lREGISTRY FROZEN  --  \u00a7f\u00a7lBlock registered after phase lock";
            case "fake_message.thehush.crash.11" -> "\u00a74\u00a7lNATIVE CRASH  --  \u00a7f\u00a7llwjgl64.dll access violation at 0x7FFE0A3B";
            case "fake_message.thehush.crash.12" -> "\u00a74\u00a7lWORLD GUARDIAN  --  \u00a7f\u00a7lBlock tick loop exceeded 10,000 iterations";
            case "fake_message.thehush.crash.13" -> "\u00a74\u00a7lPROTOCOL VIOLATION  --  \u00a7f\u00a7lPacket 0x2A unexpected length";
            case "fake_message.thehush.crash.14" -> "\u00a74\u00a7lLIGHT ENGINE FAILURE  --  \u00a7f\u00a7lSkylight propagation overflow";
            case "fake_message.thehush.crash.15" -> "\u00a74\u00a7lENTITY ANIMATION OVERFLOW  --  \u00a7f\u00a7lBone transform limit exceeded";

            // ── Item consume ──────────────────────────────────────────────────
            case "fake_message.thehush.item_consume" -> "\u00a7c\u00a7l%s \u00a7c\u00a7l\u2192 \u00a7e\u00a7l???";

            // ── Ghost messages ────────────────────────────────────────────────
            case "ghost.thehush.0" -> "\u00a77[\u00a78?\u00a77] \u00a78You should not have looked.";
            // The ghost group runs from ghost.thehush.0 to ghost.thehush.7. Nothing in this class
            // sends these lines.
            case "ghost.thehush.1" -> "\u00a77[\u00a78?\u00a77] \u00a78It knows where you sleep.";
            case "ghost.thehush.2" -> "\u00a77[\u00a78?\u00a77] \u00a78The dark is not empty.";
            case "ghost.thehush.3" -> "\u00a77[\u00a78?\u00a77] \u00a78The map is wrong. This tunnel should not be here.";
            case "ghost.thehush.4" -> "\u00a77[\u00a78?\u00a77] \u00a78Your torchlight is shrinking.";
            case "ghost.thehush.5" -> "\u00a77[\u00a78?\u00a77] \u00a78Did you hear that? You should not have.";
            case "ghost.thehush.6" -> "\u00a77[\u00a78?\u00a77] \u00a78The silence has a sound.";
            case "ghost.thehush.7" -> "\u00a77[\u00a78?\u00a77] \u00a78You are breathing too loudly.";

            // ── Fake player chat ──────────────────────────────────────────────
            case "fake_message.thehush.chat.0"  -> "did you hear that?";
            // The chat cases hold plain lowercase text with no leading formatting code. The fake
            // player name is sent separately in HushFakeChatPacket, not built into this text.
            case "fake_message.thehush.chat.1"  -> "wait where'd you go";
            case "fake_message.thehush.chat.2"  -> "lol nvm";
            case "fake_message.thehush.chat.3"  -> "hey you good?";
            case "fake_message.thehush.chat.4"  -> "why'd you stop";
            case "fake_message.thehush.chat.5"  -> "...";
            case "fake_message.thehush.chat.6"  -> "is someone else here";
            case "fake_message.thehush.chat.7"  -> "don't go over there";
            case "fake_message.thehush.chat.8"  -> "wait for me";
            case "fake_message.thehush.chat.9"  -> "who was that";
            case "fake_message.thehush.chat.10" -> "nvm it's nothing";
            case "fake_message.thehush.chat.11" -> "you there?";
            case "fake_message.thehush.chat.12" -> "i don't like this";
            case "fake_message.thehush.chat.13" -> "turn around";
            case "fake_message.thehush.chat.14" -> "that's not funny";
            case "fake_message.thehush.chat.15" -> "ok now I'm lost";
            case "fake_message.thehush.chat.16" -> "what was that noise";
            case "fake_message.thehush.chat.17" -> "I think we should go back";
            case "fake_message.thehush.chat.18" -> "can you see that?";
            case "fake_message.thehush.chat.19" -> "hold up";
            case "fake_message.thehush.chat.20" -> "stop mining for a sec";
            case "fake_message.thehush.chat.21" -> "i swear that block just moved";
            case "fake_message.thehush.chat.22" -> "how much coal do you have";
            case "fake_message.thehush.chat.23" -> "its really dark down here";
            case "fake_message.thehush.chat.24" -> "lead the way";
            case "fake_message.thehush.chat.25" -> "dont go too far";
            case "fake_message.thehush.chat.26" -> "i need food, brb";
            case "fake_message.thehush.chat.27" -> "is this \u00a7ead end?";
            case "fake_message.thehush.chat.28" -> "yeah i see iron over there";
            case "fake_message.thehush.chat.29" -> "can you hear me";

            // Unknown keys come back unchanged, so a typo in a key name appears to the player as
            // the key itself.
            default -> key;
        };
    }

    /**
     * Only sendFakeError and sendFakeCrash use this helper. Chat text and meta screens are never
     * cut.
     */
    private static String resolveAndTruncate(String key) {
        String resolved = resolveRaw(key);
        // A string of exactly 120 characters is kept whole. A string of 121 or more keeps only its
        // first 120 characters.
        return resolved.length() > 120 ? resolved.substring(0, 120) : resolved;
    }

    /**
     * The key is picked with the random source at player.m_9236_().f_46441_, bounded by
     * FAKE_ERROR_KEYS.length so the index stays in range. The text is resolved, cut to 120
     * characters and sent with 60 as the packet's second argument.
     */
    public static void sendFakeError(ServerPlayer player) {
        TheHushMod.NETWORK.send(
                PacketDistributor.PLAYER.with(() -> player),
                new HushFakeMessagePacket(
                        resolveAndTruncate(FAKE_ERROR_KEYS[player.m_9236_().f_46441_.m_188503_(FAKE_ERROR_KEYS.length)]), 60));
    }

    /**
     * This follows the same steps as sendFakeError, but uses the crash array and passes 100 as the
     * packet's second argument.
     */
    public static void sendFakeCrash(ServerPlayer player) {
        TheHushMod.NETWORK.send(
                PacketDistributor.PLAYER.with(() -> player),
                new HushFakeMessagePacket(
                        resolveAndTruncate(FAKE_CRASH_KEYS[player.m_9236_().f_46441_.m_188503_(FAKE_CRASH_KEYS.length)]), 100));
    }

    public static void sendFakePlayerEntry(ServerLevel level, ServerPlayer player) {
        // A new random UUID is made on every call, so each fake entry gets its own identity.
        UUID fakeUuid = UUID.randomUUID();
        // The name comes from HushFakeIdentity.pickName using the level, the target player and the
        // level's random source. The same name is reused for the chat packet below.
        String fakeName = HushFakeIdentity.pickName(level, player, level.f_46441_);
        // The entry packet is sent before the optional chat packet, so the player gets the fake
        // name's entry first and its chat line afterwards.
        TheHushMod.NETWORK.send(
                PacketDistributor.PLAYER.with(() -> player),
                new HushFakePlayerPacket(fakeUuid, fakeName));
        // The chat line is optional. When this check fails, the player sees only the fake entry,
        // with no message.
        if (level.f_46441_.m_188501_() < 0.5f) {
            // The chat key is drawn from the same level random source, bounded by
            // FAKE_CHAT_KEYS.length.
            String chatText = resolveRaw(FAKE_CHAT_KEYS[level.f_46441_.m_188503_(FAKE_CHAT_KEYS.length)]);
            TheHushMod.NETWORK.send(
                    PacketDistributor.PLAYER.with(() -> player),
                    new HushFakeChatPacket(fakeName, chatText));
        }
    }

    /**
     * type and durationTicks are passed into HushMetaScreenPacket unchanged, with no range check
     * here. The packet is sent on every call, whether or not the advancement was already granted.
     */
    public static void sendMetaScreen(ServerPlayer player, byte type, int durationTicks) {
        TheHushMod.NETWORK.send(
                PacketDistributor.PLAYER.with(() -> player),
                new HushMetaScreenPacket(type, durationTicks));
        // The flag "thehush:granted_meta_screen" is written before HushAdvancements.grant runs.
        // Later calls for the same player find it set and skip the grant, the same pattern the
        // eclipse survivor reward uses.
        if (!player.getPersistentData().m_128471_("thehush:granted_meta_screen")) {
            player.getPersistentData().m_128379_("thehush:granted_meta_screen", true);
            HushAdvancements.grant(player, "meta_screen");
        }
    }
}
