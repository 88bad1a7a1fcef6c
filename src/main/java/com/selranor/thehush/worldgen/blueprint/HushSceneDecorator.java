/*
 * Builds small themed block arrangements, or scenes, around a position in a ServerLevel. A caller
 * picks a SceneType with randomScene, which can narrow the choice by the room's mood and by the
 * surface the slot lies on, then passes it to decorate with an origin and a RandomSource. decorate
 * hands off to one placer per type. Every block write goes through HushWorldSafety.setBlockIfSafe
 * with flag 3, either after a canReplaceForRoom check, through safePlaceFixed at the exact
 * position, or through safePlace, which may use a fallback position. The only shared state is two
 * lookup tables, filled once in the static initializer and read by randomScene.
 */
package com.selranor.thehush.worldgen.blueprint;

import com.selranor.thehush.init.ModBlocks;
import com.selranor.thehush.util.HushWorldSafety;
import com.selranor.thehush.worldgen.HushVictimData;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Direction.Axis;
import net.minecraft.core.Direction.Plane;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.AnvilBlock;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.GrindstoneBlock;
import net.minecraft.world.level.block.RedstoneWallTorchBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.WallTorchBlock;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.SlabType;

public final class HushSceneDecorator {
   /**
    * Maps each mood to its candidate scenes in list order. It is filled in the static block and
    * afterwards only read, by randomScene.
    */
   private static final Map<HushRoomBlueprint.RoomMood, List<HushSceneDecorator.SceneType>> MOOD_SCENES =
      new EnumMap<>(HushRoomBlueprint.RoomMood.class);
   /**
    * Maps each surface to the scenes allowed on it. It is assigned in the static block, and
    * randomScene treats an unmapped plane as allowing every scene.
    */
   private static final Map<HushRoomBlueprint.DecorationSlot.DecorationPlane, Set<HushSceneDecorator.SceneType>> PLANE_SCENES;

   /**
    * Private because the class has only static members and is never instantiated.
    */
   private HushSceneDecorator() {
   }

   /**
    * Each placer receives the same three arguments, but origin means different things: the ceiling
    * and webs placers name it ceilingPos, and the hanging cage placer names it attachPos. Each of
    * the 16 constants has a case here, so a constant added without a case places nothing. A null
    * type fails at the switch with a NullPointerException.
    */
   public static void decorate(ServerLevel level, BlockPos origin, RandomSource random, HushSceneDecorator.SceneType type) {
      switch (type) {
         case SKELETAL_REMAINS:
            placeSkeletalRemains(level, origin, random);
            break;
         case RITUAL_CIRCLE:
            placeRitualCircle(level, origin, random);
            break;
         case ABANDONED_CAMP:
            placeAbandonedCamp(level, origin, random);
            break;
         case WORKBENCH:
            placeWorkbench(level, origin, random);
            break;
         case GRAVE_MARKER:
            placeGraveMarker(level, origin, random);
            break;
         case BONE_SHRINE:
            placeBoneShrine(level, origin, random);
            break;
         case SUPPLY_CACHE:
            placeSupplyCache(level, origin, random);
            break;
         case VICTIM_REMNANT:
            placeVictimRemnantScene(level, origin, random);
            break;
         case TORTURE_RACK:
            placeTortureRack(level, origin, random);
            break;
         case PRAYER_CIRCLE:
            placePrayerCircle(level, origin, random);
            break;
         case WALL_SCONCE_SCENE:
            placeWallSconceScene(level, origin, random);
            break;
         case CEILING_WEBS:
            placeCeilingWebs(level, origin, random);
            break;
         case HANGING_CAGE:
            placeHangingCage(level, origin, random);
            break;
         case FLOOR_TRAP:
            placeFloorTrap(level, origin, random);
            break;
         case ALTAR_OFFERING:
            placeAltarOffering(level, origin, random);
            break;
         case WALL_MURAL:
            placeWallMural(level, origin, random);
            break;
      }
   }

   public static HushSceneDecorator.SceneType randomScene(RandomSource random) {
      // Draws an index bounded by the constant count and ignores mood and plane. The result
      // depends on the declaration order in SceneType.
      return HushSceneDecorator.SceneType.values()[random.m_188503_(HushSceneDecorator.SceneType.values().length)];
   }

