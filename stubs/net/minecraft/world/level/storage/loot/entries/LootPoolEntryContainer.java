// Stand-in for the host (loot entry): one weighted choice of a loot pool.
package net.minecraft.world.level.storage.loot.entries;

public abstract class LootPoolEntryContainer {
    private final int weight;

    protected LootPoolEntryContainer(int weight) { this.weight = weight; }

    public int hostWeight() { return weight; }

    public abstract static class Builder<T extends Builder<T>> {
        protected int weight = 1;

        public T m_79707_(int weight) { this.weight = weight; return self(); }

        protected abstract T self();

        public abstract LootPoolEntryContainer m_7512_();
    }
}
