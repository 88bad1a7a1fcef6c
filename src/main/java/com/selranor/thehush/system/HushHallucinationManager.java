/*
 * Creates per-player scares and keeps track of them: fake block states sent to one player through
 * HushPlayerCues, and illusion entities spawned near that player. tickHallucinations runs per
 * player. It counts down every tracked fake block and restores it when the block expires or comes
 * close, then updates the tracked corner peeks and may snuff a nearby torch or lantern. Each spawn
 * method first asks HushHorrorDirector.tryReserve for permission. It then samples candidate
 * positions at random, keeps the best-scoring one, and falls back to a silhouette, a fake block or
 * a light flicker when nothing fits. Both maps are keyed by player UUID and are emptied by the
 * clearPlayer overloads and retainPlayers.
 */
package com.selranor.thehush.system;

import com.mojang.logging.LogUtils;
import com.selranor.thehush.config.HushConfig;
import com.selranor.thehush.entity.DoppelgangerEntity;
import com.selranor.thehush.entity.HushEntity;
import com.selranor.thehush.entity.IllusionType;
import com.selranor.thehush.init.ModEntities;
import com.selranor.thehush.init.ModParticles;
import com.selranor.thehush.init.ModSounds;
import com.selranor.thehush.util.HushAdvancements;
import com.selranor.thehush.util.HushFakeIdentity;
import com.selranor.thehush.util.HushMemory;
import com.selranor.thehush.util.HushPlayerCues;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

public class HushHallucinationManager implements HushManager {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Used only by isTorchOrLantern, so that torches and lanterns carrying these tags are snuffed
     * as well as the explicitly listed blocks.
     */
    private static final TagKey<Block> FORGE_TORCHES = BlockTags.create(ResourceLocation.m_135820_("forge:torches"));
    private static final TagKey<Block> FORGE_LANTERNS = BlockTags.create(ResourceLocation.m_135820_("forge:lanterns"));

    /**
     * The cosine of 15 degrees, about 0.966. In tickCornerPeeks, a peek whose direction from the
     * eye lies within roughly 15 degrees of the look vector reaches this value and vanishes.
     */
    private static final double CORNER_PEEK_VANISH_DOT = Math.cos(Math.toRadians(15.0));

    /**
     * One fake block shown to one player. ticks is decremented once per tickHallucinations call.
     * dimension stops a fake from being restored against another level's blocks. snuff marks
     * entries from tickTorchSnuffing, which skip the look-at advancement and the proximity
     * restore.
     */
    public static final class Hallucination {
        public final BlockPos pos;
        public int ticks;
        public final ResourceKey<Level> dimension;
        public final boolean snuff;

        /**
         * Used by performHallucination for ordinary swapped blocks, which may end early when the
         * player walks close.
         */
        public Hallucination(BlockPos pos, int ticks, ResourceKey<Level> dimension) {
            this.pos = pos;
            this.ticks = ticks;
            this.dimension = dimension;
            this.snuff = false;
        }

        /**
         * The snuff form, used with true by tickTorchSnuffing.
         */
        public Hallucination(BlockPos pos, int ticks, ResourceKey<Level> dimension, boolean snuff) {
            this.pos = pos;
            this.ticks = ticks;
            this.dimension = dimension;
            this.snuff = snuff;
        }
    }

    /**
     * The order matters to isCornerSpot, which pairs each entry with the next one and wraps WEST
     * back to NORTH. findShadowWallPos also uses this order to pick the first wall side found.
     */
    private static final Direction[] CARDINALS = {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST};

    /**
     * Holds a list only while a player has at least one active fake. tickHallucinations removes
     * the key once the list empties, so a missing key means no active fakes.
     */
    private final Map<UUID, List<Hallucination>> hallucinations = new ConcurrentHashMap<>();
    /**
     * Holds only corner peeks spawned outside debug mode. These are the only peeks that vanish
     * when stared at and that clearPlayer discards.
     */
    private final Map<UUID, List<HushEntity>> cornerPeeks = new ConcurrentHashMap<>();

    /**
     * Must be called for each player on each tick, because every call spends one tick of each
     * tracked fake's lifetime.
     */
    public void tickHallucinations(ServerLevel level, ServerPlayer player) {
        // Uses the level-aware clearPlayer, so shown fakes are restored and peeks are discarded
        // before returning. Torch snuffing is skipped on these calls.
        if (player.m_7500_() || player.m_5833_()) { clearPlayer(level, player); return; }
        List<Hallucination> active = hallucinations.get(player.m_20148_());
        if (active != null) {
            Iterator<Hallucination> it = active.iterator();
            while (it.hasNext()) {
                Hallucination h = it.next();
                h.ticks--;
                // Squared distance to the block centre, compared with 25 (five blocks squared)
                // below. A player four blocks away gives 16 and triggers the restore.
                double distSq = player.m_20275_(h.pos.m_123341_() + 0.5, h.pos.m_123342_() + 0.5, h.pos.m_123343_() + 0.5);

                if (!h.snuff) {
                    // A dot value above 0.95 means the player is looking within about 18 degrees
                    // of the fake block's centre. The persistent flag makes the advancement grant
                    // happen only once per player.
                    Vec3 look = player.m_20252_(1.0F).m_82541_();
                    Vec3 toTarget = new Vec3(h.pos.m_123341_() + 0.5 - player.m_20185_(),
                            h.pos.m_123342_() + 0.5 - player.m_20188_(),
                            h.pos.m_123343_() + 0.5 - player.m_20189_()).m_82541_();
                    if (look.m_82526_(toTarget) > 0.95 && !player.getPersistentData().m_128471_("thehush:granted_wrong_wall")) {
                        player.getPersistentData().m_128379_("thehush:granted_wrong_wall", true);
                        HushAdvancements.grant(player, "wrong_wall");
                    }
                }

                // Both flags are computed after the decrement, so an entry created with 60 ticks
                // survives 59 calls and ends on the 60th.
                boolean expired = h.ticks <= 0;
                boolean wrongDim = !h.dimension.equals(level.m_46472_());
                // A fake from another dimension is never restored against this level. It keeps
                // counting down and is silently dropped once expired.
                if (wrongDim) {
                    if (expired) it.remove();
                    continue;
                }

                // Snuff entries ignore proximity and end only by expiry, so a snuffed light stays
                // dark even if the player stands beside it.
                boolean nearby = !h.snuff && distSq < 25.0;
                if (expired || nearby) {
                    HushPlayerCues.restoreRealBlock(level, player, h.pos);
                    it.remove();
                }
            }
            // Drops the empty list so that isAlreadyHallucinated and performHallucination's
            // computeIfAbsent start fresh.
            if (active.isEmpty()) hallucinations.remove(player.m_20148_());
        }

        tickCornerPeeks(player);

        tickTorchSnuffing(level, player);
    }