   public static HushSceneDecorator.SceneType randomScene(RandomSource random, HushRoomBlueprint.RoomMood mood,
         HushRoomBlueprint.DecorationSlot.DecorationPlane plane) {
      // A plane or mood with no table entry falls back to every scene, so only the other filter
      // restricts the pick.
      Set<HushSceneDecorator.SceneType> planePool = PLANE_SCENES.getOrDefault(plane, EnumSet.allOf(HushSceneDecorator.SceneType.class));
      List<HushSceneDecorator.SceneType> moodPool = MOOD_SCENES.getOrDefault(mood, List.of(HushSceneDecorator.SceneType.values()));
      // This keeps the mood list's order while dropping scenes the plane forbids. For example,
      // HALLOWED on WALL_NORTH keeps [WALL_MURAL, WALL_SCONCE_SCENE] out of the four HALLOWED
      // scenes, and SACRIFICIAL on CEILING keeps only HANGING_CAGE.
      List<HushSceneDecorator.SceneType> combined = moodPool.stream().filter(planePool::contains).toList();
      if (!combined.isEmpty()) {
         return combined.get(random.m_188503_(combined.size()));
      } else if (!planePool.isEmpty()) {
         // The plane's set is used directly when the mood shares nothing with the plane.
         // List.copyOf over an EnumSet gives an indexable list in enum order. For example,
         // ABANDONED on CEILING has no overlap, so the pick comes from CEILING_WEBS and
         // HANGING_CAGE.
         List<HushSceneDecorator.SceneType> fallback = List.copyOf(planePool);
         return fallback.get(random.m_188503_(fallback.size()));
      } else {
         // This is the last resort when the plane pool is empty, and it drops the mood restriction
         // as well.
         return randomScene(random);
      }
   }

   // Places at pos if replaceable, otherwise tries the block above.
   private static void safePlace(ServerLevel level, BlockPos pos, BlockState state) {
      // The first test reads the state at pos directly, while the fallback position is tested with
      // canReplaceForRoom. Both branches still end in setBlockIfSafe, which may refuse the write,
      // so a call can place nothing at all.
      if (level.m_8055_(pos).m_247087_()) {
         HushWorldSafety.setBlockIfSafe(level, pos, state, 3);
      } else if (HushWorldSafety.canReplaceForRoom(level, pos.m_7494_())) {
         HushWorldSafety.setBlockIfSafe(level, pos.m_7494_(), state, 3);
      }
   }

   private static void safePlaceFixed(ServerLevel level, BlockPos pos, BlockState state) {
      // This never moves to another position; whether the block appears is left entirely to
      // setBlockIfSafe. Placers use it for the anchor pieces of a scene.
      HushWorldSafety.setBlockIfSafe(level, pos, state, 3);
   }

   private static void placeSkeletalRemains(ServerLevel level, BlockPos origin, RandomSource random) {
      // The center piece and the piece stacked on it are fixed.
      safePlaceFixed(level, origin, Blocks.f_50453_.m_49966_());
      safePlaceFixed(level, origin.m_7494_(), Blocks.f_50310_.m_49966_());
      if (random.m_188499_()) {
         // Only this +x piece gets its RotatedPillarBlock axis set to X; the -x piece keeps the
         // default state. The two coin flips are independent, so zero, one or both side pieces
         // appear.
         safePlaceFixed(level, origin.m_7918_(1, 0, 0), HushWorldSafety.trySetValue(Blocks.f_50453_.m_49966_(), RotatedPillarBlock.f_55923_, Axis.X));
      }

      if (random.m_188499_()) {
         safePlaceFixed(level, origin.m_7918_(-1, 0, 0), Blocks.f_50453_.m_49966_());
      }

      // Dressing uses safePlace, so each piece may move when its own cell is taken.
      safePlace(level, origin.m_7918_(0, 0, 1), Blocks.f_50033_.m_49966_());
      safePlace(level, origin.m_7918_(0, 0, -1), Blocks.f_50033_.m_49966_());
      // The third dressing piece sits at offset (1, 1, 1), only when the float draw is below 0.3.
      if (random.m_188501_() < 0.3F) {
         safePlace(level, origin.m_7918_(1, 1, 1), Blocks.f_50033_.m_49966_());
      }
   }

   private static void placeRitualCircle(ServerLevel level, BlockPos origin, RandomSource random) {
      for (int dx = -2; dx <= 2; dx++) {
         for (int dz = -2; dz <= 2; dz++) {
            if (dx != 0 || dz != 0) {
               // A worked pass over the 5x5 grid: (2,0) has distance 2 and (2,1) or (1,2) has sqrt
               // 5, about 2.24, so these pass. (1,1) at 1.41 and (2,2) at 2.83 fail. The ring is
               // therefore the 12 cells at distance 2 or sqrt 5.
               double dist = Math.sqrt(dx * dx + dz * dz);
               if (dist > 1.8 && dist < 2.5) {
                  BlockPos p = origin.m_7918_(dx, 0, dz);
                  // Each ring cell independently gets a candle when the float draw is below 0.55,
                  // and otherwise the plain block. A candle picks one of two blocks on a coin flip
                  // and sets boolean f_152791_ from a second draw against 0.8. It then sets
                  // integer f_152790_ to 1 plus a draw bounded by 4.
                  if (random.m_188501_() < 0.55F) {
                     boolean isBlack = random.m_188499_();
                     Block candleBlock = isBlack ? Blocks.f_152524_ : Blocks.f_152523_;
                     BlockState candleState = HushWorldSafety.trySetValue(candleBlock.m_49966_(), CandleBlock.f_152791_, random.m_188501_() < 0.8F);
                     safePlaceFixed(level, p, HushWorldSafety.trySetValue(candleState, CandleBlock.f_152790_, 1 + random.m_188503_(4)));
                  } else {
                     safePlaceFixed(level, p, Blocks.f_50088_.m_49966_());
                  }
               }
            }
         }
      }

      // The center pieces are placed after the ring.
      safePlaceFixed(level, origin, Blocks.f_152555_.m_49966_());
      safePlaceFixed(level, origin.m_7494_(), Blocks.f_50310_.m_49966_());
      // (0,0,2) and (0,0,-2) are ring cells at distance 2 that the loop may already have filled.
      // safePlace then tests that filled state and may put the accent at its fallback position
      // instead.
      safePlace(level, origin.m_7918_(0, 0, 2), Blocks.f_50723_.m_49966_());
      safePlace(level, origin.m_7918_(0, 0, -2), Blocks.f_50136_.m_49966_());
   }

