/*
 * These tests run TfcVoxyUploadPatch against hand-filled bake uploads. One test compares model
 * bytes, texture alpha and the biome-colour bit between uploads. The others check the one-shot
 * atlas-only token: arming it, using it up, refusing it for another upload, and refusing it when a
 * biome-colour upload is pending.
 */
package net.selvabex.roxy.tfc;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import me.cortex.voxy.client.core.model.ModelFactory.ModelBakeResultUpload;
import me.cortex.voxy.common.util.MemoryBuffer;
import org.junit.jupiter.api.Test;
import org.lwjgl.system.MemoryUtil;

class TfcVoxyUploadPatchTest {
    /**
     * The seed shifts every byte, so two uploads match only when they were built from the same
     * seed.
     */
    private static ModelBakeResultUpload upload(int seed) {
        ModelBakeResultUpload upload = new ModelBakeResultUpload();
        upload.model = new MemoryBuffer(64);
        upload.texture = new MemoryBuffer(8184);
        for (int i = 0; i < 64; i++) MemoryUtil.memPutByte(upload.model.address + i, (byte) (i * 4 + seed));
        // Keeps the biome-colour bit (value 2 of the int at byte 24) clear.
        MemoryUtil.memPutInt(upload.model.address + 24, 0);
        for (int i = 0; i < 8184; i++) MemoryUtil.memPutByte(upload.texture.address + i, (byte) (i + seed));
        return upload;
    }

    @Test
    void comparesModelBytesTextureAlphaAndBiomeColourBit() {
        ModelBakeResultUpload first = upload(0);
        ModelBakeResultUpload same = upload(0);
        assertTrue(TfcVoxyUploadPatch.sameModelBytes(same, TfcVoxyUploadPatch.modelBytes(first)));
        assertTrue(TfcVoxyUploadPatch.sameTextureAlpha(same, TfcVoxyUploadPatch.textureAlphaBytes(first)));
        assertFalse(TfcVoxyUploadPatch.modelUsesBiomeColours(first));

        // The last model byte is enough to break the match.
        MemoryUtil.memPutByte(same.model.address + 63, (byte) 99);
        assertFalse(TfcVoxyUploadPatch.sameModelBytes(same, TfcVoxyUploadPatch.modelBytes(first)));
        // Only alpha counts: a colour byte differs without effect, an alpha byte does not.
        MemoryUtil.memPutByte(same.texture.address, (byte) 99);
        assertTrue(TfcVoxyUploadPatch.sameTextureAlpha(same, TfcVoxyUploadPatch.textureAlphaBytes(first)));
        MemoryUtil.memPutByte(same.texture.address + 8159, (byte) 99);
        assertFalse(TfcVoxyUploadPatch.sameTextureAlpha(same, TfcVoxyUploadPatch.textureAlphaBytes(first)));

        MemoryUtil.memPutInt(same.model.address + 24, 2);
        assertTrue(TfcVoxyUploadPatch.modelUsesBiomeColours(same));

        // A 32-byte model is too short to read, so modelBytes returns null and the comparison
        // fails.
        same.model = new MemoryBuffer(32);
        assertNull(TfcVoxyUploadPatch.modelBytes(same));
        assertFalse(TfcVoxyUploadPatch.sameModelBytes(same, TfcVoxyUploadPatch.modelBytes(first)));
    }

    @Test
    void atlasOnlyTokenIsConsumedOnceOnTheArmedUpload() {
        ModelBakeResultUpload upload = upload(0);
        assertFalse(TfcVoxyUploadPatch.atlasOnly(upload));
        TfcVoxyUploadPatch.armAtlasOnly(upload);
        // Arming an upload that is already armed throws.
        assertThrows(IllegalStateException.class, () -> TfcVoxyUploadPatch.armAtlasOnly(upload));
        assertTrue(TfcVoxyUploadPatch.atlasOnly(upload));
        // The token is used up on its first read, so a second read returns false.
        assertFalse(TfcVoxyUploadPatch.atlasOnly(upload));
    }

    @Test
    void atlasOnlyRefusesAnotherUploadAndBiomeColourUpdates() {
        ModelBakeResultUpload armed = upload(0);
        TfcVoxyUploadPatch.armAtlasOnly(armed);
        assertThrows(IllegalStateException.class, () -> TfcVoxyUploadPatch.atlasOnly(upload(0)));
        // The refused call also cleared the token, so the armed upload no longer reads as
        // atlas-only.
        assertFalse(TfcVoxyUploadPatch.atlasOnly(armed));
        assertThrows(IllegalArgumentException.class, () -> TfcVoxyUploadPatch.armAtlasOnly(new Object()));

        // A pending biome upload index, even with no biomeUpload object, blocks the atlas-only
        // path.
        armed.biomeUploadIndex = 3;
        TfcVoxyUploadPatch.armAtlasOnly(armed);
        assertThrows(IllegalStateException.class, () -> TfcVoxyUploadPatch.atlasOnly(armed));

        armed.biomeUploadIndex = -1;
        // A biomeUpload object blocks the path as well, even when the index is back at -1.
        armed.biomeUpload = new Object();
        TfcVoxyUploadPatch.armAtlasOnly(armed);
        assertThrows(IllegalStateException.class, () -> TfcVoxyUploadPatch.atlasOnly(armed));
    }
}
