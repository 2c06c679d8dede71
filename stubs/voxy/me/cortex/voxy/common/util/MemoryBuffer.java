/*
 * Stand-in for Voxy's MemoryBuffer (the Voxy mod is served by no registry here). Test and example
 * classpath only. The bytes live in native memory allocated through LWJGL's MemoryUtil.
 */
package me.cortex.voxy.common.util;

import org.lwjgl.system.MemoryUtil;

public class MemoryBuffer {
    public final long address;
    public final long size;

    public MemoryBuffer(long size) {
        this.address = MemoryUtil.nmemCalloc(1, size);
        this.size = size;
    }
}