    /**
     * Hides at most one torch or lantern per call. All gates must pass: outside a tension
     * breather, sanity below 25, the game-time value a multiple of 20, and a random roll no higher
     * than 0.15.
     */
    private void tickTorchSnuffing(ServerLevel level, ServerPlayer player) {
        if (HushMemory.isInTensionBreather(player, level.m_46467_())) return;

        float sanity = HushSanityManager.getSanityForPlayer(player);
        if (sanity >= 25.0F) return;
        if (level.m_46467_() % 20 != 0) return;

        if (level.f_46441_.m_188501_() > 0.15F) return;

        BlockPos center = player.m_20183_();
        BlockPos.MutableBlockPos scan = new BlockPos.MutableBlockPos();
        // Scans a 7 by 4 by 7 box (196 positions) from one below to two above the player's block.
        // It stops at the first eligible light in loop order, not the nearest one.
        for (int dx = -3; dx <= 3; dx++) {
            for (int dy = -1; dy <= 2; dy++) {
                for (int dz = -3; dz <= 3; dz++) {
                    scan.m_122178_(center.m_123341_() + dx, center.m_123342_() + dy, center.m_123343_() + dz);
                    if (!level.m_46749_(scan)) continue;
                    BlockState state = level.m_8055_(scan);
                    if (!isTorchOrLantern(state)) continue;
                    // Skips a light that is already hidden, so the same position is never tracked
                    // twice while its first entry is live.
                    if (isAlreadyHallucinated(player, scan, level.m_46472_())) continue;

                    // scan is a mutable position reused by the loops, so it is never stored
                    // directly. The position passed here and the one recorded below come from
                    // m_7949_().
                    HushPlayerCues.sendFakeBlock(player, scan.m_7949_(), Blocks.f_50016_.m_49966_());
                    level.m_8767_((SimpleParticleType) ModParticles.HUSH_DARKNESS.get(),
                            scan.m_123341_() + 0.5, scan.m_123342_() + 0.5, scan.m_123343_() + 0.5,
                            8, 0.1, 0.1, 0.1, 0.01);
                    HushPlayerCues.playLocalSound(player, SoundEvents.f_11937_, SoundSource.BLOCKS,
                            scan.m_123341_() + 0.5, scan.m_123342_() + 0.5, scan.m_123343_() + 0.5, 0.3f, 1.4f, level.f_46441_);

                    // Sixty ticks as a snuff entry: it ends only by expiry, when
                    // tickHallucinations restores the real block.
                    hallucinations.computeIfAbsent(player.m_20148_(), k -> new ArrayList<>())
                            .add(new Hallucination(scan.m_7949_(), 60, level.m_46472_(), /*snuff=*/true));
                    // Returning here caps snuffing at one light per call, even when several lights
                    // are in range.
                    return;
                }
            }
        }
    }

    /**
     * Matches on both position and dimension, so the same coordinates in another dimension do not
     * count as already hidden.
     */
    private boolean isAlreadyHallucinated(ServerPlayer player, BlockPos pos, ResourceKey<Level> dimension) {
        List<Hallucination> active = hallucinations.get(player.m_20148_());
        if (active == null) return false;
        for (Hallucination h : active) {
            if (h.pos.equals(pos) && h.dimension.equals(dimension)) return true;
        }
        return false;
    }

    /**
     * Makes each tracked corner peek vanish once the player looks at it. The direction is measured
     * from player.m_146892_() to half the entity's m_20206_() above its position. Peeks that fail
     * either liveness check are only dropped from tracking.
     */
    private void tickCornerPeeks(ServerPlayer player) {
        List<HushEntity> peeks = cornerPeeks.get(player.m_20148_());
        if (peeks == null || peeks.isEmpty()) return;

        Vec3 eye = player.m_146892_();
        Vec3 look = player.m_20252_(1.0F).m_82541_();
        Iterator<HushEntity> it = peeks.iterator();
        while (it.hasNext()) {
            HushEntity peek = it.next();
            if (!peek.m_6084_() || peek.m_213877_()) { it.remove(); continue; }

            Vec3 toPeek = peek.m_20182_().m_82520_(0.0, peek.m_20206_() * 0.5, 0.0).m_82546_(eye);
            double dist = toPeek.m_82553_();
            // Guards the division. A peek within 0.001 of the eye gets a dot of 1.0 and therefore
            // vanishes at once.
            double dot = dist > 0.001 ? look.m_82526_(toPeek.m_82490_(1.0 / dist)) : 1.0;

            if (dot >= CORNER_PEEK_VANISH_DOT) {
                peek.m_146870_();
                it.remove();
            }
        }
        if (peeks.isEmpty()) cornerPeeks.remove(player.m_20148_());
    }