   private static void placeAbandonedCamp(ServerLevel level, BlockPos origin, RandomSource random) {
      // The center is fixed with CampfireBlock property f_51227_ set false, and the piece at
      // (1,0,1) gets pillar axis Z.
      safePlaceFixed(level, origin, HushWorldSafety.trySetValue(Blocks.f_50683_.m_49966_(), CampfireBlock.f_51227_, false));
      safePlaceFixed(level, origin.m_7918_(1, 0, 1), HushWorldSafety.trySetValue(Blocks.f_50335_.m_49966_(), RotatedPillarBlock.f_55923_, Axis.Z));
      BlockPos barrelPos = origin.m_7918_(-1, 0, -1);
      safePlaceFixed(level, barrelPos, HushWorldSafety.trySetValue(Blocks.f_50618_.m_49966_(), BarrelBlock.f_49042_, Direction.UP));
      // The lookup runs after placement, so contents are written only if a BarrelBlockEntity
      // stands at barrelPos afterwards. When placement was refused and something else stands
      // there, nothing is written.
      if (
         level.m_7702_(barrelPos) instanceof BarrelBlockEntity barrel
      ) {
         // Slot 0 is written whenever the barrel exists, and slot 1 only on a coin flip. Each
         // count is 1 plus a draw bounded by 3.
         barrel.m_6836_(0, new ItemStack(Blocks.f_50081_.m_5456_(), 1 + random.m_188503_(3)));
         if (random.m_188499_()) {
            barrel.m_6836_(1, new ItemStack(Items.f_42583_, 1 + random.m_188503_(3)));
         }
      }

      safePlaceFixed(level, origin.m_7918_(-1, 0, 1), Blocks.f_50079_.m_49966_());
      safePlaceFixed(level, origin.m_7918_(1, 0, -1), Blocks.f_50705_.m_49966_());
      // The pieces above the fire position go through safePlace. The second of them depends on a
      // coin flip.
      safePlace(level, origin.m_7918_(0, 1, 0), Blocks.f_50033_.m_49966_());
      if (random.m_188499_()) {
         safePlace(level, origin.m_7918_(-1, 1, 0), Blocks.f_50033_.m_49966_());
      }
   }

   private static void placeWorkbench(ServerLevel level, BlockPos origin, RandomSource random) {
      // The center is fixed, and all five neighbors use safePlace, so each can move independently.
      // The GrindstoneBlock and AnvilBlock facing properties are set to the fixed directions EAST
      // and NORTH.
      safePlaceFixed(level, origin, Blocks.f_50091_.m_49966_());
      safePlace(level, origin.m_7918_(-1, 0, 0), Blocks.f_50622_.m_49966_());
      safePlace(level, origin.m_7918_(0, 0, 1), HushWorldSafety.trySetValue(Blocks.f_50623_.m_49966_(), GrindstoneBlock.f_54117_, Direction.EAST));
      safePlace(level, origin.m_7918_(0, 0, -1), Blocks.f_50705_.m_49966_());
      safePlace(level, origin.m_7918_(1, 0, 0), HushWorldSafety.trySetValue(Blocks.f_50323_.m_49966_(), AnvilBlock.f_48764_, Direction.NORTH));
      safePlace(level, origin.m_7918_(-1, 0, 1), Blocks.f_50618_.m_49966_());
      if (random.m_188499_()) {
         safePlace(level, origin.m_7918_(0, 1, 0), Blocks.f_50033_.m_49966_());
      }
   }

