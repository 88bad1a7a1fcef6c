package com.selranor.thehush.system;

import com.selranor.thehush.block.CassettePlayerBlock;
import com.selranor.thehush.config.HushConfig;
import com.selranor.thehush.event.HushWorldEvents;
import com.selranor.thehush.init.ModSounds;
import com.selranor.thehush.util.HushMemory;
import com.selranor.thehush.util.HushPlayerCues;
import com.selranor.thehush.util.HushWorldSafety;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.decoration.Painting;
import net.minecraft.world.level.block.AnvilBlock;
import net.minecraft.world.level.block.BeaconBlock;
import net.minecraft.world.level.block.BellBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BrewingStandBlock;
import net.minecraft.world.level.block.ChiseledBookShelfBlock;
import net.minecraft.world.level.block.CraftingTableBlock;
import net.minecraft.world.level.block.EnchantmentTableBlock;
import net.minecraft.world.level.block.JukeboxBlock;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.LecternBlock;
import net.minecraft.world.level.block.NoteBlock;
import net.minecraft.world.level.block.PressurePlateBlock;
import net.minecraft.world.level.block.SignBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.WallSignBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;

/**
 * Environmental reactions: nearby blocks and paintings briefly react around
 * low-sanity or high-routine players with sounds, particles, fake block
 * views and short-lived changes that are restored after a few ticks.
 * Each reaction has its own per-player cooldown.
 */
public class HushEnvironmentalReactionManager implements HushManager {

    /**
     * Keys are "<player uuid>:<reaction>" and values are the game time at which that reaction may
     * fire again. A missing key reads as 0, so a player with no entry is ready at once.
     * retainPlayers splits on the first colon and parses the prefix as a UUID, and clearPlayer
     * matches on "uuid:", so any new key must keep this format.
     */
    private final Map<String, Long> cooldowns = new ConcurrentHashMap<>();
    /** Pre-defined eerie messages for sign modification. */
    private static final String[] SIGN_MESSAGES = {
        "BEHIND YOU", "GO BACK", "HE SEES YOU", "RUN", "DON'T LOOK",
        "THEY'RE NOT REAL", "WAKE UP", "IT'S WATCHING", "LEAVE NOW",
        "TOO LATE", "THE DARK", "STAY QUIET", "NO ESCAPE", "DON'T BREATHE"
    };

    /** Track signs being scribbled, each with its own text, to prevent double-tampering and to restore it when its chunk unloads. */
    private final Map<GlobalPos, SignText> scribbledSigns = new ConcurrentHashMap<>();
    /**
     * Built once from SIGN_MESSAGES, so both arrays share length and index and each scribble
     * reuses the same components.
     */
    private static final Component[] SIGN_COMPONENTS = new Component[SIGN_MESSAGES.length];
    static {
        for (int i = 0; i < SIGN_MESSAGES.length; i++) {
            SIGN_COMPONENTS[i] = Component.m_237113_(SIGN_MESSAGES[i]);
        }
    }

    @Override
    public void tick(ServerLevel level) {
        if (!HushConfig.environmentalReactionsEnabled()) return;

        // Each reaction below rolls and cools down on its own, so several can fire for one player
        // in the same tick.
        for (ServerPlayer player : level.m_6907_()) {
            // These checks skip the player for every reaction at once and leave all cooldowns
            // untouched.
            if (player.m_7500_() || player.m_5833_()) continue;
            if (HushWardRegistry.isInsideWard(level, player.m_20183_())) continue;
            if (HushMemory.isInTensionBreather(player, level.m_46467_())) continue;

            UUID uuid = player.m_20148_();
            // With no world-events instance, sanity falls back to 100. That is above every sanity
            // threshold used below (the highest is 55), so only the anvil echo, which checks
            // routine alone, can still fire.
            float sanity = HushWorldEvents.getInstance() != null ?
                    HushWorldEvents.getInstance().getSanityManager().getSanity(uuid) : 100f;
            int routine = HushMemory.getRoutineScore(player);
            // The same game time is used for every cooldown check and update for this player in
            // this tick.
            long now = level.m_46467_();

            // 1. Fake bell chime — at routine >= 30, a tiny random chance
            tryBell(level, player, sanity, routine, now);

            // 2. Crafting table tampering — at routine >= 40
            //    Briefly hides a nearby crafting table from the player's view
            tryCraftingTable(level, player, sanity, routine, now);

            // 3. Jukebox fake playback — at routine >= 50
            //    Plays a faint sound if the jukebox is empty; otherwise briefly shows it without its record.
            tryJukebox(level, player, sanity, routine, now);

            // 4. Note block plays fake note
            tryNoteBlock(level, player, sanity, routine, now);

            // 5. Bookshelves/lectern opening sounds
            tryDisplaceBook(level, player, sanity, routine, now);

            // 6. Ladder tremor
            tryShakeLadder(level, player, sanity, now);

            // 7. Bed disturbance tension
            tryDisturbBed(level, player, sanity, routine, now);

            // 8. Tilt painting slightly
            tryTiltPainting(level, player, sanity, now);

            // 9. Scribble on sign briefly (eerie text)
            tryScribbleSign(level, player, sanity, routine, now);

            // 10. Corrupt beacon beam
            tryCorruptBeacon(level, player, sanity, routine, now);

            // 11. Ghost step — simulate weight on pressure plate behind player
            tryGhostStep(level, player, sanity, now);

            // 12. Anvil strike echo
            tryAnvilStrike(level, player, routine, now);

            // 13. Brew stand bubbling
            tryBrewStandBubble(level, player, sanity, now);

            // 14. Enchanting table whisper
            tryEnchantingTableGlyph(level, player, sanity, routine, now);

            // 15 Cassette player haunt
            tryHauntCassettePlayer(level, player, sanity, routine, now);
        }
    }

