// Stand-in for the host (SoundEvents): the vanilla sounds the mod plays, each a plain event under a minecraft: id.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    private SoundEvents() {}

    public static final SoundEvent f_11668_ = of("f_11668_");
    /**
     * In Minecraft this holder comes from the sound registry; here it is built directly around the
     * event.
     */
    public static final Holder<SoundEvent> f_11689_ = Holder.of(null, of("f_11689_"));
    public static final SoundEvent f_11699_ = of("f_11699_");
    public static final SoundEvent f_11713_ = of("f_11713_");
    public static final SoundEvent f_11714_ = of("f_11714_");
    public static final SoundEvent f_11731_ = of("f_11731_");
    public static final SoundEvent f_11736_ = of("f_11736_");
    public static final SoundEvent f_11738_ = of("f_11738_");
    public static final SoundEvent f_11749_ = of("f_11749_");
    public static final SoundEvent f_11750_ = of("f_11750_");
    public static final SoundEvent f_11772_ = of("f_11772_");
    public static final SoundEvent f_11789_ = of("f_11789_");
    public static final SoundEvent f_11793_ = of("f_11793_");
    public static final SoundEvent f_11830_ = of("f_11830_");
    public static final SoundEvent f_11836_ = of("f_11836_");
    public static final SoundEvent f_11837_ = of("f_11837_");
    public static final SoundEvent f_11887_ = of("f_11887_");
    public static final SoundEvent f_11908_ = of("f_11908_");
    public static final SoundEvent f_11912_ = of("f_11912_");
    public static final SoundEvent f_11937_ = of("f_11937_");
    public static final SoundEvent f_11942_ = of("f_11942_");
    public static final SoundEvent f_11972_ = of("f_11972_");
    public static final SoundEvent f_11988_ = of("f_11988_");
    public static final SoundEvent f_11992_ = of("f_11992_");
    public static final SoundEvent f_11993_ = of("f_11993_");
    public static final SoundEvent f_11997_ = of("f_11997_");
    public static final SoundEvent f_12019_ = of("f_12019_");
    public static final SoundEvent f_12020_ = of("f_12020_");
    public static final SoundEvent f_12084_ = of("f_12084_");
    public static final SoundEvent f_12088_ = of("f_12088_");
    public static final Holder<SoundEvent> f_12214_ = Holder.of(null, of("f_12214_"));
    public static final SoundEvent f_12232_ = of("f_12232_");
    public static final SoundEvent f_12233_ = of("f_12233_");
    public static final SoundEvent f_12275_ = of("f_12275_");
    public static final SoundEvent f_12320_ = of("f_12320_");
    public static final SoundEvent f_12321_ = of("f_12321_");
    public static final SoundEvent f_12341_ = of("f_12341_");
    public static final Holder<SoundEvent> f_12377_ = Holder.of(null, of("f_12377_"));
    public static final SoundEvent f_12404_ = of("f_12404_");
    public static final SoundEvent f_12423_ = of("f_12423_");
    public static final SoundEvent f_12432_ = of("f_12432_");
    public static final SoundEvent f_12442_ = of("f_12442_");
    public static final SoundEvent f_12446_ = of("f_12446_");
    public static final SoundEvent f_12447_ = of("f_12447_");
    public static final SoundEvent f_12449_ = of("f_12449_");
    public static final SoundEvent f_12450_ = of("f_12450_");
    public static final SoundEvent f_12494_ = of("f_12494_");
    public static final SoundEvent f_12503_ = of("f_12503_");
    public static final SoundEvent f_12505_ = of("f_12505_");
    public static final SoundEvent f_12506_ = of("f_12506_");
    public static final SoundEvent f_12507_ = of("f_12507_");
    public static final SoundEvent f_12591_ = of("f_12591_");
    public static final SoundEvent f_12598_ = of("f_12598_");
    public static final SoundEvent f_12617_ = of("f_12617_");
    public static final SoundEvent f_12619_ = of("f_12619_");
    public static final SoundEvent f_12621_ = of("f_12621_");
    public static final SoundEvent f_12625_ = of("f_12625_");
    public static final SoundEvent f_12626_ = of("f_12626_");
    public static final SoundEvent f_12627_ = of("f_12627_");
    public static final SoundEvent f_12628_ = of("f_12628_");
    public static final SoundEvent f_12629_ = of("f_12629_");
    public static final SoundEvent f_12630_ = of("f_12630_");
    public static final SoundEvent f_12635_ = of("f_12635_");
    public static final SoundEvent f_12637_ = of("f_12637_");
    public static final SoundEvent f_144129_ = of("f_144129_");
    public static final SoundEvent f_144130_ = of("f_144130_");
    public static final SoundEvent f_144243_ = of("f_144243_");
    public static final SoundEvent f_271165_ = of("f_271165_");

    /**
     * Minecraft gives each sound its own path and enters it in the sound registry; here the id is
     * minecraft: plus the field's own name and nothing is registered, so these ids do not match
     * the game's sound ids.
     */
    private static SoundEvent of(String name) { return SoundEvent.m_262824_(new ResourceLocation("minecraft", name)); }
}
