/*
 * Lets the Hush get ahead of a player: when it is watching or stalking with enough attention and
 * unseen, it scores the player's most-visited memory cells, picks a standable block in the best
 * one, and commits only if its estimated path time beats the player's. It then travels until
 * within 2.5 blocks and switches to a setup phase. That phase holds still for 100 to 200 ticks,
 * douses up to three nearby lights once, and forces aggression if the player comes within six
 * blocks in line of sight. Travel aborts if the player turns away from their starting heading or
 * after 400 ticks.
 */
package com.selranor.thehush.entity.ai.stalking;

import com.selranor.thehush.config.HushConfig;
import com.selranor.thehush.entity.HushEntity;
import com.selranor.thehush.entity.ai.HushBaseGoal;
import com.selranor.thehush.entity.ai.HushGoalUtils;
import com.selranor.thehush.system.HushLightSabotage;
import com.selranor.thehush.util.HushAdvancements;
import com.selranor.thehush.util.HushMemory;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

public class HushAmbushPathingGoal extends HushBaseGoal {

    /**
     * TRAVELING while pathing to the destination, SETUP while waiting there; the field holding it
     * is null whenever the goal is not running, which the continue check treats as a reason to
     * stop.
     */
    private enum Phase {
        TRAVELING,
        SETUP
    }

    private static final int SETUP_MIN_TICKS = 100;
    private static final int SETUP_MAX_TICKS = 200;
    private static final int TRAVEL_TIMEOUT_TICKS = 400;
    /**
     * 2.5 blocks squared, compared against the squared distance to the destination's block centre.
     */
    private static final double ARRIVE_DIST_SQR = 6.25D;
    /**
     * Six blocks squared, compared against the squared distance between the Hush and its target.
     */
    private static final double STRIKE_TRIGGER_DIST_SQR = 36.0D;

    private Phase phase;
    private BlockPos destination;
    private int setupTicks;
    private int travelTicks;
    /**
     * Player look vector captured when travel starts; the continue check compares the current one
     * against it by dot product.
     */
    private Vec3 headingSnapshot;
    /**
     * Guards the light sabotage so it runs only on the first setup tick of each ambush.
     */
    private boolean lightsExtinguished;

    public HushAmbushPathingGoal(HushEntity hush) {
        super(hush, EnumSet.of(Flag.MOVE, Flag.LOOK));
        setCooldown(200);
    }

    /**
     * Start check, ordered from cheap to expensive so that memory scoring and pathfinding run
     * last. A failed prediction sets a 60-tick cooldown and a lost race sets a 40-tick one, far
     * shorter than the 800 set after a full ambush.
     */
    @Override
    public boolean m_8036_() {
        if (hush.m_9236_() == null) return false;
        if (!HushConfig.predictiveAmbushEnabled()) return false;
        if (tickCooldown()) return false;
        if (!isAvailable()) return false;
        if (isHuntingOrEnraged()) return false;

        HushEntity.HushState state = hush.getHushState();
        if (state != HushEntity.HushState.WATCHING && state != HushEntity.HushState.STALKING) return false;
        if (hush.getAttentionLevel() < 10) return false;

        Player player = getValidTarget();
        if (player == null) return false;
        // Never starts while the target is looking at the Hush.
        if (hush.isPlayerLookingAtMe(player)) return false;

        BlockPos candidate = predictDestination(player);
        if (candidate == null) {
            setCooldown(60);
            return false;
        }
        // The race check builds a real path, so it runs only after a candidate block exists.
        if (!canArriveBeforePlayer(player, candidate)) {
            setCooldown(40);
            return false;
        }

        setGoalTarget(player);
        this.destination = candidate;
        return true;
    }

    @Override
    public boolean m_8045_() {
        if (!isAvailable()) return false;
        if (!HushGoalUtils.isValidVictim(getGoalTarget(), hush.m_9236_())) return false;
        if (isHuntingOrEnraged()) return false;
        // Both are set in the start sequence and cleared in stop, so null here means the goal was
        // not properly started.
        if (destination == null || phase == null) return false;

        if (phase == Phase.TRAVELING) {
            // Abort if the player has turned away from the heading they had when travel began
            Vec3 nowHeading = getGoalTarget().m_20154_();
            // For unit look vectors a dot product of 0.2 is about 78 degrees, so turning further
            // than that from the snapshot ends travel; a missing snapshot also ends it.
            if (headingSnapshot == null || headingSnapshot.m_82526_(nowHeading) < 0.2D) return false;
            return travelTicks < TRAVEL_TIMEOUT_TICKS;
        }
        // Setup lasts while the countdown is positive; the strike in tick sets it to 0 to end the
        // goal at once.
        return setupTicks > 0;
    }