    /** Fake bell chime that plays without the player having triggered it.
     *  At routine >= 30 and sanity < 50, there's a small chance a nearby
     *  bell block sounds faintly.
     *  This rattles players without escalating to entities. */
    private void tryBell(ServerLevel level, ServerPlayer player, float sanity,
                          int routine, long now) {
        if (sanity >= 50) return;
        if (routine < 30) return;
        // The cheap sanity, routine and roll checks come before the key is built and the box is
        // scanned, so most ticks exit without touching the map or the world. This box is 33 × 9 ×
        // 33 = 9,801 positions.
        if (level.f_46441_.m_188501_() >= 0.08f) return;

        UUID uuid = player.m_20148_();
        String key = uuid + ":bell";
        if (now < cooldowns.getOrDefault(key, 0L)) return;

        // Find a bell block within 16 blocks
        BlockPos center = player.m_20183_();
        BlockPos target = null;
        for (BlockPos pos : BlockPos.m_121940_(
                center.m_7918_(-16, -4, -16), center.m_7918_(16, 4, 16))) {
            if (level.m_8055_(pos).m_60734_() instanceof BellBlock) {
                target = pos.m_7949_();
                break;
            }
        }

        if (target == null) {
            // A miss still starts the cooldown, so a player with no bell nearby does not pay for a
            // fresh scan on every winning roll.
            cooldowns.put(key, now + 300);
            return;
        }

        // Play a short fake bell chime at the bell, quiet and low-pitched
        level.m_5594_(null, target, SoundEvents.f_11699_,
            SoundSource.BLOCKS, 0.4f, 0.6f);
        cooldowns.put(key, now + 300);
    }

    /** Crafting table tampering: plays a sound at a nearby crafting table and
     *  briefly shows it as air to this player only, then restores the real block.
     *  No real server state is altered. */
    private void tryCraftingTable(ServerLevel level, ServerPlayer player, float sanity,
                                   int routine, long now) {
        if (sanity >= 40f || routine < 40) return;
        if (level.f_46441_.m_188501_() >= 0.12f) return;
        if (!HushConfig.craftingTamperingEnabled()) return;

        UUID uuid = player.m_20148_();
        String key = uuid + ":crafting";
        if (now < cooldowns.getOrDefault(key, 0L)) return;

        // Find a crafting table within 8 blocks
        BlockPos center = player.m_20183_();
        BlockPos target = null;
        for (BlockPos pos : BlockPos.m_121940_(
                center.m_7918_(-8, -3, -8), center.m_7918_(8, 3, 8))) {
            if (level.m_8055_(pos).m_60734_() instanceof CraftingTableBlock) {
                target = pos.m_7949_();
                break;
            }
        }

        if (target == null) {
            cooldowns.put(key, now + 200);
            return;
        }

        // Play a sound at the crafting table for this player only
        HushPlayerCues.playLocalSound(player, SoundEvents.f_12494_,
            SoundSource.BLOCKS,
            target.m_123341_() + 0.5, target.m_123342_() + 0.5, target.m_123343_() + 0.5,
            0.3f, 0.5f + level.f_46441_.m_188501_() * 0.2f, level.f_46441_);

        BlockState air = Blocks.f_50016_.m_49966_();
        level.m_8055_(target);
        // "Hide" the real crafting table temporarily
        HushPlayerCues.sendFakeBlock(player, target, air);
        // Restore after a few ticks
        int delay = 3 + level.f_46441_.m_188503_(4);
        BlockPos capturedTarget = target;
        level.m_7654_().m_6937_(new TickTask(
            level.m_7654_().m_129921_() + delay,
            () -> {
                HushPlayerCues.restoreRealBlock(level, player, capturedTarget);
            }
        ));

        cooldowns.put(key, now + 200);
    }

