/*
 * Builds underground nest rooms around an origin and fills a chest at offset (0, -1, -2) from that
 * origin. generate carves one noise-shaped room from a precomputed table, and generateComplex
 * chains two to four HushRoomBlueprint rooms joined by corridors. Both paths check the config gate
 * and canGenerate, place the chest before carving anything, and decorate the rooms. They then
 * either record the chest as illusory in HushNestSavedData or stock it, place victim remnants from
 * HushVictimData, and finish with mood particles and light blocks. Stocking may take one item from
 * a container near the cell HushMemory reports for the nearest player.
 */
package com.selranor.thehush.worldgen;

import com.selranor.thehush.block.HushRotatableLandmarkBlock;
import com.selranor.thehush.config.HushConfig;
import com.selranor.thehush.init.ModBlocks;
import com.selranor.thehush.init.ModItems;
import com.selranor.thehush.init.ModParticles;
import com.selranor.thehush.util.HushLootUtils;
import com.selranor.thehush.util.HushMemory;
import com.selranor.thehush.util.HushWorldSafety;
import com.selranor.thehush.worldgen.blueprint.HushArchitectureBuilder;
import com.selranor.thehush.worldgen.blueprint.HushRoomBlueprint;
import com.selranor.thehush.worldgen.blueprint.HushSceneDecorator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.StandingSignBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.Tags;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

import org.jetbrains.annotations.Nullable;

public class HushNestGenerator {

    private static final int MIN_OPEN_BLOCKS = 12;
    /**
     * Lower bound that canGenerate compares its count of accepted scan positions against.
     */
    private static final int MIN_NATURAL_BLOCKS = 20;
    // 내부 판정 테이블은 클래스 로딩 시점에 미리 계산해 두고,
    // 실제 생성 시에는 테이블 조회만 한다.
    private static final boolean[][][] INSIDE_ROOM_TABLE = buildInsideRoomTable();

    /**
     * Marks which offsets in the 9x6x9 box (x and z from -4 to 4, y from -2 to 3) lie inside a
     * noisy ellipsoid with radii 4, 3 and 4, centred half a block above y 0. Indices are shifted
     * by +4, +2 and +4 so every offset maps to a non-negative index. isInsideRoom reads only this
     * table, so changing the shape here changes both carving and shell detection.
     */
    private static boolean[][][] buildInsideRoomTable() {
        boolean[][][] table = new boolean[9][6][9];
        for (int x = -4; x <= 4; x++) {
            for (int y = -2; y <= 3; y++) {
                for (int z = -4; z <= 4; z++) {
                    double dx = (double) x;
                    double dy = (double) y - 0.5D;
                    double dz = (double) z;
                    // The noise term shifts the ellipsoid distance by at most about 0.2, which
                    // roughens the edge. At (4, 0, 0) the sine of 4.8 is about -0.996, so noise is
                    // about -0.12. The distance is then 1 + 0.028 - 0.12, about 0.91, and that
                    // cell counts as inside even though it sits on the x radius.
                    double noise = Math.sin((double) x * 1.2D) * Math.cos((double) z * 1.2D) * 0.12D
                            + Math.sin((double) y * 1.5D) * 0.08D;
                    // A cell is inside when the sum is at most 1. At (0, 0, 0) dy is -0.5 and the
                    // noise is 0, giving about 0.028, which is inside. At (4, 0, 4) the x and z
                    // terms alone already add up to 2, so that cell is outside.
                    double distSq = (dx * dx) / 16.0D + (dy * dy) / 9.0D + (dz * dz) / 16.0D + noise;
                    table[x + 4][y + 2][z + 4] = distSq <= 1.0D;
                }
            }
        }
        return table;
    }

    /**
     * Convenience overload with no director stage, so the default illusory chance (0.10) and steal
     * range (20) apply.
     */
    public static boolean generate(ServerLevel level, BlockPos origin, RandomSource random, @Nullable ServerPlayer nearestPlayer) {
        return generate(level, origin, random, nearestPlayer, null);
    }

