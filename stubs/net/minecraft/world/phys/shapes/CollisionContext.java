// Stand-in for the host (CollisionContext): who asks for a shape; the stand-in gives every asker the same shape.
package net.minecraft.world.phys.shapes;

public interface CollisionContext {
}
