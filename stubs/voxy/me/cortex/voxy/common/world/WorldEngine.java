/*
 * Stand-in for Voxy's current WorldEngine (the Voxy mod is served by no registry here). Test and
 * example classpath only. saveSection queues a section for saving and answers whether it was not
 * queued already.
 */
package me.cortex.voxy.common.world;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

public class WorldEngine {
    private final Set<WorldSection> saveQueue = Collections.newSetFromMap(new IdentityHashMap<>());

    public boolean saveSection(WorldSection section) {
        return saveQueue.add(section);
    }
}