    /**
     * Returns false without touching the world when the config gate or canGenerate rejects the
     * origin, or when the chest cannot be placed. After that point, the carving and decoration
     * steps each place only what HushWorldSafety allows, and the method returns true.
     */
    public static boolean generate(ServerLevel level, BlockPos origin, RandomSource random, @Nullable ServerPlayer nearestPlayer, @Nullable HushMemory.DirectorStage stage) {
        if (!HushConfig.canGenerateNests()) return false;
        if (!canGenerate(level, origin)) return false;

        // variant chooses one of three wall palettes and decor layouts. It also chooses the mood
        // passed to applyMoodAtmosphere and the lore-book key. subVariant only picks the lore
        // text.
        int variant = random.m_188503_(3);
        int subVariant = random.m_188503_(3);

        float illusoryChance = 0.10F;
        int stealRange = 20;
        // The director stage raises the chance that the chest is illusory and widens the steal
        // search. For example, HUNT gives 0.20 and 40 blocks, ISOLATE gives 0.15 and 32, and a
        // null stage keeps 0.10 and 20.
        if (stage != null) {
            switch (stage) {
                case PROBE -> illusoryChance = 0.12F;
                case MIMIC -> illusoryChance = 0.25F;
                case ISOLATE -> {
                    illusoryChance = 0.15F;
                    stealRange = 32;
                }
                case HUNT -> {
                    illusoryChance = 0.20F;
                    stealRange = 40;
                }
                default -> {
                }
            }
        }

        // The chest is placed before any carving, so a refused placement aborts the whole nest
        // with the terrain unchanged.
        BlockPos chestPos = origin.m_7918_(0, -1, -2);
        BlockState chestState = Blocks.f_50087_.m_49966_().m_61124_(ChestBlock.f_51478_, Direction.SOUTH);
        if (!HushWorldSafety.setBlockIfSafe(level, chestPos, chestState, 3)) return false;

        // The same dimension test used by canGenerate; it switches each palette below to its
        // alternate set.
        boolean isNether = level.m_46472_().equals(Level.f_46429_);

        // Walks the same box that the table covers. Only cells the table marks inside are touched:
        // boundary cells get wall material and all other inside cells get the fill block.
        for (int x = -4; x <= 4; x++) {
            for (int y = -2; y <= 3; y++) {
                for (int z = -4; z <= 4; z++) {
                    if (isInsideRoom(x, y, z)) {
                        BlockPos pos = origin.m_7918_(x, y, z);
                        boolean shell = isShellBlock(x, y, z);
                        BlockState existingState = level.m_8055_(pos);

                        if (shell) {
                            // Variant 0 leaves about 6% of shell cells as they were, which opens
                            // gaps in the wall.
                            if (variant == 0 && random.m_188501_() < 0.06F) continue;
                            BlockState wallState;
                            if (variant == 0) {
                                float roll = random.m_188501_();
                                if (isNether) {
                                    if (roll < 0.4F) wallState = Blocks.f_50735_.m_49966_();
                                    else if (roll < 0.65F) wallState = Blocks.f_50736_.m_49966_();
                                    else if (roll < 0.8F) wallState = Blocks.f_50197_.m_49966_();
                                    else if (roll < 0.9F) wallState = Blocks.f_50713_.m_49966_();
                                    else wallState = Blocks.f_50452_.m_49966_();
                                } else {
                                    if (roll < 0.4F) wallState = Blocks.f_152589_.m_49966_();
                                    else if (roll < 0.65F) wallState = Blocks.f_152594_.m_49966_();
                                    else if (roll < 0.8F) wallState = Blocks.f_152559_.m_49966_();
                                    else if (roll < 0.9F) wallState = Blocks.f_152595_.m_49966_();
                                    else wallState = Blocks.f_50079_.m_49966_();
                                }
                            } else if (variant == 1) {
                                // Variant 1 puts vertical posts at x = ±3 on the z = ±2 planes for
                                // y from -1 to 1. It also puts X-axis beams across y = 2 between
                                // them. Both apply only where those cells happen to be shell
                                // cells.
                                if ((z == -2 || z == 2) && Math.abs(x) == 3 && y >= -1 && y <= 1) {
                                    wallState = (isNether ? Blocks.f_50697_ : Blocks.f_50000_).m_49966_();
                                } else if ((z == -2 || z == 2) && y == 2 && Math.abs(x) < 3) {
                                    wallState = HushWorldSafety.trySetValue((isNether ? Blocks.f_50697_ : Blocks.f_50000_).m_49966_(), RotatedPillarBlock.f_55923_, Direction.Axis.X);
                                } else {
                                    if (isNether) {
                                        float roll = random.m_188501_();
                                        wallState = roll < 0.4F ? Blocks.f_50730_.m_49966_() : (roll < 0.7F ? Blocks.f_50734_.m_49966_() : Blocks.f_50137_.m_49966_());
                                    } else {
                                        float roll = random.m_188501_();
                                        wallState = roll < 0.4F ? Blocks.f_152550_.m_49966_() : (roll < 0.7F ? Blocks.f_152551_.m_49966_() : Blocks.f_152555_.m_49966_());
                                    }
                                }
                            } else {
                                float roll = random.m_188501_();
                                if (roll < 0.25F) wallState = Blocks.f_50723_.m_49966_();
                                else if (roll < 0.5F) wallState = Blocks.f_50080_.m_49966_();
                                else if (roll < 0.8F) wallState = (isNether ? Blocks.f_50730_ : Blocks.f_50079_).m_49966_();
                                else wallState = Blocks.f_50136_.m_49966_();
                            }
                            // existingState was read before this write, so
                            // setBlockAndDropDecoration can still see what the cell held before it
                            // was overwritten.
                            setBlockAndDropDecoration(level, pos, wallState, existingState);
                        } else {
                            setBlockAndDropDecoration(level, pos, Blocks.f_50627_.m_49966_(), existingState);
                        }
                    }
                }
            }
        }

        // Fixed props for each variant, placed through place(). When a target cell is occupied and
        // cannot be replaced, place() tries the cell above it instead.
        if (variant == 0) {
            place(level, origin.m_7918_(0, -1, 0), Blocks.f_50453_.m_49966_());
            place(level, origin.m_7918_(0, 0, 0), Blocks.f_50310_.m_49966_());
            place(level, origin.m_7918_(1, -1, 1), HushWorldSafety.trySetValue(Blocks.f_152523_.m_49966_(), CandleBlock.f_152791_, true));
            place(level, origin.m_7918_(-1, -1, 1), HushWorldSafety.trySetValue(Blocks.f_152523_.m_49966_(), CandleBlock.f_152791_, true));
            place(level, origin.m_7918_(1, -1, -1), Blocks.f_50088_.m_49966_());
            place(level, origin.m_7918_(-1, -1, -1), Blocks.f_50088_.m_49966_());
        } else if (variant == 1) {
            place(level, origin.m_7918_(0, -1, 0), (isNether ? Blocks.f_49998_ : Blocks.f_152598_).m_49966_());
            place(level, origin.m_7918_(1, -1, 1), (isNether ? Blocks.f_50661_ : Blocks.f_50479_).m_49966_());
            place(level, origin.m_7918_(1, 0, 1), (isNether ? Blocks.f_50682_ : Blocks.f_50681_).m_49966_());
            place(level, origin.m_7918_(-1, -1, -1), (isNether ? Blocks.f_50655_ : Blocks.f_50741_).m_49966_());
            place(level, origin.m_7918_(-2, -1, 0), (isNether ? Blocks.f_50137_ : Blocks.f_49994_).m_49966_());
        } else {
            // Variant 2 writes this block directly below the (1, -1, 0) prop without the fallback
            // that place() gives.
            HushWorldSafety.setBlockIfSafe(level, origin.m_7918_(1, -2, 0), Blocks.f_50136_.m_49966_(), 3);
            place(level, origin.m_7918_(0, -1, 0), (isNether ? Blocks.f_50734_ : Blocks.f_152555_).m_49966_());
            place(level, origin.m_7918_(0, 0, 0), Blocks.f_50312_.m_49966_());
            place(level, origin.m_7918_(1, -1, 0), Blocks.f_50136_.m_49966_());
            place(level, origin.m_7918_(1, 0, 0), Blocks.f_50084_.m_49966_());
            place(level, origin.m_7918_(-1, -1, 1), HushWorldSafety.trySetValue(Blocks.f_152524_.m_49966_(), CandleBlock.f_152791_, true));
            place(level, origin.m_7918_(-1, -1, -1), HushWorldSafety.trySetValue(Blocks.f_152524_.m_49966_(), CandleBlock.f_152791_, true));
        }

        // An illusory chest is only recorded by dimension and position and marked with particles;
        // it is not stocked. stealMundaneItem later skips chests recorded here.
        boolean isIllusory = HushConfig.mimicChestsEnabled() && random.m_188501_() < illusoryChance;
        if (isIllusory) {
            HushNestSavedData.get(level).addIllusoryChest(level.m_46472_(), chestPos);
            level.m_8767_(ModParticles.HUSH_DREAD_DRIP.get(), chestPos.m_123341_() + 0.5, chestPos.m_123342_() + 0.9, chestPos.m_123343_() + 0.5, 4, 0.1, 0.1, 0.1, 0.01);
            level.m_8767_(ModParticles.HUSH_DARKNESS.get(), chestPos.m_123341_() + 0.5, chestPos.m_123342_() + 0.9, chestPos.m_123343_() + 0.5, 6, 0.1, 0.1, 0.1, 0.01);
        } else if (level.m_7702_(chestPos) instanceof ChestBlockEntity chest) {
            populateNestChest(level, chest, variant, subVariant, nearestPlayer, stealRange, random);
        }

        if (HushConfig.victimRemnantsEnabled()) {
            placeVictimRemnants(level, chestPos, random);
        }
        // The simple room has no landmark, so null is passed and no light position is excluded.
        applyMoodAtmosphere(level, origin, moodForVariant(variant), null, random);

        return true;
    }

