/*
 * Loads a gzip-compressed binary model of textured quads with four sampled animation clips, then
 * draws one blended pose of it. The parse runs lazily and at most once through load(), which
 * caches the result in the static model field and records the attempt in tried; reset() clears
 * both so the next call re-reads the resource. frame() triggers that load and turns a clip index
 * and age into a Frame holding two neighbouring samples and a blend fraction. draw() reads the
 * cached model directly, so it only produces output after frame() has loaded it, and it hands each
 * visible face to drawFace() in up to three render passes.
 */
package com.velnelia.client.entity;

import com.velnelia.VelneliaMod;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class OracleModel {

    public static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("velnelia", "textures/entity/oracle.png");
    private static final ResourceLocation CRACKED =
            ResourceLocation.fromNamespaceAndPath("velnelia", "textures/entity/oracle_cracked.png");
    private static final ResourceLocation POSES =
            ResourceLocation.fromNamespaceAndPath("velnelia", "models/oracle_pose.bin");
    private static final float MODEL_UNIT = 1.52F / 16.0F;
    /**
     * Parsed data shared by every caller; stays null until a load succeeds, and stays null after a
     * failed load.
     */
    private static Model model;
    /**
     * Set before parsing starts, so a failed load is not retried on every frame; only reset()
     * allows another attempt.
     */
    private static boolean tried;

    private OracleModel() {}

    /**
     * effects holds one packed byte per face (pass in the low two bits, element number above
     * them), uvs holds eight values per face (u and v for four corners), and faces with an index
     * below coreFaces are the only ones drawn while dormant.
     */
    private record Model(byte[] effects, float[] uvs, int coreFaces, Clip[] clips) {}

    /**
     * Each sampled frame is 9 anchor coordinates followed by 12 values per face (x, y and z for
     * four corners); seconds is the clip's full length.
     */
    private record Clip(float seconds, short[][] frames) {}

    /** The geometry of the two Blockbench frames currently being interpolated. */
    public record Frame(short[] before, short[] after, float fraction) {

        /**
         * Blends the two samples and scales the result to model space; with fraction 0.25, before
         * 100 and after 200, the lerp gives 125 and the result is 0.0927734375.
         */
        float at(int index) {
            return Mth.lerp(fraction, before[index], after[index]) * 0.0007421875F;
        }

        /** The current model-space position of the given anchor point. */
        public Vec3 anchor(int cube) {
            // Anchors occupy the first nine values of a frame, so cube runs from 0 to 2; the y
            // shift matches the one drawFace() applies to every vertex.
            return new Vec3(at(cube * 3), at(cube * 3 + 1) - 1.14F, at(cube * 3 + 2));
        }
    }

    public static ResourceLocation texture(boolean closed) {
        return closed ? CRACKED : TEXTURE;
    }

    /**
     * Clearing tried as well as model makes the next frame() call parse the resource again instead
     * of returning the cached result.
     */
    public static void reset() {
        model = null;
        tried = false;
    }

    private static Model load() {
        // Once an attempt has been made, the cached result is returned as is, including null after
        // a failure.
        if (tried) {
            return model;
        }
        tried = true;
        // The resource is gunzipped and read as big-endian values through DataInputStream; both
        // streams close when the block ends, even on failure.
        try (var raw = Minecraft.getInstance().getResourceManager().open(POSES);
             var in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(raw)))) {
            if (in.readInt() != 0x4F52434C) {
                throw new IOException("Invalid Oracle pose signature");
            }
            int faces = in.readInt();
            int shellStart = in.readInt();
            // The face count must be 1 to 10,000 and shellStart 1 to faces, so at least one face
            // is core and the dormant limit never runs past the face arrays.
            if (faces < 1 || faces > 10_000 || shellStart < 1 || shellStart > faces) {
                throw new IOException("Invalid Oracle face count");
            }
            byte[] effects = new byte[faces];
            float[] uvs = new float[faces * 8];
            for (int face = 0; face < faces; face++) {
                effects[face] = in.readByte();
                for (int cornerUv = 0; cornerUv < 8; cornerUv++) {
                    // Unsigned 16-bit values divided by 65,536 land in [0, 1); 32,768 becomes 0.5.
                    uvs[face * 8 + cornerUv] = in.readUnsignedShort() / 65_536.0F;
                }
            }
            // Exactly four clips always follow the faces; a short read anywhere throws
            // EOFException, an IOException, and aborts the whole load.
            Clip[] clips = new Clip[4];
            for (int clip = 0; clip < clips.length; clip++) {
                int frames = in.readUnsignedShort();
                float seconds = in.readFloat();
                // At least two frames guarantee a next sample to blend toward, and a finite
                // positive length keeps the divisions in frame() defined.
                if (frames < 2 || frames > 160 || !Float.isFinite(seconds) || seconds <= 0.0F) {
                    throw new IOException("Invalid Oracle clip");
                }
                short[][] sampled = new short[frames][9 + faces * 12];
                for (short[] frame : sampled) {
                    for (int i = 0; i < frame.length; i++) {
                        frame[i] = in.readShort();
                    }
                }
                clips[clip] = new Clip(seconds, sampled);
            }
            // The model is assigned only after every section has parsed, so a partly read file
            // leaves the field null.
            model = new Model(effects, uvs, shellStart, clips);
        } catch (IOException e) {
            VelneliaMod.LOGGER.error("Could not load the Oracle Blockbench animation data", e);
        }
        return model;
    }

    /**
     * clip must be 0 to 3, since only four clips exist, and age is measured in the same unit as
     * the clip length.
     */
    public static Frame frame(int clip, float age) {
        Model data = load();
        if (data == null) {
            return null;
        }
        Clip selected = data.clips[clip];
        // Clip 0 loops by taking age modulo its length; the others clamp age and hold their last
        // frame once it ends.
        float seconds = clip == 0 ? age % selected.seconds : Mth.clamp(age, 0.0F, selected.seconds);
        // With 5 frames over 2 seconds, clip 1 and age 0.75, sample is 0.75 * 4 / 2 = 1.5, so
        // frames 1 and 2 blend at 0.5; an age of 3 clamps to 2, giving sample 4 with before and
        // after both 4 and fraction 0.
        float sample = seconds * (selected.frames.length - 1) / selected.seconds;
        int before = Math.min((int) sample, selected.frames.length - 1);
        int after = Math.min(before + 1, selected.frames.length - 1);
        return new Frame(selected.frames[before], selected.frames[after], sample - before);
    }

    public static void draw(
            Frame frame, PoseStack pose, MultiBufferSource buffers, boolean dormant, int rgb,
            int opacity, int openedBooks, boolean closed) {
        var texture = texture(closed);
        // Reads the field rather than calling load(), so nothing is drawn if no frame() call has
        // loaded the model yet.
        var data = model;
        if (frame == null || data == null) {
            return;
        }
        int limit = dormant ? data.coreFaces : data.effects.length;
        for (int layer = 0; layer < 3; layer++) {
            // The third layer is left out when only the core faces are drawn.
            if (layer == 2 && dormant) {
                continue;
            }
            // Pass 0 uses plain translucent rendering; passes 1 and 2 use the emissive variant of
            // the same texture.
            VertexConsumer lines = buffers.getBuffer(layer == 0
                    ? RenderType.entityTranslucent(texture) : RenderType.entityTranslucentEmissive(texture));
            for (int face = 0; face < limit; face++) {
                // The low two bits pick the pass, so a value of 3 matches none of the three
                // passes; the remaining bits give an element number.
                int faceLayer = data.effects[face] & 3;
                int element = data.effects[face] >>> 2;
                // Element 0 always draws, while element n is hidden when bit n - 1 of openedBooks
                // is set, so element 3 disappears when openedBooks contains 4; pass 2 draws at
                // three fifths of opacity, turning 200 into 120.
                if (faceLayer == layer && (element <= 0 || (openedBooks & 1 << (element - 1)) == 0)) {
                    drawFace(frame, face, pose.last(), lines, rgb, layer == 2 ? opacity * 3 / 5 : opacity);
                }
            }
        }
    }

    private static void drawFace(
            Frame frame, int face, PoseStack.Pose pose, VertexConsumer lines, int rgb, int alpha) {
        int base = 9 + face * 12;
        float ax = frame.at(base), ay = frame.at(base + 1), az = frame.at(base + 2);
        float ux = frame.at(base + 3) - ax;
        float uy = frame.at(base + 4) - ay;
        float uz = frame.at(base + 5) - az;
        float vx = frame.at(base + 6) - ax;
        float vy = frame.at(base + 7) - ay;
        float vz = frame.at(base + 8) - az;
        // The normal is the cross product of the edges from the first corner to the second and
        // third, so corner order sets its direction.
        float nx = uy * vz - uz * vy;
        float ny = uz * vx - ux * vz;
        float nz = ux * vy - uy * vx;
        float magnitude = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        // A near-zero cross product means the corners are collinear or coincide; the face is
        // skipped rather than dividing by that length.
        if (magnitude < 1.0E-7F) {
            return;
        }
        // Unpacks 0xRRGGBB; 0x40A0FF gives 64, 160 and 255.
        int red = rgb >> 16 & 255;
        int green = rgb >> 8 & 255;
        int blue = rgb & 255;
        for (int corner = 0; corner < 4; corner++) {
            int i = base + corner * 3;
            int uv = face * 8 + corner * 2;
            // All four corners share the face normal, full-bright light and no overlay; UVs come
            // from the static model, which draw() has already checked is loaded.
            lines.addVertex(pose, frame.at(i), frame.at(i + 1) - 1.14F, frame.at(i + 2))
                    .setColor(red, green, blue, alpha)
                    .setUv(model.uvs[uv], model.uvs[uv + 1]).setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(LightTexture.FULL_BRIGHT).setNormal(pose, nx / magnitude, ny / magnitude, nz / magnitude);
        }
    }
}
