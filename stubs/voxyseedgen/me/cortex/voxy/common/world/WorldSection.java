/*
 * Compile-only stand-in for the older Voxy API that Voxy SeedGen 0.3.0 was built against (Voxy is
 * served by no registry here); it is never packed into the stand-in jar.
 */
package me.cortex.voxy.common.world;

public class WorldSection {
    public int release() {
        throw new UnsupportedOperationException("compile-only stand-in");
    }
}
