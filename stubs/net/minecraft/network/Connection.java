// Stand-in for the host (Connection): the network link a packet came over; in process there is nothing to hold.
package net.minecraft.network;

public class Connection {
}
