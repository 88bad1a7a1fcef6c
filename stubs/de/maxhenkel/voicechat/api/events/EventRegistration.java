// Stand-in for the voice chat API: where a plugin subscribes a listener to an event type.
package de.maxhenkel.voicechat.api.events;

import java.util.function.Consumer;

public interface EventRegistration {
    <T extends Event> void registerEvent(Class<T> eventClass, Consumer<T> listener);
}
