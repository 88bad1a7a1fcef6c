/*
 * Makes a player's owned wolves, cats and horses react when a Hush comes near them, and keeps the
 * timers that limit how often they react. checkPetsNear scans the pets around one player and
 * matches each to the nearest Hush from the supplied list. A matched pet is put on a per-UUID
 * cooldown and plays its reaction, and a wolf also gets a stare target in staring. tick then turns
 * each staring wolf toward that point once per call until its count runs out, and tickCooldowns
 * lowers every cooldown by one per call. Both maps are keyed by pet UUID, and clearPet removes a
 * pet from both.
 */
package com.selranor.thehush.event;

import com.selranor.thehush.config.HushConfig;
import com.selranor.thehush.entity.HushEntity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Cat;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Owned pets react to nearby Hush entities: wolves stare and growl, cats hiss and flee
 * to their owner, horses snort and jolt.
 */
public class HushPetReactionManager {

    /**
     * Scan radius before scaling; checkPetsNear multiplies it by the scare intensity, so an
     * intensity of 1.5 inflates the player's box by 42.
     */
    private static final double PET_SCAN_RANGE = 28.0;
    /**
     * A Hush counts for a pet only within this distance; nearestHushToPet compares against its
     * square, 196.
     */
    private static final double HUSH_SENSE_RANGE = 14.0;
    /**
     * Number of tick calls for which a wolf keeps looking at its stored point.
     */
    private static final int STARE_TICKS = 80;
    /**
     * Base cooldown in tickCooldowns calls. Cats get 200 more and horses 400 more, giving 700, 900
     * and 1100.
     */
    private static final int PET_COOLDOWN = 700;

    /**
     * A fixed look target plus a remaining count; since records are immutable, tick replaces each
     * entry with a decremented copy.
     */
    private record StareState(double x, double y, double z, int ticksLeft) {}

    private final Map<UUID, StareState> staring = new HashMap<>();
    /**
     * Remaining cooldown per pet. While a pet's UUID is present, checkPetsNear skips that pet
     * entirely.
     */
    private final Map<UUID, Integer> cooldowns = new HashMap<>();

