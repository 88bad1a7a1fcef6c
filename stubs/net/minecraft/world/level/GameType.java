// Stand-in for the host (game mode): survival, creative, adventure or spectator.
package net.minecraft.world.level;

public enum GameType {
    SURVIVAL(0, "survival"), CREATIVE(1, "creative"), ADVENTURE(2, "adventure"), SPECTATOR(3, "spectator");

    private final int id;
    private final String name;

    GameType(int id, String name) { this.id = id; this.name = name; }

    public int m_46392_() { return id; }
    public String m_46405_() { return name; }
    public boolean m_46409_() { return this == SURVIVAL || this == ADVENTURE; }
}
