package com.selranor.thehush.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.selranor.thehush.entity.HushEntity;
import com.selranor.thehush.entity.ai.movement.HushNavigation;
import com.selranor.thehush.entity.ai.movement.HushSurfacePath;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Renders A* pathfinding debug visualization for HushEntity in the game world.
 * <p>
 * Displays path nodes as colored wireframe boxes with connecting lines:
 * <ul>
 *   <li><b>Green lines</b> — Connections between A* path nodes</li>
 *   <li><b>Color-coded nodes</b> — Blocked/walkable/danger status indicators</li>
 *   <li><b>Pink vertical line</b> — Target destination</li>
 * </ul>
 * <p>
 * Set <code>ENABLED = true</code> to turn the visualization on.
 */
public final class HushPathfindingDebugRenderer {
	/** Set to <code>true</code> to enable pathfinding visualization, <code>false</code> to disable. */
	public static boolean ENABLED = false;

	// Colors as ARGB integers
	private static final int PATH_LINE_COLOR = 0x88_00_FF_00;       // Green, semi-transparent (A* path lines)
	/**
	 * The alpha byte comes first: 0xCC is 204 of 255 (about 80% opaque), and the 0x88 used for
	 * lines is 136 (about 53%).
	 */
	private static final int SMOOTHED_NODE_COLOR = 0xCC_FF_AA_00;   // Orange (smoothed path nodes)
	private static final int DANGER_NODE_COLOR = 0xCC_FF_44_44;     // Red (danger nodes)
	private static final int BLOCKED_NODE_COLOR = 0xCC_FF_00_00;    // Red (blocked/solid)
	private static final int OPEN_NODE_COLOR = 0xCC_44_AA_FF;       // Blue transparent (walkable)
	private static final int DESTINATION_COLOR = 0xCC_FF_88_FF;     // Pink (destination)

	// Surface-adherent path colors
	private static final int WALL_PATH_COLOR = 0x88_FF_66_00;       // Orange (wall surface paths)
	private static final int CEILING_PATH_COLOR = 0x88_00_CC_FF;    // Cyan (ceiling surface paths)
	private static final int WALL_NODE_COLOR = 0xCC_FF_88_00;       // Opaque orange (wall nodes)
	private static final int CEILING_NODE_COLOR = 0xCC_44_DD_FF;    // Opaque cyan (ceiling nodes)

	/**
	 * This is compared with a squared distance, so 4096 means 64 blocks and no square root is
	 * needed.
	 */
	private static final double NODE_RENDER_RANGE_SQ = 64 * 64;     // Maximum distance to render entity paths

	private HushPathfindingDebugRenderer() {
	}

	/**
	 * Renders debug path visualization for enabled entities.
	 */
	public static void render(Matrix4f projectionMatrix, Matrix4f poseStack, Vec3 cameraPos) {
		// Checked before anything else, so a disabled renderer never touches the world or the
		// entity list.
		if (!ENABLED)
			return;

		Minecraft mc = Minecraft.m_91087_();
		// The loops below dereference both fields; before both are set there is nothing to draw.
		if (mc.f_91073_ == null || mc.f_91074_ == null)
			return;

		// Find all HushEntities within render range
		List<Entity> nearbyEntities = new ArrayList<>();
		for (Entity entity : mc.f_91073_.m_104735_()) {
			if (entity.m_20280_(mc.f_91074_) > NODE_RENDER_RANGE_SQ)
				continue;

			// The range test runs first, so the class-name check only runs for entities within 64
			// blocks.
			if (isHushEntity(entity)) {
				nearbyEntities.add(entity);
			}
		}

		// Render paths for each entity
		boolean anyActive = false;
		// An entity can pass both calls, so one HushEntity may show its plain path and its surface
		// path overlaid.
		for (Entity entity : nearbyEntities) {
			if (renderEntityPath(entity, projectionMatrix, poseStack, cameraPos)) {
				anyActive = true;
			}
			if (renderEntitySurfacePath(entity, projectionMatrix, poseStack, cameraPos)) {
				anyActive = true;
			}
		}

		// If no Hush path was drawn, try other nearby players' paths instead for reference
		if (!anyActive) {
			for (Player player : mc.f_91073_.m_6907_()) {
				if (player == mc.f_91074_ || player.m_20280_(mc.f_91074_) > NODE_RENDER_RANGE_SQ)
					continue;
				if (renderEntityPath(player, projectionMatrix, poseStack, cameraPos)) {
					anyActive = true;
				}
			}
		}
	}

