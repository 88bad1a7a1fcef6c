package com.selranor.thehush.entity;

/**
 * Kinds of illusion The Hush can produce.
 */
public enum IllusionType {
    /**
     * Declaration order sets each constant's ordinal and the order of values().
     */
    SILHOUETTE,
    CORNER_PEEK,
    SHADOW_WALL
}