    /** Fake jukebox playback — an empty jukebox plays a faint sound; a loaded one
     *  briefly appears empty to the player before its real state is restored. */
    private void tryJukebox(ServerLevel level, ServerPlayer player, float sanity,
                             int routine, long now) {
        if (sanity >= 35f || routine < 50) return;
        if (level.f_46441_.m_188501_() >= 0.06f) return;

        UUID uuid = player.m_20148_();
        String key = uuid + ":jukebox";
        if (now < cooldowns.getOrDefault(key, 0L)) return;

        // Find a jukebox within 12 blocks
        BlockPos center = player.m_20183_();
        BlockPos target = null;
        BlockState targetState = null;
        for (BlockPos pos : BlockPos.m_121940_(
                center.m_7918_(-12, -4, -12), center.m_7918_(12, 4, 12))) {
            BlockState state = level.m_8055_(pos);
            if (state.m_60734_() instanceof JukeboxBlock) {
                target = pos.m_7949_();
                targetState = state;
                break;
            }
        }

        if (target == null) {
            cooldowns.put(key, now + 400);
            return;
        }

        // targetState is the state seen during the scan in this same tick, so the record check
        // matches the block that was found.
        boolean hasRecord = (Boolean) targetState.m_61143_(JukeboxBlock.f_54254_);

        if (!hasRecord) {
            // Empty jukebox — play a brief eerie "music start" then silence
            level.m_5594_(null, target, SoundEvents.f_12084_,
                SoundSource.RECORDS, 0.12f, 0.45f);
        } else {
            // Jukebox has a record — briefly show it empty, then restore after a few ticks
            BlockState fakeEmpty = (BlockState) targetState.m_61124_(JukeboxBlock.f_54254_, false);
            // The fake state differs from the real one only in the record flag.
            HushPlayerCues.sendFakeBlock(player, target, fakeEmpty);
            int delay = 8 + level.f_46441_.m_188503_(6);
            BlockPos capturedJuke = target;
            level.m_7654_().m_6937_(new TickTask(
                level.m_7654_().m_129921_() + delay,
                () -> HushPlayerCues.restoreRealBlock(level, player, capturedJuke)
            ));
        }

        cooldowns.put(key, now + 400);
    }

    /** Fake note block interaction */
    private void tryNoteBlock(ServerLevel level, ServerPlayer player, float sanity,
                               int routine, long now) {
        if (sanity >= 45f) return;
        if (level.f_46441_.m_188501_() >= 0.15f) return;

        UUID uuid = player.m_20148_();
        String key = uuid + ":noteblock";
        if (now < cooldowns.getOrDefault(key, 0L)) return;

        // Find a note block within 10 blocks
        BlockPos center = player.m_20183_();
        BlockPos target = null;
        for (BlockPos pos : BlockPos.m_121940_(
                center.m_7918_(-10, -3, -10), center.m_7918_(10, 3, 10))) {
            if (level.m_8055_(pos).m_60734_() instanceof NoteBlock) {
                target = pos.m_7949_();
                break;
            }
        }

        if (target == null) {
            cooldowns.put(key, now + 100);
            return;
        }

        // Fake a note block sound with random pitch
        float pitch = (float) Math.pow(2.0, (level.f_46441_.m_188503_(24) - 12) / 12.0);
        level.m_5594_(null, target, SoundEvents.f_12214_.m_203334_(),
            SoundSource.RECORDS, 0.3f, pitch);
        cooldowns.put(key, now + 100);
    }

    /** Bookshelf/lectern sound fake */
    private void tryDisplaceBook(ServerLevel level, ServerPlayer player, float sanity,
                                  int routine, long now) {
        if (sanity >= 40f || routine < 45) return;
        if (level.f_46441_.m_188501_() >= 0.10f) return;

        UUID uuid = player.m_20148_();
        String key = uuid + ":book";
        if (now < cooldowns.getOrDefault(key, 0L)) return;

        // Find a chiseled bookshelf/lectern within 8 blocks
        BlockPos center = player.m_20183_();
        BlockPos target = null;
        boolean isLectern = false;
        for (BlockPos pos : BlockPos.m_121940_(
                center.m_7918_(-8, -3, -8), center.m_7918_(8, 3, 8))) {
            BlockState state = level.m_8055_(pos);
            // The scan stops at whichever of the two block kinds comes first. isLectern stays
            // false for a bookshelf, so only a lectern can get the fake block.
            if (state.m_60734_() instanceof ChiseledBookShelfBlock) {
                target = pos.m_7949_();
                break;
            }
            if (state.m_60734_() instanceof LecternBlock) {
                target = pos.m_7949_();
                isLectern = true;
                break;
            }
        }

        if (target == null) {
            cooldowns.put(key, now + 250);
            return;
        }

        // Play a soft sound at the block
        level.m_5594_(null, target,
            SoundEvents.f_11713_,
            SoundSource.BLOCKS,
            0.25f, 0.8f + level.f_46441_.m_188501_() * 0.3f);

        // If lectern and it has a book, briefly hide it to make it seem a book was removed
        if (isLectern) {
            // The state is read again here, and the property's presence is checked before its
            // value is read.
            BlockState state = level.m_8055_(target);
            if (state.m_61138_(LecternBlock.f_54467_) &&
                    (Boolean) state.m_61143_(LecternBlock.f_54467_)) {
                BlockState fake = (BlockState) state.m_61124_(LecternBlock.f_54467_, false);
                HushPlayerCues.sendFakeBlock(player, target, fake);
                int delay = 6 + level.f_46441_.m_188503_(6);
                BlockPos capturedLectern = target;
                level.m_7654_().m_6937_(new TickTask(
                    level.m_7654_().m_129921_() + delay,
                    () -> HushPlayerCues.restoreRealBlock(level, player, capturedLectern)
                ));
            }
        }

        cooldowns.put(key, now + 250);
    }

