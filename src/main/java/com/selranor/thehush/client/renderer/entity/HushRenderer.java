/*
 * Renders the Hush entity through GeckoLib in three modes. When morphed, it draws a block: either
 * a block model, or a fake chest whose lid eases toward a slight opening while creaking. As an
 * illusion, it draws a near-black translucent model, or a single flat textured quad for
 * SHADOW_WALL. Otherwise it draws the normal model with block light floored at 3, fading its alpha
 * when solid blocks lie between the camera and the entity. Because one renderer instance serves
 * every Hush entity, each render call resets f_114477_. Per-entity state lives in two maps keyed
 * by entity id: occlusion results and chest lid openness.
 */
package com.selranor.thehush.client.renderer.entity;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.selranor.thehush.client.HushMirrorState;
import com.selranor.thehush.client.model.entity.HushFakeChestBlockEntity;
import com.selranor.thehush.client.model.entity.HushFakeTrappedChestBlockEntity;
import com.selranor.thehush.client.model.entity.HushModel;
import com.selranor.thehush.config.ClientConfig;
import com.selranor.thehush.entity.HushEntity;
import com.selranor.thehush.entity.HushMorphTells;
import com.selranor.thehush.entity.IllusionType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.LidBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

import software.bernie.geckolib.core.object.Color;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class HushRenderer extends GeoEntityRenderer<HushEntity> {

    /**
     * This texture is applied to the flat quad that replaces the model for SHADOW_WALL illusions.
     */
    private static final ResourceLocation SHADOW_WALL_DECAL_TEXTURE =
            new ResourceLocation("thehush", "textures/environment/shadow_wall_figure.png");
    /**
     * Blocks in the two forge glass tags are skipped when counting occluders, so an entity seen
     * through windows does not fade.
     */
    private static final TagKey<Block> TAG_GLASS = BlockTags.create(new ResourceLocation("forge", "glass"));
    private static final TagKey<Block> TAG_GLASS_PANES = BlockTags.create(new ResourceLocation("forge", "glass_panes"));

    /**
     * Holds the last occlusion alpha together with the tick and camera position it was computed
     * at. A lastTick of -1 marks an entry as never computed, which forces a raycast on first use.
     */
    private static final class OcclusionCacheEntry {
        float alpha = 1.0F;
        long lastTick = -1L;
        Vec3 lastCamPos = Vec3.f_82478_;
    }

    /**
     * A ConcurrentHashMap keyed by entity id. Entries are created lazily in getOcclusionAlpha.
     */
    private final Map<Integer, OcclusionCacheEntry> occlusionCache = new ConcurrentHashMap<>();
    /**
     * One fake chest instance is shared by every morphed chest entity. renderMorphedBlock loads
     * each entity's openness into it before drawing and saves the result afterwards, so lid
     * positions do not bleed between entities.
     */
    private final HushFakeChestBlockEntity fakeChest =
            new HushFakeChestBlockEntity(BlockPos.f_121853_, Blocks.f_50087_.m_49966_());
    private final HushFakeTrappedChestBlockEntity fakeTrappedChest =
            new HushFakeTrappedChestBlockEntity(BlockPos.f_121853_, Blocks.f_50325_.m_49966_());
    /**
     * Stores each morphed chest entity's last lid value between frames; an id that is absent
     * starts at 0.
     */
    private final Map<Integer, Float> chestOpenness = new ConcurrentHashMap<>();

	/**
	 * Lowest block light the normal and illusion models are lit with.
	 */
	private static final int MIN_BLOCK_LIGHT = 3;

    public HushRenderer(EntityRendererProvider.Context context) {
        super(context, new HushModel());
        // Starts at the same 0.9 that m_7392_ restores for non-illusion renders.
        this.f_114477_ = 0.9F;
    }
	
	/**
	 * Unpacks the light value, raises block light to at least 3 while leaving sky light alone, and
	 * repacks it. For example, block 0 with sky 15 becomes block 3 with sky 15, and block 7 is
	 * left unchanged.
	 */
	private static int floorBlockLight(int packedLight) {
		int blockLight = LightTexture.m_109883_(packedLight);
		int skyLight = LightTexture.m_109894_(packedLight);

		blockLight = Math.max(blockLight, MIN_BLOCK_LIGHT);
		return LightTexture.m_109885_(blockLight, skyLight);
	}

    @Override
    public RenderType getRenderType(HushEntity animatable, ResourceLocation texture, @Nullable MultiBufferSource bufferSource, float partialTick) {
        // Illusions use the same RenderType factory as the shadow-wall decal in place of
        // GeckoLib's default type.
        if (animatable.isIllusion()) {
            return RenderType.m_110473_(texture);
        }
        return super.getRenderType(animatable, texture, bufferSource, partialTick);
    }

    @Override
    public Color getRenderColor(HushEntity animatable, float partialTick, int packedLight) {
        if (animatable.isIllusion()) {
            // The pulse is m_14031_ of the tick time scaled by 0.5 and shifted by 0.5. For results
            // from -1 to 1 it spans 0 to 1, so alpha ranges from 0.15 to 0.25; a result of 0 gives
            // alpha 0.20.
            if (animatable.getIllusionType() == IllusionType.SILHOUETTE) {
                float t = animatable.f_19797_ + partialTick;
                float pulse = Mth.m_14031_(t * 0.15f) * 0.5f + 0.5f;
                return Color.ofRGBA(0.05f, 0.05f, 0.05f, 0.15f + pulse * 0.10f);
            }
            // Every other illusion type uses a fixed alpha with the same near-black tint.
            float alpha = switch (animatable.getIllusionType()) {
                case CORNER_PEEK -> 0.30f;
                case SHADOW_WALL -> 0.20f;
                default -> 0.18f;
            };
            return Color.ofRGBA(0.05f, 0.05f, 0.05f, alpha);
        }

        // On a level where m_5776_ holds, an active mirror profile of MINER, BUTCHER or SHADOW
        // returns a fixed tint. That tint skips the occlusion fade below; any other profile falls
        // through to it.
        if (animatable.m_9236_().m_5776_()) {
            var profile = HushMirrorState.getActiveProfile();
            switch (profile) {
                case MINER:
                    return Color.ofRGBA(0.45f, 0.42f, 0.40f, 1.0f);
                case BUTCHER:
                    return Color.ofRGBA(0.55f, 0.10f, 0.08f, 1.0f);
                case SHADOW:
                    return Color.ofRGBA(0.08f, 0.07f, 0.08f, 0.9f);
                default:
                    break;
            }
        }

        // The occlusion factor multiplies only the base alpha. For example, base alpha 1.0 with
        // two blocking samples gives 0.3.
        Color base = super.getRenderColor(animatable, partialTick, packedLight);
        float occlusion = getOcclusionAlpha(animatable);
        return Color.ofRGBA(base.getRedFloat(), base.getGreenFloat(), base.getBlueFloat(), base.getAlphaFloat() * occlusion);
    }

    @Override
    public void m_7392_(HushEntity entity, float entityYaw, float partialTick, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight) {
		// The morph branch returns before light flooring, so blocks and fake chests are lit with
		// the raw packed light.
		if (entity.isMorphed()) {
			this.f_114477_ = 0.0F;
			renderMorphedBlock(entity, partialTick, poseStack, bufferSource, packedLight);
			return;
		}
		// This floored light is used from here on for both illusions and the normal model.
		packedLight = floorBlockLight(packedLight);
		if (entity.isIllusion()) {
			// No drop shadow while showing an illusion.
			this.f_114477_ = 0.0F;
			// A SHADOW_WALL illusion draws only the decal quad, and the entity model is skipped
			// entirely.
			if (entity.getIllusionType() == IllusionType.SHADOW_WALL) {
				renderShadowWallDecal(entity, entityYaw, poseStack, bufferSource, packedLight);
				return;
			}
		} else {
			this.f_114477_ = 0.9F;
		}
        // Illusion models are wrapped in a pose push and pop so the CORNER_PEEK shift of -0.15 on
        // z does not leak. Blending is enabled only around the superclass call.
        if (entity.isIllusion()) {
            poseStack.m_85836_();
            if (entity.getIllusionType() == IllusionType.CORNER_PEEK) {
                poseStack.m_85837_(0.0D, 0.0D, -0.15D);
            }
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            super.m_7392_(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
            RenderSystem.disableBlend();
            poseStack.m_85849_();
        } else {
            super.m_7392_(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
        }
    }

    /**
     * Draws one 1.2-wide, 2.2-tall quad facing a direction derived from the entity's yaw. After
     * the 1.10 lift it spans from the entity's feet up to 2.2 blocks.
     */
    private void renderShadowWallDecal(HushEntity entity, float entityYaw, PoseStack poseStack,
                                       MultiBufferSource bufferSource, int packedLight) {
        poseStack.m_85836_();
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F - entityYaw));
        // Centre the decal vertically and push it just in front of the wall surface.
        poseStack.m_85837_(0.0D, 1.10D, -0.49D);

        float halfWidth = 0.60F;
        float halfHeight = 1.10F;
        VertexConsumer builder = bufferSource.m_6299_(RenderType.m_110473_(SHADOW_WALL_DECAL_TEXTURE));
        PoseStack.Pose lastPose = poseStack.m_85850_();
        Matrix4f poseMatrix = lastPose.m_252922_();
        Matrix3f normalMatrix = lastPose.m_252943_();
        // Vertex colour channels use the 0 to 255 range, so an alpha of 89 is roughly 35% opacity.
        int r = 8;
        int g = 6;
        int b = 12;
        // Dark, translucent tint.
        int a = 89;

        // The corners run bottom-left, bottom-right, top-right, top-left. Texture v is 1 at the
        // bottom and 0 at the top, so the image appears upright, and all four corners share a +z
        // normal.
        builder.m_252986_(poseMatrix, -halfWidth, -halfHeight, 0.0F)
                .m_6122_(r, g, b, a).m_7421_(0.0F, 1.0F).m_86008_(OverlayTexture.f_118083_)
                .m_85969_(packedLight).m_252939_(normalMatrix, 0.0F, 0.0F, 1.0F).m_5752_();
        builder.m_252986_(poseMatrix, halfWidth, -halfHeight, 0.0F)
                .m_6122_(r, g, b, a).m_7421_(1.0F, 1.0F).m_86008_(OverlayTexture.f_118083_)
                .m_85969_(packedLight).m_252939_(normalMatrix, 0.0F, 0.0F, 1.0F).m_5752_();
        builder.m_252986_(poseMatrix, halfWidth, halfHeight, 0.0F)
                .m_6122_(r, g, b, a).m_7421_(1.0F, 0.0F).m_86008_(OverlayTexture.f_118083_)
                .m_85969_(packedLight).m_252939_(normalMatrix, 0.0F, 0.0F, 1.0F).m_5752_();
        builder.m_252986_(poseMatrix, -halfWidth, halfHeight, 0.0F)
                .m_6122_(r, g, b, a).m_7421_(0.0F, 0.0F).m_86008_(OverlayTexture.f_118083_)
                .m_85969_(packedLight).m_252939_(normalMatrix, 0.0F, 0.0F, 1.0F).m_5752_();
        poseStack.m_85849_();
    }

	/**
	 * If there is no morph block, nothing is drawn. Tell numbers 1 and 4, decided by
	 * HushMorphTells from the entity's seed, can alter the default block state before drawing.
	 */
	private void renderMorphedBlock(HushEntity entity, float partialTick, PoseStack poseStack,
									MultiBufferSource bufferSource, int packedLight) {
		Block morphBlock = entity.getMorphBlock();
		if (morphBlock == null) {
			return;
		}

		byte tellSeed = entity.getMorphTellSeed();
		BlockState state = morphBlock.m_49966_();
		if (HushMorphTells.hasTell(tellSeed, 1)) {
			state = HushMorphTells.applyFacingTell(state, tellSeed);
		}
		if (HushMorphTells.hasTell(tellSeed, 4)) {
			state = HushMorphTells.applyAnvilDamageTell(state);
		}

		poseStack.m_85836_();
		// Shifts by half a block on x and z so the unit block, drawn from its corner, sits centred
		// on the entity.
		poseStack.m_85837_(-0.5D, 0.0D, -0.5D);

		// The order matters here. The entity's saved openness is loaded into the shared fake
		// chest, renderFakeChest eases it and draws, and the resulting lid value is then stored
		// back under the entity id.
		if (morphBlock == Blocks.f_50087_) {
			fakeChest.setOpenness(chestOpenness.getOrDefault(entity.m_19879_(), 0.0F));
			renderFakeChest(fakeChest, state, entity.isMorphCreaking(), partialTick, poseStack, bufferSource, packedLight);
			chestOpenness.put(entity.m_19879_(), fakeChest.m_6683_(partialTick));
		} else if (morphBlock == Blocks.f_50325_) {
			fakeTrappedChest.setOpenness(chestOpenness.getOrDefault(entity.m_19879_(), 0.0F));
			renderFakeChest(fakeTrappedChest, state, entity.isMorphCreaking(), partialTick, poseStack, bufferSource, packedLight);
			chestOpenness.put(entity.m_19879_(), fakeTrappedChest.m_6683_(partialTick));
		} else {
			// Any block other than the two chests is drawn as a plain block model with no overlay.
			Minecraft.m_91087_().m_91289_().m_110912_(
					state, poseStack, bufferSource, packedLight, OverlayTexture.f_118083_);
		}
		poseStack.m_85849_();
	}

	/**
	 * Sets the block state, then moves the lid value from m_6683_ toward a target of 0.12 while
	 * creaking or 0 otherwise, using Mth.m_14179_ with factor 0.2. This runs once per render call,
	 * so the easing speed follows the frame rate. The chest is drawn through its registered block
	 * entity renderer.
	 */
	private static <T extends BlockEntity & LidBlockEntity> void renderFakeChest(
			T fakeChest,
			BlockState state,
			boolean creaking,
			float partialTick,
			PoseStack poseStack,
			MultiBufferSource bufferSource,
			int packedLight
	) {
		fakeChest.m_155250_(state);
		float target = creaking ? 0.12F : 0.0F;
		float current = fakeChest.m_6683_(partialTick);
		if (fakeChest instanceof HushFakeChestBlockEntity f) {
			f.setOpenness(Mth.m_14179_(0.2F, current, target));
		} else if (fakeChest instanceof HushFakeTrappedChestBlockEntity f) {
			f.setOpenness(Mth.m_14179_(0.2F, current, target));
		}

		BlockEntityRenderer<T> chestRenderer = Minecraft.m_91087_()
				.m_167982_()
				.m_112265_(fakeChest);
		// If no renderer is registered for the fake chest, the lid value is still updated but
		// nothing is drawn.
		if (chestRenderer != null) {
			chestRenderer.m_6922_(fakeChest, partialTick, poseStack, bufferSource, packedLight, OverlayTexture.f_118083_);
		}
	}

    private float getOcclusionAlpha(HushEntity entity) {
        // Full opacity is returned when the config option is off, when the entity has no level, or
        // when m_5776_ is false for that level.
        if (!ClientConfig.enableRaycastOcclusionCache) return 1.0F;
        if (entity.m_9236_() == null) return 1.0F;
        if (!entity.m_9236_().m_5776_()) return 1.0F;

        int entityId = entity.m_19879_();
        OcclusionCacheEntry entry = occlusionCache.computeIfAbsent(entityId, k -> new OcclusionCacheEntry());

        long currentTick = entity.m_9236_().m_46467_();
        Camera camera = Minecraft.m_91087_().f_91063_.m_109153_();

        // With no camera, the entry is reset so that the next call with a camera recomputes its
        // result.
        if (camera == null) {
            entry.alpha = 1.0F;
            entry.lastTick = currentTick;
            entry.lastCamPos = Vec3.f_82478_;
            return 1.0F;
        }

        Vec3 camPos = camera.m_90583_();
        // The cached alpha is reused while fewer than 20 ticks have passed in either direction and
        // m_82557_ between the stored and current camera positions is under 1.0.
        if (entry.lastTick >= 0 && (Math.abs(currentTick - entry.lastTick) < 20) && (entry.lastCamPos.m_82557_(camPos) < 1.0)) {
            return entry.alpha;
        }

        Vec3 entityPos = entity.m_146892_();
        double dist = camPos.m_82554_(entityPos);

        // Beyond 48 blocks no samples are taken and the entity stays fully opaque.
        if (dist > 48.0) {
            entry.alpha = 1.0F;
            entry.lastTick = currentTick;
            entry.lastCamPos = camPos;
            return 1.0F;
        }

        int solidBlocks = 0;
        // Samples run at i from 1 to steps-1 along the line, skipping both ends. For example, dist
        // 10 gives steps 5 and samples at t 0.2, 0.4, 0.6 and 0.8. A distance of 2 or less
        // produces no samples and an alpha of 1.
        int steps = (int)Math.ceil(dist / 2.0);

        for (int i = 1; i < steps; i++) {
            double t = (double) i / (double) steps;
            double x = camPos.f_82479_ + (entityPos.f_82479_ - camPos.f_82479_) * t;
            double y = camPos.f_82480_ + (entityPos.f_82480_ - camPos.f_82480_) * t;
            double z = camPos.f_82481_ + (entityPos.f_82481_ - camPos.f_82481_) * t;

            BlockPos pos = BlockPos.m_274561_(x, y, z);
            BlockState state = entity.m_9236_().m_8055_(pos);

            // A sample counts only if the state passes every check on this line and m_60804_ also
            // holds. The two glass tags and the two listed Blocks never count.
            if (!state.m_60795_() && !state.m_204336_(TAG_GLASS) && !state.m_204336_(TAG_GLASS_PANES) && 
                !state.m_60713_(Blocks.f_50183_) && !state.m_60713_(Blocks.f_50184_) && state.m_60815_()) {
                if (state.m_60804_(entity.m_9236_(), pos)) {
                    solidBlocks++;
                }
            }
        }

        // The count maps to alpha as follows: 0 gives 1.0, 1 gives 0.55, 2 gives 0.3, and 3 or
        // more gives 0.0, which hides the entity.
        float result = 1.0F;
        if (solidBlocks > 0) {
            if (solidBlocks >= 3) result = 0.0F;
            else if (solidBlocks >= 2) result = 0.3F;
            else result = 0.55F;
        }

        // The result is stored with the current tick and camera position so the reuse check above
        // can apply on later frames.
        entry.alpha = result;
        entry.lastTick = currentTick;
        entry.lastCamPos = camPos;
        return result;
    }
}