   private static void placeGraveMarker(ServerLevel level, BlockPos origin, RandomSource random) {
      // headPos equals origin. The base is fixed, and a slab with SlabSlabType.TOP goes on the
      // next position.
      BlockPos headPos = origin.m_7918_(0, 0, 0);
      safePlaceFixed(level, headPos, Blocks.f_50609_.m_49966_());
      safePlaceFixed(level, headPos.m_7494_(), HushWorldSafety.trySetValue(Blocks.f_50411_.m_49966_(), SlabBlock.f_56353_, SlabType.TOP));
      BlockPos signPos = origin.m_7918_(0, 1, 1);
      safePlaceFixed(level, signPos, Blocks.f_50095_.m_49966_());
      if (
         level.m_7702_(signPos) instanceof SignBlockEntity sign
      ) {
         List<HushVictimData.Victim> victims = HushVictimData.get(level).getVictims();
         String name = victims.isEmpty() ? "???" : victims.get(random.m_188503_(victims.size())).username();
         sign.m_277073_(
            text -> text.m_276913_(0, Component.m_237115_("sign.thehush.grave.0"))
               .m_276913_(1, Component.m_237113_(name))
               .m_276913_(2, Component.m_237115_("sign.thehush.grave.2"))
               .m_276913_(3, Component.m_237119_()),
            true
         );
      }

      safePlace(level, origin.m_7918_(1, 0, 0), Blocks.f_50652_.m_49966_());
      safePlace(level, origin.m_7918_(-1, 0, 0), Blocks.f_50079_.m_49966_());
      // Two optional pieces use separate float draws, one below 0.3 and one below 0.4, and both go
      // through safePlace. The second is the HUSH_WARD_CANDLE block from ModBlocks.
      if (random.m_188501_() < 0.3F) {
         safePlace(level, origin.m_7918_(0, 0, -1), Blocks.f_50139_.m_49966_());
      }

      if (random.m_188501_() < 0.4F) {
         safePlace(level, origin.m_7918_(-1, 0, 1), ((Block)ModBlocks.HUSH_WARD_CANDLE.get()).m_49966_());
      }
   }

   private static void placeBoneShrine(ServerLevel level, BlockPos origin, RandomSource random) {
      // The two stacked pieces, the piece at m_6630_(2) and the two X-axis side pieces are all
      // fixed. Only the candles and the diagonal dressing can move.
      safePlaceFixed(level, origin, Blocks.f_50453_.m_49966_());
      safePlaceFixed(level, origin.m_7494_(), Blocks.f_50453_.m_49966_());
      safePlaceFixed(level, origin.m_6630_(2), Blocks.f_50310_.m_49966_());
      safePlaceFixed(level, origin.m_7918_(1, 0, 0), HushWorldSafety.trySetValue(Blocks.f_50453_.m_49966_(), RotatedPillarBlock.f_55923_, Axis.X));
      safePlaceFixed(level, origin.m_7918_(-1, 0, 0), HushWorldSafety.trySetValue(Blocks.f_50453_.m_49966_(), RotatedPillarBlock.f_55923_, Axis.X));
      // The state returned by the first trySetValue is fed into the second, so f_152791_ (true)
      // and f_152790_ (1 plus a draw bounded by 3) end up on one state.
      BlockState redCandle = HushWorldSafety.trySetValue(Blocks.f_152523_.m_49966_(), CandleBlock.f_152791_, true);
      safePlace(level, origin.m_7918_(0, 0, 1), HushWorldSafety.trySetValue(redCandle, CandleBlock.f_152790_, 1 + random.m_188503_(3)));
      BlockState blackCandle = HushWorldSafety.trySetValue(Blocks.f_152524_.m_49966_(), CandleBlock.f_152791_, true);
      safePlace(level, origin.m_7918_(0, 0, -1), HushWorldSafety.trySetValue(blackCandle, CandleBlock.f_152790_, 1 + random.m_188503_(3)));
      safePlace(level, origin.m_7918_(1, 0, 1), Blocks.f_50033_.m_49966_());
      safePlace(level, origin.m_7918_(-1, 0, -1), Blocks.f_50033_.m_49966_());
   }

   private static void placeSupplyCache(ServerLevel level, BlockPos origin, RandomSource random) {
      BlockPos barrelPos = origin;
      // barrelPos is origin itself, so contents go in only if a BarrelBlockEntity sits exactly at
      // origin after the fixed placement.
      safePlaceFixed(level, barrelPos, Blocks.f_50618_.m_49966_());
      if (
         level.m_7702_(barrelPos) instanceof BarrelBlockEntity barrel
      ) {
         // Slot 0 is always filled. Slot 1 is filled on a coin flip, and slot 2 gets a single item
         // when the float draw is below 0.3.
         barrel.m_6836_(0, new ItemStack(Items.f_42406_, 1 + random.m_188503_(3)));
         if (random.m_188499_()) {
            barrel.m_6836_(1, new ItemStack(Items.f_42416_, 1 + random.m_188503_(2)));
         }

         if (random.m_188501_() < 0.3F) {
            barrel.m_6836_(2, new ItemStack(Items.f_42436_));
         }
      }

      // Both flanking pieces and the top piece use safePlace, so they can shift while the barrel
      // stays put.
      safePlace(level, origin.m_7918_(1, 0, 0), Blocks.f_50705_.m_49966_());
      safePlace(level, origin.m_7918_(-1, 0, 0), Blocks.f_50705_.m_49966_());
      safePlace(level, origin.m_7918_(0, 1, 0), Blocks.f_50033_.m_49966_());
   }

