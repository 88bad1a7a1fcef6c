// Stand-in for the host (held item renderer): nothing to draw.
package net.minecraft.client.renderer;

public class ItemInHandRenderer {
}
