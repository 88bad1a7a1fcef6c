package com.selranor.thehush.entity.ai.movement;

import com.selranor.thehush.entity.HushEntity;
import com.selranor.thehush.system.HushWardRegistry;
import com.selranor.thehush.util.HushPathfindingLearningModel;

import it.unimi.dsi.fastutil.longs.Long2BooleanOpenHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.PathNavigationRegion;
import net.minecraft.world.level.block.CarpetBlock;
import net.minecraft.world.level.block.MagmaBlock;
import net.minecraft.world.level.block.PowderSnowBlock;
import net.minecraft.world.level.block.SweetBerryBushBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Walk node evaluator with Hush-specific penalties on top of the ward-zone blocker:
 *
 * <ol>
 *   <li><b>Pitfall detection</b> — open trapdoors and carpets over air, and drops that are
 *       too deep or end in a hazard, are marked {@link BlockPathTypes#BLOCKED}.</li>
 *   <li><b>Crawlspace mapping</b> — nodes with a solid block above a clear space over a solid
 *       floor keep their base type and skip the light and line-of-sight penalties.</li>
 *   <li><b>Light-zone aversion</b> — outside HUNTING/ENRAGED/RETREATING, lit nodes (light {@code > 3},
 *       doors excepted) and hot light zones get {@link BlockPathTypes#DANGER_OTHER}.</li>
 *   <li><b>Line-of-sight avoidance</b> — nodes inside the target's view cone that are visible
 *       from the target's eyes get {@link BlockPathTypes#DANGER_OTHER}, using a cached
 *       {@code ClipContext} raycast.</li>
 * </ol>
 *
 * Caches are cleared once per game tick in {@code prepare()} and when pathfinding is done.
 */
public class HushNodeEvaluator extends WalkNodeEvaluator {

    /**
     * Cache: packed {@link BlockPos} → true when the ray from the target's eye to this
     * node is unobstructed. Cleared when the target changes or a new tick starts.
     */
    private final Long2BooleanOpenHashMap losCache = new Long2BooleanOpenHashMap();

    /**
     * Cache: packed {@link BlockPos} → true when the node is an unsafe floor or drop.
     * Prevents expensive block lookups for every node.
     */
    private final Long2BooleanOpenHashMap pitfallCache = new Long2BooleanOpenHashMap();

    /** Mutable scratch pos reused for block lookups to avoid per-call allocation. */
    private final BlockPos.MutableBlockPos scratch = new BlockPos.MutableBlockPos();

    /**
     * Read only while hasTargetContext is true.
     */
    private Player  cachedStalkTarget;
    private Vec3    cachedTargetEyePos;
    private Vec3    cachedTargetLook;
    private boolean hasTargetContext;

    /** Game time at which the caches were last cleared. */
    private long cacheGameTime = -1L;

    /**
     * Called before a pathfind; resets per-tick caches and snapshots the target.
     */
    @Override
    public void m_6028_(PathNavigationRegion level, Mob mob) {
        super.m_6028_(level, mob);

        // ── Cache invalidation ────────────────────────────────────────────────
        // Clear the caches once per game tick.
        long gameTime = mob.m_9236_().m_46467_();
        // Keyed by game time, so several path searches in the same tick share cached results.
        if (gameTime != cacheGameTime) {
            losCache.clear();
            pitfallCache.clear();
            cacheGameTime = gameTime;
        }

        // ── Stalk target context ──────────────────────────────────────────────
        if (mob instanceof HushEntity hush) {
            // A player attack target wins over the preferred stalk target; either may be null.
            Player newTarget = hush.m_5448_() instanceof Player p
                    ? p
                    : hush.getPreferredStalkTarget();

            // Invalidate LOS cache when the target changes — previous
            // per-node LOS results were computed against the old eye position.
            if (cachedStalkTarget != newTarget) {
                // Reference comparison; switching to another player clears the LOS results.
                losCache.clear();
                cachedStalkTarget = newTarget;
            }

            if (cachedStalkTarget != null) {
                // Snapshot eye pos and normalized look once per prepare() call
                // so per-node LOS loops never re-read entity state.
                cachedTargetEyePos = cachedStalkTarget.m_146892_();
                // Normalized so the dot product below is a cosine.
                cachedTargetLook   = cachedStalkTarget.m_20154_().m_82541_();
                hasTargetContext = true;
            } else {
                hasTargetContext = false;
            }
        } else {
            hasTargetContext = false;
        }
    }

    @Override
    public void m_6802_() {
        super.m_6802_();
        // Drop cached state once pathfinding is done.
        losCache.clear();
        pitfallCache.clear();
        cachedStalkTarget  = null;
        cachedTargetEyePos = null;
        cachedTargetLook   = null;
        hasTargetContext   = false;
    }

    @Override
    public BlockPathTypes m_8086_(BlockGetter level, int x, int y, int z) {
        // The base type is computed first, but a ward hit overrides it.
        BlockPathTypes base = super.m_8086_(level, x, y, z);

        // Ward zone blocker — always checked first, highest priority.
        if (this.f_77313_ instanceof HushEntity hush) {
            if (this.f_77313_ != null && this.f_77313_.m_9236_() != null) {
                // Prefer the dimension of the given level when available; otherwise fall back to the mob's level dimension.
                ResourceKey<Level> dimension = level instanceof Level dimLevel ? dimLevel.m_46472_() : this.f_77313_.m_9236_().m_46472_();
                if (HushWardRegistry.isInsideWard(level, x, y, z, dimension)) {
                    return BlockPathTypes.BLOCKED;
                }
            }

            // ── Pitfall detection ─────────────────────────────────────────
            // Only computed on passable nodes.
            boolean isPassableBase = base == BlockPathTypes.OPEN
                    || base == BlockPathTypes.WALKABLE
                    || base == BlockPathTypes.DOOR_OPEN
                    || base == BlockPathTypes.DOOR_WOOD_CLOSED
                    || base == BlockPathTypes.TRAPDOOR;
            if (isPassableBase) {
                // Both caches are keyed by position only, so one entry serves any neighbour that
                // asks for the same node in the same tick.
                long nodeKey = BlockPos.m_121882_(x, y, z);
                boolean isPitfallDrop;
                // containsKey comes first because get returns false for missing keys, which would
                // look like a cached safe result.
                if (this.pitfallCache.containsKey(nodeKey)) {
                    isPitfallDrop = this.pitfallCache.get(nodeKey);
                } else {
                    isPitfallDrop = isUnsafeTrapdoorOrFakeFloor(level, x, y, z);
                    this.pitfallCache.put(nodeKey, isPitfallDrop);
                }
                if (isPitfallDrop) {
                    return BlockPathTypes.BLOCKED;
                }
            }

            // Crawlspace mapping, then light and LOS avoidance (the latter not while hunting/enraged/retreating)
            if (isPassableBase) {
                // Checks solid at y+1, clear at y and solid at y-1, in every state. Returning the
                // base type here skips the light, heat and LOS penalties.
                if (isCrawlspaceCeiling(level, x, y + 1, z)) {
                    return base;
                }

                HushEntity.HushState state = hush.getHushState();
                if (state != HushEntity.HushState.HUNTING && state != HushEntity.HushState.ENRAGED && state != HushEntity.HushState.RETREATING) {
                    BlockPos nodePos = new BlockPos(x, y, z);
                    boolean isDoor = base == BlockPathTypes.DOOR_WOOD_CLOSED || base == BlockPathTypes.DOOR_OPEN
                                  || base == BlockPathTypes.DOOR_IRON_CLOSED || base == BlockPathTypes.TRAPDOOR;
                    int light;
                    // Light comes from whichever level type was given, falling back to the mob's
                    // level.
                    if (level instanceof Level lightLevel) {
                        light = lightLevel.m_46803_(nodePos);
                    } else if (level instanceof LevelReader levelReader) {
                        light = levelReader.m_46803_(nodePos);
                    } else {
                        light = hush.m_9236_().m_46803_(nodePos);
                    }
                    // Light 4 and up counts as lit. Doors are exempt from this rule only; heat and
                    // LOS still apply to them.
                    if (light > 3 && !isDoor) {
                        return BlockPathTypes.DANGER_OTHER;
                    }
                    if (hasTargetContext && cachedStalkTarget != null) {
                        int lightZoneHeat = HushPathfindingLearningModel.getLightZoneHeat(cachedStalkTarget.m_20148_(), nodePos);
                        if (lightZoneHeat >= 3) {
                            return BlockPathTypes.DANGER_OTHER;
                        }
                    }

                    // ── LOS / direction avoidance ─────────────────────────
                    // Only run when we have a valid stalk target context.
                    if (hasTargetContext && cachedStalkTarget != null) {
                        double ndx = (x + 0.5) - cachedTargetEyePos.f_82479_;
                        double ndy = (y + 0.5) - cachedTargetEyePos.f_82480_;
                        double ndz = (z + 0.5) - cachedTargetEyePos.f_82481_;
                        double distSqr = ndx * ndx + ndy * ndy + ndz * ndz;

                        // Only nodes between 1 and 32 blocks from the eye are raycast (squared 1
                        // to 1024).
                        if (distSqr > 1.0 && distSqr < 1024.0) {
                            double invDist = 1.0 / Math.sqrt(distSqr);
                            double dot = (ndx * cachedTargetLook.f_82479_ + ndy * cachedTargetLook.f_82480_
                                       + ndz * cachedTargetLook.f_82481_) * invDist;

                            // Raycast only nodes inside the target's view cone
                            if (dot > 0.4) {
                                long key = BlockPos.m_121882_(x, y, z);
                                boolean exposed;
                                if (losCache.containsKey(key)) {
                                    exposed = losCache.get(key);
                                } else {
                                    Vec3 targetNode = new Vec3(x + 0.5, y + 0.5, z + 0.5);
                                    // ClipContext needs a Level, so a region falls back to the
                                    // mob's level.
                                    Level clipLevel = level instanceof Level clipSource
                                            ? clipSource : this.f_77313_.m_9236_();
                                    BlockHitResult hit = clipLevel.m_45547_(new ClipContext(
                                            cachedTargetEyePos, targetNode,
                                            ClipContext.Block.COLLIDER,
                                            ClipContext.Fluid.NONE,
                                            this.f_77313_));
                                    // MISS means no collider lies between the eye and the node
                                    // centre; fluids never block the view.
                                    exposed = hit.m_6662_() == HitResult.Type.MISS;
                                    losCache.put(key, exposed);
                                }
                                if (exposed) {
                                    return BlockPathTypes.DANGER_OTHER;
                                }
                            }
                        }
                    }
                }
            }
            return base;
        }

        return base;
    }

    /**
     * Detects open trapdoors and carpets over air, and drops that are too deep
     * or end in a hazard.
     */
    private boolean isUnsafeTrapdoorOrFakeFloor(BlockGetter level, int x, int y, int z) {
        // isSolid overwrites scratch, so both states are read before any isSolid call.
        scratch.m_122178_(x, y, z);
        BlockState feetState = level.m_8055_(scratch);
        scratch.m_122178_(x, y - 1, z);
        BlockState floorState = level.m_8055_(scratch);

        // 1. Check if we are walking ON an open trapdoor that is over air (y-1 is not solid)
        if (feetState.m_60734_() instanceof TrapDoorBlock && feetState.m_61143_(TrapDoorBlock.f_57514_)) {
            if (!isSolid(level, x, y - 1, z)) return true;
        }

        // 2. Check if we are in the node level, but there is an opened trapdoor below our feet over air (y-2 is not solid)
        if (floorState.m_60734_() instanceof TrapDoorBlock && floorState.m_61143_(TrapDoorBlock.f_57514_)) {
            if (!isSolid(level, x, y - 2, z)) return true;
        }

        // 3. Check for carpets placed as floor over open air
        if (feetState.m_60734_() instanceof CarpetBlock) {
            if (!isSolid(level, x, y - 1, z)) return true;
        }
        if (floorState.m_60734_() instanceof CarpetBlock) {
            if (!isSolid(level, x, y - 2, z)) return true;
        }

        // 4. Drop column check: descend until solid ground, a hazard or the drop limit
        if (!isSolid(level, x, y - 1, z)) {
            // A separate position is used because isSolid overwrites scratch.
            BlockPos.MutableBlockPos mutablePos = new BlockPos.MutableBlockPos(x, y - 1, z);
            int distanceFallen = 0;
            // Mobs that are not a Hush get a limit of 3.
            int maxDropLimit = (this.f_77313_ instanceof HushEntity hush) ? hush.m_6056_() : 3;
            boolean dangerFound = false;
            
            // Descend downwards
            while (distanceFallen < maxDropLimit && !isSolid(level, mutablePos.m_123341_(), mutablePos.m_123342_(), mutablePos.m_123343_())) {
                BlockState s = level.m_8055_(mutablePos);
                
                // Dangerous block below → refuse the node!
                if (s.m_60734_() instanceof MagmaBlock ||
                    s.m_60734_() instanceof SweetBerryBushBlock ||
                    s.m_60734_() instanceof PowderSnowBlock ||
                    s.m_60819_().m_205070_(FluidTags.f_13132_)) {
                    dangerFound = true;
                    break;
                }
                
                distanceFallen++;
                mutablePos.m_122184_(0, -1, 0);
            }
            
            if (!dangerFound && distanceFallen < maxDropLimit) {
                // Final check at the landing block
                BlockState landing = level.m_8055_(mutablePos);
                dangerFound = landing.m_60734_() instanceof MagmaBlock ||
                    landing.m_60734_() instanceof SweetBerryBushBlock ||
                    landing.m_60734_() instanceof PowderSnowBlock ||
                    landing.m_60819_().m_205070_(FluidTags.f_13132_);
            }

            // A drop reaching maxDropLimit or ending in a hazard is unsafe
            if (!dangerFound && distanceFallen < maxDropLimit) {
                return false;
            }
            return true;
        }

        return false;
    }

    /**
     * Checks for a crawlspace: a solid ceiling block with a clear space below it over a solid floor.
     */
    private boolean isCrawlspaceCeiling(BlockGetter level, int x, int ceilingY, int z) {
        if (!isSolid(level, x, ceilingY, z)) {
            return false;
        }
        // The space below the ceiling must be clear
        if (isSolid(level, x, ceilingY - 1, z)) {
            return false;
        }
        // The floor under that space must be solid
        return isSolid(level, x, ceilingY - 2, z);
    }

    private boolean isSolid(BlockGetter level, int x, int y, int z) {
        scratch.m_122178_(x, y, z);
        BlockState state = level.m_8055_(scratch);
        // Reuses scratch, overwriting any position a caller left in it.
        return !state.m_60795_() && !state.m_60812_(level, scratch).m_83281_();
    }
}
