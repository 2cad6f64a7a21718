package com.pelvaro.main.pixer;

import android.graphics.Bitmap;
import android.media.effect.Effect;
import android.media.effect.EffectContext;
import android.media.effect.EffectFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;

/**
 * GL textures and android.media.effect effects for EditActivity's "optimize". Every method must
 * run on the GL thread, with the context the EffectContext was made in.
 */
public class OpenGLESUtil {

    public static int createTexture(Bitmap bmp) {
        int tex = createTexture();
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bmp, 0);
        return tex;
    }

    /** An empty texture, bound; an effect sizes it when it writes its output there. */
    public static int createTexture() {
        int[] tex = new int[1];
        GLES20.glGenTextures(1, tex, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex[0]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return tex[0];
    }

    /** Reads the texture back through a framebuffer; RGBA bytes are ARGB_8888's memory order. */
    public static Bitmap getBitmapFromTexture(int tex, int width, int height) {
        int[] fbo = new int[1];
        GLES20.glGenFramebuffers(1, fbo, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, tex, 0);
        ByteBuffer buffer = ByteBuffer.allocate(width * height * 4);
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glDeleteFramebuffers(1, fbo, 0);
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        buffer.rewind();
        bmp.copyPixelsFromBuffer(buffer);
        return bmp;
    }

    /** scale 0..1, 0 = no change. */
    public static void sharpen(EffectContext ctx, int src, int dst, int width, int height, float value) {
        apply(ctx, EffectFactory.EFFECT_SHARPEN, "scale", value, src, dst, width, height);
    }

    /** contrast factor, 1 = no change. */
    public static void contrast(EffectContext ctx, int src, int dst, int width, int height, float value) {
        apply(ctx, EffectFactory.EFFECT_CONTRAST, "contrast", value, src, dst, width, height);
    }

    /** value is the added brightness (0.1 = 10% brighter); the effect takes a factor, 1 = no change. */
    public static void brightness(EffectContext ctx, int src, int dst, int width, int height, float value) {
        apply(ctx, EffectFactory.EFFECT_BRIGHTNESS, "brightness", 1f + value, src, dst, width, height);
    }

    private static void apply(EffectContext ctx, String name, String param, float value,
                              int src, int dst, int width, int height) {
        Effect effect = ctx.getFactory().createEffect(name);
        effect.setParameter(param, value);
        effect.apply(src, width, height, dst);
        effect.release();
    }

    public static void clearTexture(int[] textures) {
        GLES20.glDeleteTextures(textures.length, textures, 0);
    }
}