	/**
	 * Checks if an entity is a HushEntity (identified by its class name).
	 */
	private static boolean isHushEntity(Entity entity) {
		// This matches the fully qualified name by substring, so any class whose name contains
		// either text qualifies, in any package, whether or not it extends HushEntity.
		String name = entity.getClass().getName();
		return name.contains("HushEntity") || name.contains("HushIllusion");
	}

	/**
	 * Renders the A* path for a single entity.
	 * 
	 * @return <code>true</code> if a path was rendered, <code>false</code> otherwise.
	 */
	private static boolean renderEntityPath(Entity entity, Matrix4f projectionMatrix, Matrix4f poseStack, Vec3 cameraPos) {
		// Only a Mob has the navigation read below; every other entity draws nothing.
		if (!(entity instanceof Mob mob))
			return false;

		PathNavigation nav = mob.m_21573_();
		if (nav == null)
			return false;

		Path path = nav.m_26570_();
		// No render state has been changed yet, so these early returns leave nothing to restore.
		if (path == null || path.m_77392_())
			return false;

		// Entity world position relative to camera
		Vec3 entityPos = entity.m_20182_();
		final Vec3 relativePos = entityPos.m_82546_(cameraPos);

		// Set up rendering state
		RenderSystem.enableBlend();
		RenderSystem.defaultBlendFunc();
		// With depth testing and depth writes off, nodes inside or behind blocks stay visible and
		// the overlay leaves the depth buffer as it found it.
		RenderSystem.disableDepthTest();
		RenderSystem.depthMask(false);
		RenderSystem.setShader(GameRenderer::m_172811_);
		RenderSystem.lineWidth(2.0f);

		Tesselator tesselator = Tesselator.m_85913_();
		BufferBuilder builder = tesselator.m_85915_();

		// Render connections (lines between consecutive nodes)
		builder.m_166779_(VertexFormat.Mode.DEBUG_LINES, DefaultVertexFormat.f_85815_);

		Vec3 prevNodePos = null;
		// A path of n nodes yields n boxes and n - 1 connecting lines; a one-node path draws a box
		// with no line.
		int nodeCount = path.m_77398_();
		for (int i = 0; i < nodeCount; i++) {
			// Adding 0.5 to each integer coordinate centres the box in its block; a node at (10,
			// 64, -3) draws at (10.5, 64.5, -2.5).
			Node node = path.m_77375_(i);
			// Node coordinates in world space (absolute, then translate by camera in render calls)
			Vec3 nodePos = new Vec3(node.f_77271_ + 0.5, node.f_77272_ + 0.5, node.f_77273_ + 0.5);
			Vec3 relative = nodePos.m_82546_(cameraPos); // Translate to camera-relative

			if (prevNodePos != null) {
				// Draw line from previous node to current node
				Vec3 prevRelative = prevNodePos.m_82546_(cameraPos);
				// DEBUG_LINES joins vertices in pairs, so every segment must add exactly two
				// vertices or all later lines pair up wrongly.
				addLineVertex(builder, prevRelative, PATH_LINE_COLOR);
				addLineVertex(builder, relative, PATH_LINE_COLOR);
			}

			// Draw node as a small box
			int nodeColor = getNodeColor(node);
			// A half-size of 0.25 gives a box 0.5 blocks wide, half a block.
			double half = 0.25;

			// Simple wireframe box for node visualization
			addBoxVertices(builder, relative, half, nodeColor);

			// The world position is kept rather than the camera-relative one, and it is
			// re-translated on the next pass.
			prevNodePos = nodePos;
		}

		// Draw destination marker
		if (path.m_77406_() != null) {
			// The destination marker goes into the same batch as the path, so it is drawn in the
			// same call.
			Vec3 dest = Vec3.m_82512_(path.m_77406_());
			Vec3 destRel = dest.m_82546_(cameraPos);
			// Vertical line through the destination
			double destOffsetY = destRel.f_82480_ - 1.5;
			// The marker runs from 1.5 below to 2.5 above the centre, 4 blocks in all; with the
			// centre at y = 64.5 that is 63.0 to 67.0.
			double destOffsetY2 = destRel.f_82480_ + 2.5;
			addLineVertex3D(builder, destRel.f_82479_, destOffsetY, destRel.f_82481_, DESTINATION_COLOR);
			addLineVertex3D(builder, destRel.f_82479_, destOffsetY2, destRel.f_82481_, DESTINATION_COLOR);
		}

		tesselator.m_85914_();

		// Reset GL state
		RenderSystem.lineWidth(1.0f);
		// State is restored only after the batch is finished, so the lines draw with depth testing
		// off while later rendering gets it back on.
		RenderSystem.enableDepthTest();
		RenderSystem.depthMask(true);
		RenderSystem.disableBlend();

		return true;
	}

