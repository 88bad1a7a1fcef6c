package com.selranor.thehush.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.selranor.thehush.config.ClientConfig;

import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.SimpleTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * A simple texture wrapper that swaps between default and "weird" textures
 * when sanity is low (below 50).
 */
@OnlyIn(Dist.CLIENT)
public class SanitySwappingTexture extends AbstractTexture {

  private final ResourceLocation defaultLocation;
  private final ResourceLocation weirdLocation;
  private SimpleTexture defaultTexture;
  private SimpleTexture weirdTexture;

  public SanitySwappingTexture(ResourceLocation defaultLocation, ResourceLocation weirdLocation) {
    this.defaultLocation = defaultLocation;
    this.weirdLocation = weirdLocation;
  }

  /**
   * Old textures are closed before new ones replace them, so a reload never leaves an orphaned
   * texture behind.
   */
  @Override
  public void m_6704_(ResourceManager manager) throws IOException {
    // Explicitly load both textures
    if (this.defaultTexture != null)
      this.defaultTexture.close();
    if (this.weirdTexture != null)
      this.weirdTexture.close();

    this.defaultTexture = new SimpleTexture(this.defaultLocation);
    this.weirdTexture = new SimpleTexture(this.weirdLocation);

    // Load them using the resource manager
    this.defaultTexture.m_6704_(manager);
    this.weirdTexture.m_6704_(manager);
  }

  @Override
  public int m_117963_() {
    // Only calculate the logic if we have sanity config enabled
    if (!ClientConfig.enableSanitySkySwappingCache) {
      return this.defaultTexture != null ? this.defaultTexture.m_117963_() : super.m_117963_();
    }

    float sanity = HushClientState.getSanity();
    boolean showWeird = false;

    // Logic: If sanity < 25, ALWAYS show weird texture
    // If sanity is between 25 and 50, have a chance to flicker the weird texture
    if (sanity < 25.0f) {
      showWeird = true;
    } else if (sanity < 50.0f) {
      // The lower the sanity, the higher the chance.
      // Deterministic dithering based on 100-tick intervals so multiple textures agree
      float glitchChance = (50.0f - sanity) / 25.0f; // 0.0 to 1.0
      
      long timeBucket = 0;
      if (Minecraft.m_91087_().f_91073_ != null) {
          // Dividing game time by 100 keeps one choice for 100 ticks, then rolls again; with no
          // world loaded the bucket stays 0.
          timeBucket = Minecraft.m_91087_().f_91073_.m_46467_() / 100; 
      }

      // LCG hashing for deterministic cross-texture sync
      long seed = (timeBucket * 1103515245L) + (this.defaultLocation.hashCode() * 31L);
      // Sixteen bits of the seed scaled to a roll from 0.0 to 1.0.
      float deterministicRoll = (float) ((seed >>> 16) & 0xFFFF) / 65535.0f;

      showWeird = deterministicRoll < glitchChance;
    }

    // If the weird texture is missing, the default one is shown instead.
    if (showWeird && this.weirdTexture != null) {
      return this.weirdTexture.m_117963_();
    }

    return this.defaultTexture != null ? this.defaultTexture.m_117963_() : super.m_117963_();
  }

  @Override
  public void m_117966_() {
    // Should always bind the ID of the active texture
    int id = this.m_117963_();
    // The id is chosen here, on the calling thread; a deferred bind uses that id even if the
    // sanity value changes before it runs.
    if (!RenderSystem.isOnRenderThreadOrInit()) {
        RenderSystem.recordRenderCall(() -> {
            GlStateManager._bindTexture(id);
        });
    } else {
        GlStateManager._bindTexture(id);
    }
  }

  @Override
  public void close() {
    // The fields are nulled, so a second close does nothing and id lookups fall back to the
    // superclass.
    if (this.defaultTexture != null) {
      this.defaultTexture.close();
      this.defaultTexture = null;
    }
    if (this.weirdTexture != null) {
      this.weirdTexture.close();
      this.weirdTexture = null;
    }
    super.close();
  }
}
