/*
 * These tests check that TfcModelLighting reports a variant's key, tint and an extra flag only
 * while TfcVoxyBridge.bakeVariant is running, and that it passes its inputs straight through both
 * afterwards and after a bake that threw.
 */
package net.selvabex.roxy.tfc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class TfcModelLightingTest {
    @Test
    void variantKeyTintAndFlagHoldOnlyWhileItBakes() {
        int[] baked = new int[3];
        TfcVoxyBridge.bakeVariant(41, 0x336699, () -> {
            baked[0] = TfcModelLighting.modelKey(7);
            baked[1] = TfcModelLighting.modelTint(7);
            baked[2] = TfcModelLighting.flags(0x1);
        });
        assertEquals(41, baked[0]);
        assertEquals(0x336699, baked[1]);
        // 0x1 comes back as 0x21, so the bake adds the 0x20 bit on top of the given flags.
        assertEquals(0x21, baked[2]);

        assertEquals(7, TfcModelLighting.modelKey(7));
        assertEquals(7, TfcModelLighting.modelTint(7));
        assertEquals(0x1, TfcModelLighting.flags(0x1));
    }

    @Test
    void variantIsClearedAfterABakeThatThrew() {
        assertThrows(IllegalStateException.class, () -> TfcVoxyBridge.bakeVariant(41, 0x336699, () -> {
            throw new IllegalStateException("bake failed");
        }));
        // The flags are back to the plain input, so the variant was cleared even though the bake
        // threw.
        assertEquals(0x1, TfcModelLighting.flags(0x1));
    }
}
