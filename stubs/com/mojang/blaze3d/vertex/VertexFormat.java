// Stand-in for the host (vertex layout): named layouts and the primitive modes.
package com.mojang.blaze3d.vertex;

public final class VertexFormat {
    private final String name;

    VertexFormat(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    public enum Mode {
        LINES, DEBUG_LINES, TRIANGLES, QUADS
    }
}
