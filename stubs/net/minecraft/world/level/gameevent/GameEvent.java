// Stand-in for the host (game event): a named vibration event; nothing listens here.
package net.minecraft.world.level.gameevent;

public class GameEvent {
    public static final GameEvent f_157785_ = new GameEvent("entity_roar");

    private final String name;

    public GameEvent(String name) { this.name = name; }

    public String m_157821_() { return name; }
}
