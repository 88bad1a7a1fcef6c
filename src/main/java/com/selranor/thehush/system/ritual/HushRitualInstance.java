/*
 * Holds the mutable state of one ritual at one altar, starting in INVOCATION. The per-seal arrays
 * start empty. Fields marked transient are skipped by Java serialization; these hold the boss bar,
 * the active skill check, UI throttling and per-player consumption counts.
 */
package com.selranor.thehush.system.ritual;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public final class HushRitualInstance {

	public final GlobalPos altarPos;
	public HushRitualPhase phase = HushRitualPhase.INVOCATION;
	public int remainingTicks;
	public int totalTicks;
	public long preRitualDayTime = -1L;
	public int outOfBoundsTicks;
	public int cancelCooldownTicks;
	public boolean consequenceApplied;
	public int ticksUntilUpdate = 20;
	@Nullable
	public List<BlockPos> sealPositions;
	public int[] sealTimers = new int[0];
	public transient int[] sealSnuffTicks = new int[0];
	public transient boolean[] sealMarkerCleared = new boolean[0];
	public int bindingProgress;
	public boolean bindingChanneling;
	/**
	 * The map is final and created here, so callers add and remove entries rather than replacing
	 * it; its keys rely on BlockPos equality.
	 */
	public final Map<BlockPos, BlockState> transformedBlocks = new HashMap<>();
	@Nullable
	public transient ServerBossEvent bossBar;
	@Nullable
	public transient ActiveSkillCheck activeCheck;
	public transient long nextCheckAtTick;
	public transient int nextCheckId = 1;
	public transient boolean firstMissDelivered;
	public transient boolean[] sealInteractionHinted = new boolean[0];
	public transient long nextRitualUiAt;
	public transient int ritualUiUses;
	public final transient Map<UUID, Integer> consumptionCounts = new HashMap<>();

	public HushRitualInstance(GlobalPos altarPos) {
		this.altarPos = altarPos;
	}

	/**
	 * Holds one skill check in progress. Every field is public and starts at zero, null or false
	 * until a caller fills it.
	 */
	public static final class ActiveSkillCheck {
		public int checkId;
		public UUID targetPlayer;
		public int sealIndex;
		public long serverStartTick;
		public int durationTicks;
		public int zoneStartPercent;
		public int zoneWidthPercent;
		public int greatWidthPercent;
		public boolean consumed;
	}
}
