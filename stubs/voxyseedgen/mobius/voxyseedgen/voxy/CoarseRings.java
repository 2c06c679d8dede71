/*
 * Stand-in for a class of the Voxy SeedGen 0.3.0 mod (the mod is served by no registry here), built
 * against the older Voxy API and packed into target/voxyseedgen-0.3.0.jar.
 */
package mobius.voxyseedgen.voxy;

import me.cortex.voxy.client.config.VoxyConfig;

public final class CoarseRings {
    private CoarseRings() {
    }

    public static double innerRadius(VoxyConfig config) {
        return config.sectionRenderDistance * 4.0;
    }

    public static double outerRadius(VoxyConfig config) {
        return config.sectionRenderDistance * 16.0;
    }
}
