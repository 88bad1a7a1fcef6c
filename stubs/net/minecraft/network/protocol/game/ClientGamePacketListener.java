// Stand-in for the host (ClientGamePacketListener): the client side that receives game packets.
package net.minecraft.network.protocol.game;

public interface ClientGamePacketListener {
}
