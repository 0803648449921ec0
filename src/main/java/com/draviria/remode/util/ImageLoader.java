/*
 * Loads remote images into ImageViews through a process-wide bitmap cache keyed by URL, and offers
 * helpers to scale bitmaps, capture views and encode PNG. loadImage either shows a cached bitmap
 * at once or starts an ImageDownloadTask on BackgroundTask.executor. The task downloads and
 * decodes the image over HTTP, scales it with scaleToImageSize and caches it, then onPostExecute
 * sets it on the view. A failed download returns null, is not cached and leaves the view
 * unchanged.
 */
package com.draviria.remode.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.view.View;
import android.widget.ImageView;

import com.draviria.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ImageLoader {

    // Written on the download threads and read on the UI thread.
    private static Map<String, Bitmap> imageCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());

    /**
     * One factor, the larger of the two ratios, is applied to both sides, so the shorter side
     * reaches image_size and the other side may be larger. With image_size 100, a 200x400 source
     * gives scale 0.5 and a 100x200 result.
     */
    public static Bitmap scaleToImageSize(Context context, Bitmap srcBmp) {
        int targetHeight = Integer.valueOf(context.getString(R.string.image_size));
        int targetWidth = Integer.valueOf(context.getString(R.string.image_size));
        int iWidth = srcBmp.getWidth();
        int iHeight = srcBmp.getHeight();
        float h_scale = (float) targetHeight / iHeight;
        float w_scale = (float) targetWidth / iWidth;
        float scale = Math.max(h_scale, w_scale);
        // create a matrix for the manipulation
        Matrix matrix = new Matrix();
        // resize the bit map
        matrix.postScale(scale, scale);
        return Bitmap.createBitmap(srcBmp, 0, 0, iWidth, iHeight, matrix, false);
    }

    /**
     * Copies the drawing cache into a new bitmap so the copy survives destroyDrawingCache; returns
     * null for a null view or when no cache is available.
     */
    public static Bitmap captureView(View v) {
        Bitmap screenShot = null;
        if (v != null) {
            v.setDrawingCacheEnabled(true);
            v.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);
            if (v.getDrawingCache() != null) {
                screenShot = Bitmap.createBitmap(v.getDrawingCache());
            }
            v.buildDrawingCache();
            v.destroyDrawingCache();
            v.setDrawingCacheEnabled(false);
        }
        return screenShot;
    }

    public static void clearCache() {
        imageCache.clear();
    }

    public static void loadImage(String imageUrl, Context context, ImageView imgView) {
        // The cache is keyed by the exact URL string. A miss starts a new download even if another
        // task for the same URL is still running.
        if (imageCache.containsKey(imageUrl)) {
            imgView.setImageBitmap(imageCache.get(imageUrl));
        } else {
            new ImageDownloadTask(context, imgView).executeOnExecutor(BackgroundTask.executor, imageUrl);
        }
    }

    private static class ImageDownloadTask extends BackgroundTask<String, Void, Bitmap> {
        private final Context context;
        private final ImageView imageView;

        public ImageDownloadTask(Context context, ImageView imageView) {
            this.context = context;
            this.imageView = imageView;
        }

        @Override
        protected Bitmap doInBackground(String... param) {
            Bitmap bitmapToReturn = null;
            try {
                URL url = new URL(param[0]);
                HttpURLConnection connection = (HttpURLConnection)
                        url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                // decodeStream returns null for data it cannot decode. scaleToImageSize then
                // throws, and the generic catch turns that into a null result.
                Bitmap bitmap = BitmapFactory.decodeStream(input);
                input.close();
                Bitmap bitmapScaled = scaleToImageSize(context, bitmap);
                imageCache.put(param[0], bitmapScaled);
                bitmapToReturn = bitmapScaled;
            } catch (MalformedURLException e) {

            } catch (IOException e) {

            } catch (Exception e) {

            } catch (OutOfMemoryError e) {
                System.gc();
            }
            return bitmapToReturn;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            //Assign new bitmap to imageview if exists
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
                imageView.setTag(bitmap);
            }
        }
    }

    /**
     * PNG is lossless, so the quality value of 100 has no effect.
     */
    public static byte[] toPngBytes(Bitmap bm) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }

}