   private static void placeVictimRemnantScene(ServerLevel level, BlockPos origin, RandomSource random) {
      // Unlike placeGraveMarker, the list is fetched before any placement, even when the sign
      // never appears.
      List<HushVictimData.Victim> victims = HushVictimData.get(level).getVictims();
      BlockPos skullPos = origin.m_7918_(0, 0, 0);
      BlockPos signPos = origin.m_7918_(1, 0, 0);
      // skullPos equals origin, and a coin flip picks one of two blocks for it, always fixed.
      if (random.m_188499_()) {
         safePlaceFixed(level, skullPos, Blocks.f_50316_.m_49966_());
      } else {
         safePlaceFixed(level, skullPos, Blocks.f_50310_.m_49966_());
      }

      safePlaceFixed(level, signPos, Blocks.f_50095_.m_49966_());
      if (
         level.m_7702_(signPos) instanceof SignBlockEntity sign
      ) {
         String username = victims.isEmpty() ? Component.m_237115_("sign.thehush.first_victim.1").getString() : victims.get(random.m_188503_(victims.size())).username();

         sign.m_277073_(
            text -> text.m_276913_(0, Component.m_237113_(username))
               .m_276913_(1, Component.m_237115_("sign.thehush.victim.1"))
               .m_276913_(2, Component.m_237115_("sign.thehush.victim.2"))
               .m_276913_(3, Component.m_237119_()),
            true
         );
      }
   }

   private static void placeTortureRack(ServerLevel level, BlockPos origin, RandomSource random) {
      // The center stack, both z neighbors, the X-axis pillar piece at (1,0,0) and the piece at
      // (1,1,0) are fixed. Only the -x piece and the piece at (0,2,0) use safePlace and may move.
      safePlaceFixed(level, origin, Blocks.f_50183_.m_49966_());
      safePlaceFixed(level, origin.m_7494_(), Blocks.f_50183_.m_49966_());
      safePlaceFixed(level, origin.m_7918_(0, 0, 1), Blocks.f_50184_.m_49966_());
      safePlaceFixed(level, origin.m_7918_(0, 0, -1), Blocks.f_50184_.m_49966_());
      safePlaceFixed(level, origin.m_7918_(1, 0, 0), HushWorldSafety.trySetValue(Blocks.f_50453_.m_49966_(), RotatedPillarBlock.f_55923_, Axis.X));
      safePlaceFixed(level, origin.m_7918_(1, 1, 0), Blocks.f_50310_.m_49966_());
      safePlace(level, origin.m_7918_(-1, 0, 0), Blocks.f_50033_.m_49966_());
      safePlace(level, origin.m_7918_(0, 2, 0), Blocks.f_50184_.m_49966_());
   }

   private static void placePrayerCircle(ServerLevel level, BlockPos origin, RandomSource random) {
      // The loop visits the four horizontal directions in Plane.HORIZONTAL order and draws one
      // f_152790_ count per direction. The candle at distance 2 is fixed, and the piece on top of
      // it uses safePlace.
      for (Direction dir : Plane.HORIZONTAL) {
         BlockPos p = origin.m_5484_(dir, 2);
         BlockState candle = HushWorldSafety.trySetValue(Blocks.f_152524_.m_49966_(), CandleBlock.f_152791_, true);
         safePlaceFixed(level, p, HushWorldSafety.trySetValue(candle, CandleBlock.f_152790_, 1 + random.m_188503_(3)));
         safePlace(level, p.m_7494_(), Blocks.f_50033_.m_49966_());
      }

      // The SILENCE_ALTAR block from ModBlocks is placed only after all four candles.
      safePlaceFixed(level, origin, ((Block)ModBlocks.SILENCE_ALTAR.get()).m_49966_());
      safePlace(level, origin.m_7918_(0, 0, 1), Blocks.f_50723_.m_49966_());
      safePlace(level, origin.m_7918_(0, 0, -1), Blocks.f_50136_.m_49966_());
      // The optional top piece is fixed and is tried only when the float draw is below 0.4, after
      // the altar.
      if (random.m_188501_() < 0.4F) {
         safePlaceFixed(level, origin.m_7494_(), Blocks.f_50312_.m_49966_());
      }
   }

