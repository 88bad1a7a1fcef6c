/*
 * Checks the natural spawn rules of the Hush. One test runs a night-time spawn around the player
 * under the dimension allow list. The other calls the registered spawn predicate while turning
 * each gate on one at a time. Config values change only through set, which remembers each value's
 * first old value and rebakes. restore writes them all back, rebakes, sets dormancy back to
 * active, despawns, and refills the carved spots and their neighbours. Setup carves two pockets
 * and sets odds of one in one, with no world-age wait and no death cooldown, so a refusal points
 * at the gate being tested.
 */
package com.selranor.thehush;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selranor.thehush.config.GameplayConfig;
import com.selranor.thehush.config.HushConfig;
import com.selranor.thehush.config.SpawnConfig;
import com.selranor.thehush.entity.HushEntity;
import com.selranor.thehush.init.ModEntities;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.event.entity.SpawnPlacementRegisterEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SpawnRulesTest {
    private static final BlockPos CAVE = new BlockPos(2200, 20, 2200);
    private static final BlockPos CROWDED_CAVE = new BlockPos(2264, 40, 2200);
    /**
     * Insertion-ordered map from config value to its value before the test; putIfAbsent keeps the
     * first old value, so a value set twice still goes back to its original.
     */
    private final Map<ForgeConfigSpec.ConfigValue<?>, Object> before = new LinkedHashMap<>();

    private <T> void set(ForgeConfigSpec.ConfigValue<T> value, T to) {
        before.putIfAbsent(value, value.get());
        value.set(to);
        // Rebakes after each change, so the next check sees the new value.
        HushConfig.bakeConfig();
    }

    private static void carve(BlockPos floor) {
        ServerLevel level = HushTestServer.level();
        level.m_46597_(floor, Blocks.f_50016_.m_49966_());
        // Clears the floor spot and the one above it, giving a two-high space.
        level.m_46597_(floor.m_7494_(), Blocks.f_50016_.m_49966_());
    }

    private static boolean mayNaturallySpawn(BlockPos pos) {
        // Calls the predicate registered for THE_HUSH directly, with NATURAL spawn type and a
        // random seeded with 7, so repeated runs give the same answer.
        SpawnPlacementRegisterEvent.Placement<HushEntity> placement =
                SpawnPlacementRegisterEvent.getPlacement(ModEntities.THE_HUSH.get());
        return placement.predicate().m_217080_(ModEntities.THE_HUSH.get(), HushTestServer.level(),
                MobSpawnType.NATURAL, pos, RandomSource.m_216335_(7));
    }

    /** Odds of one in one, no world-age wait or death cooldown: what remains are the rules' gates. */
    @BeforeEach
    void certainOdds() {
        HushTestServer.run("/hushdebug despawn all");
        carve(CAVE);
        carve(CROWDED_CAVE);
        set(SpawnConfig.SPAWN_RATE_MULTIPLIER, 4.0);
        set(SpawnConfig.SPAWN_CHANCE_CALM, 1);
        set(SpawnConfig.SPAWN_CHANCE_HAUNTED, 1);
        set(SpawnConfig.MIN_SPAWN_WORLD_AGE_DAYS, 0);
        set(GameplayConfig.DEATH_RESPAWN_COOLDOWN_MINUTES, 0);
    }

    @AfterEach
    @SuppressWarnings("unchecked")
    void restore() {
        before.forEach((value, was) -> ((ForgeConfigSpec.ConfigValue<Object>) value).set(was));
        HushConfig.bakeConfig();
        HushTestServer.run("/hush dormancy active");
        HushTestServer.run("/hushdebug despawn all");
        for (BlockPos p : List.of(CAVE, CROWDED_CAVE)) {
            HushTestServer.level().m_46597_(p, Blocks.f_50069_.m_49966_());
            HushTestServer.level().m_46597_(p.m_7494_(), Blocks.f_50069_.m_49966_());
            HushTestServer.level().m_46597_(p.m_122029_(), Blocks.f_50069_.m_49966_());
        }
    }

    @Test
    void aHushSpawnsNaturallyAroundThePlayerByNightOnlyWhereItsRulesAllow() {
        ServerPlayer player = HushTestServer.player();
        long time = HushTestServer.level().m_46468_();
        // 13000 puts the world at night; the old time comes back in finally.
        HushTestServer.level().m_8615_(13000L);
        player.m_6021_(0.5, 64, 0.5);
        try {
            set(SpawnConfig.ALLOWED_DIMENSIONS, List.of("minecraft:the_nether"));
            // With only the nether allowed, 200 overworld ticks must bring no Hush.
            HushTestServer.tick(200);
            assertTrue(HushEntity.getActiveHushes().isEmpty(), "spawned in a dimension the config refuses");
            set(SpawnConfig.ALLOWED_DIMENSIONS, List.of());
            // After the allow list is emptied, up to 400 ticks are waited; orElseThrow fails the
            // test if no Hush came.
            for (int t = 0; t < 400 && HushEntity.getActiveHushes().isEmpty(); t++) HushTestServer.tick(1);
            HushEntity hush = HushEntity.getActiveHushes().stream().findFirst().orElseThrow();
            // Pairs the player's x and z with the Hush's own y, so only the horizontal distance is
            // measured.
            double away = Math.sqrt(hush.m_20275_(player.m_20185_(), hush.m_20186_(), player.m_20189_()));
            assertTrue(away >= 23 && away <= 130, "spawned " + away + " blocks away");
        } finally {
            HushTestServer.level().m_8615_(time);
        }
    }

    @Test
    void spawnRuleGatesEachRefuse() {
        // The baseline must pass first, and each gate is switched back before the next one, so
        // each refusal comes from that gate alone.
        assertTrue(mayNaturallySpawn(CAVE));

        HushTestServer.level().m_46597_(CAVE.m_122029_(), Blocks.f_50141_.m_49966_());
        assertFalse(mayNaturallySpawn(CAVE), "lit by glowstone");
        HushTestServer.level().m_46597_(CAVE.m_122029_(), Blocks.f_50069_.m_49966_());

        set(SpawnConfig.ENFORCE_SPAWN_HEIGHT, true);
        set(SpawnConfig.MAX_SPAWN_HEIGHT, 10);
        // With enforcement on, the cave floor at y 20 is above a limit of 10 and is refused; a
        // limit of 28 lets it through.
        assertFalse(mayNaturallySpawn(CAVE), "above the height limit");
        set(SpawnConfig.MAX_SPAWN_HEIGHT, 28);
        assertTrue(mayNaturallySpawn(CAVE));
        set(SpawnConfig.ENFORCE_SPAWN_HEIGHT, false);

        set(SpawnConfig.ALLOWED_DIMENSIONS, List.of("minecraft:the_nether"));
        assertFalse(mayNaturallySpawn(CAVE), "dimension not allowed");
        set(SpawnConfig.ALLOWED_DIMENSIONS, List.of("minecraft:overworld"));
        assertTrue(mayNaturallySpawn(CAVE));
        set(SpawnConfig.BLACKLISTED_DIMENSIONS, List.of("minecraft:overworld"));
        // Overworld is both allowed and blacklisted here, and the check expects refusal.
        assertFalse(mayNaturallySpawn(CAVE), "blacklist wins over the allow list");
        set(SpawnConfig.BLACKLISTED_DIMENSIONS, List.of());

        set(SpawnConfig.SPAWN_RATE_MULTIPLIER, 0.0);
        assertFalse(mayNaturallySpawn(CAVE), "spawn rate 0");
        set(SpawnConfig.SPAWN_RATE_MULTIPLIER, 4.0);
        set(SpawnConfig.MIN_SPAWN_WORLD_AGE_DAYS, 100);
        assertFalse(mayNaturallySpawn(CAVE), "world too young");
        set(SpawnConfig.MIN_SPAWN_WORLD_AGE_DAYS, 0);

        ServerPlayer player = HushTestServer.player();
        Vec3 home = player.m_20182_();
        // Puts the player 5 blocks east of CAVE, at its height, for the minimum-distance gate.
        player.m_6021_(CAVE.m_123341_() + 5.5, CAVE.m_123342_(), CAVE.m_123343_() + 0.5);
        boolean nearPlayer = mayNaturallySpawn(CAVE);
        player.m_6021_(CROWDED_CAVE.m_123341_() + 20.5, 64, CROWDED_CAVE.m_123343_() + 0.5);
        // Creates Hush entities near CROWDED_CAVE before the check, with the player 20 blocks away
        // at y 64.
        HushTestServer.run("/hushdebug spawn 8");
        boolean crowded = mayNaturallySpawn(CROWDED_CAVE);
        // The player goes home before the asserts, so a failure does not strand them in the cave.
        player.m_6021_(home.f_82479_, home.f_82480_, home.f_82481_);
        assertFalse(nearPlayer, "player within the minimum distance");
        assertFalse(crowded, "a Hush already within range of the cap");

        HushTestServer.run("/hush dormancy dormant");
        // Dormancy is turned on last; restore sets it back to active.
        assertFalse(mayNaturallySpawn(CAVE), "dormant");
    }
}
