package com.selranor.thehush.entity.component;

import com.selranor.thehush.entity.HushEntity;
import com.selranor.thehush.init.ModSounds;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;

/**
 * Morph component of a {@link HushEntity}: the synced morph block id, tell seed and creak flag,
 * and the debug-forced mimic timer.
 */
public final class HushMorphComponent {
	private final HushEntity entity;

	/**
	 * Countdown of the debug-forced mimic. Cleared early when the Hush is hunting or enraged, or
	 * when the preferred stalk target is within 4 blocks.
	 */
	private int debugForcedMimicTicks = 0;

	/**
	 * Ticks at the tail of a debug-forced mimic during which the creak flag is set before reveal.
	 */
	private static final int DEBUG_MIMIC_CREAK_TICKS = 15;

	public HushMorphComponent(HushEntity entity) {
		this.entity = entity;
	}

	/**
	 * A morph block id of -1 means "no active morph".
	 */
	public boolean isMorphed() {
		// Any negative id counts as "no morph", not just -1.
		return entity.m_20088_().m_135370_(HushEntity.DATA_MORPH_BLOCK_ID) >= 0;
	}

	@Nullable
	public Block getMorphBlock() {
		int id = entity.m_20088_().m_135370_(HushEntity.DATA_MORPH_BLOCK_ID);
		if (id < 0) return null;
		// Uses the same block registry id that setMorphBlock stores.
		return BuiltInRegistries.f_256975_.m_7942_(id);
	}

	/**
	 * Store the block's registry id, or -1 for {@code null}.
	 */
	public void setMorphBlock(@Nullable Block block) {
		entity.m_20088_().m_135381_(HushEntity.DATA_MORPH_BLOCK_ID, block == null ? -1 : BuiltInRegistries.f_256975_.m_7447_(block));
	}

	public byte getMorphTellSeed() { return entity.m_20088_().m_135370_(HushEntity.DATA_MORPH_TELL_SEED); }
	public void setMorphTellSeed(byte seed) { entity.m_20088_().m_135381_(HushEntity.DATA_MORPH_TELL_SEED, seed); }

	/**
	 * Whether the mimic is currently creaking (synced).
	 */
	public boolean isMorphCreaking() { return entity.m_20088_().m_135370_(HushEntity.DATA_MORPH_CREAKING); }
	public void setMorphCreaking(boolean creaking) { entity.m_20088_().m_135381_(HushEntity.DATA_MORPH_CREAKING, creaking); }

	/**
	 * Debug surface: start a forced mimic of the given block for {@code durationTicks}, then
	 * auto-reveal. Plays the morph-compress animation.
	 */
	public void startDebugForcedMimic(int durationTicks, Block block, byte tellSeed) {
		// A duration of zero or less leaves the block set, because the tick then returns at once
		// and nothing auto-reveals it.
		this.debugForcedMimicTicks = durationTicks;
		setMorphBlock(block);
		setMorphTellSeed(tellSeed);
		entity.triggerAnim("body_twitch", "morph_compress");
	}

	/**
	 * Tick the forced-mimic timer. During the final {@link #DEBUG_MIMIC_CREAK_TICKS} ticks the creak
	 * flag is set; on expiry the morph is cleared, the morph_expand animation plays and a screech
	 * sounds. Hunting / enraged states or a nearby stalk target end the timer immediately.
	 */
	public void tickDebugForcedMimic() {
		// The timer only runs while positive; once revealed, later calls do nothing.
		if (debugForcedMimicTicks <= 0) return;
		boolean forceEarlyReveal = entity.getHushState() == HushEntity.HushState.HUNTING
				|| entity.getHushState() == HushEntity.HushState.ENRAGED;
		if (!forceEarlyReveal) {
			Player player = entity.getPreferredStalkTarget();
			if (player != null && entity.m_20270_(player) < 4.0) {
				forceEarlyReveal = true;
			}
		}
		// The decrement comes first: with 20 ticks, creaking starts on the 5th call (counter 15)
		// and the reveal runs on the 20th.
		debugForcedMimicTicks--;
		// Dropping to zero makes the reveal run this same call, skipping any creak window not yet
		// reached.
		if (forceEarlyReveal) {
			debugForcedMimicTicks = 0;
		}
		// Set again on every tick of the window; only the reveal clears it.
		if (debugForcedMimicTicks > 0 && debugForcedMimicTicks <= DEBUG_MIMIC_CREAK_TICKS) {
			setMorphCreaking(true);
		}
		if (debugForcedMimicTicks <= 0) {
			setMorphBlock(null);
			setMorphCreaking(false);
			entity.triggerAnim("body_twitch", "morph_expand");
			// The screech is played only on a server level.
			if (entity.m_9236_() instanceof ServerLevel sl) {
				sl.m_5594_(null, entity.m_20183_(), ModSounds.HUSH_SCREECH.get(),
						SoundSource.HOSTILE, 1.2F, 0.8F + sl.f_46441_.m_188501_() * 0.4F);
			}
		}
	}
}