    /**
     * Builds a written book whose title, author and three pages come from the keys
     * lore_book.thehush.v<variant>_s<subVariant>.*. For example, variant 2 with subVariant 1 reads
     * lore_book.thehush.v2_s1.p0.heading through .p2.body. Each string is fixed into the NBT when
     * the book is made.
     */
    private static ItemStack createLoreBook(int variant, int subVariant) {
        ItemStack book = new ItemStack(Items.f_42615_);
        CompoundTag tag = book.m_41784_();

        String keyBase = "lore_book.thehush.v" + variant + "_s" + subVariant;
        String title = Component.m_237115_(keyBase + ".title").getString();
        String author = Component.m_237115_(keyBase + ".author").getString();

        ListTag pages = new ListTag();
        for (int i = 0; i < 3; i++) {
            String headKey = keyBase + ".p" + i + ".heading";
            String bodyKey = keyBase + ".p" + i + ".body";
            String heading = Component.m_237115_(headKey).getString();
            String body = Component.m_237115_(bodyKey).getString();
            pages.add(page(heading, body));
        }

        tag.m_128359_("title", title);
        tag.m_128359_("author", author);
        // Generation 0 is written explicitly together with the title, author and pages tags.
        tag.m_128405_("generation", 0);
        tag.m_128365_("pages", pages);

        return book;
    }

    /**
     * Concatenates an optional bold dark-red heading with a black body into one component. It
     * stores that component as a JSON string tag, since written-book pages hold serialized text.
     */
    private static StringTag page(String heading, String body) {
        MutableComponent comp = Component.m_237113_("");
        // An empty heading string adds no styled prefix, so the page holds only the body.
        if (!heading.isEmpty()) {
            comp = comp.m_7220_(Component.m_237113_(heading).m_130944_(ChatFormatting.DARK_RED, ChatFormatting.BOLD));
        }
        comp = comp.m_7220_(Component.m_237113_(body).m_130940_(ChatFormatting.BLACK));
        return StringTag.m_129297_(Component.Serializer.m_130703_(comp));
    }

    /**
     * Takes one item from the first qualifying container slot near the player's recorded home
     * cell. It returns an empty stack when stealing is disabled, no cell is recorded, no slot
     * qualifies or every qualifying interaction event is cancelled. Only chunks already loaded are
     * searched, so the scan never loads terrain.
     */
    private static ItemStack stealMundaneItem(ServerLevel level, ServerPlayer player, int searchRadius) {
        if (!HushConfig.nestItemStealingEnabled()) {
            return ItemStack.f_41583_;
        }

        long cellKey = HushMemory.getHighestVisitedCell(player);
        // Both -1 and 0 are treated as "no cell recorded", so a genuine cell that packs to 0 is
        // also skipped.
        if (cellKey == -1L || cellKey == 0L) return ItemStack.f_41583_;

        BlockPos cellCoords = BlockPos.m_122022_(cellKey);
        // Cells are 8 by 4 by 8 blocks, and the home point is a cell's centre. For example, cell
        // (2, -3, -1) gives home (20, -10, -4).
        BlockPos homePos = new BlockPos(cellCoords.m_123341_() * 8 + 4, cellCoords.m_123342_() * 4 + 2, cellCoords.m_123343_() * 8 + 4);

        // The chunk range covers home ± radius horizontally. With home x 20 and radius 20, x runs
        // from floorDiv(0, 16) = 0 to floorDiv(40, 16) = 2. floorDiv rounds negatives down, so -24
        // maps to chunk -2, not -1.
        int minX = Math.floorDiv(homePos.m_123341_() - searchRadius, 16);
        int maxX = Math.floorDiv(homePos.m_123341_() + searchRadius, 16);
        int minZ = Math.floorDiv(homePos.m_123343_() - searchRadius, 16);
        int maxZ = Math.floorDiv(homePos.m_123343_() + searchRadius, 16);

        for (int cx = minX; cx <= maxX; cx++) {
            for (int cz = minZ; cz <= maxZ; cz++) {
                if (!level.m_7232_(cx, cz)) continue;
                LevelChunk chunk = level.m_6325_(cx, cz);

                for (Map.Entry<BlockPos, BlockEntity> entry : chunk.m_62954_().entrySet()) {
                    BlockPos pos = entry.getKey();
                    // The chunk walk is coarse, so each block entity is filtered again to a box of
                    // ±4 vertically and ±searchRadius horizontally around home.
                    if (pos.m_123342_() < homePos.m_123342_() - 4 || pos.m_123342_() > homePos.m_123342_() + 4) continue;
                    if (pos.m_123341_() < homePos.m_123341_() - searchRadius || pos.m_123341_() > homePos.m_123341_() + searchRadius) continue;
                    if (pos.m_123343_() < homePos.m_123343_() - searchRadius || pos.m_123343_() > homePos.m_123343_() + searchRadius) continue;

                    BlockEntity be = entry.getValue();
                    if (be instanceof Container container) {
                        if (be instanceof ChestBlockEntity && HushNestSavedData.get(level).isIllusoryChest(level.m_46472_(), pos)) {
                            continue;
                        }

                        // Slots are scanned in order, and the first mundane stack whose
                        // interaction event is not cancelled is the one taken.
                        for (int slot = 0; slot < container.m_6643_(); slot++) {
                            ItemStack stack = container.m_8020_(slot);
                            if (isMundane(stack)) {
                                BlockHitResult hitResult = new BlockHitResult(
                                        Vec3.m_82512_(pos),
                                        Direction.UP,
                                        pos,
                                        false
                                );

                                // 보호 플러그인 등이 상호작용을 막으면 훔치지 않는다
                                PlayerInteractEvent.RightClickBlock interactEvt = new PlayerInteractEvent.RightClickBlock(
                                        player,
                                        InteractionHand.MAIN_HAND,
                                        pos,
                                        hitResult);
                                // The event is posted as though the player right-clicked the top
                                // face of the container, so handlers that veto interactions can
                                // veto the theft. A cancelled event moves on to the next slot
                                // rather than the next container.
                                MinecraftForge.EVENT_BUS.post(interactEvt);
                                if (interactEvt.isCanceled()) {
                                    continue;
                                }

                                // Exactly one item is copied, including a copy of its tag when the
                                // stack has one. The container then loses one from that slot and
                                // is marked changed so the removal is saved.
                                ItemStack stolen = new ItemStack(stack.m_41720_(), 1);
                                if (stack.m_41782_()) {
                                    stolen.m_41751_(stack.m_41784_().m_6426_());
                                }

                                container.m_7407_(slot, 1);
                                be.m_6596_();

                                level.m_8767_(
                                        ModParticles.HUSH_DARKNESS.get(),
                                        pos.m_123341_() + 0.5, pos.m_123342_() + 1.0, pos.m_123343_() + 0.5,
                                        3, 0.2, 0.1, 0.2, 0.01
                                );

                                return stolen;
                            }
                        }
                    }
                }
            }
        }

        return ItemStack.f_41583_;
    }

    /**
     * A stack qualifies only when it is non-empty, has no positive m_41776_ value, is not armor
     * and has COMMON rarity. It must also either satisfy m_41472_ or have an m_41741_ above 1.
     */
    private static boolean isMundane(ItemStack stack) {
        if (stack.m_41619_()) return false;
        Item item = stack.m_41720_();
        if (stack.m_41776_() > 0) return false;
        if (item instanceof ArmorItem) return false;
        if (item.m_41460_(stack) != Rarity.COMMON) return false;
        return item.m_41472_() || stack.m_41741_() > 1;
    }

