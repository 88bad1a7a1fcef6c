/*
 * Turns server-side block placement, block breaking and right-click interactions by players who
 * pass each handler's filters into Hush reactions. Each handler reports a loudness through
 * HushWorldEvents.notifyHushOfSound and picks an acoustic mirror queue from the block's sound
 * type. A handler may also set off story effects: illusory chest traps stored in
 * HushNestSavedData, nest chest effects with cassette replacement, and tampered chest cues from
 * HushGaslightData. The shared HushAcousticMirrorManager is supplied at construction. The two
 * public static loudness tables turn a block state into a number.
 */
package com.selranor.thehush.system;

import com.selranor.thehush.block.IllusionBlock;
import com.selranor.thehush.config.HushConfig;
import com.selranor.thehush.event.HushWorldEvents;
import com.selranor.thehush.init.ModSounds;
import com.selranor.thehush.item.CassetteItem;
import com.selranor.thehush.util.AttentionTracker;
import com.selranor.thehush.util.HushAdvancements;
import com.selranor.thehush.util.HushBlockUtils;
import com.selranor.thehush.util.HushLootUtils;
import com.selranor.thehush.util.HushMemory;
import com.selranor.thehush.util.HushPathfindingLearningModel;
import com.selranor.thehush.util.HushPlayerCues;
import com.selranor.thehush.util.HushPlayerUtils;
import com.selranor.thehush.util.HushWorldSafety;
import com.selranor.thehush.worldgen.HushGaslightData;
import com.selranor.thehush.worldgen.HushNestSavedData;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;

/**
 * Holds no per-player state of its own; everything that persists lives in HushMemory, the
 * saved-data classes and player persistent data.
 */
public final class HushInteractionEvents {
   private final HushAcousticMirrorManager acousticMirrorManager;

    private static boolean isChest(BlockState state) {
        return HushBlockUtils.isChest(state);
    }

   public HushInteractionEvents(HushAcousticMirrorManager acousticMirrorManager) {
      this.acousticMirrorManager = acousticMirrorManager;
   }

   /**
    * Returns early for canceled events, for placers that are not ServerPlayers and for players
    * failing isEligibleVictim. Otherwise it records the placement for the pathfinding model before
    * reporting any noise.
    */
   public void onBlockPlace(BlockEvent.EntityPlaceEvent event) {
      if (event.isCanceled()) {
         return;
      } else if (event.getEntity() instanceof ServerPlayer player) {
         if (!HushPlayerUtils.isEligibleVictim(player)) {
            return;
         } else {
            HushPathfindingLearningModel.recordBlockPlacement(player.m_20148_());
             BlockState placed = event.getPlacedBlock();
             double placeLoudness;
             // When the placed state's fluid passes m_76178_, loudness comes from the sound-type
             // table in getPlacementLoudness (5.5, 9 or 11). Otherwise the fluid-tag test picks
             // 7.5 for a tagged fluid and 6.5 for any other.
             if (placed.m_60819_().m_76178_()) {
                placeLoudness = HushInteractionEvents.getPlacementLoudness(placed);
            } else {
                placeLoudness = placed.m_60819_().m_205070_(FluidTags.f_13132_) ? 7.5D : 6.5D;
             }

            HushWorldEvents.notifyHushOfSound(player, event.getPos(), placeLoudness);
               // The two sound types checked here go to the wood-place queue, and every other
               // placement goes to the generic place queue; both receive the current routine
               // score.
               if (event.getLevel() instanceof ServerLevel sl) {
                   SoundType placedSt = placed.m_60827_();
                   if (placedSt == SoundType.f_56736_ || placedSt == SoundType.f_244244_) {
                     acousticMirrorManager.tryQueueWoodPlace(sl, player, HushMemory.getRoutineScore(player));
                } else {
                    acousticMirrorManager.tryQueuePlace(sl, player, HushMemory.getRoutineScore(player));
                   }
                }

            if (HushLightSabotage.isCueLight(event.getPlacedBlock())) {
               HushMemory.recordPlacedLight(player);
                  // Grants no_safe_room at most once per player: it needs a routine score of 55 or
                  // more and the ISOLATE stage, and the persistent flag set just before the grant
                  // blocks repeats.
                  if (HushMemory.getRoutineScore(player) >= 55
                        && HushMemory.getDirectorStage(player) == HushMemory.DirectorStage.ISOLATE
                        && !player.getPersistentData().m_128471_("thehush:granted_no_safe_room")) {
                     player.getPersistentData().m_128379_("thehush:granted_no_safe_room", true);
                    HushAdvancements.grant(player, "no_safe_room");
                  }
            }
         }
      }

   }

