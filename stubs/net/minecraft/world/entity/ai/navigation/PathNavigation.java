// Stand-in for the host (Minecraft): finds paths over the block map and steers the mob's move control along them node by node.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.PathNavigationRegion;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.NodeEvaluator;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.phys.Vec3;

/**
 * Unlike the host, a new path is searched on each request, with no check on the mob's height or on
 * whether it may update its path. A path already heading to the same target is not reused.
 */
public abstract class PathNavigation {
    private static final int STUCK_CHECK_INTERVAL = 100;

    protected final Mob f_26494_;
    protected final Level f_26495_;
    protected Path f_26496_;
    protected double f_26497_;
    protected NodeEvaluator f_26508_;
    private final PathFinder pathFinder;
    private int tick;
    private int lastStuckCheck;
    private Vec3 lastStuckCheckPos = Vec3.f_82478_;
    private boolean stuck;
    private BlockPos targetPos;
    private int reachRange;

    public PathNavigation(Mob mob, Level level) {
        this.f_26494_ = mob;
        this.f_26495_ = level;
        this.pathFinder = this.m_5532_(Mth.m_14107_(mob.m_21133_(Attributes.f_22277_) * 16.0D));
    }

    protected abstract PathFinder m_5532_(int maxVisitedNodes);

    public Path m_7864_(BlockPos pos, int accuracy) {
        if (pos == null || this.f_26495_ == null) return null;
        float range = (float) this.f_26494_.m_21133_(Attributes.f_22277_);
        BlockPos here = this.f_26494_.m_20183_();
        int r = (int) range + 8;
        PathNavigationRegion region = new PathNavigationRegion(this.f_26495_, here.m_7918_(-r, -r, -r), here.m_7918_(r, r, r));
        Path path = this.pathFinder.findPath(region, this.f_26494_, pos, accuracy, range);
        if (path != null) {
            this.targetPos = pos;
            this.reachRange = accuracy;
        }
        return path;
    }

    public Path m_6570_(Entity entity, int accuracy) {
        return this.m_7864_(entity.m_20183_(), accuracy);
    }

    public boolean m_26519_(double x, double y, double z, double speed) {
        return this.m_26536_(this.m_7864_(BlockPos.m_274561_(x, y, z), 1), speed);
    }

    public boolean m_5624_(Entity entity, double speed) {
        return this.m_26536_(this.m_6570_(entity, 1), speed);
    }

    public boolean m_26536_(Path path, double speed) {
        if (path == null || path.m_77398_() == 0) {
            this.f_26496_ = null;
            return false;
        }
        this.f_26496_ = path;
        this.f_26497_ = speed;
        this.stuck = false;
        this.lastStuckCheck = this.tick;
        this.lastStuckCheckPos = this.f_26494_.m_20182_();
        // Skip nodes the mob already stands on.
        while (!path.m_77392_() && this.reached(path.m_77401_())) path.m_77374_();
        return true;
    }

    public void m_26517_(double speed) { this.f_26497_ = speed; }
    public Path m_26570_() { return this.f_26496_; }
    public boolean m_26571_() { return this.f_26496_ == null || this.f_26496_.m_77392_(); }
    public boolean m_26572_() { return !this.m_26571_(); }
    public boolean m_26577_() { return this.stuck; }
    public boolean m_26576_() { return false; }

    public void m_26573_() {
        this.f_26496_ = null;
    }

    /**
     * Recomputes at once on every call, whereas the host waits at least 20 game ticks between
     * recomputations and delays any call that comes earlier.
     */
    public void m_26569_() {
        if (this.targetPos != null) {
            double speed = this.f_26497_;
            Path path = this.m_7864_(this.targetPos, this.reachRange);
            this.m_26536_(path, speed);
        }
    }

    /** Whether a mob could stand at pos: the block below has a collision shape. */
    public boolean m_6342_(BlockPos pos) {
        // Any block below with a collision shape counts here, whereas the host asks for a solid
        // full block.
        BlockPos below = pos.m_7495_();
        BlockState state = this.f_26495_.m_8055_(below);
        return !state.m_60795_() && !state.m_60812_(this.f_26495_, below).m_83281_();
    }

    public void m_7638_() {
        this.tick++;
        if (this.m_26571_()) return;
        Path path = this.f_26496_;
        while (!path.m_77392_() && this.reached(path.m_77401_())) path.m_77374_();
        this.checkStuck();
        if (this.m_26571_()) return;
        Node next = path.m_77401_();
        this.f_26494_.m_21566_().m_6849_(next.f_77271_ + 0.5D, next.f_77272_, next.f_77273_ + 0.5D, this.f_26497_);
    }

    private boolean reached(Node node) {
        double reach = this.f_26494_.m_20205_() > 0.75F ? this.f_26494_.m_20205_() / 2.0F : 0.75F - this.f_26494_.m_20205_() / 2.0F;
        return Math.abs(this.f_26494_.m_20185_() - (node.f_77271_ + 0.5D)) < reach
                && Math.abs(this.f_26494_.m_20189_() - (node.f_77273_ + 0.5D)) < reach
                && Math.abs(this.f_26494_.m_20186_() - node.f_77272_) < 1.0D;
    }

    /** Every 100 ticks: a mob that moved less than a block while following a path is stuck. */
    private void checkStuck() {
        if (this.tick - this.lastStuckCheck < STUCK_CHECK_INTERVAL) return;
        Vec3 pos = this.f_26494_.m_20182_();
        // The threshold here is a fixed single block, and the path is kept. The host scales the
        // threshold with the mob's speed and stops the path once it is stuck.
        this.stuck = pos.m_82557_(this.lastStuckCheckPos) < 1.0D;
        this.lastStuckCheck = this.tick;
        this.lastStuckCheckPos = pos;
    }

    /** Whether a walker can go straight from start to end: clear body room and a floor all along. */
    protected boolean m_183431_(Vec3 start, Vec3 end) {
        double dist = start.m_82554_(end);
        int steps = Math.max(1, (int) Math.ceil(dist * 2.0D));
        int height = Math.max(1, (int) Math.ceil(this.f_26494_.m_20206_()));
        for (int i = 0; i <= steps; i++) {
            Vec3 p = start.m_165921_(end, (double) i / steps);
            BlockPos feet = BlockPos.m_274446_(p);
            for (int h = 0; h < height; h++) {
                BlockPos cell = feet.m_6630_(h);
                BlockState s = this.f_26495_.m_8055_(cell);
                if (!s.m_60795_() && !s.m_60812_(this.f_26495_, cell).m_83281_()) return false;
            }
            if (!this.m_6342_(feet)) return false;
        }
        return true;
    }
}
