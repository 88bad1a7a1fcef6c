// Stand-in for the host (loot pool): a number of rolls, each picking one entry by weight, when its conditions hold.
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.entries.LootPoolEntryContainer;
import net.minecraft.world.level.storage.loot.providers.number.NumberProvider;

/**
 * Draws weighted items for each roll; unlike Minecraft's pool, it has no bonus rolls, luck,
 * functions or loot context.
 */
public class LootPool {
    private final String name;
    private final NumberProvider rolls;
    private final List<LootPoolEntryContainer> entries;
    private final List<String> conditions;

    private LootPool(String name, NumberProvider rolls, List<LootPoolEntryContainer> entries, List<String> conditions) {
        this.name = name;
        this.rolls = rolls;
        this.entries = List.copyOf(entries);
        this.conditions = List.copyOf(conditions);
    }

    public String getName() { return name; }
    public List<LootPoolEntryContainer> hostEntries() { return entries; }

    /** Rolls nothing unless a player killed the dying entity where the pool asks for that; nothing explodes here. */
    void hostRoll(RandomSource random, boolean killedByPlayer, List<ItemStack> out) {
        // survives_explosion is kept but never tested here, while Minecraft tests it against the
        // explosion's radius.
        if (conditions.contains("minecraft:killed_by_player") && !killedByPlayer) return;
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
        private final List<String> conditions = new ArrayList<>();

        public Builder name(String name) { this.name = name; return this; }
        public Builder m_165133_(NumberProvider rolls) { this.rolls = rolls; return this; }
        public Builder m_79076_(LootPoolEntryContainer.Builder<?> entry) { entries.add(entry.m_7512_()); return this; }
        /** A condition of a loaded table: killed_by_player, or survives_explosion (always true here). */
        public Builder hostCondition(String condition) {
            // Minecraft accepts any registered condition type, but this stub accepts only these
            // two names.
            if (!condition.equals("minecraft:killed_by_player") && !condition.equals("minecraft:survives_explosion")) throw new IllegalStateException("Unknown loot condition " + condition);
            conditions.add(condition);
            return this;
        }
        public LootPool m_79082_() { return new LootPool(name, rolls, entries, conditions); }
    }
}
