/*
 * Stand-in for Voxy's ModelFactory (the Voxy mod is served by no registry here). Test and example
 * classpath only: it holds just the upload that a model bake hands to the GPU.
 */
package me.cortex.voxy.client.core.model;

import me.cortex.voxy.common.util.MemoryBuffer;

public class ModelFactory {
    public static final class ModelBakeResultUpload {
        public MemoryBuffer model;
        public MemoryBuffer texture;
        /**
         * -1 when no biome-colour upload is pending.
         */
        public int biomeUploadIndex = -1;
        public Object biomeUpload;
    }
}
