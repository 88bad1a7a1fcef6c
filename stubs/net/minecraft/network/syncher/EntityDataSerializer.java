// Stand-in for the host (EntityDataSerializer): the type of a synced entity value.
package net.minecraft.network.syncher;

public final class EntityDataSerializer<T> {
    private final String name;

    EntityDataSerializer(String name) { this.name = name; }

    @Override public String toString() { return name; }
}
