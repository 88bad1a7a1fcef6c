// Stand-in for the host (Packet): a message for a listener on the other side; the stand-in hands packets over in process.
package net.minecraft.network.protocol;

public interface Packet<T> {
}
