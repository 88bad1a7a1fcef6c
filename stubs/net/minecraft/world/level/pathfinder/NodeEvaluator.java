// Stand-in for the host (node evaluator): tells the path finder what kind of cell each block position is for one mob.
package net.minecraft.world.level.pathfinder;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.PathNavigationRegion;

public abstract class NodeEvaluator {
    protected PathNavigationRegion f_77312_;
    protected Mob f_77313_;
    protected boolean f_77318_;

    public void m_6028_(PathNavigationRegion level, Mob mob) {
        this.f_77312_ = level;
        this.f_77313_ = mob;
    }

    public void m_6802_() {
        this.f_77312_ = null;
        this.f_77313_ = null;
    }

    public void m_77351_(boolean canPassDoors) {
        this.f_77318_ = canPassDoors;
    }

    public abstract BlockPathTypes m_8086_(BlockGetter level, int x, int y, int z);
}
