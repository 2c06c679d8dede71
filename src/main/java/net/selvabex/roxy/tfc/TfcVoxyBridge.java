/*
 * Holds, for the current thread, the TFC model variant that Voxy is baking. bakeVariant is the
 * host's one entry: it makes the variant current, runs the bake and clears it again, also when the
 * bake throws. While a variant is current, the model key and tint are the variant's own; outside a
 * bake the given tint is passed through for both.
 */
package net.selvabex.roxy.tfc;

public final class TfcVoxyBridge {
    /**
     * The current variant as {key, tint}, or null outside bakeVariant.
     */
    private static final ThreadLocal<int[]> VARIANT = new ThreadLocal<>();

    private TfcVoxyBridge() {
    }

    public static void bakeVariant(int variantKey, int variantTint, Runnable bake) {
        VARIANT.set(new int[]{variantKey, variantTint});
        try {
            bake.run();
        } finally {
            VARIANT.remove();
        }
    }

    static int modelKey(int tint) {
        int[] variant = VARIANT.get();
        return variant != null ? variant[0] : tint;
    }

    static int modelTint(int tint) {
        int[] variant = VARIANT.get();
        return variant != null ? variant[1] : tint;
    }

    static boolean isBakingVariant() {
        return VARIANT.get() != null;
    }
}
