// Stand-in for the host (Forge events): posted on the mod bus so mods set where their entity types may spawn; the host reads the result back.
package net.minecraftforge.event.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.eventbus.api.Event;

public class SpawnPlacementRegisterEvent extends Event {
    public enum Operation { REPLACE }

    public record Placement<T extends Entity>(SpawnPlacements.Type placementType, Heightmap.Types heightmap,
                                              SpawnPlacements.SpawnPredicate<T> predicate) {
    }

    private static final Map<EntityType<?>, Placement<?>> PLACEMENTS = new ConcurrentHashMap<>();

    /** The placement a mod set for the type, or null; the host's spawner asks it. */
    @SuppressWarnings("unchecked")
    public static <T extends Entity> Placement<T> getPlacement(EntityType<T> type) {
        return (Placement<T>) PLACEMENTS.get(type);
    }

    /** Sets the type's placement, in place of any set before. */
    public <T extends Entity> void register(EntityType<T> entityType, SpawnPlacements.Type placementType,
                                            Heightmap.Types heightmap, SpawnPlacements.SpawnPredicate<T> predicate,
                                            Operation operation) {
        PLACEMENTS.put(entityType, new Placement<>(placementType, heightmap, predicate));
    }
}
