// Stand-in for the host (difficulty): peaceful to hard.
package net.minecraft.world;

public enum Difficulty { PEACEFUL, EASY, NORMAL, HARD }