    @Override
    public void m_8056_() {
        phase = Phase.TRAVELING;
        travelTicks = 0;
        lightsExtinguished = false;
        // The snapshot is taken here, not in the start check, so the heading is measured from the
        // moment travel actually begins.
        headingSnapshot = getGoalTarget() != null ? getGoalTarget().m_20154_() : Vec3.f_82478_;
        tryMoveToBlock(destination, 1.0D);
    }

    @Override
    public void m_8037_() {
        if (destination == null) return;

        if (phase == Phase.TRAVELING) {
            travelTicks++;
            // Re-issues the move every 15 entity ticks, and also whenever the navigation's status
            // check returns false.
            if (hush.f_19797_ % 15 == 0 || !hush.m_21573_().m_26572_()) {
                tryMoveToBlock(destination, 1.0D);
            }
            // Measured to the block centre at foot height, so arrival means roughly 2.5 blocks
            // from where the Hush will stand.
            double distSq = hush.m_20275_(destination.m_123341_() + 0.5D, destination.m_123342_(), destination.m_123343_() + 0.5D);
            if (distSq <= ARRIVE_DIST_SQR) {
                enterSetup();
            }
            return;
        }

        // Setup branch: count down and keep navigation stopped each tick so the Hush stays at its
        // ambush spot.
        setupTicks--;
        hush.m_21573_().m_26573_();
        if (!lightsExtinguished) {
            extinguishNearbyLights();
            lightsExtinguished = true;
        }

        // The strike needs both the six-block range and line of sight; otherwise the Hush keeps
        // waiting until the countdown runs out.
        if (getGoalTarget() != null
                && hush.m_20280_(getGoalTarget()) <= STRIKE_TRIGGER_DIST_SQR
                && hush.m_142582_(getGoalTarget())) {
            hush.forceAggroAt(getGoalTarget());
            // A flag in the player's persistent data makes the advancement grant happen at most
            // once per player.
            if (getGoalTarget() instanceof ServerPlayer sp && !sp.getPersistentData().m_128471_("thehush:granted_predictive_ambush")) {
                sp.getPersistentData().m_128379_("thehush:granted_predictive_ambush", true);
                HushAdvancements.grant(sp, "predictive_ambush");
            }
            setupTicks = 0;
        }
    }

    /**
     * Resets every field and the goal target, so the next start begins from a clean TRAVELING
     * state with a fresh destination.
     */
    @Override
    public void m_8041_() {
        hush.m_21573_().m_26573_();
        setCooldown(800);
        phase = null;
        destination = null;
        setupTicks = 0;
        travelTicks = 0;
        lightsExtinguished = false;
        headingSnapshot = null;
        setGoalTarget(null);
    }

    private void enterSetup() {
        phase = Phase.SETUP;
        // The random bound is 101, so the countdown is 100 + 0..100, giving 100 to 200 ticks
        // inclusive.
        setupTicks = SETUP_MIN_TICKS + hush.m_9236_().f_46441_.m_188503_(SETUP_MAX_TICKS - SETUP_MIN_TICKS + 1);
        hush.m_21573_().m_26573_();
    }

    /**
     * Scans a 9x5x9 box (±4, ±2, ±4) around the Hush and stops after three targets. A fixed copy
     * of the reused scratch position is passed on, because the scratch position keeps changing
     * during the loop.
     */
    private void extinguishNearbyLights() {
        if (!(hush.m_9236_() instanceof ServerLevel)) return;
        int found = 0;
        BlockPos.MutableBlockPos scratch = new BlockPos.MutableBlockPos();
        for (BlockPos pos : BlockPos.m_121940_(hush.m_20183_().m_7918_(-4, -2, -4), hush.m_20183_().m_7918_(4, 2, 4))) {
            if (found >= 3) break;
            scratch.m_122190_(pos);
            BlockState state = hush.m_9236_().m_8055_(scratch);
            if (!HushLightSabotage.isTarget(state)) continue;

            HushLightSabotage.extinguishOrBreak(hush, scratch.m_7949_(), state, 10, 0.18f, 0.01D);
            found++;
        }
    }

