package com.selranor.thehush.util;

/**
 * Shared NBT key constants used by the mod's persistent-data tags.
 */
public final class HushNbtKeys {
    /**
     * CASSETTES_FOUND_MASK holds the same string as the key HushLootUtils reads and writes, so the
     * two must change together.
     */
    private HushNbtKeys() {}

    // ── Cassette tracking ──────────────────────────────────────────────

    /** Key for the played-cassettes data. */
    public static final String PLAYED_CASSETTES = "thehush:played_cassettes";

    // ── Codex tracking ─────────────────────────────────────────────────

    /** Key for the unlocked codex pages data. */
    public static final String CODEX_PAGES_UNLOCKED = "thehush:codex_pages_unlocked";

    // ── Cassette find-tracking (persistent across deaths) ──────────────

    /** Bitmask of which cassette tracks this player has found.
     *
     *  <p>bit {@code n} ⇒ track {@code n} (0..6) is marked found. */
    public static final String CASSETTES_FOUND_MASK = "thehush:cassettes_found_mask";

    // ── Grant flags ────────────────────────────────────────────────────

    /** Prefix for per-player grant flags. */
    public static final String GRANT_FLAG_PREFIX = "hush_granted_";
}
