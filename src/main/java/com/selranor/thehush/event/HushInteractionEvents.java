/*
 * Turns player block placement, block breaking and right-clicks into Hush-facing sound events,
 * acoustic-mirror echo requests and scripted traps. Every handler first drops players for whom
 * m_7500_ or m_5833_ is true. Placement and breaking then pass a loudness from the static helpers
 * to HushWorldEvents.notifyHushOfSound and pick an echo by the block's sound type, feeding the
 * player's current routine score. Right-click runs in a fixed order: an illusory chest is consumed
 * and returns early; otherwise container noise, nest-chest tagging and the gaslight trap can all
 * fire on the same click. Illusory and tampered chests are read from and written to per-level
 * saved data (HushNestSavedData, HushGaslightData).
 */
package com.selranor.thehush.event;

import com.selranor.thehush.entity.HushLightSabotage;
import com.selranor.thehush.init.ModSounds;
import com.selranor.thehush.util.AttentionTracker;
import com.selranor.thehush.util.HushAdvancements;
import com.selranor.thehush.util.HushMemory;
import com.selranor.thehush.util.HushPlayerCues;
import com.selranor.thehush.worldgen.HushGaslightData;
import com.selranor.thehush.worldgen.HushNestSavedData;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;

/**
 * All player interaction / sound-generation handlers:
 *  <ul>
 *   <li>Block place  - sound + acoustic mirror + placed light tracking</li>
 *   <li>Block break  - sound + acoustic mirror + nest illusion check</li>
 *   <li>Right-click  - illusory chest aftermath + container sound + nest chest + gaslight</li>
 *  </ul>
 */
public final class HushInteractionEvents {

    /**
     * Chest tag in the forge namespace, built once. A single membership test covers every block in
     * it for the break cleanup, the container check and the gaslight replay, and the replay only
     * touches positions still carrying it.
     */
    private static final TagKey<Block> FORGE_CHESTS = BlockTags.create(new ResourceLocation("forge", "chests"));

    /**
     * Echo queue shared by all three handlers; each handler passes it the level, the player and
     * the routine score read at that moment.
     */
    private final HushAcousticMirrorManager acousticMirrorManager;

    public HushInteractionEvents(final HushAcousticMirrorManager acousticMirrorManager) {
        this.acousticMirrorManager = acousticMirrorManager;
    }

    // ── Block Place ───────────────────────────────────────────────────────────

    public void onBlockPlace(final BlockEvent.EntityPlaceEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Players for whom either m_7500_ or m_5833_ holds make no noise and trigger nothing
        // below.
        if (player.m_7500_() || player.m_5833_()) {
            return;
        }

        final BlockState placed = event.getPlacedBlock();
        // Blocks without a fluid use the sound-type loudness; fluid placements use fixed values
        final double placeLoudness;
        // The block's sound type decides loudness only when the placed state's fluid tests
        // m_76178_. A fluid in FluidTags.f_13132_ is fixed at 7.5 and any other fluid at 6.5, both
        // below the 9.0 placement default.
        if (placed.m_60819_().m_76178_()) {
            placeLoudness = getPlacementLoudness(placed);
        } else if (placed.m_60819_().m_205070_(FluidTags.f_13132_)) {
            placeLoudness = 7.5;
        } else {
            placeLoudness = 6.5;
        }
        HushWorldEvents.notifyHushOfSound(player, event.getPos(), placeLoudness);
        if (event.getLevel() instanceof ServerLevel serverLevel) {
            SoundType type = placed.m_60827_();
            // The same two sound types route to the wood echo here and in onBlockBreak; any other
            // placement gets the generic placement echo.
            if (type == SoundType.f_56736_ || type == SoundType.f_244244_) {
                acousticMirrorManager.tryQueueWoodPlace(serverLevel, player, HushMemory.getRoutineScore(player));
            } else {
                acousticMirrorManager.tryQueuePlace(serverLevel, player, HushMemory.getRoutineScore(player));
            }
        }

        // Remember cue light placements.
        if (HushLightSabotage.isCueLight(event.getPlacedBlock())) {
            HushMemory.recordPlacedLight(player);
            // Example: a routine score of 60 in the ISOLATE stage grants no_safe_room on this
            // placement, while a score of 54, or any other stage, only records the light.
            if (HushMemory.getRoutineScore(player) >= 55
                    && HushMemory.getDirectorStage(player) == HushMemory.DirectorStage.ISOLATE) {
                HushAdvancements.grant(player, "no_safe_room");
            }
        }
    }

    // ── Block Break ───────────────────────────────────────────────────────────

