package com.selranor.thehush.entity.component;

import com.selranor.thehush.config.HushConfig;
import com.selranor.thehush.entity.HushEntity;
import com.selranor.thehush.entity.ai.HushGoalUtils;
import com.selranor.thehush.init.ModSounds;
import com.selranor.thehush.util.AttentionTracker;
import com.selranor.thehush.util.HushAdvancements;
import com.selranor.thehush.worldgen.HushDeathData;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ToolActions;

/**
 * Combat component of a {@link HushEntity}: incoming damage, melee attacks, death handling
 * and forced aggro.
 */
public final class HushCombatComponent {
	private final HushEntity entity;

	public HushCombatComponent(HushEntity entity) {
		this.entity = entity;
	}

	/**
	 * Incoming damage. Illusions and morphed entities ignore damage; while squeezing (or committed
	 * to a squeeze) damage of the {@code f_268612_} type is ignored too. Player damage wakes a
	 * dormant Hush and forces aggro on the attacker.
	 */
	public boolean hurt(DamageSource source, float amount) {
		// Illusions and morphed Hush return false before any wake, sound or animation.
		if (entity.isIllusion() || entity.isMorphed()) return false;
		if (source == null) return false;
		if (entity.isSqueezing() || entity.hasCommittedSqueeze()) {
			if (source.m_276093_(DamageTypes.f_268612_)) {
				return false;
			}
		}

		// Waking happens before superHurt runs, so it happens even if that call then rejects the
		// damage.
		if (entity.isDormant() && source.m_7639_() instanceof Player) {
			entity.wakeFromDormant();
		}

		boolean result = entity.superHurt(source, amount);
		// Aggro, sound and flinch follow only damage that landed, and only on the server.
		if (result && !entity.m_9236_().f_46443_) {
			if (source.m_7639_() instanceof Player player) {
				// Set here too, because forceAggroAt returns before its own timers for creative,
				// spectator or other-level attackers.
				entity.setPlayerDamageTicks(100);
				forceAggroAt(player, source);
			}
			entity.m_5496_(ModSounds.HUSH_WATCHING.get(), 1.0F, 1.4F + entity.m_217043_().m_188501_() * 0.15F);
			// Hunting and enraged states flinch; every other state staggers.
			if (entity.getHushState() == HushEntity.HushState.HUNTING || entity.getHushState() == HushEntity.HushState.ENRAGED) {
				entity.triggerHushAnimation("hurt_flinch");
			} else {
				entity.triggerHushAnimation("stagger");
			}
		}
		return result;
	}

	/**
	 * Melee attack dealing {@code maxHealth / hitsToKill} damage, bypassing the invulnerability
	 * window. The target's motion is restored after the hit, and a player holding a shield gets it
	 * disabled and put on a 100-tick cooldown.
	 */
	public boolean doHurtTarget(Entity target) {
		if (entity.isIllusion()) return false;
		if (entity.hasCommittedSqueeze()) return false;
		if (target instanceof Player player && !HushGoalUtils.isValidVictim(player, entity.m_9236_())) return false;

		// Motion is captured before the hit so that any knockback from it can be undone.
		Vec3 creatureMovementBefore = target.m_20184_();
		ItemStack heldShield = ItemStack.f_41583_;
		if (target instanceof Player shieldCheck) {
			ItemStack mainHand = shieldCheck.m_21211_();
			// The main hand is preferred; otherwise the offhand item is taken and must itself be
			// able to block.
			ItemStack shieldStack = mainHand.canPerformAction(ToolActions.SHIELD_BLOCK) ? mainHand : shieldCheck.m_21206_();
			if (!shieldStack.m_41619_() && shieldStack.canPerformAction(ToolActions.SHIELD_BLOCK)) {
				heldShield = shieldStack;
			}
		}

		// Non-living targets return false here with no damage dealt.
		if (!(target instanceof LivingEntity living)) return false;
		// Zeroing this lets the hit land even right after other damage.
		living.f_19802_ = 0;
		// For example, 20 max health with hitsToKill 4 gives 5 damage per hit.
		float healthPerHit = living.m_21233_() / HushConfig.hitsToKill();
		boolean gotEm = living.m_6469_(entity.m_9236_().m_269111_().m_269104_(entity, entity), healthPerHit);

		if (gotEm) {
			// Restores the pre-hit motion, cancelling knockback from this hit.
			target.m_20256_(creatureMovementBefore);
			target.f_19864_ = true;
			if (!heldShield.m_41619_() && target instanceof Player shieldPlayer) {
				shieldPlayer.m_5810_();
				shieldPlayer.m_36335_().m_41524_(heldShield.m_41720_(), 100);
			}
			return true;
		}
		return false;
	}

