/*
 * Stand-in for Voxy's WorldSection (the Voxy mod is served by no registry here). Test and example
 * classpath only. A section starts with one reference; release drops one and returns those left.
 */
package me.cortex.voxy.common.world;

public class WorldSection {
    private int references = 1;

    public int release() {
        if (references <= 0) throw new IllegalStateException("WorldSection released with no reference left");
        return --references;
    }
}