   /**
    * Ignores client-side events, null players, players passing m_7500_ and players passing
    * m_5833_. The noise report uses getBreakLoudness, so a block outside both sound-type lists
    * reports 14.
    */
   public void onBlockBreak(BlockEvent.BreakEvent event) {
      if (event.isCanceled()) {
         return;
      } else if (event.getLevel().m_5776_()) {
         return;
      } else {
         Player player = event.getPlayer();
          if (player != null && !player.m_7500_()) {
            if (player.m_5833_()) {
               return;
            } else {
             HushWorldEvents.notifyHushOfSound(player, event.getPos(), HushInteractionEvents.getBreakLoudness(event.getState()));
             if (player instanceof ServerPlayer sp) {
                 // The mirror queue is chosen by sound type: first the wood pair, then the single
                 // gravel type, then the dirt pair, with mining as the fallback for everything
                 // else.
                 if (event.getLevel() instanceof ServerLevel sl) {
                     int routine = HushMemory.getRoutineScore(player);
                     SoundType bst = event.getState().m_60827_();
                     if (bst == SoundType.f_56736_ || bst == SoundType.f_244244_) {
                       acousticMirrorManager.tryQueueWoodBreak(sl, sp, routine);
                     } else if (bst == SoundType.f_56739_) {
                       acousticMirrorManager.tryQueueGravelBreak(sl, sp, routine);
                      } else if (bst == SoundType.f_56740_ || bst == SoundType.f_154672_) {
                       acousticMirrorManager.tryQueueDirtBreak(sl, sp, routine);
                      } else {
                       acousticMirrorManager.tryQueueMining(sl, sp, routine);
                      }
                }

                  BlockPos brokenPos = event.getPos();
                  BlockState brokenState = event.getState();
                  if (isChest(brokenState)) {
                  LevelAccessor levelAccessor = event.getLevel();
                  if (levelAccessor instanceof ServerLevel level) {
                      HushNestSavedData savedData = HushNestSavedData.get(level);
                      // The illusory entry is removed before the silk-touch check, so it is
                      // cleared whether or not the trap fires. Canceling the event stops the
                      // normal break; triggerChestTrap then replaces the block itself.
                      if (savedData.isIllusoryChest(level.m_46472_(), brokenPos)) {
                        savedData.removeIllusoryChest(level.m_46472_(), brokenPos);
                          // Silk touch lets the player take the fake chest without springing the trap
                          if (!IllusionBlock.hasSilkTouch(sp)) {
                           event.setCanceled(true);
                           triggerChestTrap(level, sp, brokenPos);
                              return;
                          }
                      }
                  }
               }
             }
            }
         }
      }

   }

