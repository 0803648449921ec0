/*
 * Makes blurred, downscaled copies of the part of a larger bitmap that lies under a view, using
 * the RenderScript intrinsic blur. The constructor creates the RenderScript context and blur
 * script once and records whether that worked. blurView crops and shrinks the source through
 * drawViewToBitmap and passes the result to blur. blur returns null when the script is unavailable
 * or the input is null.
 */
package com.draviria.remode.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.view.View;

public class BlurHelper {

    private RenderScript renderScript;
    private ScriptIntrinsicBlur blurScript;
    private boolean available = false;
    private float radius;
    private float downscale;

    public BlurHelper(Context context, float blurRadius, float bitmapDownScale) {

        // Either failure leaves available false, so blur returns null and never touches the unset
        // script fields.
        try {
            renderScript = RenderScript.create(context);
            blurScript = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
            available = true;
        } catch (RuntimeException e) {
            available = false;
        } catch (NoClassDefFoundError e) {
            available = false;
        }

        radius = blurRadius;
        downscale = bitmapDownScale;
    }

    //Creates bitmap to match exactly given blurView coordinates
    private Bitmap drawViewToBitmap(Context context, Bitmap bitmap, View blurView) {

        // The output size is the view's measured size divided by downscale and truncated, so a
        // 1080x200 view with downscale 4 gives a 270x50 bitmap.
        Bitmap scaleBitmap = Bitmap.createBitmap((int) (blurView.getMeasuredWidth() / downscale),
                (int) (blurView.getMeasuredHeight() / downscale), Bitmap.Config.ARGB_8888);

        Canvas c = new Canvas(scaleBitmap);
        // Because the translate comes before the scale, a source point (x, y) lands at ((x - left)
        // / downscale, (y - top) / downscale), which puts the view's top-left corner at the
        // origin.
        c.translate(-blurView.getLeft() / downscale, -blurView.getTop() / downscale);
        c.scale(1 / downscale, 1 / downscale);

        Paint paint = new Paint();
        paint.setFlags(Paint.FILTER_BITMAP_FLAG);
        c.drawBitmap(bitmap, 0, 0, paint);

        return scaleBitmap;
    }

    public Bitmap blurView(Context context, Bitmap scrBitmap, View blurView) {
        if (scrBitmap != null) {
            Bitmap scaleBitmap = drawViewToBitmap(context, scrBitmap, blurView);
            return blur(scaleBitmap);
        } else {
            return null;
        }
    }

    public Bitmap blur(Bitmap scaleBitmap) {

        Bitmap blur = null;

        if (scaleBitmap != null) {
            if (available) {
                //Allocate memory
                blur = scaleBitmap.copy(scaleBitmap.getConfig(), true);
                // The blur reads the input allocation and writes into a mutable copy, so the
                // scaled input bitmap stays unchanged.
                Allocation rsInput = Allocation.createFromBitmap(renderScript, scaleBitmap);
                Allocation rsOutput = Allocation.createFromBitmap(renderScript, blur);
                //Set blur radius
                blurScript.setRadius(radius);
                blurScript.setInput(rsInput);
                blurScript.forEach(rsOutput);
                //Copy script result into bitmap
                rsOutput.copyTo(blur);
                // The allocations are freed on each call, while the RenderScript context and the
                // script are kept for later calls.
                rsInput.destroy();
                rsOutput.destroy();
            }
        }
        return blur;
    }

    public boolean isAvailable() {
        return available;
    }
}