   private static void placeWallSconceScene(ServerLevel level, BlockPos origin, RandomSource random) {
      // The direction and the torch variant are drawn before any check, and the later float draw
      // happens whether or not the torch went in. This keeps the number of draws independent of
      // the world.
      Direction side = Plane.HORIZONTAL.m_235690_(random);
      BlockPos sconcePos = origin.m_121945_(side);
      // For a draw bounded by 3, cases 0 and 1 set the WallTorchBlock facing and the default case
      // sets the RedstoneWallTorchBlock facing, each to side.
      BlockState state = switch(random.m_188503_(3)) {
         case 0 -> HushWorldSafety.trySetValue(Blocks.f_50140_.m_49966_(), WallTorchBlock.f_58119_, side);
         case 1 -> HushWorldSafety.trySetValue(Blocks.f_50082_.m_49966_(), WallTorchBlock.f_58119_, side);
         default -> HushWorldSafety.trySetValue(Blocks.f_50123_.m_49966_(), RedstoneWallTorchBlock.f_55740_, side);
      };
      // This checks canReplaceForRoom itself instead of using safePlace, so the piece never moves
      // and is dropped when its cell is taken.
      if (HushWorldSafety.canReplaceForRoom(level, sconcePos)) {
         HushWorldSafety.setBlockIfSafe(level, sconcePos, state, 3);
      }

      if (random.m_188501_() < 0.4F) {
         // webPos uses the direction derived by side.m_122427_(), not side.
         BlockPos webPos = origin.m_121945_(side.m_122427_());
         if (HushWorldSafety.canReplaceForRoom(level, webPos)) {
            HushWorldSafety.setBlockIfSafe(level, webPos, Blocks.f_50033_.m_49966_(), 3);
         }
      }
   }

   private static void placeCeilingWebs(ServerLevel level, BlockPos ceilingPos, RandomSource random) {
      // count is 3 plus a draw bounded by 4. Each pass draws dx and dz as a draw bounded by 5
      // minus 2, and always uses y offset 1 from ceilingPos.
      int count = 3 + random.m_188503_(4);

      for (int i = 0; i < count; i++) {
         int dx = random.m_188503_(5) - 2;
         int dz = random.m_188503_(5) - 2;
         BlockPos p = ceilingPos.m_7918_(dx, 1, dz);
         // Offsets can repeat, so fewer distinct cells than count may be filled. A repeated cell
         // is tested again and either rewritten or skipped.
         if (HushWorldSafety.canReplaceForRoom(level, p)) {
            HushWorldSafety.setBlockIfSafe(level, p, Blocks.f_50033_.m_49966_(), 3);
         }
      }
   }

   private static void placeHangingCage(ServerLevel level, BlockPos attachPos, RandomSource random) {
      // chainLength is 1 plus a draw bounded by 2.
      int chainLength = 1 + random.m_188503_(2);

      // For example, with chainLength 2 the chain takes y offsets 0 and -1, and cagePos lands at
      // -2.
      for (int dy = 0; dy < chainLength; dy++) {
         BlockPos p = attachPos.m_7918_(0, -dy, 0);
         // Every piece checks its own cell, so a blocked cell leaves a gap while later pieces are
         // still tried.
         if (HushWorldSafety.canReplaceForRoom(level, p)) {
            HushWorldSafety.setBlockIfSafe(level, p, Blocks.f_50184_.m_49966_(), 3);
         }
      }

      BlockPos cagePos = attachPos.m_7918_(0, -chainLength, 0);
      if (HushWorldSafety.canReplaceForRoom(level, cagePos)) {
         HushWorldSafety.setBlockIfSafe(level, cagePos, Blocks.f_50183_.m_49966_(), 3);
      }

      // skullPos and the optional bonePos each derive from the previous position in the same way,
      // continuing the column past cagePos.
      BlockPos skullPos = cagePos.m_7495_();
      if (HushWorldSafety.canReplaceForRoom(level, skullPos)) {
         HushWorldSafety.setBlockIfSafe(level, skullPos, Blocks.f_50310_.m_49966_(), 3);
      }

      if (random.m_188499_()) {
         BlockPos bonePos = skullPos.m_7495_();
         if (HushWorldSafety.canReplaceForRoom(level, bonePos)) {
            HushWorldSafety.setBlockIfSafe(level, bonePos, Blocks.f_50453_.m_49966_(), 3);
         }
      }
   }

   private static void placeFloorTrap(ServerLevel level, BlockPos center, RandomSource random) {
      // The HUSH_SHADOW_TRIPWIRE block from ModBlocks is fixed at center.
      safePlaceFixed(level, center, ((Block)ModBlocks.HUSH_SHADOW_TRIPWIRE.get()).m_49966_());
      if (random.m_188499_()) {
         // On a coin flip, x and z are each a draw bounded by 3 minus 1 at y offset 1. The block
         // goes in only if that exact cell passes canReplaceForRoom.
         BlockPos hiddenPos = center.m_7918_(random.m_188503_(3) - 1, 1, random.m_188503_(3) - 1);
         if (HushWorldSafety.canReplaceForRoom(level, hiddenPos)) {
            HushWorldSafety.setBlockIfSafe(level, hiddenPos, Blocks.f_50135_.m_49966_(), 3);
         }
      }
   }