    /**
     * Picks one scare per call. With hallucinations off in the config, it can only flicker a light
     * under an ENVIRONMENT reservation. Otherwise a high routine score may divert to a
     * doppelganger or a shadow-wall figure, which reserve on their own and return here without
     * further fallback. The remaining path swaps one nearby block for this player only.
     */
    public void performHallucination(ServerLevel level, ServerPlayer player, HushAudioDirector audioDirector, HushBaseSabotageManager sabotageManager) {
        if (player.m_7500_() || player.m_5833_()) return;

        if (!HushConfig.hallucinationsEnabled()) {
            if (HushHorrorDirector.tryReserve(level, player, HushHorrorDirector.EventTier.MINOR, HushHorrorDirector.Modality.ENVIRONMENT)) {
                sabotageManager.flickerRememberedLight(level, player, audioDirector);
            }
            return;
        }

        int score = HushMemory.getRoutineScore(player);
        // Both branches can fire for the same player. A score of 80 that misses the 0.15 roll
        // still gets the 0.20 shadow-wall roll.
        if (score >= 75 && HushConfig.doppelgangerHallucinationsEnabled() && level.f_46441_.m_188501_() < 0.15F) {
            spawnDoppelganger(level, player, audioDirector, sabotageManager);
            return;
        }
        if (score >= 65 && level.f_46441_.m_188501_() < 0.20F) {
            spawnShadowWallFigure(level, player, audioDirector, sabotageManager);
            return;
        }

        // The reservation is taken before the search. If no position is found, the flicker below
        // still uses it.
        if (!HushHorrorDirector.tryReserve(level, player, HushHorrorDirector.EventTier.MINOR, HushHorrorDirector.Modality.VISUAL)) {
            return;
        }

        BlockPos pos = findHallucinationPos(level, player);
        // findHallucinationPos can return null when neither the cue-light pass nor any random
        // sample matched.
        if (pos == null || !level.m_46749_(pos)) {
            sabotageManager.flickerRememberedLight(level, player, audioDirector);
            return;
        }

        BlockState real = level.m_8055_(pos);
        // The fake state is derived from the real block. fakeHallucinationState turns a cue light
        // into the same state used for snuffing.
        BlockState fake = fakeHallucinationState(level, pos, real);
        HushPlayerCues.sendFakeBlock(player, pos, fake);
        hallucinations.computeIfAbsent(player.m_20148_(), k -> new ArrayList<>())
                .add(new Hallucination(pos, 55 + level.f_46441_.m_188503_(55), level.m_46472_()));
        HushPlayerCues.playLocalSound(player, (SoundEvent) ModSounds.HUSH_CLICK.get(), SoundSource.HOSTILE,
                pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, 0.11f, 1.8f, level.f_46441_);
    }

    /**
     * The normal entry point. It checks the player, takes a MINOR VISUAL reservation, and falls
     * back to performHallucination when no spot is found.
     */
    public boolean spawnSilhouetteHallucination(ServerLevel level, ServerPlayer player, HushAudioDirector audioDirector, HushBaseSabotageManager sabotageManager) {
        return spawnSilhouetteHallucinationInternal(level, player, audioDirector, sabotageManager, false);
    }

    /**
     * Skips the player checks, the reservation and the fallback, and passes null managers.
     */
    public boolean spawnSilhouetteHallucinationForDebug(ServerLevel level, ServerPlayer player) {
        return spawnSilhouetteHallucinationInternal(level, player, null, null, true);
    }

    /**
     * debug=true skips all gating and fallback. The doppelganger, shadow-wall and corner-peek
     * paths call this with true after already holding their own reservation, so no second
     * tryReserve is attempted.
     */
    private boolean spawnSilhouetteHallucinationInternal(ServerLevel level, ServerPlayer player, HushAudioDirector audioDirector, HushBaseSabotageManager sabotageManager, boolean debug) {
        if (!debug && (player.m_7500_() || player.m_5833_())) return false;
        if (!debug && !HushHorrorDirector.tryReserve(level, player, HushHorrorDirector.EventTier.MINOR, HushHorrorDirector.Modality.VISUAL)) return false;

        BlockPos spawnPos = findSilhouetteSpawnPos(level, player);
        if (spawnPos == null) {
            // Outside debug mode, a failed search becomes a block hallucination.
            // performHallucination makes its own reservation decisions.
            if (!debug && sabotageManager != null) performHallucination(level, player, audioDirector, sabotageManager);
            return false;
        }

        HushEntity entity = (HushEntity) ((EntityType) ModEntities.THE_HUSH.get()).m_20615_(level);
        if (entity == null) return false;
        // The entity is centred on the block in x and z, with a random yaw and zero pitch.
        entity.m_7678_(spawnPos.m_123341_() + 0.5, spawnPos.m_123342_(), spawnPos.m_123343_() + 0.5,
                level.f_46441_.m_188501_() * 360.0F, 0.0F);
        // The silhouette's illusion duration is 70 plus a random roll bounded by 50, longer than
        // the shadow-wall figure's 30 plus 20.
        entity.configureIllusion(70 + level.f_46441_.m_188503_(50));
        entity.setIllusionViewer(player.m_20148_());
        entity.setIllusionType(IllusionType.SILHOUETTE);
        entity.applyConfigAttributes();
        // If the level rejects the entity, the method returns false before the particles, so no
        // burst is shown for a figure that never appeared.
        if (!level.m_7967_(entity)) return false;

        level.m_8767_((SimpleParticleType) ModParticles.SHADOW_WISP.get(),
                spawnPos.m_123341_() + 0.5, spawnPos.m_123342_() + 1.0, spawnPos.m_123343_() + 0.5,
                15, 0.25, 0.5, 0.25, 0.01);
        return true;
    }

    /**
     * Takes a PERSONALIZED reservation, a tier distinct from the MINOR one used by the other
     * scares. If no dark spot behind the player exists, it falls back to a silhouette in debug
     * mode, which reuses this reservation.
     */
    public boolean spawnDoppelganger(ServerLevel level, ServerPlayer player, HushAudioDirector audioDirector, HushBaseSabotageManager sabotageManager) {
        if (player.m_7500_() || player.m_5833_()) return false;
        if (!HushHorrorDirector.tryReserve(level, player, HushHorrorDirector.EventTier.PERSONALIZED, HushHorrorDirector.Modality.VISUAL)) return false;

        BlockPos pos = findDoppelgangerPos(level, player);
        if (pos != null) return spawnDoppelgangerAt(level, player, pos, false) != null;

        return spawnSilhouetteHallucinationInternal(level, player, audioDirector, sabotageManager, true);
    }