   /**
    * Runs only on the server, for non-canceled right-clicks by ServerPlayers that fail both
    * m_7500_ and m_5833_. Branches are tried in order: a cassette used on the f_50131_ block is
    * refused with a red message, an illusory f_50087_ chest springs the trap, and anything else
    * falls through to noise, nest and gaslight handling.
    */
   public void onBlockInteract(PlayerInteractEvent.RightClickBlock event) {
         if (!event.isCanceled() && !event.getLevel().m_5776_()) {
            if (!(event.getEntity() instanceof ServerPlayer)) {
               return;
            } else {
               ServerPlayer player = (ServerPlayer)event.getEntity();
               if (player.m_7500_()) {
                  return;
               } else if (player.m_5833_()) {
                  return;
               } else {
                   BlockPos pos = event.getPos();
                    ServerLevel level = player.m_284548_();
                   BlockState containerState = level.m_8055_(pos);
                   if (containerState.m_60713_(Blocks.f_50131_) && event.getItemStack().m_41720_() instanceof CassetteItem) {
                     event.setCanceled(true);
                     player.m_5661_(Component.m_237115_("message.thehush.cassette_player_only").m_130940_(ChatFormatting.RED), true);
                     return;
                  } else if (level.m_8055_(pos).m_60713_(Blocks.f_50087_)
                        && HushNestSavedData.get(level).isIllusoryChest(level.m_46472_(), pos)) {
                     event.setCanceled(true);
                     // The entry is removed before the trap runs, so each illusory chest can fire
                     // only once.
                     HushNestSavedData.get(level).removeIllusoryChest(level.m_46472_(), pos);
                      triggerChestTrap(level, player, pos);
                     return;
                      } else {
                        // Any block that passes isChest, is f_50618_ or carries the
                        // BlockTags.f_13083_ tag reports loudness 6. Only the first two also queue
                        // a mirrored chest-open sound, so blocks that match only by tag make noise
                        // without a mirror.
                        if (isChest(containerState)
                              || containerState.m_60713_(Blocks.f_50618_)
                              || containerState.m_204336_(BlockTags.f_13083_)) {
                           HushWorldEvents.notifyHushOfSound(player, pos, 6.0D);
                        if (isChest(containerState) || containerState.m_60713_(Blocks.f_50618_)) {
                           this.acousticMirrorManager.tryQueueChestOpen(level, player, HushMemory.getRoutineScore(player));
                        }
                  }

                   // Nest and gaslight handling run only when the block entity is a
                   // ChestBlockEntity. The IsHushNest flag is read from that chest's persistent
                   // data.
                   if (event.getLevel().m_7702_(pos) instanceof ChestBlockEntity chest) {
                        boolean isNestChest = chest.getPersistentData().m_128471_("IsHushNest");
                        if (isNestChest) {
                           // The nest_discovered advancement is guarded by a per-player flag,
                           // while the effects and the loot rewrite run on every opening of a nest
                           // chest.
                           if (!player.getPersistentData().m_128471_("thehush:granted_nest_discovered")) {
                              player.getPersistentData().m_128379_("thehush:granted_nest_discovered", true);
                             HushAdvancements.grant(player, "nest_discovered");
                           }
                          triggerNestChestOpeningFx(level, player, pos);
                          processChestLootNarrative(level, player, chest);
                        }

                      HushGaslightData gaslightData = HushGaslightData.get(level);
                       UUID uuid = player.m_20148_();
                      // Opening one tampered chest makes the other tampered chests snap shut
                      if (gaslightData.hasTamperedChest(uuid, level.m_46472_(), event.getPos())) {
                          for (BlockPos otherPos : gaslightData.getTamperedChests(uuid, level.m_46472_())) {
                           if (!otherPos.equals(event.getPos())) {
                              BlockState otherState = level.m_8055_(otherPos);
                                if (isChest(otherState)) {
                                 level.m_7696_(otherPos, otherState.m_60734_(), 1, 0);
                              }
                           }
                        }

                          // Clearing after the loop makes the cue play once per set of tampered
                          // chests; opening a chest from that set again no longer matches.
                          gaslightData.clearTamperedChests(uuid, level.m_46472_());
                          // Played through HushPlayerCues.playLocalSound at the chest's center,
                          // with volume 0.25 and pitch from 0.5 up to 0.65.
                          HushPlayerCues.playLocalSound(
                              player,
                              (SoundEvent) ModSounds.HUSH_AMBIENT.get(),
                               SoundSource.HOSTILE,
                               event.getPos().m_123341_() + 0.5D,
                               event.getPos().m_123342_() + 0.5D,
                               event.getPos().m_123343_() + 0.5D,
                              0.25F,
                               0.5F + level.f_46441_.m_188501_() * 0.15F,
                               level.f_46441_
                          );
                  }
               }
            }
         }
      }
   }

   }

