/*
 * Stand-in for a class of the Voxy SeedGen 0.3.0 mod (the mod is served by no registry here), built
 * against the older Voxy API and packed into target/voxyseedgen-0.3.0.jar. Plain class: no mixin library.
 */
package mobius.voxyseedgen.mixin;

import me.cortex.voxy.client.config.VoxyConfig;

public final class VoxyCullDistanceMixin {
    private VoxyCullDistanceMixin() {
    }

    public static float voxyseedgen$farPlane(VoxyConfig config, float vanillaBlocks) {
        float sections = config.sectionRenderDistance;
        return Math.max(vanillaBlocks, sections * 16f);
    }

    public static double voxyseedgen$cullRadiusSquared(VoxyConfig config) {
        double blocks = config.sectionRenderDistance * 16.0;
        return blocks * blocks;
    }
}
