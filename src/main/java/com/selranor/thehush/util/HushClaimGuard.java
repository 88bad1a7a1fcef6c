/*
 * Answers whether a block position lies in an area protected by any of three optional mods
 * (ftbchunks, worldguard, minecolonies), reaching each one only through reflection so this class
 * compiles and loads without them. Which mods are present is decided once when the class
 * initializes. isClaimed then asks each present mod in a fixed order and stops at the first yes.
 * Any reflective failure counts as unclaimed, and the three checks share one set so each mod logs
 * at most one warning per run.
 */
package com.selranor.thehush.util;

import com.mojang.logging.LogUtils;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.fml.ModList;

import org.slf4j.Logger;

public final class HushClaimGuard {
    private static final Logger LOGGER = LogUtils.getLogger();

    private HushClaimGuard() {}

    /**
     * These are static finals, so presence is read once for the life of the class; any throwable
     * from the lookup makes that mod count as absent.
     */
    private static final boolean FTB_CHUNKS_LOADED = safeIsLoaded("ftbchunks");
    private static final boolean WORLDGUARD_LOADED = safeIsLoaded("worldguard");
    private static final boolean MINECOLONIES_LOADED = safeIsLoaded("minecolonies");

    private static boolean safeIsLoaded(String modId) {
        try {
            return ModList.get().isLoaded(modId);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Checks run ftbchunks, then worldguard, then minecolonies, short-circuiting on the first
     * true; with none of the mods present the result is false.
     */
    public static boolean isClaimed(ServerLevel level, BlockPos pos) {
        if (FTB_CHUNKS_LOADED && isClaimedByFtbChunks(level, pos)) return true;
        if (WORLDGUARD_LOADED && isClaimedByWorldGuard(level, pos)) return true;
        if (MINECOLONIES_LOADED && isClaimedByMinecolonies(level, pos)) return true;
        return false;
    }

    /**
     * Builds a ChunkPos from pos and asks the claim manager for that chunk, passing
     * level.m_46472_() as the ResourceKey argument; any non-null result counts as claimed, whoever
     * owns it.
     */
    private static boolean isClaimedByFtbChunks(ServerLevel level, BlockPos pos) {
        try {
            Class<?> apiClass = Class.forName("dev.ftb.mods.ftbchunks.api.FTBChunksAPI");
            Object api = apiClass.getMethod("api").invoke(null);
            Object manager = api.getClass().getMethod("getManager").invoke(api);
            Class<?> chunkPosClass = Class.forName("net.minecraft.world.level.ChunkPos");
            Object chunkPos = chunkPosClass.getConstructor(BlockPos.class).newInstance(pos);
            java.lang.reflect.Method getChunk = manager.getClass().getMethod("getChunk", net.minecraft.resources.ResourceKey.class, chunkPosClass);
            Object claim = getChunk.invoke(manager, level.m_46472_(), chunkPos);
            return claim != null;
        } catch (Throwable t) {
            logOnce("ftbchunks", t);
            return false;
        }
    }

    /**
     * Walks getInstance, getPlatform, getRegionContainer and createQuery to reach a region query,
     * then tests the BUILD flag at the location; only a Boolean.FALSE result means claimed, so
     * true, null or any other value reads as unclaimed.
     */
    private static boolean isClaimedByWorldGuard(ServerLevel level, BlockPos pos) {
        try {
            Class<?> wgClass = Class.forName("com.sk89q.worldguard.WorldGuard");
            Object wg = wgClass.getMethod("getInstance").invoke(null);
            Object platform = wg.getClass().getMethod("getPlatform").invoke(wg);
            Object regionContainer = platform.getClass().getMethod("getRegionContainer").invoke(platform);
            Object query = regionContainer.getClass().getMethod("createQuery").invoke(regionContainer);

            // adaptLocationForge catches its own errors and returns null, so a failure there
            // returns false without reaching logOnce.
            Object location = adaptLocationForge(level, pos);
            if (location == null) return false;

            Class<?> flagClass = Class.forName("com.sk89q.worldguard.protection.flags.StateFlag");
            Class<?> flagsClass = Class.forName("com.sk89q.worldguard.protection.flags.Flags");
            Object buildFlag = flagsClass.getField("BUILD").get(null);

            // testState takes the flags as varargs, so through reflection they must be passed as a
            // single StateFlag[] argument.
            Object flagArray = java.lang.reflect.Array.newInstance(flagClass, 1);
            java.lang.reflect.Array.set(flagArray, 0, buildFlag);

            // getMethod needs the exact parameter types, so the location's runtime class and the
            // StateFlag array class are used rather than Object.
            java.lang.reflect.Method testState = query.getClass().getMethod(
                    "testState",
                    location.getClass(),
                    Class.forName("com.sk89q.worldguard.LocalPlayer"),
                    flagArray.getClass()
            );
            // The null LocalPlayer asks the query for the region's general rule rather than one
            // player's permission.
            Object result = testState.invoke(query, location, null, flagArray);
            return Boolean.FALSE.equals(result);
        } catch (Throwable t) {
            logOnce("worldguard", t);
            return false;
        }
    }

    /**
     * Adapts the level to a WorldEdit world and builds a Location from the block coordinates
     * widened to doubles; returns null on any failure instead of throwing.
     */
    private static Object adaptLocationForge(ServerLevel level, BlockPos pos) {
        try {
            Class<?> forgeAdapterClass = Class.forName("com.sk89q.worldedit.forge.ForgeAdapter");
            Object world = forgeAdapterClass.getMethod("adapt", net.minecraft.world.level.Level.class).invoke(null, level);

            Class<?> vector3Class = Class.forName("com.sk89q.worldedit.math.BlockVector3");
            vector3Class.getMethod("at", double.class, double.class, double.class)
                    .invoke(null, (double) pos.m_123341_(), (double) pos.m_123342_(), (double) pos.m_123343_());

            Class<?> locationClass = Class.forName("com.sk89q.worldedit.util.Location");
            Class<?> extentClass = Class.forName("com.sk89q.worldedit.extent.Extent");
            Class<?> vector3dClass = Class.forName("com.sk89q.worldedit.math.Vector3");
            Object vec3d = vector3dClass.getMethod("at", double.class, double.class, double.class)
                    .invoke(null, (double) pos.m_123341_(), (double) pos.m_123342_(), (double) pos.m_123343_());

            return locationClass.getConstructor(extentClass, vector3dClass).newInstance(world, vec3d);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Asks the colony manager for the colony covering this level and position; any non-null colony
     * counts as claimed.
     */
    private static boolean isClaimedByMinecolonies(ServerLevel level, BlockPos pos) {
        try {
            Class<?> managerClass = Class.forName("com.minecolonies.api.colony.IColonyManager");
            Object manager = managerClass.getMethod("getInstance").invoke(null);
            java.lang.reflect.Method getColony = manager.getClass().getMethod("getIColony", net.minecraft.world.level.Level.class, BlockPos.class);
            Object colony = getColony.invoke(manager, level, pos);
            return colony != null;
        } catch (Throwable t) {
            logOnce("minecolonies", t);
            return false;
        }
    }

    /**
     * Set.add returns true only for the first insertion of an id, so under concurrent callers a
     * given mod is still logged just once.
     */
    private static final java.util.Set<String> LOGGED = java.util.concurrent.ConcurrentHashMap.newKeySet();

    /**
     * Only t.toString() is logged, not the stack trace.
     */
    private static void logOnce(String modId, Throwable t) {
        if (LOGGED.add(modId)) {
            LOGGER.warn("[HushClaimGuard] {} is installed but its claim API didn't match the expected shape (version mismatch?) — falling back to the generic sabotage guard only. Cause: {}", modId, t.toString());
        }
    }
}