   /**
    * Particles and the whisper are centered horizontally on the chest, 0.6 above its base. Whisper
    * pitch runs from 0.85 to 1.0, and the opening also reports loudness 10 to the Hush.
    */
   private void triggerNestChestOpeningFx(ServerLevel level, ServerPlayer player, BlockPos pos) {
       double x = pos.m_123341_() + 0.5D;
       double y = pos.m_123342_() + 0.6D;
       double z = pos.m_123343_() + 0.5D;
        
       level.m_8767_(ParticleTypes.f_123745_, x, y, z, 14, 0.25D, 0.2D, 0.25D, 0.02D);
       level.m_8767_(ParticleTypes.f_123762_, x, y, z, 12, 0.2D, 0.2D, 0.2D, 0.03D);
       level.m_8767_(ParticleTypes.f_235898_, x, y, z, 8, 0.15D, 0.15D, 0.15D, 0.01D);
        
       level.m_5594_(null, pos, (SoundEvent) ModSounds.HUSH_WHISPER.get(), SoundSource.AMBIENT, 0.6F, 0.85F + level.f_46441_.m_188501_() * 0.15F);
       HushWorldEvents.notifyHushOfSound(player, pos, 10.0D);
   }

   /**
    * Every slot holding any CassetteItem is replaced by a fresh call to
    * HushLootUtils.getNextSequentialCassette, so a chest with two cassettes gets two consecutive
    * draws. Other slots are left untouched.
    */
   private void processChestLootNarrative(ServerLevel level, ServerPlayer player, ChestBlockEntity chest) {
      if (player != null && chest != null) {
         for (int s = 0; s < chest.m_6643_(); s++) {
            ItemStack stack = chest.m_8020_(s);
               if (stack.m_41720_() instanceof CassetteItem) {
               ItemStack seqTape = HushLootUtils.getNextSequentialCassette(player, level.f_46441_);
               chest.m_6836_(s, seqTape);
            }
         }
      }
   }