    /**
     * Checks whether a nest box can go at origin without any side effects. The first failing check
     * ends the test, so it stops early on bad terrain.
     */
    public static boolean canGenerate(ServerLevel level, BlockPos origin) {
        if (level.m_46472_().equals(Level.f_46430_)) return false;
        boolean isNether = level.m_46472_().equals(Level.f_46429_);
        // The Nether uses a fixed band from 36 to 108. Elsewhere the band runs from 8 above
        // m_141937_ up to 50.
        int minY = isNether ? 36 : level.m_141937_() + 8;
        int maxY = isNether ? 108 : 50;
        if (origin.m_123342_() < minY || origin.m_123342_() > maxY) return false;
        // The carved span reaches from 2 below to 3 above the origin, so both ends must stay
        // strictly inside the level's vertical limits.
        if (origin.m_123342_() - 2 <= level.m_141937_() || origin.m_123342_() + 3 >= level.m_151558_()) return false;

        AABB nestBox = new AABB(origin.m_123341_() - 4, origin.m_123342_() - 2, origin.m_123343_() - 4,
                origin.m_123341_() + 5, origin.m_123342_() + 4, origin.m_123343_() + 5);
        // The box covers the carved area and is inflated by 8. Any player within it who passes
        // both filter checks blocks generation.
        if (!level.m_6443_(Player.class, nestBox.m_82400_(8.0D), p -> !p.m_7500_() && !p.m_5833_()).isEmpty()) {
            return false;
        }

        // 동굴 재질이 아니면서 충돌 모양이 있는 블록이 나오면 바로 중단한다.
        int validBlocks = 0;
        for (int x = -4; x <= 4; x++) {
            for (int y = -2; y <= 3; y++) {
                for (int z = -4; z <= 4; z++) {
                    BlockPos pos = origin.m_7918_(x, y, z);
                    // Every one of the 486 box positions must pass the replace, fluid and material
                    // checks, or the whole origin is rejected.
                    if (!HushWorldSafety.canReplaceForRoom(level, pos)) return false;

                    BlockState state = level.m_8055_(pos);
                    if (!state.m_60819_().m_76178_()) return false;

                    if (!state.m_60795_() && !isSafeCaveMaterial(state) && !state.m_60812_(level, pos).m_83281_()) {
                        return false;
                    }
                    validBlocks++;
                }
            }
        }

        if (validBlocks < MIN_NATURAL_BLOCKS) return false;
        // The chest cell lies inside the box, but it is checked again on its own with the same
        // replace rule right before the chest is placed.
        BlockPos chestPreCheck = origin.m_7918_(0, -1, -2);
        return HushWorldSafety.canReplaceForRoom(level, chestPreCheck);
    }

    /**
     * Accepts blocks by tag membership or by direct identity against a fixed set of vanilla
     * blocks. Anything else that has a collision shape makes canGenerate reject the origin.
     */
    private static boolean isSafeCaveMaterial(BlockState state) {
        Block block = state.m_60734_();
        return state.m_204336_(BlockTags.f_13061_)
            || state.m_204336_(Tags.Blocks.ORES)
            || block == Blocks.f_50493_
            || block == Blocks.f_50546_
            || block == Blocks.f_49994_
            || block == Blocks.f_50129_
            || block == Blocks.f_152497_
            || block == Blocks.f_152537_
            || block == Blocks.f_152588_
            || block == Blocks.f_152544_
            || state.m_204336_(BlockTags.f_13062_)
            || block == Blocks.f_50135_
            || block == Blocks.f_50136_
            || block == Blocks.f_50451_
            || block == Blocks.f_50692_
            || block == Blocks.f_50259_;
    }

    private static boolean isInsideRoom(int x, int y, int z) {
        // Offsets outside the table box count as outside. This lets isShellBlock probe neighbours
        // past the edge without indexing out of bounds.
        if (x < -4 || x > 4 || y < -2 || y > 3 || z < -4 || z > 4) return false;
        return INSIDE_ROOM_TABLE[x + 4][y + 2][z + 4];
    }

    /**
     * A cell is shell when it is inside and at least one of its six face neighbours is outside.
     * Every inside cell at y = 3 is therefore shell, because its upper neighbour falls outside the
     * table.
     */
    private static boolean isShellBlock(int x, int y, int z) {
        if (!isInsideRoom(x, y, z)) return false;
        return !isInsideRoom(x + 1, y, z) || !isInsideRoom(x - 1, y, z)
                || !isInsideRoom(x, y + 1, z) || !isInsideRoom(x, y - 1, z)
                || !isInsideRoom(x, y, z + 1) || !isInsideRoom(x, y, z - 1);
    }

    /**
     * The skull, sign and item frame go on three cells adjacent to the chest. Each one is placed
     * only where HushWorldSafety allows it.
     */
    private static void placeVictimRemnants(ServerLevel level, BlockPos chestPos, RandomSource random) {
        HushVictimData data = HushVictimData.get(level);
        BlockPos skullPos = chestPos.m_7494_();
        BlockPos signPos = chestPos.m_122012_();
        BlockPos framePos = chestPos.m_122019_();

        // With no recorded victims, only a sign is placed, and the skull and frame are skipped.
        if (data.isEmpty()) {
            placeSign(level, signPos, List.of("", "You are", "the first.", ""));
            return;
        }

        List<HushVictimData.Victim> victims = data.getVictims();
        // One victim is drawn uniformly from the whole list, so repeat nests can name the same
        // player.
        HushVictimData.Victim victim = victims.get(random.m_188503_(victims.size()));

        HushWorldSafety.setBlockIfSafe(level, skullPos, Blocks.f_50316_.m_49966_(), 3);
        placeSign(level, signPos, List.of(victim.username(), "died to", "the dark.", ""));

        if (HushWorldSafety.canReplaceForRoom(level, framePos)) {
            ItemFrame frame = new ItemFrame(level, framePos, Direction.SOUTH);
            ItemStack held = new ItemStack(Items.f_42516_);
            // The frame item is renamed only when the recorded held item is neither blank nor
            // "air" (case-insensitive); otherwise the default name stays.
            if (!victim.heldItem().isBlank() && !victim.heldItem().equalsIgnoreCase("air")) {
                held.m_41714_(Component.m_237113_(victim.heldItem()));
            }
            frame.m_31789_(held, false);
            level.m_7967_(frame);
        }
    }

    /**
     * Writes at most four lines to the sign's m_277142_ side. The sign block entity only exists
     * once the block is set, so the text write follows a successful placement.
     */
    private static void placeSign(ServerLevel level, BlockPos pos, List<String> lines) {
        // The rotation property is set to 8 through trySetValue.
        BlockState signState = HushWorldSafety.trySetValue(Blocks.f_50095_.m_49966_(), StandingSignBlock.f_56987_, 8);
        if (!HushWorldSafety.setBlockIfSafe(level, pos, signState, 3)) return;
        if (!(level.m_7702_(pos) instanceof SignBlockEntity sign)) return;

        SignText text = sign.m_277142_();
        for (int i = 0; i < lines.size() && i < 4; i++) {
            text = text.m_276913_(i, Component.m_237113_(lines.get(i)));
        }
        sign.m_276956_(text, true);
        sign.m_6596_();
        // The block update sends the same state as old and new. This pushes the edited text to
        // clients without changing the block.
        level.m_7260_(pos, sign.m_58900_(), sign.m_58900_(), 3);
    }