   private static void placeAltarOffering(ServerLevel level, BlockPos center, RandomSource random) {
      // The center is fixed first, so the stairs and offerings are tried against the world as it
      // stands after it.
      safePlaceFixed(level, center, Blocks.f_152555_.m_49966_());

      for (Direction dir : Plane.HORIZONTAL) {
         BlockPos skirt = center.m_121945_(dir);
         if (HushWorldSafety.canReplaceForRoom(level, skirt)) {
            // Each stair's StairBlock facing is set to the direction used to reach it from center,
            // so all four skirts are oriented the same way relative to the center.
            BlockState stair = HushWorldSafety.trySetValue(Blocks.f_152556_.m_49966_(), StairBlock.f_56841_, dir);
            HushWorldSafety.setBlockIfSafe(level, skirt, stair, 3);
         }
      }

      BlockPos itemPos = center.m_7494_();
      // One of five blocks is picked by index, bounded by the array length, and fixed at itemPos.
      Block[] offerings = new Block[]{Blocks.f_50074_, Blocks.f_50090_, Blocks.f_152490_, Blocks.f_50723_, Blocks.f_50453_};
      BlockState offering = offerings[random.m_188503_(offerings.length)].m_49966_();
      safePlaceFixed(level, itemPos, offering);
      // When the float draw is below 0.6, the offset draws happen before the replaceability check.
      // The f_152790_ count is drawn only once the check passes.
      if (random.m_188501_() < 0.6F) {
         BlockPos candlePos = center.m_7918_(random.m_188503_(3) - 1, 1, random.m_188503_(3) - 1);
         if (HushWorldSafety.canReplaceForRoom(level, candlePos)) {
            BlockState candleState = HushWorldSafety.trySetValue(Blocks.f_152523_.m_49966_(), CandleBlock.f_152791_, true);
            HushWorldSafety.setBlockIfSafe(level, candlePos, HushWorldSafety.trySetValue(candleState, CandleBlock.f_152790_, 1 + random.m_188503_(3)), 3);
         }
      }
   }

   private static void placeWallMural(ServerLevel level, BlockPos center, RandomSource random) {
      Direction facing = Plane.HORIZONTAL.m_235690_(random);
      BlockState muralBlock = random.m_188499_() ? Blocks.f_152593_.m_49966_() : Blocks.f_50225_.m_49966_();

      // dy runs 0 to 2 and dw runs -1 to 1. On the facing's axis the coordinate is fixed to the
      // value the facing returns for that axis, so the nine cells form a vertical panel on one
      // side of center.
      for (int dy = 0; dy < 3; dy++) {
         for (int dw = -1; dw <= 1; dw++) {
            int dx = facing.m_122434_() == Axis.X ? facing.m_122429_() : dw;
            int dz = facing.m_122434_() == Axis.Z ? facing.m_122431_() : dw;
            BlockPos p = center.m_7918_(dx, dy, dz);
            if (HushWorldSafety.canReplaceForRoom(level, p)) {
               // This is true only for dy 1 and dw 0, so the middle cell gets muralBlock and the
               // other eight get the frame block. For example, (dy 0, dw 1) is frame.
               BlockState state = dy != 0 && dy != 2 && dw != -1 && dw != 1 ? muralBlock : Blocks.f_152555_.m_49966_();
               HushWorldSafety.setBlockIfSafe(level, p, state, 3);
            }
         }
      }

      // The accent is checked after the grid is done, so canReplaceForRoom sees any grid blocks
      // already placed.
      BlockPos accentPos = center.m_7918_(0, 1, 0).m_121945_(facing);
      if (HushWorldSafety.canReplaceForRoom(level, accentPos)) {
         HushWorldSafety.setBlockIfSafe(level, accentPos, Blocks.f_50723_.m_49966_(), 3);
      }
   }

