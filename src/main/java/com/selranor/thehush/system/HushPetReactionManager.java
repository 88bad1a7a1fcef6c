/*
 * Makes a player's own wolves, cats and horses react when a Hush entity is close to both player
 * and pet. checkPetsNear detects this and starts each reaction, and tick(ServerLevel) keeps each
 * reacting wolf looking at a recorded Hush eye position. tickCooldowns counts down per-pet
 * cooldowns that block repeat reactions. Both maps are keyed by pet UUID, and clearPet or clear
 * drop their entries.
 */
package com.selranor.thehush.system;

import com.selranor.thehush.config.HushConfig;
import com.selranor.thehush.entity.HushEntity;
import com.selranor.thehush.util.HushAdvancements;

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

public class HushPetReactionManager implements HushManager {
    /**
     * The search box is inflated by this value times scare intensity; HUSH_SENSE_RANGE is the
     * radius around each pet that a Hush must be inside.
     */
    private static final double PET_SCAN_RANGE = 28.0;
    private static final double HUSH_SENSE_RANGE = 14.0;
    /**
     * A new stare gives the wolf one look call per tick(ServerLevel) call, for 80 calls.
     */
    private static final int STARE_TICKS = 80;
    /**
     * Counted in tickCooldowns calls: wolves get 700, cats 200 more and horses 400 more.
     */
    private static final int PET_COOLDOWN = 700;

    /**
     * Holds a fixed look target, the look calls remaining, and the game time after which an entry
     * for an unloaded wolf is dropped.
     */
    private record StareState(double x, double y, double z, int ticksLeft, long expiryGameTime) {}

    private final Map<UUID, StareState> staring = new HashMap<>();
    private final Map<UUID, Integer> cooldowns = new HashMap<>();

