/*
 * isChest accepts a block state found in any of three chest tags, under the forge, c and minecraft
 * namespaces. findCandidateBlocks scans a box around a centre and collects each position whose
 * state passes a filter.
 */
package com.selranor.thehush.util;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class HushBlockUtils {

	private HushBlockUtils() {
	}

	public static final TagKey<Block> FORGE_CHESTS = BlockTags.create(ResourceLocation.m_135820_("forge:chests"));

	public static final TagKey<Block> C_CHESTS = BlockTags.create(ResourceLocation.m_135820_("c:chests"));

	public static final TagKey<Block> MINECRAFT_CHESTS = BlockTags.create(ResourceLocation.m_135820_("minecraft:chests"));

	public static boolean isChest(BlockState state) {
		if (state == null) {
			return false;
		}

		return state.m_204336_(FORGE_CHESTS)
				|| state.m_204336_(C_CHESTS)
				|| state.m_204336_(MINECRAFT_CHESTS);
	}

	/**
	 * Returns an empty list when the level, centre or filter is null. The box is inclusive, so
	 * radii 2 and 1 scan 5 × 3 × 5 = 75 positions. Each match is stored through m_7949_ rather
	 * than the loop variable, because the iterator can reuse one position object between steps.
	 */
	public static List<BlockPos> findCandidateBlocks(Level level, BlockPos center, int radiusXZ, int radiusY, Predicate<BlockState> filter) {
		List<BlockPos> candidates = new ArrayList<>();

		if (level == null || center == null || filter == null) {
			return candidates;
		}

		for (BlockPos pos : BlockPos.m_121940_(
				center.m_7918_(-radiusXZ, -radiusY, -radiusXZ),
				center.m_7918_(radiusXZ, radiusY, radiusXZ))) {
			BlockState state = level.m_8055_(pos);
			if (filter.test(state)) {
				candidates.add(pos.m_7949_());
			}
		}

		return candidates;
	}
}