    /**
     * Places a prop at pos when the current block there passes m_247087_. Otherwise it falls back
     * once to the m_7494_ neighbour, and only if that cell passes canReplaceForRoom. Failure at
     * both cells is silent.
     */
    private static void place(ServerLevel level, BlockPos pos, BlockState state) {
        if (level.m_8055_(pos).m_247087_()) {
            HushWorldSafety.setBlockIfSafe(level, pos, state, 3);
        } else if (HushWorldSafety.canReplaceForRoom(level, pos.m_7494_())) {
            HushWorldSafety.setBlockIfSafe(level, pos.m_7494_(), state, 3);
        }
    }

    /**
     * Builds a chain of rooms starting at origin. The primary room holds the chest and decides the
     * chest's lore and the final atmosphere. Later rooms are attached one after another through
     * their connectors.
     */
    public static boolean generateComplex(
            ServerLevel level,
            BlockPos origin,
            RandomSource random,
            @Nullable ServerPlayer nearestPlayer,
            @Nullable HushMemory.DirectorStage stage) {
        if (!HushConfig.canGenerateNests()) return false;
        if (!canGenerateComplex(level, origin)) return false;

        HushRoomBlueprint[] blueprints = {
            HushRoomBlueprint.crypt(),
            HushRoomBlueprint.grandHall(),
            HushRoomBlueprint.excavation(),
            HushRoomBlueprint.abyssal(),
            HushRoomBlueprint.shrineChamber(),
            HushRoomBlueprint.sunkenCrypt(),
            HushRoomBlueprint.steppedGrandHall(),
            HushRoomBlueprint.splitLevelChamber()
        };
        HushRoomBlueprint primary = blueprints[random.m_188503_(blueprints.length)];
        int subVariant = random.m_188503_(3);
        // roomCount is 2 to 4, but it counts attempts. Each skipped room still uses up a loop
        // step, so fewer rooms may appear.
        int roomCount = 2 + random.m_188503_(3);

        float illusoryChance = 0.10F;
        int stealRange = 20;
        if (stage != null) {
            switch (stage) {
                case PROBE -> illusoryChance = 0.12F;
                case MIMIC -> illusoryChance = 0.25F;
                case ISOLATE -> { illusoryChance = 0.15F; stealRange = 32; }
                case HUNT -> { illusoryChance = 0.20F; stealRange = 40; }
                default -> { }
            }
        }

        BlockPos chestPos = origin.m_7918_(0, -1, -2);
        // The chest cell's previous state is kept so it can be put back if the primary carve
        // places nothing.
        BlockState originalChestState = level.m_8055_(chestPos);
        BlockState chestState = HushWorldSafety.trySetValue(Blocks.f_50087_.m_49966_(), ChestBlock.f_51478_, Direction.SOUTH);
        if (!HushWorldSafety.setBlockIfSafe(level, chestPos, chestState, 3)) return false;

        // 주 방이 하나도 깎이지 않으면 상자를 원래 블록으로 되돌리고 실패로 처리한다.
        HushRoomBlueprint.CarveResult primaryResult = primary.carve(level, origin, random, null);
        // An empty carve means the primary room did not materialise, so the chest is reverted and
        // the whole complex reports failure.
        if (primaryResult.allPlaced().isEmpty()) {
            level.m_7731_(chestPos, originalChestState, 3);
            return false;
        }
        addArchitectureToRoom(level, origin, primary, random);
        decorateRoom(level, origin, primary, random);
        BlockPos primaryLandmarkPos = placeLandmark(level, origin, primary);

        HushRoomBlueprint currentBp = primary;
        BlockPos currentOrigin = origin;

        for (int i = 1; i < roomCount; i++) {
            // A blueprint with no south connector cannot be extended, which ends the chain early.
            HushRoomBlueprint.ConnectionPoint fromConn = currentBp.southConnector();
            if (fromConn == null) {
                break;
            }

            // Picks by the current room's mood, so a run of rooms tends to stay within one mood
            // family.
            HushRoomBlueprint nextBp = pickCompatibleBlueprint(blueprints, currentBp.roomMood(), random);
            HushRoomBlueprint.ConnectionPoint toConn = nextBp.northConnector();
            if (toConn == null) {
                continue;
            }

            int corridorGap = 3 + random.m_188503_(3);
            // The next origin puts its north connector at the current connector's x, corridorGap
            // blocks lower in z. For example, from (0, -6), to (1, 5) and a gap of 4 give an
            // offset of (-1, -15). The connectors then meet at z -6 and z -10, which is 4 apart.
            BlockPos nextOrigin = currentOrigin.m_7918_(fromConn.dx() - toConn.dx(), 0,
                    fromConn.dz() - corridorGap - toConn.dz());

            // Each follow-on origin gets the full canGenerate test, including the nearby-player
            // check, even though earlier rooms are already carved.
            if (!canGenerateComplex(level, nextOrigin)) {
                continue;
            }

            HushRoomBlueprint.CarveResult nextResult = nextBp.carve(level, nextOrigin, random, null);
            if (nextResult.allPlaced().isEmpty()) {
                continue;
            }

            addArchitectureToRoom(level, nextOrigin, nextBp, random);
            decorateRoom(level, nextOrigin, nextBp, random);
            placeLandmark(level, nextOrigin, nextBp);

            // The corridor is carved after the second room exists, between the two connector cells
            // at the shared y of both origins.
            BlockPos fromPos = currentOrigin.m_7918_(fromConn.dx(), 0, fromConn.dz());
            BlockPos toPos = nextOrigin.m_7918_(toConn.dx(), 0, toConn.dz());
            carveCorridor(level, fromPos, toPos, random);

            // The chain continues from the room just placed, so the next room hangs off this
            // room's south connector.
            currentBp = nextBp;
            currentOrigin = nextOrigin;
        }

        boolean isIllusory = HushConfig.mimicChestsEnabled() && random.m_188501_() < illusoryChance;
        if (isIllusory) {
            HushNestSavedData.get(level).addIllusoryChest(level.m_46472_(), chestPos);
            level.m_8767_(ModParticles.HUSH_DREAD_DRIP.get(), chestPos.m_123341_() + 0.5, chestPos.m_123342_() + 0.9, chestPos.m_123343_() + 0.5, 4, 0.1, 0.1, 0.1, 0.01);
            level.m_8767_(ModParticles.HUSH_DARKNESS.get(), chestPos.m_123341_() + 0.5, chestPos.m_123342_() + 0.9, chestPos.m_123343_() + 0.5, 6, 0.1, 0.1, 0.1, 0.01);
        } else if (level.m_7702_(chestPos) instanceof ChestBlockEntity chest) {
            // The lore variant comes from the primary room's style rather than from a random draw.
            populateNestChest(level, chest, loreVariantFor(primary.style()), subVariant, nearestPlayer, stealRange, random);
        }

        if (HushConfig.victimRemnantsEnabled()) {
            placeVictimRemnants(level, chestPos, random);
        }
        applyMoodAtmosphere(level, origin, primary.roomMood(), primaryLandmarkPos, random);

        return true;
    }

    /**
     * Moods are split into two families: these three and every other mood. sameMoodFamily treats
     * two moods as matching when both fall on the same side.
     */
    private static final Set<HushRoomBlueprint.RoomMood> SOMBER_MOODS = EnumSet.of(
            HushRoomBlueprint.RoomMood.FORGOTTEN,
            HushRoomBlueprint.RoomMood.DESPAIR,
            HushRoomBlueprint.RoomMood.ABANDONED
    );

