// Stand-in for the host (Forge mod lifecycle): posted on the mod bus after registration and configs.
package net.minecraftforge.fml.event.lifecycle;

import net.minecraftforge.eventbus.api.Event;

public class FMLCommonSetupEvent extends Event {
}
