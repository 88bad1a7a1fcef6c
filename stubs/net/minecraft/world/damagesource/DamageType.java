// Stand-in for the host (Minecraft): a kind of damage, named by its death-message id.
package net.minecraft.world.damagesource;

public record DamageType(String f_268677_) {
}
