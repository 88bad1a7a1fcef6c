// Stand-in for the host (the game client): one local player and client level mirroring the server in this process.
// join/tick/renderFrame/tooltip/disconnect do the client's part and post Forge's client events; each frame renders the
// entities and block entities near the player through their registered renderers. Nothing is drawn or played: screen,
// GUI, render, sound and particle calls are appended to calls, for tests to read.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.network.simple.SimpleChannel;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import org.joml.Matrix4f;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    /** How far from the player entities and block entities are rendered, in blocks. */
    private static final double RENDER_DISTANCE = 64.0;

    /** Every recorded client call, in order ("sound play ...", "screen ...", "gui fill ..."). */
    public final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    public LocalPlayer f_91074_;
    public ClientLevel f_91073_;
    public Screen f_91080_;
    public final Options f_91066_ = new Options();
    public final Font f_91062_ = new Font();
    public final Gui f_91065_ = new Gui();
    public final GameRenderer f_91063_ = new GameRenderer();
    private final SoundManager soundManager = new SoundManager();
    private final TextureManager textureManager = new TextureManager();
    private final ClientPacketListener connection = new ClientPacketListener();
    private final Window window = new Window(854, 480);
    private final RenderTarget mainRenderTarget = new RenderTarget();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher = new BlockEntityRenderDispatcher();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();
    private final ParticleEngine particleEngine = new ParticleEngine();
    private final MultiBufferSource bufferSource = type -> new BufferBuilder(256);
    private final ResourceManager resourceManager = new ResourceManager() {
    };
    private boolean paused;

    public static Minecraft m_91087_() {
        return INSTANCE;
    }

    /** The local player joins: the client level and local player mirror the server player and its level. */
    public void join(ServerPlayer serverPlayer) {
        this.f_91073_ = new ClientLevel(serverPlayer.m_9236_());
        this.f_91074_ = new LocalPlayer(f_91073_, serverPlayer);
        SimpleChannel.localPlayer = () -> serverPlayer;
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
    }

    /** The server made a new player for the local one (respawn or dimension change). */
    public void respawn(ServerPlayer serverPlayer) {
        this.f_91073_ = new ClientLevel(serverPlayer.m_9236_());
        this.f_91074_ = new LocalPlayer(f_91073_, serverPlayer);
        SimpleChannel.localPlayer = () -> serverPlayer;
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.Clone());
    }

    /** The local player leaves: no player, level or screen. */
    public void disconnect() {
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        m_91152_(null);
        this.f_91074_ = null;
        this.f_91073_ = null;
        SimpleChannel.localPlayer = () -> null;
    }

    /** One client tick: the local player follows the server player and its carried items tick, the blocks around it show their ambient effects, the open screen ticks. */
    public void tick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        if (f_91074_ != null) {
            f_91074_.sync();
            f_91074_.m_150109_().hostTick();
            f_91073_.hostAnimateTick(f_91074_.m_20183_());
        }
        if (f_91080_ != null) f_91080_.m_86600_();
        if (!paused) particleEngine.hostTick();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    /**
     * One frame: camera and fog events are posted and their outcome recorded, the entities and block entities within
     * RENDER_DISTANCE blocks of the player are rendered, the level stage and HUD events are posted; the open screen renders.
     */
    public void renderFrame(float partialTick) {
        if (f_91074_ == null) return;
        var angles = new ViewportEvent.ComputeCameraAngles(f_91074_.m_146908_(), f_91074_.m_146909_(), 0.0f);
        MinecraftForge.EVENT_BUS.post(angles);
        record("camera angles " + angles.getYaw() + "," + angles.getPitch() + "," + angles.getRoll());
        var fov = new ViewportEvent.ComputeFov(70.0);
        MinecraftForge.EVENT_BUS.post(fov);
        record("fov " + fov.getFOV());
        var fog = new ViewportEvent.RenderFog(192.0f);
        MinecraftForge.EVENT_BUS.post(fog);
        record("fog far " + fog.getFarPlaneDistance());
        var fogColor = new ViewportEvent.ComputeFogColor(0.7f, 0.8f, 1.0f);
        MinecraftForge.EVENT_BUS.post(fogColor);
        record("fog color " + fogColor.getRed() + "," + fogColor.getGreen() + "," + fogColor.getBlue());
        renderNear(partialTick);
        MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS, new PoseStack(), new Matrix4f()));
        GuiGraphics graphics = new GuiGraphics(this);
        MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics));
        if (f_91080_ != null) f_91080_.m_88315_(graphics, 0, 0, partialTick);
    }

    private void renderNear(float partialTick) {
        PoseStack poseStack = new PoseStack();
        double max = RENDER_DISTANCE * RENDER_DISTANCE;
        for (Entity entity : f_91073_.m_104735_()) {
            if (entity.m_213877_() || entity.m_20148_().equals(f_91074_.m_20148_()) || entity.m_20280_(f_91074_) > max) continue;
            entityRenderDispatcher.hostRender(entity, partialTick, poseStack, bufferSource, packedLight(entity.m_20183_()));
        }
        for (BlockEntity be : new ArrayList<>(f_91073_.hostBlockEntities().values())) {
            BlockPos pos = be.m_58899_();
            if (f_91074_.m_20275_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5) > max) continue;
            BlockEntityRenderer<BlockEntity> renderer = blockEntityRenderDispatcher.m_112265_(be);
            if (renderer != null) renderer.m_6922_(be, partialTick, poseStack, bufferSource, packedLight(pos), OverlayTexture.f_118083_);
        }
    }

    private int packedLight(BlockPos pos) {
        return LightTexture.m_109885_(f_91073_.m_45517_(LightLayer.BLOCK, pos), f_91073_.m_45517_(LightLayer.SKY, pos));
    }

    /** The tooltip lines shown for a stack: its name, what its item adds (normal, not advanced, tooltips), then what tooltip listeners add. */
    public List<Component> tooltip(ItemStack stack) {
        List<Component> lines = new ArrayList<>();
        lines.add(stack.m_41786_());
        stack.m_41720_().m_7373_(stack, f_91073_, lines, () -> false);
        MinecraftForge.EVENT_BUS.post(new ItemTooltipEvent(stack, f_91074_, lines));
        return lines;
    }

    public void record(String call) {
        calls.add(call);
    }

    public void m_91152_(Screen screen) {
        if (f_91080_ != null) f_91080_.m_7861_();
        this.f_91080_ = screen;
        record("screen " + (screen == null ? "none" : screen.getClass().getSimpleName()));
        if (screen != null) screen.m_6575_(this, window.m_85445_(), window.m_85446_());
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public boolean m_91104_() {
        return paused;
    }

    public SoundManager m_91106_() {
        return soundManager;
    }

    public TextureManager m_91097_() {
        return textureManager;
    }

    public ResourceManager m_91098_() {
        return resourceManager;
    }

    public ClientPacketListener m_91403_() {
        return f_91074_ == null ? null : connection;
    }

    public Window m_91268_() {
        return window;
    }

    public RenderTarget m_91385_() {
        return mainRenderTarget;
    }

    public EntityRenderDispatcher m_91290_() {
        return entityRenderDispatcher;
    }

    public BlockEntityRenderDispatcher m_167982_() {
        return blockEntityRenderDispatcher;
    }

    public BlockRenderDispatcher m_91289_() {
        return blockRenderer;
    }

    public ParticleEngine hostParticleEngine() {
        return particleEngine;
    }

    /** Runs the task now: the client shares the caller's thread. */
    public void m_18707_(Runnable task) {
        task.run();
    }

    public boolean m_18695_() {
        return true;
    }
}