    /** Ladder shake — a faint sound from a nearby ladder (sound only). */
    private void tryShakeLadder(ServerLevel level, ServerPlayer player, float sanity,
                                long now) {
        if (sanity >= 55f) return;
        if (level.f_46441_.m_188501_() >= 0.18f) return;

        UUID uuid = player.m_20148_();
        String key = uuid + ":ladder";
        if (now < cooldowns.getOrDefault(key, 0L)) return;

        // Find a ladder within 6 blocks
        BlockPos center = player.m_20183_();
        BlockPos target = null;
        for (BlockPos pos : BlockPos.m_121940_(
                center.m_7918_(-6, -3, -6), center.m_7918_(6, 6, 6))) {
            if (level.m_8055_(pos).m_60734_() instanceof LadderBlock) {
                target = pos.m_7949_();
                break;
            }
        }

        if (target == null) {
            cooldowns.put(key, now + 150);
            return;
        }

        // Play a creaking/tremor sound at the ladder
        level.m_5594_(null, target, SoundEvents.f_12020_,
            SoundSource.BLOCKS,
            0.08f, 0.6f + level.f_46441_.m_188501_() * 0.2f);
        cooldowns.put(key, now + 150);
    }

    /** Bed disturbance: a faint sound from the nearest bed at night. */
    private void tryDisturbBed(ServerLevel level, ServerPlayer player, float sanity,
                                int routine, long now) {
        if (sanity >= 50f || routine < 35) return;
        // The night check comes before the roll, so daytime ticks never reach the scan.
        if (!level.m_46462_()) return; // only at night
        if (level.f_46441_.m_188501_() >= 0.10f) return;

        UUID uuid = player.m_20148_();
        String key = uuid + ":bed";
        if (now < cooldowns.getOrDefault(key, 0L)) return;

        // Find a bed within 12 blocks
        BlockPos center = player.m_20183_();
        BlockPos target = null;
        for (BlockPos pos : BlockPos.m_121940_(
                center.m_7918_(-12, -4, -12), center.m_7918_(12, 4, 12))) {
            BlockState state = level.m_8055_(pos);
            // Matching by block tag rather than by class covers every block in that tag.
            if (state.m_204336_(BlockTags.f_13038_)) {
                target = pos.m_7949_();
                break;
            }
        }

        if (target == null) {
            cooldowns.put(key, now + 500);
            return;
        }

        // Play a faint disturbance sound
        level.m_5594_(null, target, SoundEvents.f_12619_,
            SoundSource.HOSTILE, 0.30f, 0.5f);

        // If sleep would be denied, show an uneasy message
        boolean sleepDenied = HushSleepHandler.wouldDenySleep(player);
        // The message is only sent when a bed was found and its sound played.
        if (sleepDenied) {
            player.m_240418_(
                Component.m_237115_("message.thehush.sleep_denied.uneasy")
                    .m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC),
                false);
        }

