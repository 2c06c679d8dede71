/*
 * Compile-only stand-in for the older Voxy API that Voxy SeedGen 0.3.0 was built against (Voxy is
 * served by no registry here); it is never packed into the stand-in jar. There the render distance is an int.
 */
package me.cortex.voxy.client.config;

public class VoxyConfig {
    public int sectionRenderDistance;
}