    public void onBlockBreak(final BlockEvent.BreakEvent event) {
        // Only process on server side
        if (event.getLevel().m_5776_()) {
            return;
        }

        final Player player = event.getPlayer();
        // A null player ends handling before any sound is reported.
        if (player == null) {
            return;
        }

        if (player.m_7500_() || player.m_5833_()) {
            return;
        }

        // Hush can hear this; loudness varies by block type
        HushWorldEvents.notifyHushOfSound(player, event.getPos(), getBreakLoudness(event.getState()));

        // Echoes and the illusion cleanup need both a ServerPlayer and a ServerLevel; a break that
        // fails either check has still been reported as a sound above.
        if (player instanceof ServerPlayer serverPlayer && event.getLevel() instanceof ServerLevel serverLevel) {
            int routine = HushMemory.getRoutineScore(player);
            SoundType breakType = event.getState().m_60827_();
            // The routine score is read once and reused. The two wood types branch as in
            // placement, f_56739_ goes to the gravel echo, and f_56740_ and f_154672_ go to the
            // dirt echo.
            if (breakType == SoundType.f_56736_ || breakType == SoundType.f_244244_) {
                acousticMirrorManager.tryQueueWoodBreak(serverLevel, serverPlayer, routine);
            } else if (breakType == SoundType.f_56739_) {
                acousticMirrorManager.tryQueueGravelBreak(serverLevel, serverPlayer, routine);
            } else if (breakType == SoundType.f_56740_ || breakType == SoundType.f_154672_) {
                acousticMirrorManager.tryQueueDirtBreak(serverLevel, serverPlayer, routine);
            } else {
                // Anything else mineable
                acousticMirrorManager.tryQueueMining(serverLevel, serverPlayer, routine);
            }

            // ── Nest False Chest cleanup ──────────────────────────────────────
            BlockPos brokenPos = event.getPos();
            // The state is reread from the level rather than taken from the event. The saved
            // illusory-chest record is dropped only if that state is in the chest tag, so breaking
            // a block of another kind at a recorded position leaves the record in place.
            BlockState brokenState = serverLevel.m_8055_(brokenPos);
            if (brokenState.m_204336_(FORGE_CHESTS)) {
                HushNestSavedData savedData = HushNestSavedData.get(serverLevel);
                // Checked first so removeIllusoryChest is only called for positions actually
                // recorded in this dimension.
                if (savedData.isIllusoryChest(serverLevel.m_46472_(), brokenPos)) {
                    savedData.removeIllusoryChest(serverLevel.m_46472_(), brokenPos);
                }
            }
        }
    }

    // ── Right-Click ───────────────────────────────────────────────────────────

