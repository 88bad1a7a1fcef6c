// Stand-in for the host (EntityDataAccessor): the id and type of one synced entity value.
package net.minecraft.network.syncher;

public final class EntityDataAccessor<T> {
    private final int id;
    private final EntityDataSerializer<T> serializer;

    EntityDataAccessor(int id, EntityDataSerializer<T> serializer) {
        this.id = id;
        this.serializer = serializer;
    }

    public int id() { return id; }

    @Override public String toString() { return "<entity data: " + id + ">"; }
}