   /**
    * Replaces the chest via setBlockIfSafe with flag 3 and plays particles, a world screech and a
    * head-positioned jumpscare. It then drops a book note naming one taken item, raises attention
    * and reports loudness 25.
    */
   private void triggerChestTrap(ServerLevel level, ServerPlayer player, BlockPos pos) {
      HushWorldSafety.setBlockIfSafe(level, pos, Blocks.f_50016_.m_49966_(), 3);
      level.m_8767_(ParticleTypes.f_123760_, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, 40, 0.3, 0.3, 0.3, 0.1);
      level.m_8767_(ParticleTypes.f_123762_, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, 20, 0.2, 0.2, 0.2, 0.05);
      level.m_8767_(ParticleTypes.f_123783_, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, 15, 0.2, 0.2, 0.2, 0.02);
      level.m_5594_(null, pos, (SoundEvent) ModSounds.HUSH_SCREECH.get(), SoundSource.HOSTILE, 1.2F, 0.75F + level.f_46441_.m_188501_() * 0.1F);
      HushPlayerCues.playHeadSound(player, (SoundEvent) ModSounds.HUSH_JUMPSCARE.get(), SoundSource.HOSTILE, 1.0F, 0.85F, level.f_46441_);
      // stolenItem stays empty when nothing is chosen, and the note then says belongings. A
      // non-empty main hand is always named, but one item is removed only when config allows
      // stealing. With stealing off and an empty hand, nothing is named.
      ItemStack stolenItem = ItemStack.f_41583_;
      boolean canSteal = HushConfig.chestTrapItemStealingEnabled();
      ItemStack mainHand = player.m_21205_();
          if (!mainHand.m_41619_()) {
         stolenItem = mainHand.m_41777_();
         stolenItem.m_41764_(1);
         if (canSteal) {
            mainHand.m_41774_(1);
         }
      } else if (canSteal) {
         // Falls back to a random non-empty slot among inventory indices 0 to 8, each equally
         // likely. If all nine are empty, nothing is taken.
         List<Integer> slots = new ArrayList<>();

         for (int s = 0; s < 9; s++) {
            if (!player.m_150109_().m_8020_(s).m_41619_()) {
               slots.add(s);
            }
         }

         if (!slots.isEmpty()) {
            int stolenSlot = slots.get(level.f_46441_.m_188503_(slots.size()));
            ItemStack stackInSlot = player.m_150109_().m_8020_(stolenSlot);
            stolenItem = stackInSlot.m_41777_();
            stolenItem.m_41764_(1);
            stackInSlot.m_41774_(1);
         }
      }

          // The note carries a title, an author, generation 0 and a single page stored as
          // serialized component JSON, with the stolen item's name filled in.
          ItemStack noteBook = new ItemStack(Items.f_42615_);
          CompoundTag noteTag = noteBook.m_41784_();
          noteTag.m_128359_("title", Component.m_237115_("note.thehush.theft_note.title").getString());
          noteTag.m_128359_("author", Component.m_237115_("note.thehush.theft_note.author").getString());
          noteTag.m_128405_("generation", 0);
          ListTag notePages = new ListTag();
          Component stolenName = stolenItem.m_41619_()
              ? Component.m_237115_("note.thehush.theft_note.belongings")
              : stolenItem.m_41786_();
          Component page0 = Component.m_237110_("note.thehush.theft_note.page0", new Object[]{stolenName});
          notePages.add(StringTag.m_129297_(Component.Serializer.m_130703_(page0)));
          noteTag.m_128365_("pages", notePages);
      ItemEntity itemEntity = new ItemEntity(level, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, noteBook);
      level.m_7967_(itemEntity);
      // The attention target is the current value plus 30, capped at 100, before
      // scaleAttentionGain adjusts it. For example, attention 85 targets 100, not 115.
      AttentionTracker.setAttention(player, HushWorldOrchestrator.scaleAttentionGain(player, AttentionTracker.getAttention(player), Math.min(100, AttentionTracker.getAttention(player) + 30)));
      HushWorldEvents.notifyHushOfSound(player, pos, 25.0);
   }

   /**
    * Three tiers by sound type: the six types in the first list are loudest at 11, the three in
    * the second list are quietest at 5.5, and all others give 9.
    */
   public static double getPlacementLoudness(BlockState state) {
       SoundType st = state.m_60827_();
       if (st == SoundType.f_56742_ || st == SoundType.f_154677_
               || st == SoundType.f_56743_ || st == SoundType.f_56718_
               || st == SoundType.f_56725_ || st == SoundType.f_56726_) {
          return 11.0D;
       } else if (st == SoundType.f_56745_ || st == SoundType.f_154669_ || st == SoundType.f_56747_) {
          return 5.5D;
       } else {
          return 9.0D;
       }
   }

   /**
    * Uses the same two sound-type groups as getPlacementLoudness but with higher values: 16, 8 and
    * 14 for the rest. Each tier's break loudness exceeds every placement value in the same tier,
    * including the fluid cases.
    */
   public static double getBreakLoudness(BlockState state) {
       SoundType st = state.m_60827_();
       if (st == SoundType.f_56742_ || st == SoundType.f_154677_
               || st == SoundType.f_56743_ || st == SoundType.f_56718_
               || st == SoundType.f_56725_ || st == SoundType.f_56726_) {
          return 16.0D;
       } else if (st == SoundType.f_56745_ || st == SoundType.f_154669_ || st == SoundType.f_56747_) {
          return 8.0D;
       } else {
          return 14.0D;
       }
   }
}