	/**
	 * Death handling on the server. Damage of the {@code f_268724_} / {@code f_286979_} types kills
	 * and discards the entity outright; otherwise the despawn is recorded for the stalk target (or the
	 * killing player, or the nearest player within 128 blocks) and the Hush vanishes.
	 */
	public void die(DamageSource source) {
		if (entity.m_9236_().f_46443_) return;
		if (!(entity.m_9236_() instanceof ServerLevel sl)) return;

		// These damage types skip the vanish path and end in a real death plus discard.
		if (source.m_276093_(DamageTypes.f_268724_) || source.m_276093_(DamageTypes.f_286979_)) {
			entity.superDie(source);
			entity.m_146870_();
			return;
		}

		UUID targetUuid = entity.getStalkTargetUuid();
		// Fallback order: stalk target, then the killing player, then the nearest player within
		// 128 blocks.
		if (targetUuid == null) {
			if (source.m_7639_() instanceof Player player) {
				targetUuid = player.m_20148_();
			} else {
				Player nearest = sl.m_45930_(entity, 128.0);
				if (nearest != null) {
					targetUuid = nearest.m_20148_();
				}
			}
		}
		// With no player found, nothing is recorded but the Hush still vanishes.
		if (targetUuid != null) {
			HushDeathData.get(sl).recordDespawn(targetUuid, sl.m_46472_(), sl.m_46467_());
		}
		entity.vanishAndDespawn();
	}

	/**
	 * Max out attention and boost enrage / panic / damage timers. With a player given, that player
	 * becomes the forced target and is granted the "first_encounter" advancement once per entity.
	 * Creative, spectator and other-level players are ignored.
	 */
	public void forceAggroAt(@Nullable Player player, @Nullable DamageSource source) {
		if (entity.isIllusion()) return;
		if (entity.m_9236_().f_46443_) return;
		// A null player is allowed. An ineligible player aborts the whole call, including the
		// timer boosts.
		if (player != null && (player.m_7500_() || player.m_5833_() || player.m_9236_() != entity.m_9236_())) return;

		entity.setAttentionLevel(100);
		// Math.max only extends these timers and never shortens a longer one already running.
		entity.setEnrageBoostTicks(Math.max(entity.getEnrageBoostTicks(), 100));
		entity.setPanicMoveTicks(Math.max(entity.getPanicMoveTicks(), 60));
		entity.setPlayerDamageTicks(100);

		// Without a player, only attention and timers change; the target stays as it was.
		if (player == null) return;

		entity.m_6710_(player);
		entity.setStalkTargetUuid(player.m_20148_());
		entity.setForcedTargetTicks(Math.max(entity.getForcedTargetTicks(), 100));
		entity.setStalkSwitchCooldown(0);
		entity.handler.lastKnownPlayerPos = player.m_20183_();
		entity.handler.searchTicks = 0;
		AttentionTracker.setAttention(player, entity.getAttentionLevel());

		// The flag is set before granting, so each entity grants this at most once.
		if (player instanceof ServerPlayer sp && !entity.handler.firstEncounterGranted) {
			entity.handler.firstEncounterGranted = true;
			HushAdvancements.grant(sp, "first_encounter");
		}
	}
}
