/*
 * Stand-in for a class of the Voxy SeedGen 0.3.0 mod (the mod is served by no registry here), built
 * against the older Voxy API and packed into target/voxyseedgen-0.3.0.jar.
 */
package mobius.voxyseedgen.voxy;

import me.cortex.voxy.client.config.VoxyConfig;

public final class RenderReach {
    private RenderReach() {
    }

    public static double blocks(VoxyConfig config) {
        return config.sectionRenderDistance * 16.0;
    }

    public static float chunks(VoxyConfig config) {
        return config.sectionRenderDistance * 2f;
    }

    public static boolean inReach(VoxyConfig config, double dx, double dz) {
        double reach = config.sectionRenderDistance * 16.0;
        return dx * dx + dz * dz <= reach * reach;
    }
}
