/*
 * Thin facade that forwards the model key and tint to TfcVoxyBridge, and adds a flag bit only when
 * the bridge reports a baking variant.
 */
package net.selvabex.roxy.tfc;

public final class TfcModelLighting {
    private TfcModelLighting() {
    }

    public static int modelKey(int tint) {
        return TfcVoxyBridge.modelKey(tint);
    }

    public static int modelTint(int tint) {
        return TfcVoxyBridge.modelTint(tint);
    }

    public static int flags(int flags) {
        // Baking variants get the extra 0x20 model flag.
        return TfcVoxyBridge.isBakingVariant()
                ? flags | 0x20
                : flags;
    }
}