    public void tick(ServerLevel level) {
        if (staring.isEmpty()) {
            return;
        }

        Iterator<Map.Entry<UUID, StareState>> iter = staring.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<UUID, StareState> entry = iter.next();
            // The UUID is resolved only in the level passed in. An entry whose entity is not found
            // there, is not a Wolf, or fails m_6084_ is dropped with no look applied.
            Entity e = level.m_8791_(entry.getKey());
            StareState s = entry.getValue();

            if (e instanceof Wolf wolf && wolf.m_6084_()) {
                wolf.m_21563_().m_24950_(s.x(), s.y(), s.z(), 30.0F, 30.0F);
                // The look is applied before the count is checked, so the final call still turns
                // the wolf: an entry at 1 looks once more and is then removed, giving 80 looks
                // from a start of 80.
                if (s.ticksLeft() <= 1) {
                    iter.remove();
                } else {
                    entry.setValue(new StareState(s.x(), s.y(), s.z(), s.ticksLeft() - 1));
                }
            } else {
                iter.remove();
            }
        }
    }

    public void tickCooldowns() {
        // Decrements first, then drops entries at zero or below. A pet set to 700 stays on
        // cooldown until the 700th call removes it.
        cooldowns.replaceAll((id, cd) -> cd - 1);
        cooldowns.entrySet().removeIf(e -> e.getValue() <= 0);
    }

    public void checkPetsNear(ServerLevel level, ServerPlayer player, int routineScore,
            List<HushEntity> nearbyHushes) {
        if (!HushConfig.petReactionsEnabled()) {
            return;
        }

        double intensity = HushConfig.scareIntensity();
        // Higher intensity lowers the routine score needed: 1.0 needs 25 and 2.0 needs 12, while
        // 10.0 would give 2 but is raised to the floor of 5. An intensity of 0 makes 25.0 / 0
        // infinite, which casts to Integer.MAX_VALUE, so no routine score passes.
        int threshold = Math.max(5, (int) (25.0 / intensity));
        if (routineScore < threshold) {
            return;
        }

        AABB searchBox = player.m_20191_().m_82400_(PET_SCAN_RANGE * intensity);

        // Only wolves passing m_21824_ whose m_21805_ is non-null and equals this player's UUID
        // are scanned.
        for (Wolf wolf : level.m_6443_(Wolf.class, searchBox,
                w -> w.m_21824_() && w.m_21805_() != null && player.m_20148_().equals(w.m_21805_()))) {
            if (cooldowns.containsKey(wolf.m_20148_())) {
                continue;
            }

            HushEntity hush = nearestHushToPet(wolf, nearbyHushes);
            if (hush == null) {
                continue;
            }

            // The cooldown is set before the reaction, so later scans skip this wolf until
            // tickCooldowns clears it.
            cooldowns.put(wolf.m_20148_(), PET_COOLDOWN);
            wolf.m_21837_(false);
            wolf.m_21573_().m_26573_();
            Vec3 eye = hush.m_146892_();
            // Stores the Hush position from m_146892_ at this moment; the wolf keeps looking at
            // that fixed point even if the Hush moves.
            staring.put(wolf.m_20148_(), new StareState(eye.f_82479_, eye.f_82480_, eye.f_82481_, STARE_TICKS));
            // The first sound plays when the random float is below 0.6 and the second otherwise;
            // pitch is 0.85 plus 0.2 times another random float.
            level.m_5594_(null, wolf.m_20183_(),
                    level.f_46441_.m_188501_() < 0.6F ? SoundEvents.f_12619_ : SoundEvents.f_12621_,
                    SoundSource.NEUTRAL, 0.7F, 0.85F + level.f_46441_.m_188501_() * 0.2F);
        }

        for (Cat cat : level.m_6443_(Cat.class, searchBox,
                c -> c.m_21824_() && c.m_21805_() != null && player.m_20148_().equals(c.m_21805_()))) {
            if (cooldowns.containsKey(cat.m_20148_())) {
                continue;
            }
            if (nearestHushToPet(cat, nearbyHushes) == null) {
                continue;
            }
            cooldowns.put(cat.m_20148_(), PET_COOLDOWN + 200);
            level.m_5594_(null, cat.m_20183_(), SoundEvents.f_11789_, SoundSource.NEUTRAL, 0.8F,
                    0.9F + level.f_46441_.m_188501_() * 0.2F);
            // The cat is sent toward the player's position at this moment with speed 1.3; cats get
            // no stare entry.
            cat.m_21573_().m_26519_(player.m_20185_(), player.m_20186_(), player.m_20189_(), 1.3);
        }

        // Horses are filtered by m_30614_ rather than m_21824_, with the same owner check as the
        // other pets.
        for (AbstractHorse horse : level.m_6443_(AbstractHorse.class, searchBox,
                h -> h.m_30614_() && h.m_21805_() != null && player.m_20148_().equals(h.m_21805_()))) {
            if (cooldowns.containsKey(horse.m_20148_())) {
                continue;
            }
            if (nearestHushToPet(horse, nearbyHushes) == null) {
                continue;
            }
            cooldowns.put(horse.m_20148_(), PET_COOLDOWN + 400);
            level.m_5594_(null, horse.m_20183_(), SoundEvents.f_11972_, SoundSource.NEUTRAL, 1.0F,
                    0.7F + level.f_46441_.m_188501_() * 0.3F);
            // Adds to the current velocity: 0.15 upward, and (r - 0.5) * 0.3 on each horizontal
            // axis, so r = 0.9 gives 0.12 and r = 0.1 gives -0.12.
            horse.m_20256_(horse.m_20184_().m_82520_(
                    (level.f_46441_.m_188500_() - 0.5) * 0.3, 0.15, (level.f_46441_.m_188500_() - 0.5) * 0.3));
        }
    }

    /**
     * Returns the candidate with the smallest m_20280_ value among those within HUSH_SENSE_RANGE
     * squared, or null when the list is empty or none is close enough. The cat and horse loops use
     * the result only as a yes/no test.
     */
    private HushEntity nearestHushToPet(LivingEntity pet, List<HushEntity> candidates) {
        double senseRangeSq = HUSH_SENSE_RANGE * HUSH_SENSE_RANGE;
        HushEntity best = null;
        double bestDist = Double.MAX_VALUE;
        for (HushEntity h : candidates) {
            double d = h.m_20280_(pet);
            if (d < bestDist && d <= senseRangeSq) {
                bestDist = d;
                best = h;
            }
        }
        return best;
    }

    /**
     * Removes any stare and cooldown for the pet; Map.remove ignores absent keys.
     */
    public void clearPet(UUID petId) {
        staring.remove(petId);
        cooldowns.remove(petId);
    }
}