    /**
     * Uses a forward-facing, line-of-sight search instead of the behind-the-player one. It applies
     * no checks or reservation and gives the doppelganger a fixed 400-tick lifetime without the
     * stalker roll.
     */
    public DoppelgangerEntity spawnDoppelgangerForDebug(ServerLevel level, ServerPlayer player) {
        BlockPos pos = findDebugDoppelgangerPos(level, player);
        return pos == null ? null : spawnDoppelgangerAt(level, player, pos, true);
    }

    /**
     * Returns null when creation or adding to the level fails. The callers turn that into false or
     * pass it on unchanged.
     */
    private DoppelgangerEntity spawnDoppelgangerAt(ServerLevel level, ServerPlayer player, BlockPos pos, boolean debug) {
        DoppelgangerEntity dd = (DoppelgangerEntity) ((EntityType) ModEntities.DOPPELGANGER.get()).m_20615_(level);
        if (dd == null) return null;
        dd.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5,
                (float) Math.toDegrees(Math.atan2(player.m_20189_() - pos.m_123343_(), player.m_20185_() - pos.m_123341_())) - 90.0f, 0.0f);
        int routine = HushMemory.getRoutineScore(player);
        float sanity = HushMemory.getStoredSanity(player);
        // The normal lifetime comes from DoppelgangerEntity.computeAdaptiveLifetime using the
        // player's routine score and stored sanity.
        dd.setLifetimeTicks(debug ? 400 : DoppelgangerEntity.computeAdaptiveLifetime(routine, sanity));
        dd.setHallucinationViewer(player.m_20148_());
        if (!debug && level.f_46441_.m_188501_() < 0.15F) dd.setStalker(true);

        // The entity takes the skin, name and gear of another online player when HushFakeIdentity
        // returns one. With null, it falls back to a random name and no copied skin owner.
        ServerPlayer source = HushFakeIdentity.pickOnlinePlayerOrNull(level, player, level.f_46441_);
        dd.setCopiedSkinOwner(source != null ? source.m_20148_() : null);