    /**
     * Scores the top five cells as familiarity (visits / 80), minus 1 / distance, plus the cosine
     * between the player's look and the cell, plus 1 / distance to home. For example, 40 visits,
     * 20 blocks away, straight ahead, 10 blocks from home gives 0.5 - 0.05 + 1 + 0.1 = 1.55.
     * Returns null if there are no cells or no standable block.
     */
    private BlockPos predictDestination(Player player) {
        List<Long> topCells = HushMemory.getTopVisitedCells(player, 5);
        if (topCells.isEmpty()) return null;

        long homeCellKey = HushMemory.getHighestVisitedCell(player);
        // A key of -1 means there is no home cell, and the home term then contributes 0.
        Vec3 homeCenter = homeCellKey != -1L ? cellCenter(homeCellKey) : null;
        Vec3 lookVec = player.m_20154_();

        long bestCellKey = -1L;
        double bestScore = Double.NEGATIVE_INFINITY;
        for (long cellKey : topCells) {
            Vec3 center = cellCenter(cellKey);
            double distFromPlayer = Math.max(1.0D, center.m_82554_(player.m_20182_()));
            double familiarity = HushMemory.getCellVisits(player, cellKey) / 80.0D;
            Vec3 toCell = center.m_82546_(player.m_20182_());
            // Skips normalising a near-zero vector when the player stands at the cell centre;
            // alignment then counts as 0.
            double headingAlignment = toCell.m_82556_() > 0.0001D ? lookVec.m_82541_().m_82526_(toCell.m_82541_()) : 0.0D;
            double proximityToHome = homeCenter != null ? (1.0D / Math.max(1.0D, center.m_82554_(homeCenter))) : 0.0D;

            double score = familiarity - (1.0D / distFromPlayer) + headingAlignment + proximityToHome;
            if (score > bestScore) {
                bestScore = score;
                bestCellKey = cellKey;
            }
        }

        if (bestCellKey == -1L) return null;
        return findStandableInCell(bestCellKey);
    }

    /**
     * Cell keys unpack as block-style coordinates of 8x4x8 cells; for example, cell (2, 16, -1)
     * has its centre at (20, 66, -4).
     */
    private Vec3 cellCenter(long cellKey) {
        BlockPos cellCoords = BlockPos.m_122022_(cellKey);
        return new Vec3(
                cellCoords.m_123341_() * 8 + 4,
                cellCoords.m_123342_() * 4 + 2,
                cellCoords.m_123343_() * 8 + 4
        );
    }

    /**
     * Tries 12 random blocks inside the cell and returns the first standable one, or null, so the
     * caller may fail even for a good cell.
     */
    private BlockPos findStandableInCell(long cellKey) {
        BlockPos cellCoords = BlockPos.m_122022_(cellKey);
        int baseX = cellCoords.m_123341_() * 8;
        int baseY = cellCoords.m_123342_() * 4;
        int baseZ = cellCoords.m_123343_() * 8;
        BlockPos.MutableBlockPos scratch = new BlockPos.MutableBlockPos();
        BlockPos.MutableBlockPos standableScratch = new BlockPos.MutableBlockPos();
        for (int i = 0; i < 12; i++) {
            int x = baseX + hush.m_9236_().f_46441_.m_188503_(8);
            int y = baseY + hush.m_9236_().f_46441_.m_188503_(4);
            int z = baseZ + hush.m_9236_().f_46441_.m_188503_(8);
            scratch.m_122178_(x, y, z);
            if (HushGoalUtils.isStandable(hush.m_9236_(), scratch, standableScratch)) {
                return scratch.m_7949_();
            }
        }
        return null;
    }

    /**
     * Sums the path segment lengths from the current position and divides by the movement
     * attribute (0.23 if absent). The player's straight-line distance is divided by their
     * horizontal speed, taken as 0.10 when they are almost still. For example, a 20-block path at
     * 0.25 gives 80, while a player 12 blocks away at 0.1 gives 120, so the Hush wins.
     */
    private boolean canArriveBeforePlayer(Player player, BlockPos dest) {
        Path path = hush.m_21573_().m_7864_(dest, 0);
        // An unreachable path means the Hush cannot arrive, so the ambush is refused.
        if (path == null || !path.m_77403_()) return false;

        double hushDist = 0.0D;
        Vec3 previous = hush.m_20182_();
        for (int index = 0; index < path.m_77398_(); index++) {
            Vec3 node = path.m_77382_(hush, index);
            hushDist += previous.m_82554_(node);
            previous = node;
        }

        double playerDist = player.m_20182_().m_82554_(Vec3.m_82512_(dest));
        double hushSpeed = hush.m_21051_(Attributes.f_22279_) != null
                ? hush.m_21051_(Attributes.f_22279_).m_22135_()
                : 0.23D;
        double playerHorizSpeed = player.m_20184_().m_165924_();
        double playerSpeed = Math.max(0.1D, playerHorizSpeed > 0.02D ? playerHorizSpeed : 0.10D);
        double hushEta = hushDist / Math.max(0.01D, hushSpeed);
        double playerEta = playerDist / Math.max(0.01D, playerSpeed);
        return hushEta < playerEta;
    }
}
