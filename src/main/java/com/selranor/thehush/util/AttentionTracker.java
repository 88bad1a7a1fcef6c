/*
 * Keeps a per-player attention value from 0 to 100 in a static concurrent map keyed by UUID, where
 * zero is stored as a missing entry. Every writer clamps first. For example, setting 150 stores
 * 100, and decaying 30 from 20 gives -10, which clamps to 0 and removes the entry.
 */
package com.selranor.thehush.util;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.player.Player;

public class AttentionTracker {
	
	private static final Map<UUID, Integer> attentionMap = new ConcurrentHashMap<>();

	public static void setAttention(Player player, int value) {
		int clamped = Math.max(0, Math.min(100, value));
		if (clamped == 0) {
			clear(player);
		} else {
			attentionMap.put(player.m_20148_(), clamped);
		}
	}

	public static int getAttention(Player player) {
		return attentionMap.getOrDefault(player.m_20148_(), 0);
	}

	public static void decay(Player player, int amount) {
		setAttention(player, getAttention(player) - amount);
	}

	public static void clear(Player player) {
		attentionMap.remove(player.m_20148_());
	}
	/**
	 * Drops every entry whose UUID is not in the given collection, whatever its value.
	 */
	public static void retainOnly(Collection<UUID> playerIds) {
		attentionMap.keySet().retainAll(playerIds);
	}

	static int getRaw(UUID uuid) {
		return attentionMap.getOrDefault(uuid, 0);
	}

	static void setRaw(UUID uuid, int value) {
		int clamped = Math.max(0, Math.min(100, value));
		if (clamped == 0) {
			attentionMap.remove(uuid);
		} else {
			attentionMap.put(uuid, clamped);
		}
	}
}
