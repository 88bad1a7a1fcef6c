// Stand-in for the voice chat API: a server player as the API wraps it; getPlayer() is the game's player object.
package de.maxhenkel.voicechat.api;

public interface ServerPlayer {
    Object getPlayer();
}
