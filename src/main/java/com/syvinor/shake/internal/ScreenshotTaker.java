/*
 * Builds a bitmap of an activity's screen by drawing each window layer from WindowLayerProvider
 * onto one ARGB canvas the size of the decor view. Windows that dim what lies behind them darken
 * everything drawn so far. A hierarchy walk then overlays pixels from TextureView, GLSurfaceView
 * and SurfaceView children, which ordinary view drawing leaves blank. Surface and GL copies block
 * the calling thread on a CountDownLatch until a background thread or the GL render thread has
 * finished reading pixels.
 */
package com.syvinor.shake.internal;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.syvinor.shake.internal.utils.Logger;

import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

public class ScreenshotTaker {

    public static Bitmap takeScreenshot(Activity activity) {
        // Layers are drawn in list order, so later ones paint over earlier ones.
        List<ViewPosition> layers = WindowLayerProvider.getLayers(activity);
        View rootView = activity.getWindow().getDecorView();

        Bitmap bitmap;
        try {
            // A decor view with zero width or height makes createBitmap throw, for example before
            // layout, so callers get null.
            bitmap = Bitmap.createBitmap(rootView.getWidth(), rootView.getHeight(), Bitmap.Config.ARGB_8888);
        } catch (IllegalArgumentException e) {
            return null;
        }

        for (ViewPosition layer : layers)
            drawLayer(layer, bitmap);

        return bitmap;
    }

    private static void drawLayer(ViewPosition viewPosition, Bitmap bitmap) {
        // If the view does have FLAG_DIM_BEHIND we need to make the bitmap darker.
        if (viewPosition.getLayoutParams() != null && (viewPosition.getLayoutParams().flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) == WindowManager.LayoutParams.FLAG_DIM_BEHIND) {
            Canvas canvas = new Canvas(bitmap);
            // dimAmount, from 0 to 1, is scaled to an alpha byte; 0.6 gives 153.
            int backgroundAlpha = (int) (viewPosition.getLayoutParams().dimAmount * 255);

            try {
                // The black wash covers only what earlier layers drew, because this layer is drawn
                // after it.
                canvas.drawARGB(backgroundAlpha, 0, 0, 0);
            } catch (Exception e) {
                Logger.error("ScreehotTaker failed.", e);
            }
        }

        Canvas canvas = new Canvas(bitmap);
        // Each layer is drawn at its window offset inside the full-screen bitmap.
        canvas.translate(viewPosition.getX(), viewPosition.getY());

        try {
            // A failure in one layer is logged and the remaining layers are still drawn.
            viewPosition.getView().draw(canvas);
        } catch (Exception e) {
            Logger.error("ScreehotTaker failed.", e);
        }

        // Walks the layer's hierarchy to paint surface-backed children over the layer just drawn.
        // Surfaces are placed by screen location, so the layer offset is undone first.
        canvas.translate(-viewPosition.getX(), -viewPosition.getY());
        collectViews(viewPosition.getView(), canvas);
    }

