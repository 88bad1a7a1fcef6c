// Stand-in for the host (Forge event bus): subscribe listeners and post events to them.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /** An object subscribes its @SubscribeEvent instance methods; a Class its static ones. */
    void register(Object target);

    /** Subscribes the consumer for the event type of its parameter. */
    <T extends Event> void addListener(Consumer<T> listener);

    <T extends Event> void addListener(EventPriority priority, Consumer<T> listener);

    /** Hands the event to every matching listener by priority; true when it was cancelled. */
    boolean post(Event event);
}
