package com.selranor.thehush.entity.ai.perception;

import com.selranor.thehush.config.HushConfig;
import com.selranor.thehush.entity.HushEntity;
import com.selranor.thehush.entity.HushPerception;
import com.selranor.thehush.entity.ai.memory.HushAcousticMemory;
import com.selranor.thehush.entity.ai.memory.HushBlackboard;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.ArmorMaterials;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Acoustic sensor that listens for player noise and movement.
 */
public class HushAcousticSensor {

    private final HushEntity entity;
    private final HushBlackboard blackboard;
    /**
     * Counts calls on this instance only. The scan below runs on every fifth call, not every game
     * tick.
     */
    private int tickCounter = 0;

    public HushAcousticSensor(HushEntity entity, HushBlackboard blackboard) {
        this.entity = entity;
        this.blackboard = blackboard;
    }

    /**
     * Scan nearby players for movement, armor and item usage noise.
     * Computes a noise intensity score and records an acoustic event if intensity is high enough,
     * increasing Hush's attention level.
     *
     * @param level The current server level
     */
    public void tickNearbyPlayers(Level level) {
        if (level == null || level.f_46443_) return;

        // Scan every 5 ticks
        tickCounter++;
        if (tickCounter % 5 != 0) return;

        double maxListenRange = HushConfig.acousticListenRange();
        // Squared range, so each player is compared by squared distance with no square root.
        double maxListenRangeSq = maxListenRange * maxListenRange;
        Vec3 entityPos = entity.m_20182_();

        // Only the loudest player drives the attention boost. Every player above 0.25 is still
        // recorded in memory inside processPlayerAcoustics.
        float bestFinalIntensity = 0.0F;

        for (Player player : level.m_6907_()) {
            if (player == null || !player.m_6084_() || player.m_7500_() || player.m_5833_()) {
                continue;
            }

            // Check distance early
            if (entity.m_20280_(player) > maxListenRangeSq) {
                continue;
            }

            // This call also writes to the blackboard, so it must run for every player in range,
            // not just the loudest.
            float intensity = processPlayerAcoustics(player, level, entityPos);
            if (intensity > bestFinalIntensity) {
                bestFinalIntensity = intensity;
            }
        }

        // If the player made a loud noise, notify Hush's attention system
        if (bestFinalIntensity > 0.25F) {
            // Truncating cast: 0.5 gives 6 and 0.26 gives 3. Because of the 0.25 gate the boost is
            // at least 3, and attention is capped at 100.
            int boost = (int) (bestFinalIntensity * 12.0F);
            entity.setAttentionLevel(Math.min(100, entity.getAttentionLevel() + boost));
        }
    }

    private float processPlayerAcoustics(Player player, Level level, Vec3 entityPos) {
        Vec3 playerPos = player.m_20182_();
        double distSq = entityPos.m_82557_(playerPos);
        double distance = Math.sqrt(distSq);

        float baseNoise = 0.0F;
        // Stays FOOTSTEP unless an item is used without sprinting. The reassignments below keep
        // that same value.
        HushAcousticMemory.SoundType soundType = HushAcousticMemory.SoundType.FOOTSTEP;

        // 1. Check sprinting (high noise!)
        if (player.m_20142_()) {
            baseNoise += 1.0F;
            soundType = HushAcousticMemory.SoundType.FOOTSTEP;
        }

        // 2. Check swimming / wading in water (moderate noise)
        if ((player.m_20069_() || player.m_20077_()) && player.m_20184_().m_82556_() > 0.005) {
            baseNoise += 0.8F;
            soundType = HushAcousticMemory.SoundType.FOOTSTEP;
        }

        // 3. Check wearing heavy armor (iron, diamond, netherite make noisy clinking when walking)
        int heavyArmorCount = countHeavyArmor(player);
        // Each heavy piece adds 0.15, so four pieces add up to 0.6.
        if (heavyArmorCount > 0 && !player.m_6047_()) { // Sneaking in armor adds no armor noise
            baseNoise += heavyArmorCount * 0.15F;
        }

        // 4. Check item use or swinging; while sprinting the sound type stays a footstep
        if (player.m_6117_() || player.f_20911_) {
            baseNoise += 0.6F;
            // Sprinting takes priority for the sound type, though the 0.6 is still added.
            if (!player.m_20142_()) {
                soundType = HushAcousticMemory.SoundType.ITEM_USE;
            }
        }

        // 5. Check airborne/jumping
        if (player.f_19812_) {
            baseNoise += 0.4F;
        }

        // Muting for soft surfaces
        BlockPos belowPos = player.m_20183_().m_7495_();
        BlockState belowState = level.m_8055_(belowPos);
        if (belowState.m_204336_(BlockTags.f_215838_) ||
                belowState.m_204336_(BlockTags.f_13089_)) {
            // Scales the whole sum, so it must come after every source is added. Sprint plus jump,
            // 1.4, becomes 0.35.
            baseNoise *= 0.25F; // Soft steps!
        }

        // Zero noise returns before the sight check and never records anything.
        if (baseNoise <= 0.0F) return 0.0F;

        // Distance attenuation
        float distAttenuation = (float) (1.0 / (1.0 + (distance * 0.04)));

        // Wall attenuation: simulate sound passing through/being dampened by walls
        boolean clearSight = HushPerception.hasClearSight(level, entityPos, playerPos);
        // Example: sprinting alone (1.0) 25 blocks away behind a wall gives 1.0 × 0.5 × 0.45 =
        // 0.225. That is under 0.25, so it is neither recorded nor boosts attention.
        float wallAttenuation = clearSight ? 1.0F : 0.45F; // 45% sound gets around/through thin walls

        float finalIntensity = baseNoise * distAttenuation * wallAttenuation;

        // Record in acoustic memory if intensity is high
        if (finalIntensity > 0.25F) {
            BlockPos acousticPos = player.m_20183_();
            blackboard.recordAcousticDisturbance(acousticPos, finalIntensity, soundType,
                    level.m_46467_());
        }

        return finalIntensity;
    }

    /**
     * Returns 0 to 4, one per armor slot.
     */
    private int countHeavyArmor(Player player) {
        int count = 0;
        for (EquipmentSlot slot : new EquipmentSlot[] {EquipmentSlot.FEET, EquipmentSlot.LEGS,
                EquipmentSlot.CHEST, EquipmentSlot.HEAD}) {
            ItemStack stack = player.m_6844_(slot);
            if (!stack.m_41619_() && stack.m_41720_() instanceof ArmorItem armor) {
                ArmorMaterial mat = armor.m_40401_();
                // Count iron/diamond/netherite/chain/gold as loud; other materials are quieter
                if (mat == ArmorMaterials.IRON || mat == ArmorMaterials.DIAMOND
                        || mat == ArmorMaterials.NETHERITE || mat == ArmorMaterials.CHAIN
                        || mat == ArmorMaterials.GOLD) {
                    count++;
                }
            }
        }
        return count;
    }
}