    /**
     * Depth-first walk: each child's subtree is processed before the child itself, so a nested
     * surface is painted before its ancestor surface.
     */
    private static List<View> collectViews(View view, Canvas canvas) {
        if (!(view instanceof ViewGroup)) {
            List<View> views = new ArrayList<>();
            views.add(view);
            return views;
        }
        ViewGroup viewGroup = ((ViewGroup) view);
        List<View> viewList = new ArrayList<>();
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            final View child = viewGroup.getChildAt(i);
            List<View> descendants = collectViews(child, canvas);

            List<View> combined = new ArrayList<>();
            combined.add(view);
            combined.addAll(descendants);

            // A TextureView is checked on its own, separately from the surface checks below.
            if (child instanceof TextureView) {
                TextureView textureView = (TextureView) child;
                drawTextureView(textureView, canvas);
            }

            // GLSurfaceView extends SurfaceView, so it must be tested first to take the GL
            // read-back path.
            if (child instanceof GLSurfaceView) {
                GLSurfaceView glSurfaceView = (GLSurfaceView) child;
                drawGlSurfaceView(glSurfaceView, canvas);
            } else if (child instanceof SurfaceView) {
                SurfaceView surfaceView = (SurfaceView) child;
                drawSurfaceView(surfaceView, canvas);
            }

            viewList.addAll(combined);
        }
        return viewList;
    }

    private static void drawSurfaceView(final SurfaceView surfaceView, Canvas canvas) {
        // PixelCopy requires API level 24, so older devices leave the surface area as drawn.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N)
            return;

        // A detached view or one without a valid surface is skipped.
        if (surfaceView.getWindowToken() == null
                || surfaceView.getHolder() == null
                || surfaceView.getHolder().getSurface() == null
                || !surfaceView.getHolder().getSurface().isValid()) {
            return;
        }

        int[] location = new int[2];
        // The screen location is the draw offset, since the canvas offset was undone before the
        // walk.
        surfaceView.getLocationOnScreen(location);

        Bitmap surfaceBitmap = Bitmap.createBitmap(surfaceView.getWidth(), surfaceView.getHeight(), Bitmap.Config.ARGB_8888);

        // The callback runs on its own looper thread; posting it to the calling thread would
        // deadlock while that thread waits on the latch.
        final HandlerThread handlerThread = new HandlerThread("PixelCopy");
        handlerThread.start();
        final Handler handler = new Handler(handlerThread.getLooper());
        final CountDownLatch latch = new CountDownLatch(1);
        PixelCopy.request(surfaceView, surfaceBitmap, new PixelCopy.OnPixelCopyFinishedListener() {
            @Override
            public void onPixelCopyFinished(int copyResult) {
                // The latch counts down whatever the copy result is, and the bitmap is drawn
                // either way.
                latch.countDown();
            }
        }, handler);
        try {
            // Blocks until the copy callback, posted on a background looper, counts down.
            latch.await();
        } catch (InterruptedException e) {
            Logger.error("CountDownLatch await failed!", e);
        }
        // The helper thread is stopped once the copy has finished.
        handlerThread.quitSafely();

        Paint paint = new Paint();
        // With DST_ATOP the output alpha is the surface's; layer pixels stay where the layer is
        // opaque, and surface pixels fill the transparent holes.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_ATOP));
        canvas.drawBitmap(surfaceBitmap, location[0], location[1], paint);

        // The temporary bitmap's pixels are released right after drawing.
        surfaceBitmap.recycle();
    }

    private static void drawGlSurfaceView(final GLSurfaceView glSurfaceView, Canvas canvas) {
        if (glSurfaceView.getWindowToken() == null
                || glSurfaceView.getHolder() == null
                || glSurfaceView.getHolder().getSurface() == null
                || !glSurfaceView.getHolder().getSurface().isValid()) {
            return;
        }

        int[] location = new int[2];
        glSurfaceView.getLocationOnScreen(location);

        final int width = glSurfaceView.getWidth();
        final int height = glSurfaceView.getHeight();
        // One int per pixel, width*height in total, filled through the wrapped IntBuffer.
        final int[] pixelsBuffer = new int[width * (height)];
        final IntBuffer buf = IntBuffer.wrap(pixelsBuffer);
        buf.position(0);

        final CountDownLatch latch = new CountDownLatch(1);
        // queueEvent runs the read on the GL render thread, where the EGL context is current.
        glSurfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                EGL10 egl = (EGL10) EGLContext.getEGL();
                // eglWaitGL and glFinish make pending GL rendering complete before pixels are
                // read.
                egl.eglWaitGL();
                GL10 gl = (GL10) egl.eglGetCurrentContext().getGL();

                gl.glFinish();

                try {
                    // The render thread pauses a fixed 200 ms before reading.
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    Logger.error("Thread sleep failed!", e);
                }

                // glReadPixels returns rows starting from the bottom of the surface.
                gl.glReadPixels(0, 0, width, height, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, buf);

                latch.countDown();
            }
        });
        try {
            // Blocks the caller until the render thread has filled the buffer.
            latch.await();
        } catch (InterruptedException e) {
            Logger.error("CountDownLatch await failed!", e);
        }
        // Flip the rows vertically and swap red and blue channels
        int[] reversedPixels = new int[pixelsBuffer.length];
        int linesCount = 0;
        for (int k = 0; k < height; ++k) {
            int l = k * width;
            for (int i = 0; i < width; i++) {
                int rgba = pixelsBuffer[l + i];
                // Bits 0-7 and 16-23 swap places while alpha and green stay put; 0xFF0000FF
                // becomes 0xFFFF0000.
                rgba = rgba & 0xFF00FF00 | (rgba & 0x000000FF) << 16 | (rgba & 0x00FF0000) >>> 16;
                // linesCount equals k, so with height 100 source row 0 lands in row 99 and row 99
                // in row 0.
                reversedPixels[(height - 1 - linesCount) * width + i] = rgba;
            }
            linesCount++;
        }
        Bitmap surfaceBmp = Bitmap.createBitmap(reversedPixels, width, height, Bitmap.Config.ARGB_8888);

        Paint paint = new Paint();
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_ATOP));
        try {
            canvas.drawBitmap(surfaceBmp, location[0], location[1], paint);
        } catch (Exception e) {
            Logger.error("ScreehotTaker failed.", e);
        }

        surfaceBmp.recycle();
    }

    private static void drawTextureView(TextureView textureView, Canvas canvas) {
        int[] location = new int[2];
        textureView.getLocationOnScreen(location);

        // getBitmap can return null, in which case nothing is drawn for this view.
        Bitmap textureBmp = textureView.getBitmap();
        if (textureBmp != null) {
            Paint paint = new Paint();
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_ATOP));
            try {
                canvas.drawBitmap(textureBmp, location[0], location[1], paint);
            } catch (Exception e) {
                Logger.error("ScreehotTaker failed.", e);
            }

            textureBmp.recycle();
        }
    }
}
