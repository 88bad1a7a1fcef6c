// Stand-in for the host (loot pool): a number of rolls, each picking one entry by weight.
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.entries.LootPoolEntryContainer;
import net.minecraft.world.level.storage.loot.providers.number.NumberProvider;

public class LootPool {
    private final String name;
    private final NumberProvider rolls;
    private final List<LootPoolEntryContainer> entries;

    private LootPool(String name, NumberProvider rolls, List<LootPoolEntryContainer> entries) {
        this.name = name;
        this.rolls = rolls;
        this.entries = List.copyOf(entries);
    }

    public String getName() { return name; }
    public List<LootPoolEntryContainer> hostEntries() { return entries; }

    void hostRoll(RandomSource random, List<ItemStack> out) {
        int total = 0;
        for (LootPoolEntryContainer e : entries) total += e.hostWeight();
        int n = Math.round(rolls.m_142688_(random));
        for (int i = 0; i < n && total > 0; i++) {
            int pick = random.m_188503_(total);
            for (LootPoolEntryContainer e : entries) {
                pick -= e.hostWeight();
                if (pick < 0) { if (e instanceof LootItem li) out.add(new ItemStack(li.hostItem())); break; }
            }
        }
    }

    public static Builder m_79043_() { return new Builder(); }

    public static class Builder {
        private String name;
        private NumberProvider rolls = new net.minecraft.world.level.storage.loot.providers.number.UniformGenerator(1.0F, 1.0F);
        private final List<LootPoolEntryContainer> entries = new ArrayList<>();

        public Builder name(String name) { this.name = name; return this; }
        public Builder m_165133_(NumberProvider rolls) { this.rolls = rolls; return this; }
        public Builder m_79076_(LootPoolEntryContainer.Builder<?> entry) { entries.add(entry.m_7512_()); return this; }
        public LootPool m_79082_() { return new LootPool(name, rolls, entries); }
    }
}
