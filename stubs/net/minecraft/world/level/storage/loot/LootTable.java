// Stand-in for the host (loot table): named pools of weighted entries; rolling one gives item stacks.
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

public class LootTable {
    private final List<LootPool> pools = new ArrayList<>();

    public void addPool(LootPool pool) {
        for (LootPool p : pools) {
            if (p.getName() != null && p.getName().equals(pool.getName())) throw new RuntimeException("Attempted to add a duplicate pool to loot table: " + pool.getName());
        }
        pools.add(pool);
    }

    public LootPool getPool(String name) {
        for (LootPool p : pools) if (name.equals(p.getName())) return p;
        return null;
    }

    /** The items of one roll of every pool, for an entity a player killed or not. */
    public List<ItemStack> hostRoll(RandomSource random, boolean killedByPlayer) {
        List<ItemStack> out = new ArrayList<>();
        for (LootPool p : pools) p.hostRoll(random, killedByPlayer, out);
        return out;
    }
}
