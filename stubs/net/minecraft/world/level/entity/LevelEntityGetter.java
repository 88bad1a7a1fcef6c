// Stand-in for the host (level entity getter): every entity of a level.
package net.minecraft.world.level.entity;

@FunctionalInterface
public interface LevelEntityGetter<T> {
    Iterable<T> m_142273_();
}
