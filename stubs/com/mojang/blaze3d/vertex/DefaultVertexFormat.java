// Stand-in for the host (vertex layouts the mod draws with).
package com.mojang.blaze3d.vertex;

public final class DefaultVertexFormat {
    public static final VertexFormat f_85815_ = new VertexFormat("position_color");
    public static final VertexFormat f_85817_ = new VertexFormat("position_tex");

    private DefaultVertexFormat() {
    }
}
