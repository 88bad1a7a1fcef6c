/*
 * Path navigation that builds its PathFinder around a HushNodeEvaluator with m_77351_(true) set,
 * and answers m_26576_ with false.
 */
package com.selranor.thehush.entity.ai;

import com.selranor.thehush.entity.HushEntity;

import net.minecraft.world.entity.ai.navigation.WallClimberNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.PathFinder;

/**
 * Hush-specific navigation: wall-climber paths with a custom node evaluator
 * that respects head clearance.
 */
public class HushNavigation extends WallClimberNavigation {

    public HushNavigation(HushEntity mob, Level level) {
        super(mob, level);
    }

    @Override
    protected PathFinder m_5532_(int maxVisitedNodes) {
        // Stored in f_26508_ before wrapping, so the navigation and the PathFinder share one
        // evaluator.
        this.f_26508_ = new HushNodeEvaluator();
        this.f_26508_.m_77351_(true);
        return new PathFinder(this.f_26508_, maxVisitedNodes);
    }

    @Override
    public boolean m_26576_() {
        // Unconditional false, whatever the entity's state.
        return false;
    }
}
