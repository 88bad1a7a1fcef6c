// Stand-in for the host (baked model registry): nothing is baked.
package net.minecraft.client.resources.model;

public class ModelManager {
}