    private static boolean sameMoodFamily(HushRoomBlueprint.RoomMood a, HushRoomBlueprint.RoomMood b) {
        return SOMBER_MOODS.contains(a) == SOMBER_MOODS.contains(b);
    }

    /**
     * Returns a random blueprint from the pool in 30% of calls, or whenever no blueprint shares
     * the family. Otherwise it picks uniformly among the blueprints in the same family. The
     * full-pool draw can still land on a matching blueprint.
     */
    private static HushRoomBlueprint pickCompatibleBlueprint(
            HushRoomBlueprint[] pool,
            HushRoomBlueprint.RoomMood primaryMood,
            RandomSource random
    ) {
        // 같은 감정 계열의 방을 우선 고르고, 30% 확률로는 전체 풀에서 고른다.
        List<HushRoomBlueprint> compatible = new ArrayList<>();
        for (HushRoomBlueprint bp : pool) {
            if (sameMoodFamily(bp.roomMood(), primaryMood)) {
                compatible.add(bp);
            }
        }

        if (compatible.isEmpty() || random.m_188501_() < 0.30F) {
            return pool[random.m_188503_(pool.length)];
        }

        return compatible.get(random.m_188503_(compatible.size()));
    }

    /**
     * Carves a 3-high straight line at from's y. Each step is interpolated with integer division,
     * which truncates toward zero. For example, dx 3 and dz -5 give 5 steps, and x advances 0, 0,
     * 1, 1, 2, 3.
     */
    private static void carveCorridor(ServerLevel level, BlockPos from, BlockPos to, RandomSource random) {
        int dx = to.m_123341_() - from.m_123341_();
        int dz = to.m_123343_() - from.m_123343_();
        int steps = Math.max(Math.abs(dx), Math.abs(dz));
        // Identical endpoints carve nothing.
        if (steps == 0) return;

        int mid = steps / 2;

        for (int i = 0; i <= steps; i++) {
            int x = from.m_123341_() + (dx * i / steps);
            int z = from.m_123343_() + (dz * i / steps);
            BlockPos p = new BlockPos(x, from.m_123342_(), z);

            for (int dy = -1; dy <= 1; dy++) {
                BlockPos corridor = p.m_7918_(0, dy, 0);
                if (!HushWorldSafety.canReplaceForRoom(level, corridor)) continue;

                // Every even step gets a floor block, chosen 40/60 between two materials. Odd
                // steps and the upper two cells get the fill block.
                if (dy == -1 && i % 2 == 0) {
                    BlockState floorState = random.m_188501_() < 0.4F
                            ? Blocks.f_152551_.m_49966_()
                            : Blocks.f_152559_.m_49966_();
                    HushWorldSafety.setBlockIfSafe(level, corridor, floorState, 3);
                } else {
                    HushWorldSafety.setBlockIfSafe(level, corridor, Blocks.f_50627_.m_49966_(), 3);
                }

                // A 25% roll can overwrite the top cell again, after the fill block is already in
                // place.
                if (dy == 1 && random.m_188501_() < 0.25F) {
                    HushWorldSafety.setBlockIfSafe(level, corridor, Blocks.f_50033_.m_49966_(), 3);
                }
            }

            // Corridors of 3 or more steps get one arch at the midpoint, raised by one. The arch
            // axis is Z for mainly x-direction corridors and X otherwise.
            if (i == mid && steps >= 3) {
                BlockPos archPos = p.m_6630_(1);
                HushArchitectureBuilder.addArches(level, archPos,
                        Math.abs(dx) > Math.abs(dz) ? Direction.Axis.Z : Direction.Axis.X,
                        3, 2, Blocks.f_50000_.m_49966_(), random);
            }
        }
    }

    /**
     * Same as canGenerate, with the nest config gate checked first.
     */
    public static boolean canGenerateComplex(ServerLevel level, BlockPos origin) {
        if (!HushConfig.canGenerateNests()) return false;
        return canGenerate(level, origin);
    }

    private static void addArchitectureToRoom(
            ServerLevel level,
            BlockPos origin,
            HushRoomBlueprint blueprint,
            RandomSource random
    ) {
        // The wall and accent materials are rolled once per room, so every feature in a room
        // shares them.
        BlockState wallMat = blueprint.wallMaterials().roll(random);
        BlockState accentMat = blueprint.ceilingMaterials().roll(random);
        int rx = blueprint.radiusX();
        int rz = blueprint.radiusZ();
        int ry = blueprint.radiusY();

        switch (blueprint.style()) {
            case GRAND_HALL, STEPPED_HALL -> {
                HushArchitectureBuilder.addArches(level, origin, Direction.Axis.X, Math.min(rx, rz), ry - 1, wallMat, random);
                // The platform is anchored relative to the far z edge (rz - 3) with a footprint of
                // 5 by 2 at height 1.
                HushArchitectureBuilder.addRaisedPlatform(level, origin.m_7918_(-2, -1, rz - 3), 5, 2, 1,
                        blueprint.floorMaterials().roll(random), wallMat, random);
                HushArchitectureBuilder.addFrieze(level, origin, rx - 1, rz - 1, ry - 2, accentMat, random);
                HushArchitectureBuilder.addFloorPattern(level, origin, rx - 1, rz - 1, accentMat, wallMat, random);
                HushArchitectureBuilder.addWindowFrame(level, origin.m_7918_(rx - 1, 1, 0), Direction.EAST, 3, 3, accentMat, random);
                HushArchitectureBuilder.addWindowFrame(level, origin.m_7918_(-(rx - 1), 1, 0), Direction.WEST, 3, 3, accentMat, random);
                HushArchitectureBuilder.addCeilingLantern(level, origin.m_7918_(0, ry - 1, 0), random);
            }
            case SHRINE_CHAMBER -> {
                for (Direction side : Direction.Plane.HORIZONTAL) {
                    // One alcove per horizontal side, inset two blocks from each radius along that
                    // side's axis.
                    HushArchitectureBuilder.addAlcoves(level, origin.m_7918_(side.m_122429_() * (rx - 2), 0, side.m_122431_() * (rz - 2)),
                            side, 1, wallMat, accentMat, random);
                }
                HushArchitectureBuilder.addRaisedPlatform(level, origin.m_7918_(-1, -1, -1), 3, 3, 1, accentMat, wallMat, random);
                HushArchitectureBuilder.addCeilingLantern(level, origin.m_7918_(0, ry - 1, 0), random);
            }
            case EXCAVATION, COLLAPSED_SHAFT -> {
                HushArchitectureBuilder.addStaircase(level, origin.m_7918_(-1, -ry + 1, -(rz - 2)), Direction.SOUTH,
                        Math.max(1, Math.min(3, ry - 1)), wallMat, random);
                HushArchitectureBuilder.addOrganicColumns(level, origin, rx - 2, rz - 2, ry - 1, wallMat, 4 + random.m_188503_(3), random);
                HushArchitectureBuilder.addHangingChain(level, origin.m_7918_(0, ry - 1, 0), 2,
                        HushWorldSafety.trySetValue(Blocks.f_50682_.m_49966_(), LanternBlock.f_153459_, true), random);
            }
            case ABYSSAL, OBSIDIAN_HOLLOW -> {
                HushArchitectureBuilder.addStalactites(level, origin.m_7918_(0, ry - 1, 0), Math.min(rx, rz) / 2, wallMat, random);
                HushArchitectureBuilder.addStalagmites(level, origin.m_7918_(0, -1, 0), Math.min(rx, rz) / 2, wallMat, random);
                HushArchitectureBuilder.addOrganicColumns(level, origin, rx - 2, rz - 2, ry - 1, wallMat, 3 + random.m_188503_(3), random);
                HushArchitectureBuilder.addHangingChain(level, origin.m_7918_(0, ry - 1, 0), 2, Blocks.f_50184_.m_49966_(), random);
            }
            default -> {
                HushArchitectureBuilder.addColumns(level, origin, rx - 2, rz - 2, ry, wallMat, random);
                HushArchitectureBuilder.addFrieze(level, origin, rx - 1, rz - 1, ry - 2, accentMat, random);
                HushArchitectureBuilder.addCeilingLantern(level, origin.m_7918_(0, ry - 1, 0), random);
                // SPLIT_LEVEL always gets railings. Other styles in this branch get a pillar
                // cluster 40% of the time.
                if (blueprint.style() == HushRoomBlueprint.RoomStyle.SPLIT_LEVEL) {
                    HushArchitectureBuilder.addMezzanineRailings(level, origin, rx, rz, 1, Blocks.f_50183_.m_49966_(), random);
                } else if (random.m_188501_() < 0.4F) {
                    HushArchitectureBuilder.addPillarCluster(level, origin, 3, Math.min(rx, rz) / 2, wallMat, random);
                }
            }
        }

        // About a third of rooms get one wall sconce on a random horizontal side. It is inset two
        // blocks from the radius and raised one.
        if (random.m_188501_() < 0.35F) {
            Direction side = Direction.Plane.HORIZONTAL.m_235690_(random);
            BlockPos sconceAnchor = origin.m_7918_(side.m_122429_() * (rx - 2), 1, side.m_122431_() * (rz - 2));
            HushArchitectureBuilder.addWallSconce(level, sconceAnchor, side, random);
        }
    }