	/**
	 * Determines color for a path node based on its properties.
	 */
	private static int getNodeColor(Node node) {
		// Check if node is blocked/solid
		switch (node.f_77282_) {
		// Only BLOCKED and the six danger or damage types get their own colour; every other node
		// type, listed or not, is drawn blue.
		case BLOCKED:
			return BLOCKED_NODE_COLOR; // Red
		case OPEN:
			return OPEN_NODE_COLOR; // Blue transparent
		case WALKABLE:
			return OPEN_NODE_COLOR;
		case DANGER_FIRE:
		case DANGER_OTHER:
		case DANGER_POWDER_SNOW:
		case DAMAGE_FIRE:
		case DAMAGE_OTHER:
		case DAMAGE_CAUTIOUS:
			return DANGER_NODE_COLOR; // Red = danger
		case DOOR_OPEN:
			return OPEN_NODE_COLOR;
		}
		return OPEN_NODE_COLOR; // Default to walkable
	}

	/**
	 * Adds a single line vertex with ARGB color.
	 */
	private static void addLineVertex(BufferBuilder builder, Vec3 pos, int color) {
		// Unpacks ARGB; 0x88_00_FF_00 gives a = 136, r = 0, g = 255, b = 0.
		int r = (color >> 16) & 0xFF;
		int g = (color >> 8) & 0xFF;
		int b = color & 0xFF;
		int a = (color >> 24) & 0xFF;
		builder.m_5483_(pos.f_82479_, pos.f_82480_, pos.f_82481_).m_6122_(r, g, b, a).m_5752_();
	}

	/**
	 * Adds a single line vertex from raw coordinates.
	 */
	private static void addLineVertex3D(BufferBuilder builder, double x, double y, double z, int color) {
		int r = (color >> 16) & 0xFF;
		int g = (color >> 8) & 0xFF;
		int b = color & 0xFF;
		int a = (color >> 24) & 0xFF;
		// Coordinates are narrowed to float before being written.
		builder.m_5483_((float) x, (float) y, (float) z).m_6122_(r, g, b, a).m_5752_();
	}

