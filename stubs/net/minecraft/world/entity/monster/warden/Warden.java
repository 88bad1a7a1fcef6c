// Stand-in for the host (Minecraft): the warden; it grows angry at what disturbs it and targets the angriest suspect.
package net.minecraft.world.entity.monster.warden;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class Warden extends Monster {
    private final Map<Entity, Integer> anger = new HashMap<>();

    public Warden(EntityType<? extends Warden> type, Level level) {
        super(type, level);
    }

    /** Raises anger at the entity; from 80 on, it becomes the target. */
    public void m_219441_(Entity entity) {
        int value = this.anger.merge(entity, 35, Integer::sum);
        if (value >= 80 && entity instanceof LivingEntity living) this.m_6710_(living);
    }
}
