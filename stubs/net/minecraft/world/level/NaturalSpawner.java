// Stand-in for the host (natural spawner): the spawns the biome modifiers add, tried now and then around each player where the type's registered placement allows.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.entity.SpawnPlacementRegisterEvent;
import net.minecraftforge.registries.ForgeRegistries;

public final class NaturalSpawner {
    /** The biome tags the modifiers may name, with the flat world's biomes in them. */
    private static final Map<String, Set<ResourceLocation>> BIOME_TAGS = Map.of("minecraft:is_overworld", Set.of(Biome.PLAINS_KEY.m_135782_()));

    private record Spawner(EntityType<?> type, int weight, int minCount, int maxCount) {}

    private record AddSpawns(Set<ResourceLocation> biomes, List<Spawner> spawners) {}

    private final List<AddSpawns> modifiers = new ArrayList<>();

    /** The forge:add_spawns modifiers among the biome modifier files (other kinds add no spawns). */
    public NaturalSpawner(Map<ResourceLocation, JsonObject> biomeModifiers) {
        biomeModifiers.forEach((id, json) -> {
            if (!json.get("type").getAsString().equals("forge:add_spawns")) return;
            Set<ResourceLocation> biomes = new java.util.HashSet<>();
            // Biome tags resolve only through BIOME_TAGS, and any other tag throws. In Minecraft a
            // biome tag is read from data and can hold many biomes.
            for (JsonElement b : json.get("biomes").isJsonArray() ? json.getAsJsonArray("biomes") : List.of(json.get("biomes"))) {
                String name = b.getAsString();
                if (!name.startsWith("#")) biomes.add(new ResourceLocation(name));
                else if (BIOME_TAGS.containsKey(name.substring(1))) biomes.addAll(BIOME_TAGS.get(name.substring(1)));
                else throw new IllegalStateException("Unknown biome tag " + name + " in " + id);
            }
            List<Spawner> spawners = new ArrayList<>();
            for (JsonElement s : json.get("spawners").isJsonArray() ? json.getAsJsonArray("spawners") : List.of(json.get("spawners"))) {
                JsonObject o = s.getAsJsonObject();
                EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation(o.get("type").getAsString()));
                if (type == null) throw new IllegalStateException("Unknown entity type " + o.get("type") + " in " + id);
                spawners.add(new Spawner(type, o.get("weight").getAsInt(), o.get("minCount").getAsInt(), o.get("maxCount").getAsInt()));
            }
            modifiers.add(new AddSpawns(biomes, spawners));
        });
    }

    /**
     * One try for each player: a random ground position 24 to 128 blocks away, and a group of one of
     * its biome's spawners, picked by weight; each member is made only if the type's placement allows.
     */
    public void hostSpawn(ServerLevel level) {
        RandomSource random = level.f_46441_;
        for (ServerPlayer player : level.m_6907_()) {
            if (player.m_5833_()) continue;
            double angle = random.m_188500_() * 2.0D * Math.PI;
            int distance = 24 + random.m_188503_(105);
            int x = (int) Math.floor(player.m_20185_() + Math.cos(angle) * distance);
            int z = (int) Math.floor(player.m_20189_() + Math.sin(angle) * distance);
            Holder<Biome> biome = level.m_204166_(new BlockPos(x, Level.SURFACE_Y, z));
            ResourceLocation biomeId = biome.m_203543_().map(k -> k.m_135782_()).orElse(null);
            List<Spawner> spawners = new ArrayList<>();
            int total = 0;
            for (AddSpawns m : modifiers) {
                if (!m.biomes().contains(biomeId)) continue;
                spawners.addAll(m.spawners());
                for (Spawner s : m.spawners()) total += s.weight();
            }
            if (total <= 0) continue;
            int pick = random.m_188503_(total);
            for (Spawner s : spawners) {
                pick -= s.weight();
                if (pick >= 0) continue;
                int count = s.minCount() + random.m_188503_(s.maxCount() - s.minCount() + 1);
                // Every member of the group goes to the same column, unlike Minecraft, which
                // scatters a group's members around its starting position.
                for (int i = 0; i < count; i++) spawn(level, s.type(), x, z, random);
                break;
            }
        }
    }

    private static <T extends Entity> void spawn(ServerLevel level, EntityType<T> type, int x, int z, RandomSource random) {
        SpawnPlacementRegisterEvent.Placement<T> placement = SpawnPlacementRegisterEvent.getPlacement(type);
        BlockPos pos = new BlockPos(x, level.m_6924_(placement != null ? placement.heightmap() : Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
        // Only the registered predicate is checked here. Minecraft also checks the placement type,
        // whether the body fits, and the mob's own spawn rules.
        if (placement != null && !placement.predicate().m_217080_(type, level, MobSpawnType.NATURAL, pos, random)) return;
        if (!(type.m_20615_(level) instanceof Mob mob)) return;
        mob.m_7678_(x + 0.5D, pos.m_123342_(), z + 0.5D, random.m_188501_() * 360.0F, 0.0F);
        // Difficulty is fixed at normal, whereas Minecraft passes the level's local difficulty at
        // the spawn position.
        mob.m_6518_(level, new DifficultyInstance(Difficulty.NORMAL), MobSpawnType.NATURAL, null, null);
        level.m_7967_(mob);
    }
}
