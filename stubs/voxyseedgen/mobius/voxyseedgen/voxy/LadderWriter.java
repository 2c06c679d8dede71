/*
 * Stand-in for a class of the Voxy SeedGen 0.3.0 mod (the mod is served by no registry here), built
 * against the older Voxy API and packed into target/voxyseedgen-0.3.0.jar. It holds sections in
 * parallel arrays until a tile or a pass ends, then releases them; solid ones are first marked dirty
 * so the world engine saves them.
 */
package mobius.voxyseedgen.voxy;

import me.cortex.voxy.common.world.WorldEngine;
import me.cortex.voxy.common.world.WorldSection;

public final class LadderWriter {
    private final WorldEngine engine;
    int heldCount;
    WorldSection[] heldSections;
    int[] heldLevels;
    int[] heldX;
    int[] heldY;
    int[] heldZ;
    int[] heldFaces;
    boolean[] heldSolid;

    public LadderWriter(WorldEngine engine, int capacity) {
        this.engine = engine;
        heldSections = new WorldSection[capacity];
        heldLevels = new int[capacity];
        heldX = new int[capacity];
        heldY = new int[capacity];
        heldZ = new int[capacity];
        heldFaces = new int[capacity];
        heldSolid = new boolean[capacity];
    }

    public void hold(WorldSection section, int level, int x, int y, int z, int faces, boolean solid) {
        int slot = heldCount++;
        heldSections[slot] = section;
        heldLevels[slot] = level;
        heldX[slot] = x;
        heldY[slot] = y;
        heldZ[slot] = z;
        heldFaces[slot] = faces;
        heldSolid[slot] = solid;
    }

    void markDirty(WorldSection section, int level, int faces) {
        if (level >= 0 && faces != 0) engine.saveSection(section);
    }

    public void endPass() {
        while (heldCount > 0) release(heldCount - 1);
    }

    /**
     * Releases the sections of the finer levels, up to 2; coarser ones stay held for the pass.
     */
    public void endTile() {
        for (int slot = heldCount - 1; slot >= 0; slot--) {
            if (heldLevels[slot] <= 2) release(slot);
        }
    }

    private void release(int slot) {
        WorldSection section = heldSections[slot];
        RuntimeException failure = null;
        if (heldSolid[slot]) {
            try {
                markDirty(section, heldLevels[slot], heldFaces[slot]);
            } catch (RuntimeException exception) {
                failure = exception;
            }
        }
        if (failure == null) {
            section.release();
        } else {
            section.release();
            throw failure;
        }
        int last = --heldCount;
        heldSections[slot] = heldSections[last];
        heldLevels[slot] = heldLevels[last];
        heldX[slot] = heldX[last];
        heldY[slot] = heldY[last];
        heldZ[slot] = heldZ[last];
        heldFaces[slot] = heldFaces[last];
        heldSolid[slot] = heldSolid[last];
        heldSections[last] = null;
    }
}