    @Override
    public void tick(ServerLevel level) {
        if (staring.isEmpty()) return;

        Iterator<Map.Entry<UUID, StareState>> iter = staring.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<UUID, StareState> entry = iter.next();
            StareState s = entry.getValue();
            Entity e = level.m_8791_(entry.getKey());
            if (e == null) {
                // Unloaded wolves keep their entry until the expiry time passes
                if (level.m_46467_() > s.expiryGameTime()) iter.remove();
                continue;
            }
            if (e instanceof Wolf wolf && wolf.m_6084_()) {
                wolf.m_21563_().m_24950_(s.x(), s.y(), s.z(), 30.0F, 30.0F);
                // The entry is removed after the look made when ticksLeft is 1, so a fresh stare
                // of 80 gives exactly 80 looks. A non-Wolf entity, or one failing m_6084_, ends
                // the stare at once.
                if (s.ticksLeft() <= 1) iter.remove();
                else entry.setValue(new StareState(s.x(), s.y(), s.z(), s.ticksLeft() - 1, s.expiryGameTime()));
            } else {
                iter.remove();
            }
        }
    }

    /**
     * Decrements every cooldown and then removes those at zero or below, so a 700 cooldown clears
     * after 700 calls.
     */
    public void tickCooldowns() {
        cooldowns.replaceAll((id, cd) -> cd - 1);
        cooldowns.entrySet().removeIf(e -> e.getValue() <= 0);
    }

    public void checkPetsNear(ServerLevel level, ServerPlayer player, int routineScore, List<HushEntity> nearbyHushes) {
        if (!HushConfig.petReactionsEnabled()) return;
        double intensity = HushConfig.scareIntensity();
        // Higher intensity lowers the routine bar: intensity 1 needs 25, and 2 needs 12. Intensity
        // 10 gives 2, which is clamped to 5. Intensity 0 makes 25/0 infinite, which casts to
        // Integer.MAX_VALUE, so nothing triggers.
        int threshold = Math.max(5, (int) (25.0 / intensity));
        if (routineScore < threshold) return; 

        AABB searchBox = player.m_20191_().m_82400_(PET_SCAN_RANGE * intensity);
        boolean anyHushNearPlayer = false;
        // A Hush counts as near the player within the scan range plus the sense range. At
        // intensity 1 that is 42, compared in squared form as 1764.
        double maxRange = PET_SCAN_RANGE * intensity + HUSH_SENSE_RANGE;
        double maxRangeSq = maxRange * maxRange;
        
        for (HushEntity h : nearbyHushes) {
            if (h.m_20280_(player) <= maxRangeSq) {
                anyHushNearPlayer = true;
                break;
            }
        }
        if (!anyHushNearPlayer) return;

        // A wolf qualifies only if m_21824_ holds and its m_21805_ equals the player's UUID. Cats
        // use the same filter, and horses use m_30614_ in place of m_21824_.
        for (Wolf wolf : level.m_6443_(Wolf.class, searchBox,
                w -> w.m_21824_() && w.m_21805_() != null && player.m_20148_().equals(w.m_21805_()))) {
            if (cooldowns.containsKey(wolf.m_20148_())) continue;
            HushEntity hush = nearestHushToPet(wolf, nearbyHushes);
            if (hush == null) continue;

            // The cooldown is set before any effect, and wolves on cooldown are skipped, so a wolf
            // cannot restart its stare while its cooldown lasts.
            cooldowns.put(wolf.m_20148_(), PET_COOLDOWN);

            if (!player.getPersistentData().m_128471_("thehush:granted_pet_reaction")) {
                player.getPersistentData().m_128379_("thehush:granted_pet_reaction", true);
                HushAdvancements.grant(player, "pet_reaction");
            }

            wolf.m_21837_(false);
            wolf.m_21573_().m_26573_();

            Vec3 eye = hush.m_146892_();
            staring.put(wolf.m_20148_(), new StareState(eye.f_82479_, eye.f_82480_, eye.f_82481_,
                    STARE_TICKS, level.m_46467_() + STARE_TICKS + 200));
            level.m_5594_(null, wolf.m_20183_(),
                    level.f_46441_.m_188501_() < 0.6F ? SoundEvents.f_12619_ : SoundEvents.f_12621_,
                    SoundSource.NEUTRAL, 0.7F, 0.85F + level.f_46441_.m_188501_() * 0.2F);
        }

        for (Cat cat : level.m_6443_(Cat.class, searchBox,
                c -> c.m_21824_() && c.m_21805_() != null && player.m_20148_().equals(c.m_21805_()))) {
            if (cooldowns.containsKey(cat.m_20148_())) continue;
            if (nearestHushToPet(cat, nearbyHushes) == null) continue;
            cooldowns.put(cat.m_20148_(), PET_COOLDOWN + 200);
            level.m_5594_(null, cat.m_20183_(),
                    SoundEvents.f_11789_, SoundSource.NEUTRAL, 0.8F,
                    0.9F + level.f_46441_.m_188501_() * 0.2F);
            // Sends the cat toward the player's current position at speed 1.3.
            cat.m_21573_().m_26519_(player.m_20185_(), player.m_20186_(), player.m_20189_(), 1.3);
        }

        for (AbstractHorse horse : level.m_6443_(AbstractHorse.class, searchBox,
                horseCandidate -> horseCandidate.m_30614_() && horseCandidate.m_21805_() != null
                        && player.m_20148_().equals(horseCandidate.m_21805_()))) {
            if (cooldowns.containsKey(horse.m_20148_())) continue;
            if (nearestHushToPet(horse, nearbyHushes) == null) continue;
            cooldowns.put(horse.m_20148_(), PET_COOLDOWN + 400);
            level.m_5594_(null, horse.m_20183_(),
                    SoundEvents.f_11972_, SoundSource.NEUTRAL, 1.0F,
                    0.7F + level.f_46441_.m_188501_() * 0.3F);
            // Gives the horse an upward push of 0.15 plus a random horizontal push of up to 0.15
            // in each direction.
            horse.m_20256_(horse.m_20184_().m_82520_((level.f_46441_.m_188500_() - 0.5) * 0.3, 0.15,
                    (level.f_46441_.m_188500_() - 0.5) * 0.3));
        }
    }

    /**
     * Returns the closest candidate within 14 (196 squared), or null if none is that close. On
     * equal distance, the earlier candidate in the list wins.
     */
    private HushEntity nearestHushToPet(LivingEntity pet, List<HushEntity> candidates) {
        double senseRangeSq = HUSH_SENSE_RANGE * HUSH_SENSE_RANGE;
        HushEntity best = null;
        double bestDist = Double.MAX_VALUE;
        for (HushEntity h : candidates) {
            double d = h.m_20280_(pet);
            if (d < bestDist && d <= senseRangeSq) { bestDist = d; best = h; }
        }
        return best;
    }

    public void clearPet(UUID petId) {
        staring.remove(petId);
        cooldowns.remove(petId);
    }

    @Override
    public void clear() {
        staring.clear();
        cooldowns.clear();
    }
}