    /** Handles illusory chests, container sounds, nest chests and tampered chests. */
    public void onBlockInteract(final PlayerInteractEvent.RightClickBlock event) {
        // Only server-side clicks continue, since everything below reads or writes saved data and
        // spawns entities.
        if (event.getLevel().m_5776_()) {
            return;
        }

        if (!(event.getEntity() instanceof final ServerPlayer player)) {
            return;
        }
        if (player.m_7500_() || player.m_5833_()) {
            return;
        }

        final BlockPos pos = event.getPos();
        final ServerLevel level = player.m_284548_();

        // ── Illusory chest: triggers a scare and drops a note instead ──
        if (level.m_8055_(pos).m_60713_(Blocks.f_50087_) && HushNestSavedData.get(level).isIllusoryChest(level.m_46472_(), pos)) {
            // Cancelling stops the normal interaction on a block that is about to be replaced. The
            // record is removed first, so a second click at this position cannot repeat the scare.
            event.setCanceled(true);
            HushNestSavedData.get(level).removeIllusoryChest(level.m_46472_(), pos);

            // Remove the chest
            level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
            
            // Spawn dramatic particles
            level.m_8767_(ParticleTypes.f_123760_, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, 40, 0.3, 0.3, 0.3, 0.1);
            level.m_8767_(ParticleTypes.f_123762_, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, 20, 0.2, 0.2, 0.2, 0.05);
            // Together with the two bursts above this gives 40, 20 and 15 particles, each centred
            // by adding 0.5 on every axis, with spread and speed shrinking from one burst to the
            // next.
            level.m_8767_(ParticleTypes.f_123783_, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, 15, 0.2, 0.2, 0.2, 0.02);

            // Dramatic screeching + echo sounds
            level.m_5594_(null, pos, ModSounds.HUSH_SCREECH.get(), SoundSource.HOSTILE, 1.2f, 0.8f);
            // The vanilla sound at pitch 0.5 layers under the screech, which plays at volume 1.2
            // and pitch 0.8.
            level.m_5594_(null, pos, SoundEvents.f_215769_, SoundSource.HOSTILE, 1.0f, 0.5f);

            // Steal one item from the player: main hand first, otherwise a random hotbar slot
            ItemStack mainHand = player.m_21205_();
            ItemStack stolenItem;
            if (!mainHand.m_41619_()) {
                // A new one-count stack of the same item is kept only to name it in the note. The
                // held stack itself is reduced through m_41774_(1), so a stack of 12 becomes 11.
                stolenItem = new ItemStack(mainHand.m_41720_(), 1);
                mainHand.m_41774_(1);
            } else {
                // Find a random item in hotbar
                stolenItem = ItemStack.f_41583_;
                // Collects the indices of the nine hotbar slots that hold something, then picks
                // one at random; with slots 2 and 5 occupied the list is [2, 5] and a random index
                // into it selects the slot.
                List<Integer> occupiedSlots = new ArrayList<>();
                for (int i = 0; i < 9; i++) { // Hotbar slots 0-8
                    if (!player.m_150109_().m_8020_(i).m_41619_()) {
                        occupiedSlots.add(i);
                    }
                }
                // With an empty hand and an empty hotbar nothing is taken and stolenItem stays
                // f_41583_.
                if (!occupiedSlots.isEmpty()) {
                    int stolenSlot = occupiedSlots.get(level.f_46441_.m_188503_(occupiedSlots.size()));
                    ItemStack originalStackObj = player.m_150109_().m_8020_(stolenSlot);
                    stolenItem = new ItemStack(originalStackObj.m_41720_(), 1);
                    originalStackObj.m_41774_(1);
                }
            }

            // Drop a written book instead of the item
            ItemStack noteBook = new ItemStack(Items.f_42615_);
            // Title, author, generation and pages are written straight into the stack's tag.
            CompoundTag noteTag = noteBook.m_41784_();
            noteTag.m_128359_("title", "A Message in the Dark");
            noteTag.m_128359_("author", "The Hush");
            noteTag.m_128405_("generation", 0);
            
            ListTag pages = new ListTag();
            // The page names the stolen item by its display name; if stolenItem tests m_41619_, as
            // when nothing was taken, it reads belongings instead.
            Component pageComp = Component.m_237113_("")
                .m_7220_(Component.m_237113_("LOCKED IN COLD OUT...\n\n")
                    .m_130944_(ChatFormatting.DARK_RED, ChatFormatting.BOLD))
                .m_7220_(Component.m_237113_("You walk my paths.\nYou light my dark.\nNow your " +
                    (stolenItem.m_41619_() ? "belongings" : stolenItem.m_41786_().getString()) + " belong to the abyss.\n\nLook twice next time.")
                    .m_130944_(ChatFormatting.BLACK, ChatFormatting.ITALIC));
            // The component is serialized and stored as a string tag, one tag per page; this note
            // has a single page.
            pages.add(StringTag.m_129297_(Component.Serializer.m_130703_(pageComp)));
            
            noteTag.m_128365_("pages", pages);

            // The note drops at the centre of the position the chest occupied.
            ItemEntity itemEntity = new ItemEntity(level, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, noteBook);
            level.m_7967_(itemEntity);

            // Alert the Hush
            AttentionTracker.setAttention(player, Math.min(100, AttentionTracker.getAttention(player) + 30));
            // Attention rises by 30 but is capped at 100, so 85 becomes 100. The scare also counts
            // as a sound of 25.0, above every break or placement value in this class.
            HushWorldEvents.notifyHushOfSound(player, pos, 25.0);
            // Returning here skips the container, nest and gaslight checks, which would otherwise
            // look at the now-cleared position.
            return;
        }

        // ── Containers ────────────────────────────────────────────────────────
        final BlockState clickedState = level.m_8055_(pos);
        // Three sources count as containers: the forge chest tag, Blocks.f_50618_ and
        // BlockTags.f_13083_. Each is heard at 6.0, but only the first two queue a chest-open
        // echo, so a block matched only by BlockTags.f_13083_ is heard with no echo.
        final boolean isContainer = clickedState.m_204336_(FORGE_CHESTS)
                || clickedState.m_60713_(Blocks.f_50618_)
                || clickedState.m_204336_(BlockTags.f_13083_);
        if (isContainer) {
            // Opening a container is audible to the Hush
            HushWorldEvents.notifyHushOfSound(player, pos, 6.0);
            // Acoustic mirror: queue a chest-open echo
            if (clickedState.m_204336_(FORGE_CHESTS) || clickedState.m_60713_(Blocks.f_50618_)) {
                acousticMirrorManager.tryQueueChestOpen(level, player, HushMemory.getRoutineScore(player));
            }
        }

        // ── Nest chest: detect & tag naturally-generated nest loot chests ─
        if (event.getLevel().m_7702_(pos) instanceof final ChestBlockEntity chest) {
            // Runs for any chest block entity at the clicked position, whether or not the
            // container check above matched.
            final boolean tagged = chest.getPersistentData().m_128471_("IsHushNest");
            boolean isNestChest = tagged;
            if (!tagged) {
                // Fallback: detect by the loot table NBT key
                final CompoundTag nbt = chest.m_187481_();
                // Both the key's presence and its exact value are required; a chest with no
                // LootTable key, or one naming another table, is not a nest chest.
                isNestChest = nbt.m_128441_("LootTable")
                        && "thehush:chests/hush_nest".equals(nbt.m_128461_("LootTable"));
                if (isNestChest) {
                    // Tag it now so later checks don't depend on the loot table key
                    chest.getPersistentData().m_128379_("IsHushNest", true);
                    chest.m_6596_();
                }
            }

            // Player opened a Nest chest - grant the explorer advancement.
            if (isNestChest) {
                // The grant is attempted on every opening of a nest chest, whether it was already
                // tagged or has just been detected.
                HushAdvancements.grant(player, "lost_records");
            }

            // Gaslight trap: opening a tampered chest makes every other tampered chest
            // of this player play its open animation.
            HushGaslightData gaslightData = HushGaslightData.get(level);
            // The lookup is keyed by the player's UUID and dimension, so only a chest tampered for
            // this player in this dimension springs the trap.
            if (gaslightData.hasTamperedChest(player.m_20148_(), level.m_46472_(), pos)) {
                for (BlockPos fakePos : gaslightData.getTamperedChests(player.m_20148_(), level.m_46472_())) {
                    // The opened chest is skipped, and a recorded position that no longer holds a
                    // chest-tagged block is passed over without effect.
                    if (fakePos.equals(pos)) continue;
                    BlockState fakeState = level.m_8055_(fakePos);
                    if (fakeState.m_204336_(FORGE_CHESTS)) {
                        level.m_7696_(fakePos, fakeState.m_60734_(), 1, 0);
                    }
                }
                // All of this player's tampered chests in the dimension are cleared after the
                // replay, so the trap fires once for the whole set.
                gaslightData.clearTamperedChests(player.m_20148_(), level.m_46472_());
                // Close ominous creak - the Gaslight trap triggers
                HushPlayerCues.playLocalSound(player, ModSounds.HUSH_AMBIENT.get(), SoundSource.HOSTILE, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, 0.25f, 0.5f + level.f_46441_.m_188501_() * 0.15f, level.f_46441_);
            }
        }
    }

