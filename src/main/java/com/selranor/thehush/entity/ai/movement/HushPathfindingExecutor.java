/*
 * Defers pathfinding work to two tick-driven FIFO queues, so that at most PROCESS_PER_TICK
 * requests per queue are computed each tick. Callers enqueue either a navigation request through
 * queue or queueApproach, or a surface-crawl request through queueSurfacePath. tick() later takes
 * entries off each queue and passes the Path or HushSurfacePath to the stored callback, or null on
 * failure or timeout. Both queues are static ArrayDeques shared by every caller with no
 * synchronization, and each mob keeps at most one pending entry per queue.
 */
package com.selranor.thehush.entity.ai.movement;

import com.mojang.logging.LogUtils;
import com.selranor.thehush.entity.HushEntity;
import com.selranor.thehush.util.HushPathfindingProfiler;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

public final class HushPathfindingExecutor {
    /**
     * Counts deferrals rather than elapsed ticks: ageTicks rises only when a request is re-queued
     * because its chunk check failed, so a request expires after 40 such deferrals.
     */
    private static final int REQUEST_TIMEOUT_TICKS = 40;
    /**
     * Cap per queue; adding a request for a fifth distinct mob evicts the oldest entry at the
     * head.
     */
    private static final int MAX_QUEUE_SIZE = 4;
    private static final int PROCESS_PER_TICK = 1;

    private static final Logger LOGGER = LogUtils.getLogger();

    private static final Queue<PathRequest> QUEUE = new ArrayDeque<>();
    private static final Queue<SurfacePathRequest> SURFACE_QUEUE = new ArrayDeque<>();

    private HushPathfindingExecutor() {}

    private static class PathRequest {
        final Mob mob;
        final BlockPos target;
        final int maxVisitedNodes;
        final Consumer<Path> callback;
        int ageTicks = 0;

        PathRequest(Mob mob, BlockPos target, int maxVisitedNodes, Consumer<Path> callback) {
            this.mob = mob;
            this.target = target;
            this.maxVisitedNodes = maxVisitedNodes;
            this.callback = callback;
        }
    }

    /**
     * startNode is fixed at enqueue time, so planning later starts from that node rather than from
     * wherever the entity is when the request runs.
     */
    private static class SurfacePathRequest {
        final HushEntity hush;
        final HushSurfacePathPlanner planner;
        final HushSurfaceAStar.SNode startNode;
        final Player target;
        final HushSurfacePathPlanner.GoalMode mode;
        final Consumer<HushSurfacePath> callback;
        int ageTicks = 0;

        SurfacePathRequest(HushEntity hush, HushSurfacePathPlanner planner, HushSurfaceAStar.SNode startNode, Player target, HushSurfacePathPlanner.GoalMode mode, Consumer<HushSurfacePath> callback) {
            this.hush = hush;
            this.planner = planner;
            this.startNode = startNode;
            this.target = target;
            this.mode = mode;
            this.callback = callback;
        }
    }

    /**
     * Any earlier request from the same mob is removed first, compared by identity. If the queue
     * is still full, the head entry is dropped without its callback being invoked, so its owner
     * gets no result for it.
     */
    public static void queue(Mob mob, BlockPos target, int maxVisitedNodes, Consumer<Path> callback) {
        QUEUE.removeIf(req -> req.mob == mob);

        if (QUEUE.size() >= MAX_QUEUE_SIZE) {
            QUEUE.poll();
        }

        QUEUE.add(new PathRequest(mob, target, maxVisitedNodes, callback));
    }

    public static void queueApproach(Mob mob, Vec3 pos, int maxVisitedNodes, Consumer<Path> callback) {
        queue(mob, BlockPos.m_274446_(pos), maxVisitedNodes, callback);
    }

    /**
     * Same replace-then-evict policy as queue, keyed by the HushEntity instance.
     */
    public static void queueSurfacePath(HushEntity hush, HushSurfacePathPlanner planner, HushSurfaceAStar.SNode startNode, Player target, HushSurfacePathPlanner.GoalMode mode, Consumer<HushSurfacePath> callback) {
        SURFACE_QUEUE.removeIf(req -> req.hush == hush);

        if (SURFACE_QUEUE.size() >= MAX_QUEUE_SIZE) {
            SURFACE_QUEUE.poll();
        }

        SURFACE_QUEUE.add(new SurfacePathRequest(hush, planner, startNode, target, mode, callback));
    }

