// Stand-in for the host (Forge client events): posted when the local player joins, leaves or is respawned.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

public class ClientPlayerNetworkEvent extends Event {
    public static class LoggingIn extends ClientPlayerNetworkEvent {
    }

    public static class LoggingOut extends ClientPlayerNetworkEvent {
    }

    public static class Clone extends ClientPlayerNetworkEvent {
    }
}
