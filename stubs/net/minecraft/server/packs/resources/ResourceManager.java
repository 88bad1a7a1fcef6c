// Stand-in for the host (resource manager): what textures are loaded from; nothing is read here.
package net.minecraft.server.packs.resources;

public interface ResourceManager {}
