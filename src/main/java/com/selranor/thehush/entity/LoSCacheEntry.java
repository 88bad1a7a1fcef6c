package com.selranor.thehush.entity;

/**
 * Per-tick line-of-sight cache entry.
 */
public record LoSCacheEntry(boolean result, long tick) {}
