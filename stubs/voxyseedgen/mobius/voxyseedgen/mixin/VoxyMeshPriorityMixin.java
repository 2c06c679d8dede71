/*
 * Stand-in for a class of the Voxy SeedGen 0.3.0 mod (the mod is served by no registry here), built
 * against the older Voxy API and packed into target/voxyseedgen-0.3.0.jar. Plain class: no mixin library.
 */
package mobius.voxyseedgen.mixin;

import me.cortex.voxy.common.Logger;

public final class VoxyMeshPriorityMixin {
    private VoxyMeshPriorityMixin() {
    }

    public static int voxyseedgen$neverNegative(int priority) {
        if (priority >= 0) return priority;
        Logger.info("Voxy SeedGen: clamped negative mesh priority", priority);
        return 0;
    }
}