    /**
     * Pairs the position and state of a room's landmark block so they are chosen together before
     * placement.
     */
    private record LandmarkPlacement(BlockPos pos, BlockState state) {}

    /**
     * Maps room style to one landmark block, with its facing and offset. Styles not listed fall
     * through to the default.
     */
    private static LandmarkPlacement resolveLandmark(BlockPos origin, HushRoomBlueprint blueprint) {
        int rz = blueprint.radiusZ();
        return switch (blueprint.style()) {
            case GRAND_HALL, STEPPED_HALL -> new LandmarkPlacement(origin.m_7918_(0, 1, rz - 3),
                    HushWorldSafety.trySetValue(ModBlocks.HUSH_RELIQUARY_WINDOW.get().m_49966_(), HushRotatableLandmarkBlock.FACING, Direction.NORTH));
            case SHRINE_CHAMBER -> new LandmarkPlacement(origin.m_7918_(0, 1, 0),
                    HushWorldSafety.trySetValue(ModBlocks.HUSH_RITUAL_IDOL.get().m_49966_(), HushRotatableLandmarkBlock.FACING, Direction.SOUTH));
            case EXCAVATION, COLLAPSED_SHAFT -> new LandmarkPlacement(origin.m_7918_(0, -1, rz - 3),
                    HushWorldSafety.trySetValue(ModBlocks.HUSH_ANCHOR_RIG.get().m_49966_(), HushRotatableLandmarkBlock.FACING, Direction.NORTH));
            case ABYSSAL, OBSIDIAN_HOLLOW -> new LandmarkPlacement(origin.m_7918_(0, 1, 0),
                    HushWorldSafety.trySetValue(ModBlocks.HUSH_VOID_SHARD.get().m_49966_(), HushRotatableLandmarkBlock.FACING, Direction.SOUTH));
            default -> new LandmarkPlacement(origin.m_7918_(0, -1, 0),
                    HushWorldSafety.trySetValue(ModBlocks.HUSH_SARCOPHAGUS.get().m_49966_(), HushRotatableLandmarkBlock.FACING, Direction.SOUTH));
        };
    }

    /**
     * Returns the cell where the landmark was actually placed, trying the target and then its
     * m_7494_ neighbour, or null if both fail. Only a placed landmark gets stairs on its four
     * horizontal sides one level down and a spotlight. The stair materials and spotlight draw from
     * the level's own random source, not the generation random.
     */
    @Nullable
    private static BlockPos placeLandmark(ServerLevel level, BlockPos origin, HushRoomBlueprint blueprint) {
        LandmarkPlacement landmark = resolveLandmark(origin, blueprint);
        BlockPos placedPos = null;
        if (HushWorldSafety.setBlockIfSafe(level, landmark.pos(), landmark.state(), 3)) {
            placedPos = landmark.pos();
        } else {
            BlockPos fallback = landmark.pos().m_7494_();
            if (HushWorldSafety.setBlockIfSafe(level, fallback, landmark.state(), 3)) {
                placedPos = fallback;
            }
        }

        if (placedPos != null) {
            for (Direction dir : Direction.Plane.HORIZONTAL) {
                BlockPos stepPos = placedPos.m_121945_(dir).m_7495_();
                if (HushWorldSafety.canReplaceForRoom(level, stepPos)) {
                    BlockState stair = HushArchitectureBuilder.getStairState(blueprint.floorMaterials().roll(level.f_46441_), dir, Half.BOTTOM);
                    HushWorldSafety.setBlockIfSafe(level, stepPos, stair, 3);
                }
            }
            HushArchitectureBuilder.addLandmarkSpotlight(level, placedPos, level.f_46441_);
        }

        return placedPos;
    }

    /**
     * Each slot in the blueprint is filled with a 70% chance, and the scene type depends on the
     * room's mood and the slot's plane.
     */
    private static void decorateRoom(
            ServerLevel level,
            BlockPos origin,
            HushRoomBlueprint blueprint,
            RandomSource random
    ) {
        for (HushRoomBlueprint.DecorationSlot slot : blueprint.decorationSlots()) {
            if (random.m_188501_() < 0.7F) {
                BlockPos basePos = origin.m_7918_(slot.dx(), slot.dy(), slot.dz());
                BlockPos decorPos = adjustForPlane(basePos, slot.plane(), blueprint);
                HushSceneDecorator.SceneType scene = HushSceneDecorator.randomScene(random, blueprint.roomMood(), slot.plane());
                HushSceneDecorator.decorate(level, decorPos, random, scene);
            }
        }
    }

    /**
     * CEILING slots rise by radiusY - 2, but at least 1; for example radiusY 3 gives 1 and radiusY
     * 6 gives 4. Wall slots move one block through the matching BlockPos method, and FLOOR slots
     * stay put.
     */
    private static BlockPos adjustForPlane(
            BlockPos pos,
            HushRoomBlueprint.DecorationSlot.DecorationPlane plane,
            HushRoomBlueprint blueprint
    ) {
        return switch (plane) {
            case CEILING -> pos.m_6630_(Math.max(1, blueprint.radiusY() - 2));
            case WALL_NORTH -> pos.m_122013_(1);
            case WALL_SOUTH -> pos.m_122020_(1);
            case WALL_EAST -> pos.m_122030_(1);
            case WALL_WEST -> pos.m_122025_(1);
            case FLOOR -> pos;
        };
    }

