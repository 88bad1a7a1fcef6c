/*
 * Answers visibility questions: whether a straight segment is free of sight-blocking blocks,
 * whether a target lies inside a viewing cone, how far a target can be seen, and whether two
 * points are split by a solid layer. The line-of-sight and ceiling tests both go through
 * isSegmentBlocked, which walks the blocks along a ray and asks blocksSight about each one. Every
 * member is static, and the only shared data are constant tags and a constant block set.
 */
package com.selranor.thehush.entity;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class HushPerception {
    private static final TagKey<Block> FORGE_GLASS_TAG
        = BlockTags.create(ResourceLocation.m_135820_("forge:glass"));
    private static final TagKey<Block> FORGE_GLASS_PANES_TAG
        = BlockTags.create(ResourceLocation.m_135820_("forge:glass_panes"));
    private static final TagKey<Block> FORGE_FENCES_TAG
        = BlockTags.create(ResourceLocation.m_135820_("forge:fences"));
    private static final TagKey<Block> FORGE_FENCE_GATES_TAG
        = BlockTags.create(ResourceLocation.m_135820_("forge:fence_gates"));
    // Explizite Blockliste für Blöcke, die die Sicht nicht blockieren
    private static final Set<Block> SEE_THROUGH_BLOCKS = Set.of(
        Blocks.f_50183_, Blocks.f_50184_, Blocks.f_220856_, Blocks.f_152475_
    );

    private HushPerception() {}

    public static boolean hasClearSight(Level level, Vec3 from, Vec3 to) {
        return !isSegmentBlocked(level, from, to);
    }

    public static boolean hasClearSight(Level level, Vec3 from,
                                        double targetX, double targetY, double targetZ) {
        return !isSegmentBlocked(level, from.f_82479_, from.f_82480_, from.f_82481_,
                                 targetX, targetY, targetZ);
    }

    /**
     * Both vectors are normalized, so the look vector need not be unit length. The dot product is
     * compared with the cosine of half the field of view, so for 90 degrees the minimum is cos 45°
     * ≈ 0.707. Points closer than 0.01 blocks count as visible, which also avoids normalizing a
     * zero vector.
     */
    public static boolean isWithinFovCone(Vec3 observerEye, Vec3 observerLook,
                                          Vec3 targetEye, double fovDegrees) {
        Vec3 toTarget = targetEye.m_82546_(observerEye);
        double distSq = toTarget.m_82556_();
        if (distSq < 0.0001D) {
            return true;
        }
        Vec3 dir = toTarget.m_82541_();
        double dot = observerLook.m_82541_().m_82526_(dir);
        double minDot = Math.cos(Math.toRadians(fovDegrees * 0.5D));
        return dot >= minDot;
    }

    /**
     * A null target or level returns the base distance without the 4-block floor. Otherwise,
     * unless a player holds a light item, light below 5 scales the distance by 0.5 + light/10.
     * Then the first flag scales it by 0.65, or else the second by 1.25. Example: base 32, light
     * 2, first flag set gives 32 × 0.7 × 0.65 = 14.56.
     */
    public static double getMaxVisualDetectionDistance(Level level,
                                                       Entity target,
                                                       double baseMaxDist) {
        if (target == null || level == null) {
            return baseMaxDist;
        }
        // When the two positions match, the entity's own block position is sampled; otherwise the
        // block containing the first position is used.
        BlockPos pos = target.m_146892_().equals(target.m_20182_())
            ? target.m_20183_() : BlockPos.m_274446_(target.m_146892_());
        int light = level.m_46803_(pos);
        double dist = baseMaxDist;
        // Halte Item in der Hand?
        boolean hasLight = false;
        if (target instanceof Player player) {
            hasLight = isHoldingLightItem(player);
        }
        if (!hasLight && light < 5) {
            dist *= 0.5D + (light / 10.0D);
        }
        if (target.m_6047_()) {
            dist *= 0.65D;
        } else if (target.m_20142_()) {
            dist *= 1.25D;
        }
        return Math.max(4.0D, dist);
    }

    // Prüft, ob der Spieler in einer der Hände eine Lichtquelle hält
    public static boolean isHoldingLightItem(Player player) {
        ItemStack main = player.m_21205_();
        ItemStack off = player.m_21206_();
        return isLightItem(main) || isLightItem(off);
    }

    private static final TagKey<Item> FORGE_TORCHES_ITEM
        = ItemTags.create(ResourceLocation.m_135820_("forge:torches"));
    private static final TagKey<Item> FORGE_LANTERNS_ITEM
        = ItemTags.create(ResourceLocation.m_135820_("forge:lanterns"));

    /**
     * An empty stack never counts. Any other stack counts if it is one of four fixed items or is
     * in any of three item tags.
     */
    private static boolean isLightItem(ItemStack stack) {
        if (stack.m_41619_()) {
            return false;
        }
        Item item = stack.m_41720_();
        return item == Items.f_42000_
            || item == Items.f_42053_
            || item == Items.f_42778_
            || item == Items.f_42779_
            || stack.m_204117_(FORGE_TORCHES_ITEM)
            || stack.m_204117_(FORGE_LANTERNS_ITEM)
            || stack.m_204117_(ItemTags.f_144319_);
    }

    public static boolean isSeparatedBySolidCeiling(Level level,
                                                     Entity entityA,
                                                     Entity entityB) {
        // Null entities are never treated as separated. A HushEntity's sightHelper decides when
        // either entity is one, and entityA is checked first, so when both are HushEntity
        // instances entityA's helper wins.
        if (entityA == null || entityB == null) {
            return false;
        }
        // Wenn wir einen HushEntity dabei haben, nutzen wir seinen sightHelper
        if (entityA instanceof HushEntity hush) {
            return hush.sightHelper.isSeparatedByCeiling(entityB);
        }
        if (entityB instanceof HushEntity hush) {
            return hush.sightHelper.isSeparatedByCeiling(entityA);
        }
        return isSeparatedBySolidCeiling(level, entityA.m_20182_(), entityB.m_20182_());
    }

    /**
     * Nine vertical segments are cast at integer x/z offsets from −1 to 1 around the lower point.
     * For bottom y 64 and top y 70 each runs from 65.5 to 69.5. With a gap of exactly 2 the
     * segments have zero length, isSegmentBlocked reports them clear, and the result is false.
     */
    public static boolean isSeparatedBySolidCeiling(Level level, Vec3 from, Vec3 to) {
        // Wenn der Höhenunterschied zu gering ist, ist keine Trennung nötig
        if (Math.abs(from.f_82480_ - to.f_82480_) < 2.0D) return false;
        
        // Automatisch top/bottom bestimmen
        Vec3 top = from.f_82480_ > to.f_82480_ ? from : to;
        Vec3 bottom = from.f_82480_ > to.f_82480_ ? to : from;
        
        // Wir prüfen ein 3x3 Raster
        int bx = (int)Math.floor(bottom.f_82479_);
        int bz = (int)Math.floor(bottom.f_82481_);
        
        for (int ox = -1; ox <= 1; ox++) {
            for (int oz = -1; oz <= 1; oz++) {
                // Startpunkt: 1.5 Blöcke über dem Unteren
                // Endpunkt: 0.5 Blöcke unter dem Oberen
                if (!isSegmentBlocked(level, bx + ox, bottom.f_82480_ + 1.5D, bz + oz, 
                                     bx + ox, top.f_82480_ - 0.5D, bz + oz)) {
                    return false; // Mindestens eine freie vertikale Bahn gefunden (z.B. ein Schacht/Tunnel)
                }
            }
        }
        
        // Nur wenn ALLE 9 vertikalen Bahnen im 3x3m Bereich blockiert sind,
        // gehen wir von einer soliden Decke aus.
        return true;
    }

    /**
     * A zero-length segment is reported clear. The lambda runs for each block position along the
     * ray: TRUE stops the walk as blocked, null continues, and the fallback yields FALSE when the
     * ray ends without a hit. Positions that fail the level's m_46749_ check count as blocking.
     */
    private static boolean isSegmentBlocked(Level level, Vec3 start, Vec3 end) {
        double dx = end.f_82479_ - start.f_82479_;
        double dy = end.f_82480_ - start.f_82480_;
        double dz = end.f_82481_ - start.f_82481_;
        double distSq = dx * dx + dy * dy + dz * dz;
        if (distSq < 0.000001D) {
            return false;
        }
        double distance = Math.sqrt(distSq);
        Vec3 rayEnd = end;
        if (distance > 512.0D) {
            // Begrenzung auf 512 Blöcke
            double scale = Math.min(512.0D, distance) / distance;
            rayEnd = new Vec3(
                start.f_82479_ + dx * scale,
                start.f_82480_ + dy * scale,
                start.f_82481_ + dz * scale
            );
        }
        Boolean result = BlockGetter.m_151361_(
            start,
            rayEnd,
            level,
            (contextLevel, pos) -> {
                if (!contextLevel.m_46749_(pos)) {
                    return Boolean.TRUE;
                }
                BlockState state = contextLevel.m_8055_(pos);
                if (blocksSight(contextLevel, pos, state)) {
                    return Boolean.TRUE;
                }
                return null;
            },
            ctx -> Boolean.FALSE
        );
        return result != null && result.booleanValue();
    }

    private static boolean isSegmentBlocked(Level level, double sx, double sy, double sz,
                                            double tx, double ty, double tz) {
        return isSegmentBlocked(level, new Vec3(sx, sy, sz), new Vec3(tx, ty, tz));
    }

    /**
     * The first matching check decides. States passing m_60795_ never block, then the two fluid
     * tags are checked, then the m_60812_ shape test, then the tag and set exemptions, then doors
     * and trapdoors by their property, and finally the state's m_60815_ result.
     */
    private static boolean blocksSight(Level level, BlockPos pos, BlockState state) {
        if (state.m_60795_()) {
            return false;
        }
        // For the first fluid tag the answer is the fluid's m_76170_ value, while the second fluid
        // tag always blocks.
        if (state.m_60819_().m_205070_(FluidTags.f_13131_)) {
            return state.m_60819_().m_76170_();
        }
        if (state.m_60819_().m_205070_(FluidTags.f_13132_)) {
            return true;
        }
        if (state.m_60812_(level, pos).m_83281_()) {
            return false;
        }
        // forge: Tags für Glas und Glasscheiben
        if (state.m_204336_(FORGE_GLASS_TAG) || state.m_204336_(FORGE_GLASS_PANES_TAG)) {
            return false;
        }
        if (state.m_204336_(BlockTags.f_13035_)) {
            return false;
        }
        Block block = state.m_60734_();
        if (SEE_THROUGH_BLOCKS.contains(block) || state.m_204336_(FORGE_FENCES_TAG) 
            || state.m_204336_(FORGE_FENCE_GATES_TAG)) {
            return false;
        }
        if (state.m_204336_(BlockTags.f_13039_) || state.m_204336_(BlockTags.f_13055_)) {
            return false;
        }
        // Door and trapdoor tags return the negated property value, so those blocks block sight
        // only while it is false.
        if (state.m_204336_(BlockTags.f_13103_)) {
            return !state.m_61143_(DoorBlock.f_52727_);
        }
        if (state.m_204336_(BlockTags.f_13036_)) {
            return !state.m_61143_(TrapDoorBlock.f_57514_);
        }
        return state.m_60815_();
    }
}