        if (source != null) {
            // Only non-empty slots of the source are applied. Slots that are empty on the source
            // leave the entity's own slot as it was.
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                ItemStack live = source.m_6844_(slot);
                if (!live.m_41619_()) {
                    dd.m_8061_(slot, live.m_41777_());
                    dd.m_21409_(slot, 0.0F);
                }
            }
        }

        String name = source != null ? source.m_36316_().getName() : HushFakeIdentity.randomRealisticName(level.f_46441_);
        dd.m_6593_(Component.m_237113_(name));
        dd.m_20340_(true);
        if (!level.m_7967_(dd)) return null;
        level.m_8767_((SimpleParticleType) ModParticles.PARANOIA_STATIC.get(),
                pos.m_123341_() + 0.5, pos.m_123342_() + 1.0, pos.m_123343_() + 0.5,
                10, 0.3, 0.5, 0.3, 0.02);
        return dd;
    }


    /**
     * Walks outward from 6 to 10 blocks ahead. At each distance it tries side offsets 0, 1, -1, 2,
     * -2 and height offsets 0, ±1 up to ±4, in that order, and returns the first standable spot
     * with a clear ray. That is at most 225 candidates, with positions nearer the centre line and
     * the player's height tried first.
     */
    private BlockPos findDebugDoppelgangerPos(ServerLevel level, ServerPlayer player) {
        Vec3 look = player.m_20154_();
        Vec3 forward = new Vec3(look.f_82479_, 0.0, look.f_82481_);
        // When the player looks almost straight up or down, the horizontal part of the look vector
        // vanishes. Forward then comes from the yaw as (-sin, cos), the usual yaw-to-direction
        // form.
        if (forward.m_82556_() < 0.0001) {
            double radians = Math.toRadians(player.m_146908_());
            forward = new Vec3(-Math.sin(radians), 0.0, Math.cos(radians));
        } else {
            forward = forward.m_82541_();
        }
        // Rotates forward by 90 degrees in the horizontal plane. A forward of (0, 0, 1) gives a
        // side of (-1, 0, 0).
        Vec3 side = new Vec3(-forward.f_82481_, 0.0, forward.f_82479_);

        int[] sideOffsets = {0, 1, -1, 2, -2};
        int[] yOffsets = {0, 1, -1, 2, -2, 3, -3, 4, -4};
        for (int distance = 6; distance <= 10; distance++) {
            for (int sideOffset : sideOffsets) {
                double x = player.m_20185_() + forward.f_82479_ * distance + side.f_82479_ * sideOffset;
                double z = player.m_20189_() + forward.f_82481_ * distance + side.f_82481_ * sideOffset;
                for (int yOffset : yOffsets) {
                    BlockPos pos = BlockPos.m_274561_(x, player.m_20186_() + yOffset, z);
                    // All three positions must pass m_46749_ before any block state is read. The
                    // same stand test recurs in every finder below: two open blocks over a block
                    // with a non-empty m_60812_ shape.
                    if (!level.m_46749_(pos) || !level.m_46749_(pos.m_7494_()) || !level.m_46749_(pos.m_7495_())) continue;
                    if (!level.m_46859_(pos) || !level.m_46859_(pos.m_7494_())) continue;
                    if (level.m_8055_(pos.m_7495_()).m_60812_(level, pos.m_7495_()).m_83281_()) continue;

                    Vec3 target = Vec3.m_82539_(pos).m_82520_(0.0, 0.9, 0.0);
                    ClipContext context = new ClipContext(player.m_146892_(), target,
                            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player);
                    // The ray runs from the player's eye point to 0.9 above the candidate. It
                    // considers block colliders but not fluids, and only a MISS counts as visible.
                    if (level.m_45547_(context).m_6662_() == HitResult.Type.MISS) return pos;
                }
            }
        }
        return null;
    }

    /**
     * Takes 24 random samples on a ring 10 to 18 blocks out, with block light of 3 or less and a
     * dot of at most -0.3, meaning more than about 107 degrees from the look direction. Score = (3
     * - light) * 5 + (18 - dist) * 2 - dot * 4. For example, light 0 at 12 blocks with dot -0.8
     * scores 15 + 12 + 3.2 = 30.2. Returns null if every sample fails.
     */
    private BlockPos findDoppelgangerPos(ServerLevel level, ServerPlayer player) {
        BlockPos origin = player.m_20183_();
        Vec3 look = player.m_20154_().m_82541_();
        BlockPos best = null;
        double bestScore = Double.NEGATIVE_INFINITY;

        for (int i = 0; i < 24; i++) {
            double angle = level.f_46441_.m_188500_() * Math.PI * 2.0;
            double dist = 10.0 + level.f_46441_.m_188500_() * 8.0;
            double rx = player.m_20185_() + Math.cos(angle) * dist;
            double rz = player.m_20189_() + Math.sin(angle) * dist;
            int y = origin.m_123342_();

            BlockPos pos = null;
            // Takes the lowest height from three below to three above that passes the stand test.
            for (int dy = -3; dy <= 3; dy++) {
                BlockPos test = BlockPos.m_274561_(rx, y + dy, rz);
                if (level.m_46749_(test) && level.m_46749_(test.m_7495_()) && level.m_46749_(test.m_7494_()) &&
                        !level.m_8055_(test.m_7495_()).m_60812_(level, test.m_7495_()).m_83281_() &&
                        level.m_46859_(test) && level.m_46859_(test.m_7494_())) {
                    pos = test;
                    break;
                }
            }
            if (pos == null) continue;

            int bl = level.m_45517_(LightLayer.BLOCK, pos);
            if (bl > 3) continue;

            Vec3 toPos = Vec3.m_82512_(pos).m_82546_(player.m_146892_());
            double posDist = toPos.m_82553_();
            if (posDist < 10.0 || posDist > 18.0) continue;
            double dot = look.m_82526_(toPos.m_82541_());
            if (dot > -0.3) continue;

            double score = (3 - bl) * 5.0 + (18.0 - posDist) * 2.0 - dot * 4.0;
            if (score > bestScore) { bestScore = score; best = pos.m_7949_(); }
        }
        return best;
    }

    /**
     * A standing spot paired with the first cardinal direction, in CARDINALS order, whose
     * neighbour counted as a wall.
     */
    private record ShadowWallTarget(BlockPos pos, Direction wallDir) {
    }

    /**
     * The normal entry point, gated on player checks and a MINOR VISUAL reservation.
     */
    public boolean spawnShadowWallFigure(ServerLevel level, ServerPlayer player, HushAudioDirector audioDirector, HushBaseSabotageManager sabotageManager) {
        return spawnShadowWallFigureInternal(level, player, audioDirector, sabotageManager, false);
    }

    /**
     * Skips the player checks and the reservation. It still falls back to a debug silhouette when
     * no wall spot is found.
     */
    public boolean spawnShadowWallFigureForDebug(ServerLevel level, ServerPlayer player) {
        return spawnShadowWallFigureInternal(level, player, null, null, true);
    }

    /**
     * The shadow-wall figure lives only 30 plus a random roll bounded by 20 ticks, and is not
     * tracked here for gaze-based vanishing.
     */
    private boolean spawnShadowWallFigureInternal(ServerLevel level, ServerPlayer player, HushAudioDirector audioDirector, HushBaseSabotageManager sabotageManager, boolean debug) {
        if (!debug && (player.m_7500_() || player.m_5833_())) return false;
        if (!debug && !HushHorrorDirector.tryReserve(level, player, HushHorrorDirector.EventTier.MINOR, HushHorrorDirector.Modality.VISUAL)) return false;

        ShadowWallTarget target = findShadowWallPos(level, player);
        if (target == null) {
            return spawnSilhouetteHallucinationInternal(level, player, audioDirector, sabotageManager, true);
        }

        HushEntity entity = (HushEntity) ((EntityType) ModEntities.THE_HUSH.get()).m_20615_(level);
        if (entity == null) return false;

        // The yaw is derived only from the wall side found, not from the player's position.
        float yaw = target.wallDir().m_122424_().m_122435_();
        entity.m_7678_(target.pos().m_123341_() + 0.5, target.pos().m_123342_(), target.pos().m_123343_() + 0.5, yaw, 0.0F);
        entity.configureIllusion(30 + level.f_46441_.m_188503_(20));
        entity.setIllusionViewer(player.m_20148_());
        entity.setIllusionType(IllusionType.SHADOW_WALL);
        entity.applyConfigAttributes();
        if (!level.m_7967_(entity)) return false;

        level.m_8767_((SimpleParticleType) ModParticles.SHADOW_WISP.get(),
                target.pos().m_123341_() + 0.5, target.pos().m_123342_() + 1.0, target.pos().m_123343_() + 0.5,
                8, 0.2, 0.4, 0.2, 0.01);
        return true;
    }

    /**
     * Takes 20 samples on a ring 6 to 12 blocks out and keeps spots with block light of 3 or less
     * and a dot of at most 0.5, which excludes roughly the central 60-degree cone of view. Score =
     * (3 - light) * 4 + (12 - dist) * 2, with no direction term. For example, light 1 at 8 blocks
     * scores 16.
     */
    private ShadowWallTarget findShadowWallPos(ServerLevel level, ServerPlayer player) {
        BlockPos origin = player.m_20183_();
        Vec3 look = player.m_20154_().m_82541_();
        ShadowWallTarget best = null;
        double bestScore = Double.NEGATIVE_INFINITY;

        for (int i = 0; i < 20; i++) {
            double angle = level.f_46441_.m_188500_() * Math.PI * 2.0;
            double dist = 6.0 + level.f_46441_.m_188500_() * 6.0;
            double rx = player.m_20185_() + Math.cos(angle) * dist;
            double rz = player.m_20189_() + Math.sin(angle) * dist;
            int y = origin.m_123342_();

            BlockPos pos = null;
            Direction wallDir = null;
            // A standable height without a qualifying wall does not end the search; the next
            // height up is tried. Only a spot with a wall breaks out.
            for (int dy = -3; dy <= 3; dy++) {
                BlockPos test = BlockPos.m_274561_(rx, y + dy, rz);
                if (!level.m_46749_(test) || !level.m_46749_(test.m_7494_()) || !level.m_46749_(test.m_7495_())) continue;
                if (!level.m_46859_(test) || !level.m_46859_(test.m_7494_())) continue;
                if (level.m_8055_(test.m_7495_()).m_60812_(level, test.m_7495_()).m_83281_()) continue;

                for (Direction dir : CARDINALS) {
                    BlockPos wallAdj = test.m_121945_(dir);
                    // A wall neighbour must pass the load check, have a non-empty m_60812_ shape
                    // and also pass m_60804_.
                    if (level.m_46749_(wallAdj) && !level.m_8055_(wallAdj).m_60812_(level, wallAdj).m_83281_()
                            && level.m_8055_(wallAdj).m_60804_(level, wallAdj)) {
                        pos = test;
                        wallDir = dir;
                        break;
                    }
                }
                if (pos != null) break;
            }
            if (pos == null || wallDir == null) continue;

            int bl = level.m_45517_(LightLayer.BLOCK, pos);
            if (bl > 3) continue;

            Vec3 toPos = Vec3.m_82512_(pos).m_82546_(player.m_146892_());
            double posDist = toPos.m_82553_();
            if (posDist < 6.0 || posDist > 12.0) continue;
            double dot = look.m_82526_(toPos.m_82541_());
            if (dot > 0.5) continue;

            double score = (3 - bl) * 4.0 + (12.0 - posDist) * 2.0;
            if (score > bestScore) {
                bestScore = score;
                best = new ShadowWallTarget(pos.m_7949_(), wallDir);
            }
        }
        return best;
    }

    /**
     * The normal entry point, gated on player checks, a MINOR VISUAL reservation and the
     * corner-peeking config flag.
     */
    public boolean spawnCornerPeek(ServerLevel level, ServerPlayer player, HushAudioDirector audioDirector, HushBaseSabotageManager sabotageManager) {
        return spawnCornerPeekInternal(level, player, audioDirector, sabotageManager, false);
    }

    public boolean spawnCornerPeekForDebug(ServerLevel level, ServerPlayer player) {
        return spawnCornerPeekInternal(level, player, null, null, true);
    }

    /**
     * Falls back to a debug silhouette when the config disables peeking or no corner is found.
     * Only non-debug peeks are tracked, so debug peeks never vanish when looked at.
     */
    private boolean spawnCornerPeekInternal(ServerLevel level, ServerPlayer player, HushAudioDirector audioDirector, HushBaseSabotageManager sabotageManager, boolean debug) {
        if (!debug && (player.m_7500_() || player.m_5833_())) return false;
        if (!debug && !HushHorrorDirector.tryReserve(level, player, HushHorrorDirector.EventTier.MINOR, HushHorrorDirector.Modality.VISUAL)) return false;

        if (!debug && !HushConfig.cornerPeekingEnabled()) {
            return spawnSilhouetteHallucinationInternal(level, player, audioDirector, sabotageManager, true);
        }

        BlockPos pos = findCornerPeekPos(level, player);
        if (pos == null) {
            return spawnSilhouetteHallucinationInternal(level, player, audioDirector, sabotageManager, true);
        }

        // audioDirector is null on the debug path, so the acoustic vacuum is skipped there.
        if (audioDirector != null) {
            audioDirector.triggerAcousticVacuum(player, 45);
        }

        HushEntity peek = (HushEntity) ((EntityType) ModEntities.THE_HUSH.get()).m_20615_(level);
        if (peek == null) return false;

        peek.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5,
                level.f_46441_.m_188501_() * 360.0F, 0.0F);
        peek.configureIllusion(60 + level.f_46441_.m_188503_(40));
        peek.setIllusionViewer(player.m_20148_());
        peek.setIllusionType(IllusionType.CORNER_PEEK);
        peek.applyConfigAttributes();
        if (!level.m_7967_(peek)) return false;

        // The persistent flag limits the advancement to the first non-debug peek per player.
        if (!debug && !player.getPersistentData().m_128471_("thehush:granted_corner_peek")) {
            player.getPersistentData().m_128379_("thehush:granted_corner_peek", true);
            HushAdvancements.grant(player, "corner_peek");
        }

        if (!debug) {
            cornerPeeks.computeIfAbsent(player.m_20148_(), k -> new ArrayList<>()).add(peek);
        }
        return true;
    }

    /**
     * Takes 20 samples on a ring 6 to 16 blocks out, with block light of 3 or less and a dot of at
     * most 0.5. Score = (3 - light) * 4 + (16 - dist) * 2, so light 0 at 10 blocks scores 24.
     */
    private BlockPos findCornerPeekPos(ServerLevel level, ServerPlayer player) {
        BlockPos origin = player.m_20183_();
        Vec3 look = player.m_20154_().m_82541_();
        BlockPos best = null;
        double bestScore = Double.NEGATIVE_INFINITY;

        for (int i = 0; i < 20; i++) {
            double angle = level.f_46441_.m_188500_() * Math.PI * 2.0;
            double dist = 6.0 + level.f_46441_.m_188500_() * 10.0;
            double rx = player.m_20185_() + Math.cos(angle) * dist;
            double rz = player.m_20189_() + Math.sin(angle) * dist;

            BlockPos pos = null;
            for (int dy = -3; dy <= 3; dy++) {
                BlockPos test = BlockPos.m_274561_(rx, origin.m_123342_() + dy, rz);
                if (!level.m_46749_(test) || !level.m_46749_(test.m_7494_()) || !level.m_46749_(test.m_7495_())) continue;
                if (!level.m_46859_(test) || !level.m_46859_(test.m_7494_())) continue;
                if (level.m_8055_(test.m_7495_()).m_60812_(level, test.m_7495_()).m_83281_()) continue;
                pos = test;
                break;
            }
            if (pos == null) continue;

            // Unlike the shadow-wall search, only the first standable height is tested as a
            // corner. If it fails, the whole sample is discarded rather than trying other heights.
            if (!isCornerSpot(level, pos)) continue;

            int bl = level.m_45517_(LightLayer.BLOCK, pos);
            if (bl > 3) continue;

            Vec3 toPos = Vec3.m_82512_(pos).m_82546_(player.m_146892_());
            double posDist = toPos.m_82553_();
            if (posDist < 6.0 || posDist > 16.0) continue;
            double dot = look.m_82526_(toPos.m_82541_());
            if (dot > 0.5) continue;

            double score = (3 - bl) * 4.0 + (16.0 - posDist) * 2.0;
            if (score > bestScore) { bestScore = score; best = pos.m_7949_(); }
        }
        return best;
    }

    /**
     * Checks four ordered pairs: a solid side in CARDINALS[i] with an open side in the next entry.
     * Solid north with open east counts, and so does solid west with open north. Solid east with
     * only north open does not.
     */
    private boolean isCornerSpot(ServerLevel level, BlockPos pos) {
        for (int i = 0; i < 4; i++) {
            Direction solidDir = CARDINALS[i];
            Direction openDir = CARDINALS[(i + 1) % 4];
            BlockPos solidAdj = pos.m_121945_(solidDir);
            boolean solidSide = !level.m_8055_(solidAdj).m_60812_(level, solidAdj).m_83281_();
            boolean openSide = level.m_46859_(pos.m_121945_(openDir));
            if (solidSide && openSide) return true;
        }
        return false;
    }

    /**
     * Takes 24 samples 10 to 20 blocks out, keeping spots 8 to 22 blocks from the eye with block
     * light of 3 or less and a dot of at most 0.7, about 46 degrees. Score = (3 - light) * 5 + (20
     * - dist) * 2 can go negative. For example, light 3 at 21 blocks scores -2, which still beats
     * the initial negative infinity.
     */
    private BlockPos findSilhouetteSpawnPos(ServerLevel level, ServerPlayer player) {
        BlockPos playerPos = player.m_20183_();
        Vec3 playerLook = player.m_20154_().m_82541_();

        BlockPos bestPos = null;
        double bestScore = Double.NEGATIVE_INFINITY;

        for (int attempt = 0; attempt < 24; attempt++) {
            double angle = level.f_46441_.m_188500_() * Math.PI * 2.0;
            double distance = 10.0 + level.f_46441_.m_188500_() * 10.0;

            double rx = player.m_20185_() + Math.cos(angle) * distance;
            double rz = player.m_20189_() + Math.sin(angle) * distance;
            int y = playerPos.m_123342_();
            BlockPos candidate = BlockPos.m_274561_(rx, y, rz);

            boolean validSpawn = false;
            for (int dy = -3; dy <= 3; dy++) {
                BlockPos test = candidate.m_6630_(dy);
                if (!level.m_46749_(test) || !level.m_46749_(test.m_7495_()) || !level.m_46749_(test.m_7494_())) continue;
                if (level.m_8055_(test.m_7495_()).m_60812_(level, test.m_7495_()).m_83281_()) continue;
                if (!level.m_46859_(test) || !level.m_46859_(test.m_7494_())) continue;
                validSpawn = true;
                candidate = test;
                break;
            }
            if (!validSpawn) continue;

            int blockLight = level.m_45517_(LightLayer.BLOCK, candidate);
            if (blockLight > 3) continue;

            Vec3 toCandidate = Vec3.m_82512_(candidate).m_82546_(player.m_146892_());
            double dist = toCandidate.m_82553_();
            if (dist < 8.0 || dist > 22.0) continue;

            double dot = playerLook.m_82526_(toCandidate.m_82541_());
            if (dot > 0.7) continue;

            double score = (3 - blockLight) * 5.0 + (20.0 - dist) * 2.0;
            if (score > bestScore) {
                bestScore = score;
                bestPos = candidate.m_7949_();
            }
        }

        return bestPos;
    }

    /**
     * First returns any cue light in the 9 by 5 by 9 box around the player (405 positions), using
     * the first one in iteration order rather than the nearest. Otherwise it takes 36 random
     * samples 3 to 10 blocks out and up to two blocks above or below. It keeps surface blocks
     * scored as dot * 12 minus 0.04 * m_123331_ to the centre, favouring blocks in the look
     * direction.
     */
    private BlockPos findHallucinationPos(ServerLevel level, ServerPlayer player) {
        BlockPos center = player.m_20183_();
        for (BlockPos pos : BlockPos.m_121940_(center.m_7918_(-4, -2, -4), center.m_7918_(4, 2, 4))) {
            if (!level.m_46749_(pos)) continue;
            BlockState state = level.m_8055_(pos);
            if (isCueLight(state)) return pos.m_7949_();
        }

        Vec3 look = player.m_20154_().m_82541_();
        BlockPos best = null;
        double bestScore = Double.NEGATIVE_INFINITY;
        BlockPos footBlock = player.m_20183_();

        for (int attempt = 0; attempt < 36; attempt++) {
            double angle = level.f_46441_.m_188500_() * Math.PI * 2.0;
            double distance = 3.0 + level.f_46441_.m_188500_() * 7.0;
            BlockPos candidate = BlockPos.m_274561_(
                    player.m_20185_() + Math.cos(angle) * distance,
                    player.m_20186_() + level.f_46441_.m_188503_(5) - 2.0,
                    player.m_20189_() + Math.sin(angle) * distance);

            if (!level.m_46749_(candidate)) continue;
            // Excludes footBlock and the position below it, so the block under the player's own
            // position is never swapped.
            if (candidate.equals(footBlock) || candidate.equals(footBlock.m_7495_())) continue;

            BlockState state = level.m_8055_(candidate);
            if (!isHallucinationSurface(state)) continue;

            Vec3 toCandidate = Vec3.m_82512_(candidate).m_82546_(player.m_146892_()).m_82541_();
            double dot = look.m_82526_(toCandidate);
            double score = dot * 12.0 - candidate.m_123331_(center) * 0.04;
            if (score > bestScore) {
                bestScore = score;
                best = candidate.m_7949_();
            }
        }

        return best;
    }

    /**
     * Only these seven block types can be swapped by the random-sample pass of
     * findHallucinationPos.
     */
    private boolean isHallucinationSurface(BlockState s) {
        return s.m_60713_(Blocks.f_50069_) || s.m_60713_(Blocks.f_152550_) || s.m_60713_(Blocks.f_152496_) ||
                s.m_60713_(Blocks.f_152551_) || s.m_60713_(Blocks.f_50730_) || s.m_60713_(Blocks.f_50134_) ||
                s.m_60713_(Blocks.f_50259_);
    }

    /**
     * A cue light always gets the same state used by torch snuffing. Otherwise a single roll
     * bounded by 10 drives whichever branch matches first. In the eight-way switches, cases 0–1
     * and 2–3 each take two roll values and the default takes one. In the three-way switch, the
     * split is four, four and two.
     */
    private BlockState fakeHallucinationState(ServerLevel level, BlockPos pos, BlockState real) {
        if (isCueLight(real)) return Blocks.f_50016_.m_49966_();
        int roll = level.f_46441_.m_188503_(10);
        if (real.m_60713_(Blocks.f_152550_) || real.m_60713_(Blocks.f_152551_)) {
            return switch (roll) {
                case 0, 1 -> Blocks.f_152469_.m_49966_();
                case 2, 3 -> Blocks.f_152468_.m_49966_();
                case 4 -> Blocks.f_152506_.m_49966_();
                case 5 -> Blocks.f_152467_.m_49966_();
                case 6 -> Blocks.f_152473_.m_49966_();
                case 7 -> Blocks.f_152472_.m_49966_();
                case 8 -> Blocks.f_152479_.m_49966_();
                default -> Blocks.f_152474_.m_49966_();
            };
        }
        if (real.m_60713_(Blocks.f_50730_)) return Blocks.f_50706_.m_49966_();
        if (real.m_60713_(Blocks.f_50134_)) return switch (roll) {
            case 0, 1, 2, 3 -> Blocks.f_49998_.m_49966_();
            case 4, 5, 6, 7 -> Blocks.f_50331_.m_49966_();
            default -> Blocks.f_50722_.m_49966_();
        };
        if (real.m_60713_(Blocks.f_50259_)) return Blocks.f_50080_.m_49966_();
        // Reached by any real state not matched above. Below y 0, roll 9 selects one state and
        // every other roll selects a second one.
        if (pos.m_123342_() < 0) return roll == 9 ? Blocks.f_152474_.m_49966_() : Blocks.f_152468_.m_49966_();
        return switch (roll) {
            case 0, 1 -> Blocks.f_49997_.m_49966_();
            case 2, 3 -> Blocks.f_49996_.m_49966_();
            case 4 -> Blocks.f_152505_.m_49966_();
            case 5 -> Blocks.f_49995_.m_49966_();
            case 6 -> Blocks.f_50173_.m_49966_();
            case 7 -> Blocks.f_50059_.m_49966_();
            case 8 -> Blocks.f_50264_.m_49966_();
            default -> Blocks.f_50089_.m_49966_();
        };
    }

    private boolean isCueLight(BlockState state) {
        return HushLightSabotage.isCueLight(state);
    }

    /**
     * Removes both map entries before acting, so a concurrent tick finds nothing left to process.
     * Every tracked position is restored through this level, and peeks that still pass both checks
     * are discarded.
     */
    public void clearPlayer(ServerLevel level, ServerPlayer player) {
        List<Hallucination> active = hallucinations.remove(player.m_20148_());
        if (active != null) {
            for (Hallucination h : active) {
                HushPlayerCues.restoreRealBlock(level, player, h.pos);
            }
        }
        List<HushEntity> peeks = cornerPeeks.remove(player.m_20148_());
        if (peeks != null) {
            for (HushEntity peek : peeks) {
                if (peek.m_6084_() && !peek.m_213877_()) peek.m_146870_();
            }
        }
    }

    @Override
    public void clearPlayer(UUID uuid) { hallucinations.remove(uuid); cornerPeeks.remove(uuid); }

    /**
     * Matches six explicit blocks, then a vanilla block tag, then the two forge tags.
     */
    private boolean isTorchOrLantern(BlockState state) {
        if (state.m_60713_(Blocks.f_50081_) || state.m_60713_(Blocks.f_50082_) ||
                state.m_60713_(Blocks.f_50139_) || state.m_60713_(Blocks.f_50140_) ||
                state.m_60713_(Blocks.f_50681_) || state.m_60713_(Blocks.f_50682_)) {
            return true;
        }
        if (state.m_204336_(BlockTags.f_144265_)) return true;
        if (state.m_204336_(FORGE_TORCHES) || state.m_204336_(FORGE_LANTERNS)) return true;
        return false;
    }

    @Override
    public void retainPlayers(Set<UUID> onlineIds) {
        // Drops every entry whose UUID is absent from onlineIds, with the same tracking-only
        // effect as clearPlayer(UUID).
        hallucinations.keySet().retainAll(onlineIds);
        cornerPeeks.keySet().retainAll(onlineIds);
    }
}