    // ── Loudness Helpers ──────────────────────────────────────────────────────

    /** How loud each block type is when broken. */
    public static double getBreakLoudness(BlockState state) {
        // Returns 16.0 for six sound types, 8.0 for three others and 14.0 for everything else;
        // getPlacementLoudness uses the same two groups.
        SoundType type = state.m_60827_();

        // Loud sound types
        if (type == SoundType.f_56742_ || type == SoundType.f_154677_
                || type == SoundType.f_56743_ || type == SoundType.f_56718_
                || type == SoundType.f_56725_ || type == SoundType.f_56726_) {
            return 16.0;
        }
        // Quiet sound types
        if (type == SoundType.f_56745_ || type == SoundType.f_154669_
                || type == SoundType.f_56747_) {
            return 8.0;
        }

        return 14.0; // default for other blocks
    }

    /** How loud each block placement is: mirrors break loudness but slightly softer. */
    public static double getPlacementLoudness(BlockState state) {
        // Uses the same groups as getBreakLoudness, scaled down: 16 becomes 11, 8 becomes 5.5 and
        // 14 becomes 9, roughly two thirds in each case. onBlockPlace calls it only when the
        // placed state holds no fluid.
        SoundType type = state.m_60827_();

        if (type == SoundType.f_56742_ || type == SoundType.f_154677_
                || type == SoundType.f_56743_ || type == SoundType.f_56718_
                || type == SoundType.f_56725_ || type == SoundType.f_56726_) {
            return 11.0;
        }
        if (type == SoundType.f_56745_ || type == SoundType.f_154669_
                || type == SoundType.f_56747_) {
            return 5.5;
        }

        return 9.0; // default
    }
}