    /**
     * The switch covers every ParticleType constant with no default, so adding a constant requires
     * a case here.
     */
    private static ParticleOptions particleFor(HushRoomBlueprint.ParticleType type) {
        return switch (type) {
            case SWIRL -> ParticleTypes.f_123760_;
            case ASH -> ParticleTypes.f_123783_;
            case SOUL_FIRE -> ParticleTypes.f_123745_;
            case SPORE -> ParticleTypes.f_175833_;
            case TENDON -> ParticleTypes.f_123786_;
        };
    }

    /**
     * Emits 30 single particles in a box of ±3 on x and z and from -1 to +2 on y around origin. It
     * then tries round(ambientLight × 6) light placements on the floor row below origin. For
     * example, 0.5 gives 3 attempts and 0.25 gives round(1.5) = 2.
     */
    private static void applyMoodAtmosphere(
            ServerLevel level,
            BlockPos origin,
            HushRoomBlueprint.RoomMood mood,
            @Nullable BlockPos avoidPos,
            RandomSource random
    ) {
        ParticleOptions particle = particleFor(mood.particles());
        for (int i = 0; i < 30; i++) {
            double px = origin.m_123341_() + (random.m_188500_() * 6 - 3);
            double py = origin.m_123342_() + (random.m_188500_() * 3 - 1);
            double pz = origin.m_123343_() + (random.m_188500_() * 6 - 3);
            level.m_8767_(particle, px, py, pz, 1, 0.0, 0.03, 0.0, 0.01);
        }

        // 랜드마크 위치는 피해서 바닥 주변에 광원을 놓는다
        int lightSources = Math.round(mood.ambientLight() * 6.0F);
        for (int i = 0; i < lightSources; i++) {
            // Offsets of -2 to 2 can repeat, so several attempts may hit the same cell. Only an
            // exact match with avoidPos is skipped.
            BlockPos lightPos = origin.m_7918_(random.m_188503_(5) - 2, -1, random.m_188503_(5) - 2);
            if (avoidPos != null && lightPos.equals(avoidPos)) continue;
            if (HushWorldSafety.canReplaceForRoom(level, lightPos)) {
                HushWorldSafety.setBlockIfSafe(level, lightPos, Blocks.f_50682_.m_49966_(), 3);
            }
        }
    }

    /**
     * Variant 0 maps to SACRIFICIAL, 1 to ABANDONED, and any other value to PRIMORDIAL.
     */
    private static HushRoomBlueprint.RoomMood moodForVariant(int variant) {
        return switch (variant) {
            case 0 -> HushRoomBlueprint.RoomMood.SACRIFICIAL;
            case 1 -> HushRoomBlueprint.RoomMood.ABANDONED;
            default -> HushRoomBlueprint.RoomMood.PRIMORDIAL;
        };
    }

    /**
     * Turns a blueprint style into one of the three lore-book variants that the simple nest uses.
     */
    private static int loreVariantFor(HushRoomBlueprint.RoomStyle style) {
        return switch (style) {
            case CRYPT, SUNKEN_CRYPT, BONE_CELL -> 0;
            case EXCAVATION, COLLAPSED_SHAFT -> 1;
            case GRAND_HALL, STEPPED_HALL, SHRINE_CHAMBER, ABYSSAL, OBSIDIAN_HOLLOW, SPLIT_LEVEL -> 2;
        };
    }

    /**
     * Flags the chest as a nest, builds the item list, then writes each item into a shuffled slot.
     * Items beyond the number of slots are dropped.
     */
    private static void populateNestChest(
            ServerLevel level,
            ChestBlockEntity chest,
            int loreVariant,
            int subVariant,
            @Nullable ServerPlayer nearestPlayer,
            int stealRange,
            RandomSource random
    ) {
        chest.getPersistentData().m_128379_("IsHushNest", true);

        List<ItemStack> itemsToPlace = new ArrayList<>();
        // The base stack count is 2 plus a draw below 7, so 2 to 8.
        itemsToPlace.add(new ItemStack(Items.f_42500_, 2 + random.m_188503_(7)));

        if (random.m_188501_() < 0.25F) {
            itemsToPlace.add(new ItemStack(Items.f_220224_));
        }

        if (random.m_188501_() < 0.15F) {
            itemsToPlace.add(new ItemStack(ModItems.SPIRIT_LENS.get()));
        }

        if (random.m_188501_() < 0.20F) {
            itemsToPlace.add(ModItems.createRandomCursedPage(random));
        }

        if (random.m_188501_() < 0.30F) {
            itemsToPlace.add(HushLootUtils.getNextSequentialCassette(nearestPlayer, random));
        }

        // The chance rises from 60% to 85% when the nearest player has cassettes but no cassette
        // player.
        float playerChance = 0.6F;
        if (nearestPlayer != null && HushLootUtils.hasCassettes(nearestPlayer) && !HushLootUtils.hasCassettePlayer(nearestPlayer)) {
            playerChance = 0.85F;
        }
        if (random.m_188501_() < playerChance) {
            itemsToPlace.add(new ItemStack(ModBlocks.CASSETTE_PLAYER.get()));
        }

        itemsToPlace.add(createLoreBook(loreVariant, subVariant));

        if (nearestPlayer != null) {
            ItemStack stolen = stealMundaneItem(level, nearestPlayer, stealRange);
            if (!stolen.m_41619_()) {
                // Stolen items carry StolenByHush in their tag, so they can be told apart from
                // generated loot.
                stolen.m_41784_().m_128379_("StolenByHush", true);
                itemsToPlace.add(stolen);
            }
        }

        List<Integer> availableSlots = new ArrayList<>();
        for (int slot = 0; slot < chest.m_6643_(); slot++) {
            availableSlots.add(slot);
        }
        // The shuffle uses a java.util.Random seeded from the generation random, so slot order
        // follows the same random sequence as the rest of the nest.
        Collections.shuffle(availableSlots, new Random(random.m_188505_()));

        for (int i = 0; i < itemsToPlace.size() && i < availableSlots.size(); i++) {
            chest.m_6836_(availableSlots.get(i), itemsToPlace.get(i));
        }
    }

    /**
     * Returns false and drops nothing when the placement is refused. The drop test uses the state
     * passed in, because the world already holds the replacement by this point.
     */
    private static boolean setBlockAndDropDecoration(ServerLevel level, BlockPos pos, BlockState replacement, BlockState existing) {
        if (!HushWorldSafety.setBlockIfSafe(level, pos, replacement, 3)) {
            return false;
        }
        // 충돌 모양이 없는 장식 블록이었다면 아이템으로 떨어뜨린다
        if (!existing.m_60795_() && existing.m_60812_(level, pos).m_83281_()) {
            // One item per removed block. Blocks whose item form is an empty stack spawn nothing,
            // and the drop appears at the block's centre.
            ItemStack drop = new ItemStack(existing.m_60734_().m_5456_());
            if (!drop.m_41619_()) {
                level.m_7967_(new ItemEntity(level, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, drop));
            }
        }
        return true;
    }
}