    /**
     * The removed request's callback is not invoked.
     */
    public static void cancelSurfacePath(HushEntity hush) {
        SURFACE_QUEUE.removeIf(req -> req.hush == hush);
    }

    /**
     * No request is processed unless this is called; navigation requests run before surface
     * requests on each call.
     */
    public static void tick() {
        tickPathQueue();
        tickSurfaceQueue();
    }

    private static void tickPathQueue() {
        if (QUEUE.isEmpty()) return;

        int processed = 0;
        while (processed < PROCESS_PER_TICK && !QUEUE.isEmpty()) {
            PathRequest req = QUEUE.poll();
            processed++;

            // Expired requests, and requests whose mob reports m_213877_, leave the queue here. A
            // mob without that flag gets null so it can stop waiting; otherwise the callback is
            // skipped and a warning is logged.
            if (req.ageTicks >= REQUEST_TIMEOUT_TICKS || req.mob.m_213877_()) {
                if (!req.mob.m_213877_()) {
                    req.callback.accept(null);
                } else if (req.callback != null) {
                    // Safety check: if mob is removed but somehow still in queue
                    LOGGER.warn("[TheHush] Pathfinding queue contained request for removed mob uuid={}. " +
                            "Callback dropped — possible lifecycle ordering bug.", req.mob.m_20148_());
                }
                continue;
            }

            // When the chunk check on the target fails, the request goes to the tail and counts
            // one deferral, so requests queued behind it get their turn first.
            if (!req.mob.m_9236_().m_46749_(req.target)) {
                req.ageTicks++;
                QUEUE.add(req);
                continue;
            }

            try {
                Path result = req.mob.m_21573_().m_7864_(req.target, 1);
                if (result == null) {
                    HushPathfindingProfiler.recordCount("navigation.path_null");
                    req.callback.accept(null);
                    continue;
                }
                req.callback.accept(result);
            } catch (Exception e) {
                HushPathfindingProfiler.recordCount("navigation.path_exception");
                String state = req.mob instanceof HushEntity h ? h.getHushState().name() : "N/A";
                LOGGER.debug("[TheHush] Pathfinding exception for mob {} at {} targeting {} in dim={}, state={}: {}",
                        req.mob.m_20148_(), req.mob.m_20182_(), req.target, req.mob.m_9236_().m_46472_().m_135782_(), state, e.getMessage());
                req.callback.accept(null);
            }
        }
    }

    private static void tickSurfaceQueue() {
        if (SURFACE_QUEUE.isEmpty()) return;

        int processed = 0;
        while (processed < PROCESS_PER_TICK && !SURFACE_QUEUE.isEmpty()) {
            SurfacePathRequest req = SURFACE_QUEUE.poll();
            processed++;

            // A request is also dropped when the target player reports m_213877_; the callback
            // receives null only while the Hush itself does not.
            if (req.ageTicks >= REQUEST_TIMEOUT_TICKS || req.hush.m_213877_() || req.target.m_213877_()) {
                if (!req.hush.m_213877_()) {
                    req.callback.accept(null);
                }
                continue;
            }

            // Chunk-load check uses the start node's block position.
            BlockPos startPos = new BlockPos(req.startNode.x(), req.startNode.y(), req.startNode.z());
            if (!req.hush.m_9236_().m_46749_(startPos)) {
                req.ageTicks++;
                SURFACE_QUEUE.add(req);
                continue;
            }

            try {
                HushSurfacePath result = req.planner.planSurfacePath(req.startNode, req.target, req.mode);
                req.callback.accept(result);
            } catch (Exception e) {
                HushPathfindingProfiler.recordCount("navigation.path_exception");
                LOGGER.debug("[TheHush] Surface pathfinding exception for Hush {} at {} targeting {} in dim={}, state={}: {}",
                        req.hush.m_20148_(), req.hush.m_20182_(), startPos, req.hush.m_9236_().m_46472_().m_135782_(), req.hush.getHushState().name(), e.getMessage());
                req.callback.accept(null);
            }
        }
    }

    public static int getQueueSize() {
        return QUEUE.size();
    }

    public static int getSurfaceQueueSize() {
        return SURFACE_QUEUE.size();
    }

    /**
     * Pending requests of both kinds are discarded without any callback being invoked.
     */
    public static void clear() {
        QUEUE.clear();
        SURFACE_QUEUE.clear();
    }
}
