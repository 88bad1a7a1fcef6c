// Stand-in for the host's Brigadier (Message): text that a command error shows.
package com.mojang.brigadier;

@FunctionalInterface
public interface Message {
    String getString();
}
