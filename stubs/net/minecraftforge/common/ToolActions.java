// Stand-in for the host (Forge): the tool actions the mod asks items about.
package net.minecraftforge.common;

public final class ToolActions {
    /** A shield raised to block. */
    public static final ToolAction SHIELD_BLOCK = ToolAction.get("shield_block");

    private ToolActions() {
    }
}
