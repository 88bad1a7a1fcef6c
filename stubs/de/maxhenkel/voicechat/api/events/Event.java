// Stand-in for the voice chat API: an event a plugin can listen to.
package de.maxhenkel.voicechat.api.events;

public interface Event {
}