   static {
      // A scene may appear under several moods; for example, SKELETAL_REMAINS is listed for
      // FORGOTTEN, DESPAIR and ABANDONED. The list order here is the order randomScene filters in.
      MOOD_SCENES.put(
         HushRoomBlueprint.RoomMood.FORGOTTEN,
         List.of(HushSceneDecorator.SceneType.SKELETAL_REMAINS, HushSceneDecorator.SceneType.GRAVE_MARKER, HushSceneDecorator.SceneType.CEILING_WEBS, HushSceneDecorator.SceneType.WALL_MURAL)
      );
      MOOD_SCENES.put(
         HushRoomBlueprint.RoomMood.SACRIFICIAL,
         List.of(
            HushSceneDecorator.SceneType.RITUAL_CIRCLE,
            HushSceneDecorator.SceneType.TORTURE_RACK,
            HushSceneDecorator.SceneType.BONE_SHRINE,
            HushSceneDecorator.SceneType.ALTAR_OFFERING,
            HushSceneDecorator.SceneType.HANGING_CAGE
         )
      );
      MOOD_SCENES.put(
         HushRoomBlueprint.RoomMood.DESPAIR,
         List.of(HushSceneDecorator.SceneType.VICTIM_REMNANT, HushSceneDecorator.SceneType.GRAVE_MARKER, HushSceneDecorator.SceneType.SKELETAL_REMAINS, HushSceneDecorator.SceneType.FLOOR_TRAP)
      );
      MOOD_SCENES.put(
         HushRoomBlueprint.RoomMood.HALLOWED,
         List.of(
            HushSceneDecorator.SceneType.PRAYER_CIRCLE,
            HushSceneDecorator.SceneType.ALTAR_OFFERING,
            HushSceneDecorator.SceneType.WALL_MURAL,
            HushSceneDecorator.SceneType.WALL_SCONCE_SCENE
         )
      );
      MOOD_SCENES.put(
         HushRoomBlueprint.RoomMood.PRIMORDIAL,
         List.of(HushSceneDecorator.SceneType.CEILING_WEBS, HushSceneDecorator.SceneType.HANGING_CAGE, HushSceneDecorator.SceneType.FLOOR_TRAP, HushSceneDecorator.SceneType.TORTURE_RACK)
      );
      MOOD_SCENES.put(
         HushRoomBlueprint.RoomMood.ABANDONED,
         List.of(HushSceneDecorator.SceneType.ABANDONED_CAMP, HushSceneDecorator.SceneType.WORKBENCH, HushSceneDecorator.SceneType.SUPPLY_CACHE, HushSceneDecorator.SceneType.SKELETAL_REMAINS)
      );
      // PLANE_SCENES is final and has no initializer, so it is assigned here. MOOD_SCENES is
      // already created at its declaration before this block runs.
      PLANE_SCENES = new EnumMap<>(HushRoomBlueprint.DecorationSlot.DecorationPlane.class);
      // One set instance serves all four wall planes, so a change made through one key shows for
      // all four.
      Set<HushSceneDecorator.SceneType> wallScenes = EnumSet.of(
         HushSceneDecorator.SceneType.WALL_SCONCE_SCENE, HushSceneDecorator.SceneType.WALL_MURAL, HushSceneDecorator.SceneType.HANGING_CAGE
      );
      Set<HushSceneDecorator.SceneType> ceilingScenes = EnumSet.of(HushSceneDecorator.SceneType.CEILING_WEBS, HushSceneDecorator.SceneType.HANGING_CAGE);
      // The floor allows every scene except these three, which is 13 of 16. HANGING_CAGE is thus
      // allowed on the floor, the walls and the ceiling.
      Set<HushSceneDecorator.SceneType> floorScenes = EnumSet.complementOf(
         EnumSet.of(HushSceneDecorator.SceneType.WALL_SCONCE_SCENE, HushSceneDecorator.SceneType.WALL_MURAL, HushSceneDecorator.SceneType.CEILING_WEBS)
      );
      PLANE_SCENES.put(HushRoomBlueprint.DecorationSlot.DecorationPlane.FLOOR, floorScenes);
      PLANE_SCENES.put(HushRoomBlueprint.DecorationSlot.DecorationPlane.WALL_NORTH, wallScenes);
      PLANE_SCENES.put(HushRoomBlueprint.DecorationSlot.DecorationPlane.WALL_SOUTH, wallScenes);
      PLANE_SCENES.put(HushRoomBlueprint.DecorationSlot.DecorationPlane.WALL_EAST, wallScenes);
      PLANE_SCENES.put(HushRoomBlueprint.DecorationSlot.DecorationPlane.WALL_WEST, wallScenes);
      PLANE_SCENES.put(HushRoomBlueprint.DecorationSlot.DecorationPlane.CEILING, ceilingScenes);
   }

   /**
    * Declaration order matters: randomScene(RandomSource) indexes values(), and the plane fallback
    * copies EnumSets in this order. Reordering changes which scene a given draw yields, and each
    * new constant needs its own case in decorate.
    */
   public static enum SceneType {
      SKELETAL_REMAINS,
      RITUAL_CIRCLE,
      ABANDONED_CAMP,
      WORKBENCH,
      GRAVE_MARKER,
      BONE_SHRINE,
      SUPPLY_CACHE,
      VICTIM_REMNANT,
      TORTURE_RACK,
      PRAYER_CIRCLE,
      WALL_SCONCE_SCENE,
      CEILING_WEBS,
      HANGING_CAGE,
      FLOOR_TRAP,
      ALTAR_OFFERING,
      WALL_MURAL;
   }
}
