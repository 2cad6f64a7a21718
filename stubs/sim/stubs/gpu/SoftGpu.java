/*
 * Stand-in for the phone's GPU (OpenGL ES 2, android.media.effect and RenderScript), used because
 * a JVM under Robolectric has no GL or RenderScript: their native methods do nothing there and an
 * EffectContext cannot be made. It keeps textures as Bitmaps in memory and runs the three effects
 * EditActivity's "optimize" uses (sharpen, contrast, brightness) in plain Java, so OpenGLESUtil and
 * the renderer run unchanged. For MainActivity's slideshow, an Allocation made from a bitmap holds
 * its pixels and ScriptIntrinsicBlur blurs them in plain Java. Robolectric shadows, named in
 * src/test/resources/robolectric.properties; the test calls the renderer's onDrawFrame itself, as a
 * GLSurfaceView's thread would.
 */
package stubs.gpu;

import android.graphics.Bitmap;
import android.media.effect.Effect;
import android.media.effect.EffectContext;
import android.media.effect.EffectFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class SoftGpu {
    static final Map<Integer, Bitmap> textures = new HashMap<Integer, Bitmap>();
    static final Map<Integer, Integer> framebuffers = new HashMap<Integer, Integer>();
    static int nextId = 1;
    static int boundTexture;
    static int boundFramebuffer;

    @Implements(GLES20.class)
    public static class Gles20 {
        @Implementation
        protected static void glGenTextures(int n, int[] ids, int offset) {
            for (int i = 0; i < n; i++) {
                ids[offset + i] = nextId++;
            }
        }

        @Implementation
        protected static void glBindTexture(int target, int texture) {
            // The target is ignored, so binding any target changes the one texture that texImage2D
            // fills, whereas real GL keeps a separate binding for each target.
            boundTexture = texture;
        }

        @Implementation
        protected static void glDeleteTextures(int n, int[] ids, int offset) {
            for (int i = 0; i < n; i++) {
                textures.remove(ids[offset + i]);
            }
        }

        @Implementation
        protected static void glGenFramebuffers(int n, int[] ids, int offset) {
            // Texture and framebuffer ids come from one counter here, so they never coincide,
            // whereas real GL names each kind of object separately.
            glGenTextures(n, ids, offset);
        }

        @Implementation
        protected static void glBindFramebuffer(int target, int framebuffer) {
            boundFramebuffer = framebuffer;
        }

        @Implementation
        protected static void glFramebufferTexture2D(int target, int attachment, int textarget, int texture, int level) {
            framebuffers.put(boundFramebuffer, texture);
        }

        @Implementation
        protected static void glDeleteFramebuffers(int n, int[] ids, int offset) {
            for (int i = 0; i < n; i++) {
                framebuffers.remove(ids[offset + i]);
            }
        }

        /** RGBA rows of the bound framebuffer's texture (only whole-texture reads). */
        @Implementation
        protected static void glReadPixels(int x, int y, int width, int height, int format, int type, Buffer pixels) {
            // The rectangle, format and type are ignored, and the whole bitmap of the texture is
            // copied as it is, whereas real GL reads just the given rectangle in the given format.
            Bitmap b = textures.get(framebuffers.get(boundFramebuffer));
            b.copyPixelsToBuffer((ByteBuffer) pixels);
        }
    }

    @Implements(GLUtils.class)
    public static class GlUtils {
        @Implementation
        protected static void texImage2D(int target, int level, Bitmap bitmap, int border) {
            // Level and border are ignored, so uploading any mip level replaces the texture's
            // single stored bitmap (an ARGB_8888 copy), whereas real GL keeps each level apart.
            textures.put(boundTexture, bitmap.copy(Bitmap.Config.ARGB_8888, false));
        }
    }

    @Implements(EffectContext.class)
    public static class Context {
        @Implementation
        protected static EffectContext createWithCurrentGlContext() {
            return ReflectionHelpers.callConstructor(EffectContext.class);
        }

        @Implementation
        protected void release() {
        }
    }

    @Implements(EffectFactory.class)
    public static class Factory {
        @Implementation
        protected Effect createEffect(String name) {
            return new SoftEffect(name);
        }
    }

    /** One effect on texture pixels: sharpen ("scale"), contrast ("contrast"), brightness ("brightness"). */
    static class SoftEffect extends Effect {
        private final String mName;
        private float mValue;

        SoftEffect(String name) {
            mName = name;
        }

        @Override
        public String getName() {
            return mName;
        }

        @Override
        public void setParameter(String key, Object value) {
            // The key is ignored and the value is cast to Float, unlike real effects, which take
            // named parameters; a value of another type throws ClassCastException here.
            mValue = (Float) value;
        }

        @Override
        public void apply(int src, int width, int height, int dst) {
            int[] in = new int[width * height];
            textures.get(src).getPixels(in, 0, width, 0, 0, width, height);
            int[] out = new int[in.length];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int i = y * width + x;
                    int c = in[i];
                    int[] ch = {(c >> 16) & 0xff, (c >> 8) & 0xff, c & 0xff};
                    for (int k = 0; k < 3; k++) {
                        float v = ch[k];
                        if (mName.equals(EffectFactory.EFFECT_SHARPEN)) {
                            int shift = 16 - 8 * k;
                            float around = ((in[y * width + Math.max(x - 1, 0)] >> shift) & 0xff)
                                    + ((in[y * width + Math.min(x + 1, width - 1)] >> shift) & 0xff)
                                    + ((in[Math.max(y - 1, 0) * width + x] >> shift) & 0xff)
                                    + ((in[Math.min(y + 1, height - 1) * width + x] >> shift) & 0xff);
                            v = v + mValue * (4 * v - around);
                        } else if (mName.equals(EffectFactory.EFFECT_CONTRAST)) {
                            v = (v - 127.5f) * mValue + 127.5f;
                        } else if (mName.equals(EffectFactory.EFFECT_BRIGHTNESS)) {
                            v = v * mValue;
                        }
                        ch[k] = Math.max(0, Math.min(255, Math.round(v)));
                    }
                    out[i] = (c & 0xff000000) | (ch[0] << 16) | (ch[1] << 8) | ch[2];
                }
            }
            Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            b.setPixels(out, 0, width, 0, 0, width, height);
            textures.put(dst, b);
        }

        @Override
        public void release() {
        }
    }

    /**
     * A RenderScript allocation that holds a copy of its bitmap. It is made without the real
     * constructor, whose CloseGuard would report the allocations the app never destroys.
     */
    @Implements(Allocation.class)
    public static class RsAllocation {
        Bitmap pixels;

        @Implementation
        protected static Allocation createFromBitmap(RenderScript rs, Bitmap b) {
            Allocation a = ReflectionHelpers.callConstructor(Allocation.class);
            ((RsAllocation) Shadow.extract(a)).pixels = b.copy(Bitmap.Config.ARGB_8888, true);
            return a;
        }

        @Implementation
        protected void copyTo(Bitmap b) {
            int w = pixels.getWidth(), h = pixels.getHeight();
            int[] px = new int[w * h];
            pixels.getPixels(px, 0, w, 0, 0, w, h);
            b.setPixels(px, 0, w, 0, 0, w, h);
        }
    }

    /** The Gaussian blur intrinsic: each channel, sigma 0.4 * radius + 0.6, edges clamped. */
    @Implements(ScriptIntrinsicBlur.class)
    public static class RsBlur {
        float radius;
        Allocation input;

        @Implementation
        protected static ScriptIntrinsicBlur create(RenderScript rs, Element e) {
            return ReflectionHelpers.callConstructor(ScriptIntrinsicBlur.class);
        }

        @Implementation
        protected void setRadius(float r) {
            // Any radius is stored, whereas the real intrinsic rejects a radius outside 0 < r <=
            // 25 with an RSIllegalArgumentException.
            radius = r;
        }

        @Implementation
        protected void setInput(Allocation in) {
            input = in;
        }

        @Implementation
        protected void forEach(Allocation out) {
            Bitmap src = ((RsAllocation) Shadow.extract(input)).pixels;
            int w = src.getWidth(), h = src.getHeight(), r = (int) Math.ceil(radius);
            float sigma = 0.4f * radius + 0.6f, sum = 0;
            float[] k = new float[2 * r + 1];
            for (int i = -r; i <= r; i++) {
                k[i + r] = (float) Math.exp(-i * i / (2 * sigma * sigma));
                sum += k[i + r];
            }
            for (int i = 0; i < k.length; i++) {
                k[i] /= sum;
            }
            int[] px = new int[w * h];
            src.getPixels(px, 0, w, 0, 0, w, h);
            px = pass(pass(px, w, h, k, 1, 0), w, h, k, 0, 1);
            Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            b.setPixels(px, 0, w, 0, 0, w, h);
            ((RsAllocation) Shadow.extract(out)).pixels = b;
        }

        /** One direction of the blur, along (dx, dy). */
        static int[] pass(int[] in, int w, int h, float[] k, int dx, int dy) {
            int r = k.length / 2;
            int[] out = new int[in.length];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    float[] acc = new float[4];
                    for (int i = -r; i <= r; i++) {
                        int c = in[Math.max(0, Math.min(h - 1, y + i * dy)) * w + Math.max(0, Math.min(w - 1, x + i * dx))];
                        for (int ch = 0; ch < 4; ch++) {
                            acc[ch] += k[i + r] * ((c >>> (8 * ch)) & 0xff);
                        }
                    }
                    for (int ch = 0; ch < 4; ch++) {
                        out[y * w + x] |= Math.min(255, Math.round(acc[ch])) << (8 * ch);
                    }
                }
            }
            return out;
        }
    }
}
