// Stand-in for the host (Forge mod lifecycle): posted on the mod bus on the client after common setup.
package net.minecraftforge.fml.event.lifecycle;

import net.minecraftforge.eventbus.api.Event;

public class FMLClientSetupEvent extends Event {
    /** Runs the work now: the stand-in loads on one thread. */
    public void enqueueWork(Runnable work) {
        work.run();
    }
}
