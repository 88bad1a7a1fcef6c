// Stand-in for the host (Minecraft): a painting.
package net.minecraft.world.entity.decoration;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.entity.Entity;

public class Painting extends Entity {
    public Painting(EntityType<? extends Painting> type, Level level) {
        super(type, level);
    }
}