        cooldowns.put(key, now + 500);
    }

    /** Shift a nearby painting slightly, brief positional displacement. */
    private void tryTiltPainting(ServerLevel level, ServerPlayer player, float sanity,
                                  long now) {
        if (sanity >= 30f) return;
        if (level.f_46441_.m_188501_() >= 0.08f) return;

        UUID uuid = player.m_20148_();
        String key = uuid + ":painting";
        if (now < cooldowns.getOrDefault(key, 0L)) return;

        // Find a painting within 8 blocks
        AABB searchBox = player.m_20191_().m_82400_(8.0);
        List<Painting> paintings = level.m_6443_(
            Painting.class, searchBox,
            p -> p.m_6084_() && !p.m_213877_()
        );

        if (paintings.isEmpty()) {
            cooldowns.put(key, now + 300);
            return;
        }

        // Pick a random painting and temporarily move it slightly
        Painting painting = paintings.get(level.f_46441_.m_188503_(paintings.size()));
        double origX = painting.m_20185_();
        double origY = painting.m_20186_();
        double origZ = painting.m_20189_();

        // Shift it by a tiny amount
        double offsetX = (level.f_46441_.m_188500_() - 0.5) * 0.1;
        double offsetY = (level.f_46441_.m_188500_() - 0.5) * 0.1;
        double offsetZ = (level.f_46441_.m_188500_() - 0.5) * 0.1;
        // This moves the real entity on the server, unlike the fake block views. For a roll in [0,
        // 1), each axis shifts by less than 0.05 either way.
        painting.m_6021_(origX + offsetX, origY + offsetY, origZ + offsetZ);

        // Restore after about two seconds
        int delay = 40 + level.f_46441_.m_188503_(10);
        level.m_7654_().m_6937_(new TickTask(
            level.m_7654_().m_129921_() + delay,
            () -> {
                // A painting that fails this test is left alone. A live painting is put back at
                // the coordinates read before the shift, not shifted back by the offset.
                if (painting.m_6084_() && !painting.m_213877_()) {
                    painting.m_6021_(origX, origY, origZ);
                }
            }));
        cooldowns.put(key, now + 300);
    }

    /** Sign scribble — briefly rewrite sign text with eerie messages,
     *  then restore the original text. */
    private void tryScribbleSign(ServerLevel level, ServerPlayer player, float sanity,
                                  int routine, long now) {
        if (sanity >= 25f || routine < 55) return;
        // The config flag is checked after the roll, so a disabled feature still spends the roll
        // and then returns.
        if (level.f_46441_.m_188501_() >= 0.05f) return;
        if (!HushConfig.signScribbleEnabled()) return;

        UUID uuid = player.m_20148_();
        String key = uuid + ":sign";
        if (now < cooldowns.getOrDefault(key, 0L)) return;

        // Find a sign within 8 blocks
        BlockPos center = player.m_20183_();
        BlockPos target = null;
        for (BlockPos pos : BlockPos.m_121940_(
                center.m_7918_(-8, -4, -8), center.m_7918_(8, 4, 8))) {
            BlockState state = level.m_8055_(pos);
            if (state.m_60734_() instanceof SignBlock
                    || state.m_60734_() instanceof WallSignBlock) {
                target = pos.m_7949_();
                break;
            }
        }

        if (target == null) {
            cooldowns.put(key, now + 500);
            return;
        }

        // Get the sign block entity and temporarily change its text
        if (level.m_7702_(target) instanceof SignBlockEntity sign) {
            // Don't double-scribble a sign that's already being tampered
            GlobalPos scribbleKey = GlobalPos.m_122643_(level.m_46472_(), target);
            if (scribbledSigns.containsKey(scribbleKey)) {
                // No cooldown is set on this path, so the next winning roll tries again. While the
                // restore is pending, it will usually find the same sign first.
                return;
            }
            // A protected sign still starts the full cooldown, so it is not retried on every
            // winning roll.
            if (HushWorldSafety.isBlockProtected(level, target)) {
                cooldowns.put(key, now + 500);
                return;
            }
            // This is captured before any edit, and the restore task writes this value back. Each
            // m_276913_ result is kept in fakeText rather than written back into original.
            SignText original = sign.m_277142_();
            // The position is marked before the text changes. The restore task removes it, or the
            // chunk's unload, which writes the original back first.
            scribbledSigns.put(scribbleKey, original);
            SignText fakeText = original;

            // Replace with random eerie messages
            fakeText = fakeText.m_276913_(0, SIGN_COMPONENTS[level.f_46441_.m_188503_(SIGN_COMPONENTS.length)]);
            fakeText = fakeText.m_276913_(1, SIGN_COMPONENTS[level.f_46441_.m_188503_(SIGN_COMPONENTS.length)]);
            fakeText = fakeText.m_276913_(2, SIGN_COMPONENTS[level.f_46441_.m_188503_(SIGN_COMPONENTS.length)]);
            // The fourth line is either another message or empty, depending on a coin roll.
            fakeText = fakeText.m_276913_(3, level.f_46441_.m_188499_() ?
                SIGN_COMPONENTS[level.f_46441_.m_188503_(SIGN_COMPONENTS.length)] :
                Component.m_237119_());

            // The text is set, the change is marked and a block update is sent. The restore
            // repeats the same three calls.
            sign.m_276956_(fakeText, true);
            sign.m_6596_();
            level.m_7260_(target, level.m_8055_(target),
                level.m_8055_(target), 3);

            // Restore original text after 5 seconds
            int restoreDelay = 100;
            BlockPos capturedPos = target;
            SignText capturedOriginal = original;
            level.m_7654_().m_6937_(new TickTask(
                level.m_7654_().m_129921_() + restoreDelay,
                () -> {
                    // Only restore if the chunk is still loaded
                    if (level.m_46749_(capturedPos)) {
                        // The block entity is looked up again rather than reusing sign, because
                        // the block may have been broken or replaced before this runs.
                        BlockEntity blockEntity = level.m_7702_(capturedPos);
                        if (blockEntity instanceof SignBlockEntity restored) {
                            restored.m_276956_(capturedOriginal, true);
                            restored.m_6596_();
                            level.m_7260_(capturedPos, level.m_8055_(capturedPos),
                                level.m_8055_(capturedPos), 3);
                        }
                    }
                    // This runs whether or not the text was written back, so a sign whose chunk
                    // was unloaded is not locked out of later scribbles.
                    scribbledSigns.remove(scribbleKey);
                }
            ));
            cooldowns.put(key, now + 500);
        }
    }

    /** Beacon corruption — briefly corrupt a nearby beacon's beam. */
    private void tryCorruptBeacon(ServerLevel level, ServerPlayer player, float sanity,
                                   int routine, long now) {
        if (sanity >= 20f || routine < 60) return;
        if (level.f_46441_.m_188501_() >= 0.04f) return;
        if (!HushConfig.beaconCorruptionEnabled()) return;

        UUID uuid = player.m_20148_();
        String key = uuid + ":beacon";
        if (now < cooldowns.getOrDefault(key, 0L)) return;

        // Find a beacon within 20 blocks
        BlockPos center = player.m_20183_();
        BlockPos target = null;
        for (BlockPos pos : BlockPos.m_121940_(
                center.m_7918_(-20, -5, -20), center.m_7918_(20, 10, 20))) {
            if (level.m_8055_(pos).m_60734_() instanceof BeaconBlock) {
                target = pos.m_7949_();
                break;
            }
        }

        if (target == null) {
            cooldowns.put(key, now + 600);
            return;
        }

        // Play a distorted beacon sound
        level.m_5594_(null, target, SoundEvents.f_11736_,
            SoundSource.BLOCKS, 0.30f, 0.55f);

        // Spawn particles up the beam column until the first blocking block
        BlockPos.MutableBlockPos beamPos = new BlockPos.MutableBlockPos();
        // The walk runs from just above the beacon up to the m_151558_ bound and stops at the
        // first hit. Each open level gets its own 3-particle burst, so 100 open levels give 300
        // particles.
        for (int y = target.m_123342_() + 1; y < level.m_151558_(); y++) {
            // beamPos is set inside the m_8055_ call, and Java evaluates that call first, so
            // beamPos already holds the position being tested when it is passed as the second
            // argument.
            if (level.m_8055_(beamPos.m_122178_(target.m_123341_(), y, target.m_123343_())).m_60804_(level, beamPos)) {
                break;
            }
            level.m_8767_(ParticleTypes.f_123745_,
                target.m_123341_() + 0.5, y + 0.1, target.m_123343_() + 0.5,
                3, 0.15, 0.5, 0.15, 0.02);
        }

        cooldowns.put(key, now + 600);
    }

    /** Ghost Step — briefly simulate weight on a pressure plate behind the player.
     *  The plate "clicks" and is shown pressed to this player, then returns to idle.
     *  The real pressure plate is never activated. */
    private void tryGhostStep(ServerLevel level, ServerPlayer player, float sanity, long now) {
        if (sanity >= 55) return;
        if (level.f_46441_.m_188501_() >= 0.12f) return;

        UUID uuid = player.m_20148_();
        String key = uuid + ":ghoststep";
        if (now < cooldowns.getOrDefault(key, 0L)) return;

        // Find a pressure plate within 8 blocks BEHIND the player
        BlockPos center = player.m_20183_();
        float lookYaw = player.m_146908_();
        // These give backX = 0 and backZ = -1 at yaw 0, so the probes run along -Z. At yaw 90 they
        // give backX = 1 and backZ ≈ 0.
        double backX = Math.sin(Math.toRadians(lookYaw));
        double backZ = -Math.cos(Math.toRadians(lookYaw));

        BlockPos target = null;
        BlockState targetState = null;
        // The nearest distance wins. Within one column dy goes from two below up to the player's
        // own level, so a lower plate is taken before a higher one.
        for (int dist = 2; dist <= 8; dist++) {
            // Rounding snaps the direction to whole blocks. At yaw 45 and dist 2, backX × 2 ≈
            // 1.41, which rounds to 1.
            int bx = center.m_123341_() + (int) Math.round(backX * dist);
            int bz = center.m_123343_() + (int) Math.round(backZ * dist);
            for (int dy = -2; dy <= 0; dy++) {
                BlockPos probe = new BlockPos(bx, center.m_123342_() + dy, bz);
                BlockState state = level.m_8055_(probe);
                if (state.m_60734_() instanceof PressurePlateBlock) {
                    target = probe.m_7949_();
                    targetState = state;
                    break;
                }
            }
            // This ends the distance loop as soon as the inner column loop has found a plate.
            if (target != null) break;
        }

        if (target == null) {
            cooldowns.put(key, now + 120);
            return;
        }

        // Play a single pressure plate click sound without the actual activation
        boolean isWood = targetState.getSoundType(level, target, null) == SoundType.f_56736_;
        SoundEvent clickSound = isWood
            ? SoundEvents.f_12637_
            : SoundEvents.f_12449_;
        level.m_5594_(null, target, clickSound, SoundSource.BLOCKS,
            0.40f, 0.6f + level.f_46441_.m_188501_() * 0.2f);

        // Briefly show the pressure plate as "on" for 5-8 ticks
        BlockState depressed = (BlockState) targetState.m_61124_(
            PressurePlateBlock.f_55249_, true);
        HushPlayerCues.sendFakeBlock(player, target, depressed);

        int delay = 5 + level.f_46441_.m_188503_(4);
        BlockPos capturedStep = target;
        level.m_7654_().m_6937_(new TickTask(
            level.m_7654_().m_129921_() + delay,
            () -> HushPlayerCues.restoreRealBlock(level, player, capturedStep)
        ));

        cooldowns.put(key, now + 120);
    }

    /** Anvil Strike Echo — fake anvil use sound. Feedback only — the anvil remains untouched. */
    private void tryAnvilStrike(ServerLevel level, ServerPlayer player, int routine, long now) {
        if (routine < 70) return;
        if (level.f_46441_.m_188501_() >= 0.05f) return;

        UUID uuid = player.m_20148_();
        String key = uuid + ":anvil";
        if (now < cooldowns.getOrDefault(key, 0L)) return;

        // Find an anvil within 12 blocks
        BlockPos center = player.m_20183_();
        BlockPos target = null;
        for (BlockPos pos : BlockPos.m_121940_(
                center.m_7918_(-12, -4, -12), center.m_7918_(12, 4, 12))) {
            if (level.m_8055_(pos).m_60734_() instanceof AnvilBlock) {
                target = pos.m_7949_();
                break;
            }
        }

        if (target == null) {
            cooldowns.put(key, now + 450);
            return;
        }

        // Play a single anvil strike sound
        level.m_5594_(null, target, SoundEvents.f_11668_,
            SoundSource.BLOCKS, 0.60f,
            0.8f + level.f_46441_.m_188501_() * 0.15f);

        // Particle burst above the anvil
        level.m_8767_(ParticleTypes.f_123759_,
            target.m_123341_() + 0.5, target.m_123342_() + 1.0, target.m_123343_() + 0.5,
            12, 0.4, 0.2, 0.4, 0.05);

        cooldowns.put(key, now + 450);
    }

    /** Brewing Stand Bubble — a single phantom brewing sound with particles
     *  at a nearby brewing stand. */
    private void tryBrewStandBubble(ServerLevel level, ServerPlayer player, float sanity, long now) {
        if (sanity >= 35f) return;
        if (level.f_46441_.m_188501_() >= 0.08f) return;

        UUID uuid = player.m_20148_();
        String key = uuid + ":brewstand";
        if (now < cooldowns.getOrDefault(key, 0L)) return;

        BlockPos center = player.m_20183_();
        BlockPos target = null;
        for (BlockPos pos : BlockPos.m_121940_(
                center.m_7918_(-10, -3, -10), center.m_7918_(10, 3, 10))) {
            if (level.m_8055_(pos).m_60734_() instanceof BrewingStandBlock) {
                target = pos.m_7949_();
                break;
            }
        }

        if (target == null) {
            cooldowns.put(key, now + 200);
            return;
        }

        // Single phantom brewing sound
        level.m_5594_(null, target, SoundEvents.f_11772_,
            SoundSource.BLOCKS, 0.30f,
            0.8f + level.f_46441_.m_188501_() * 0.3f);

        // Particles from the brewing stand
        level.m_8767_(ParticleTypes.f_123806_,
            target.m_123341_() + 0.5, target.m_123342_() + 0.9, target.m_123343_() + 0.5,
            8, 0.3, 0.2, 0.3, 0.01);

        cooldowns.put(key, now + 200);
    }

    /** Enchanting Table Glyph — a soft sound and a burst of particles above
     *  a nearby enchanting table. */
    private void tryEnchantingTableGlyph(ServerLevel level, ServerPlayer player,
                                          float sanity, int routine, long now) {
        if (sanity >= 20f || routine < 50) return;
        if (level.f_46441_.m_188501_() >= 0.06f) return;

        UUID uuid = player.m_20148_();
        String key = uuid + ":enchant";
        if (now < cooldowns.getOrDefault(key, 0L)) return;

        BlockPos center = player.m_20183_();
        BlockPos target = null;
        for (BlockPos pos : BlockPos.m_121940_(
                center.m_7918_(-10, -3, -10), center.m_7918_(10, 3, 10))) {
            if (level.m_8055_(pos).m_60734_() instanceof EnchantmentTableBlock) {
                target = pos.m_7949_();
                break;
            }
        }

        if (target == null) {
            cooldowns.put(key, now + 350);
            return;
        }

        // Soft sound — fake "enchantment activating"
        level.m_5594_(null, target, SoundEvents.f_11887_,
            SoundSource.BLOCKS, 0.15f,
            0.6f + level.f_46441_.m_188501_() * 0.2f);

        // Particles swirling above the table
        level.m_8767_(ParticleTypes.f_123809_,
            target.m_123341_() + 0.5, target.m_123342_() + 1.2, target.m_123343_() + 0.5,
            20, 0.6, 0.4, 0.6, 0.08);

        cooldowns.put(key, now + 350);
    }

    /** Cassette Player Haunt — a faint haunting sound plays from a nearby cassette player. */
    private void tryHauntCassettePlayer(ServerLevel level, ServerPlayer player, float sanity, int routine, long now) {
        if (sanity >= 40f || routine < 25) return;
        if (level.f_46441_.m_188501_() >= 0.10f) return;

        UUID uuid = player.m_20148_();
        String key = uuid + ":cassette";
        if (now < cooldowns.getOrDefault(key, 0L)) return;

        // Find a cassette player within 10 blocks
        BlockPos center = player.m_20183_();
        BlockPos target = null;
        for (BlockPos pos : BlockPos.m_121940_(
                center.m_7918_(-10, -3, -10), center.m_7918_(10, 3, 10))) {
            if (level.m_8055_(pos).m_60734_() instanceof CassettePlayerBlock) {
                target = pos.m_7949_();
                break;
            }
        }

        if (target == null) {
            cooldowns.put(key, now + 350);
            return;
        }

        // Play a faint haunting sound at the cassette player
        level.m_5594_(null, target, ModSounds.CASSETTE_HAUNT.get(),
            SoundSource.BLOCKS, 0.50f,
            0.9f + level.f_46441_.m_188501_() * 0.2f);

        // A few particles above the cassette player
        level.m_8767_(ParticleTypes.f_123745_,
            target.m_123341_() + 0.5, target.m_123342_() + 0.7, target.m_123343_() + 0.5,
            4, 0.15, 0.1, 0.15, 0.01);

        cooldowns.put(key, now + 350);
    }

    /** Writes their own text back into the scribbled signs of an unloading chunk, so a scribble is never saved. */
    public void restoreScribbledSigns(ServerLevel level, LevelChunk chunk) {
        scribbledSigns.entrySet().removeIf(entry -> {
            GlobalPos gp = entry.getKey();
            if (!gp.m_122640_().equals(level.m_46472_())) return false;
            BlockPos pos = gp.m_122646_();
            if ((pos.m_123341_() >> 4) != chunk.m_7697_().f_45578_ || (pos.m_123343_() >> 4) != chunk.m_7697_().f_45579_) return false;
            if (chunk.m_7702_(pos) instanceof SignBlockEntity sign) {
                sign.m_276956_(entry.getValue(), true);
                sign.m_6596_();
            }
            return true;
        });
    }

    @Override
    public void clearPlayer(UUID uuid) {
        // The trailing colon limits the match to keys whose full prefix is this UUID.
        cooldowns.keySet().removeIf(k -> k.startsWith(uuid.toString() + ":"));
    }

    @Override
    public void retainPlayers(Set<UUID> onlinePlayers) {
        cooldowns.keySet().removeIf(k -> {
            int idx = k.indexOf(':');
            // An index of 0 or -1 means the key has no player prefix. Such keys are dropped rather
            // than kept forever.
            if (idx <= 0) return true;
            try {
                UUID uuid = UUID.fromString(k.substring(0, idx));
                return !onlinePlayers.contains(uuid);
            } catch (IllegalArgumentException e) {
                // A prefix that does not parse as a UUID is dropped too.
                return true;
            }
        });
    }

    @Override
    public void clear() {
        cooldowns.clear();
        // Clearing does not cancel scheduled sign restores. When they run they still write back
        // their text, and their remove is then a no-op.
        scribbledSigns.clear();
    }
}
