// Stand-in for the host (Minecraft): an animal a player can tame; it remembers its owner and may sit.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

public abstract class TamableAnimal extends Animal {
    private UUID owner;
    private boolean orderedToSit;

    protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }

    public boolean m_21824_() { return this.owner != null; }
    public UUID m_21805_() { return this.owner; }
    public void m_21837_(boolean sit) { this.orderedToSit = sit; }
}
