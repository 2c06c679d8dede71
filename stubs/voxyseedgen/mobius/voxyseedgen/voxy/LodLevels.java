/*
 * Stand-in for a class of the Voxy SeedGen 0.3.0 mod (the mod is served by no registry here), built
 * against the older Voxy API and packed into target/voxyseedgen-0.3.0.jar.
 */
package mobius.voxyseedgen.voxy;

import me.cortex.voxy.client.config.VoxyConfig;

public final class LodLevels {
    private LodLevels() {
    }

    public static int levelAt(VoxyConfig config, double distanceBlocks) {
        float reach = config.sectionRenderDistance * 16f;
        return distanceBlocks >= reach ? 4 : (int) (4 * distanceBlocks / reach);
    }
}