	/**
	 * Adds wireframe box vertices for a node.
	 */
	private static void addBoxVertices(BufferBuilder builder, Vec3 center, double half, int color) {
		// A box adds 24 vertices, one pair for each of its 12 edges; shared corners are repeated
		// because DEBUG_LINES never reuses a vertex across pairs.
		double x0 = center.f_82479_ - half, x1 = center.f_82479_ + half;
		double y0 = center.f_82480_ - half, y1 = center.f_82480_ + half;
		double z0 = center.f_82481_ - half, z1 = center.f_82481_ + half;

		// Bottom face
		builder.m_5483_((float) x0, (float) y0, (float) z0).m_6122_((color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF, (color >> 24) & 0xFF).m_5752_();
		builder.m_5483_((float) x1, (float) y0, (float) z0).m_6122_((color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF, (color >> 24) & 0xFF).m_5752_();
		builder.m_5483_((float) x1, (float) y0, (float) z0).m_6122_((color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF, (color >> 24) & 0xFF).m_5752_();
		builder.m_5483_((float) x1, (float) y0, (float) z1).m_6122_((color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF, (color >> 24) & 0xFF).m_5752_();
		builder.m_5483_((float) x1, (float) y0, (float) z1).m_6122_((color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF, (color >> 24) & 0xFF).m_5752_();
		builder.m_5483_((float) x0, (float) y0, (float) z1).m_6122_((color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF, (color >> 24) & 0xFF).m_5752_();
		builder.m_5483_((float) x0, (float) y0, (float) z1).m_6122_((color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF, (color >> 24) & 0xFF).m_5752_();
		builder.m_5483_((float) x0, (float) y0, (float) z0).m_6122_((color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF, (color >> 24) & 0xFF).m_5752_();

		// Top face
		builder.m_5483_((float) x0, (float) y1, (float) z0).m_6122_((color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF, (color >> 24) & 0xFF).m_5752_();
		builder.m_5483_((float) x1, (float) y1, (float) z0).m_6122_((color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF, (color >> 24) & 0xFF).m_5752_();
		builder.m_5483_((float) x1, (float) y1, (float) z0).m_6122_((color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF, (color >> 24) & 0xFF).m_5752_();
		builder.m_5483_((float) x1, (float) y1, (float) z1).m_6122_((color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF, (color >> 24) & 0xFF).m_5752_();
		builder.m_5483_((float) x1, (float) y1, (float) z1).m_6122_((color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF, (color >> 24) & 0xFF).m_5752_();
		builder.m_5483_((float) x0, (float) y1, (float) z1).m_6122_((color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF, (color >> 24) & 0xFF).m_5752_();
		builder.m_5483_((float) x0, (float) y1, (float) z1).m_6122_((color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF, (color >> 24) & 0xFF).m_5752_();
		builder.m_5483_((float) x0, (float) y1, (float) z0).m_6122_((color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF, (color >> 24) & 0xFF).m_5752_();

		// Vertical edges
		builder.m_5483_((float) x0, (float) y0, (float) z0).m_6122_((color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF, (color >> 24) & 0xFF).m_5752_();
		builder.m_5483_((float) x0, (float) y1, (float) z0).m_6122_((color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF, (color >> 24) & 0xFF).m_5752_();

		builder.m_5483_((float) x1, (float) y0, (float) z0).m_6122_((color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF, (color >> 24) & 0xFF).m_5752_();
		builder.m_5483_((float) x1, (float) y1, (float) z0).m_6122_((color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF, (color >> 24) & 0xFF).m_5752_();

		builder.m_5483_((float) x0, (float) y0, (float) z1).m_6122_((color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF, (color >> 24) & 0xFF).m_5752_();
		builder.m_5483_((float) x0, (float) y1, (float) z1).m_6122_((color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF, (color >> 24) & 0xFF).m_5752_();

		builder.m_5483_((float) x1, (float) y0, (float) z1).m_6122_((color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF, (color >> 24) & 0xFF).m_5752_();
		builder.m_5483_((float) x1, (float) y1, (float) z1).m_6122_((color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF, (color >> 24) & 0xFF).m_5752_();
	}

	/**
	 * Renders surface-adherent path visualization for a HushEntity.
	 * Shows wall paths in orange, ceiling paths in cyan, and other paths in green.
	 */
	private static boolean renderEntitySurfacePath(Entity entity, Matrix4f projectionMatrix, Matrix4f poseStack, Vec3 cameraPos) {
		if (!(entity instanceof HushEntity))
			return false;

		HushEntity hush = (HushEntity) entity;
		PathNavigation nav = hush.m_21573_();
		// Only a HushNavigation can supply a surface path; any other navigation draws nothing
		// here.
		if (!(nav instanceof HushNavigation))
			return false;

		HushNavigation hushNav = (HushNavigation) nav;
		HushSurfacePath surfacePath = hushNav.getActiveSurfacePath();
		// An invalid surface path is skipped just like a missing one, before any render state is
		// changed.
		if (surfacePath == null || !surfacePath.isValid())
			return false;

		// Set up rendering state
		RenderSystem.enableBlend();
		RenderSystem.defaultBlendFunc();
		RenderSystem.disableDepthTest();
		RenderSystem.depthMask(false);
		RenderSystem.setShader(GameRenderer::m_172811_);
		// These lines are slightly wider than the 2.0 of the plain path, so the surface overlay
		// stands out where the two meet.
		RenderSystem.lineWidth(2.5f);

		Tesselator tesselator = Tesselator.m_85913_();
		BufferBuilder builder = tesselator.m_85915_();
		builder.m_166779_(VertexFormat.Mode.DEBUG_LINES, DefaultVertexFormat.f_85815_);

		for (HushSurfacePath.Segment segment : surfacePath.getSegments()) {
			int lineColor;
			int nodeColor;
			// Any segment type other than WALL or CEILING falls back to the plain-path green lines
			// and blue nodes.
			switch (segment.type) {
				case WALL:
					lineColor = WALL_PATH_COLOR;
					nodeColor = WALL_NODE_COLOR;
					break;
				case CEILING:
					lineColor = CEILING_PATH_COLOR;
					nodeColor = CEILING_NODE_COLOR;
					break;
				default:
					lineColor = PATH_LINE_COLOR;
					nodeColor = OPEN_NODE_COLOR;
					break;
			}

			// Draw nodes and connections for this segment
			HushSurfacePath.SurfaceNode prevNode = null;
			// prevNode starts as null for each segment, so no line joins the end of one segment to
			// the start of the next.
			for (HushSurfacePath.SurfaceNode node : segment.nodes) {
				Vec3 nodePos = node.center();
				Vec3 relative = nodePos.m_82546_(cameraPos);

				// Draw line to previous node
				if (prevNode != null) {
					Vec3 prevRel = prevNode.center().m_82546_(cameraPos);
					addLineVertex(builder, prevRel, lineColor);
					addLineVertex(builder, relative, lineColor);
				}

				// Draw node box
				double nodeSize = segment.type == HushSurfacePath.SegmentType.WALL ? 0.15 : 0.2;
				// Wall nodes draw as 0.3-block boxes and all others as 0.4-block boxes.
				addBoxVertices(builder, relative, nodeSize, nodeColor);

				// Draw normal indicator for wall nodes
				if (segment.type == HushSurfacePath.SegmentType.WALL && node.surfaceNormal != null) {
					// The white stub is half a block long and leaves the node centre along the
					// wall's normal.
					Vec3 normalEnd = relative.m_82520_(
						node.surfaceNormal.m_122429_() * 0.5,
						node.surfaceNormal.m_122430_() * 0.5,
						node.surfaceNormal.m_122431_() * 0.5
					);
					addLineVertex(builder, relative, 0xCC_FF_FF_FF); // White normal line
					addLineVertex(builder, normalEnd, 0xCC_FF_FF_FF);
				}

				prevNode = node;
			}
		}

		tesselator.m_85914_();

		// Reset GL state
		RenderSystem.lineWidth(1.0f);
		// State is restored only after this batch is finished, as in the plain-path renderer.
		RenderSystem.enableDepthTest();
		RenderSystem.depthMask(true);
		RenderSystem.disableBlend();

		return true;
	}
}
