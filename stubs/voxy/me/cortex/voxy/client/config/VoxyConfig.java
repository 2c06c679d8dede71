/*
 * Stand-in for Voxy's current VoxyConfig (the Voxy mod is served by no registry here). Test and
 * example classpath only. The current API holds the render distance as a float.
 */
package me.cortex.voxy.client.config;

public class VoxyConfig {
    public float sectionRenderDistance;
}
