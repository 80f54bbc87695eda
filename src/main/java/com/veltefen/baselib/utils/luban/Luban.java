/*
 * Compresses image files into JPEGs under cache/luban. load queues one stream provider per path,
 * and putGear chooses whether to downscale. get then runs compress on each provider in turn on the
 * calling thread and returns the files in load order. Each compress reads the image size, picks a
 * power-of-two sample size, decodes the image, writes it at quality 60 and frees the bitmap.
 */
package com.veltefen.baselib.utils.luban;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Compresses photos to JPEG files in the cache directory, one for each source and in the same order.
 */
public class Luban {
    // Scales down to a longer side of at most 1280 pixels; any other gear keeps the size, only re-encodes
    public static final int THIRD_GEAR = 3;

    private final Context context;
    /**
     * Grows with each load call and is never cleared, so a second get compresses every queued path
     * again.
     */
    private final List<InputStreamProvider> providers = new ArrayList<>();
    private int gear = THIRD_GEAR;

    private Luban(Context context) {
        this.context = context;
    }

    public static Luban with(Context context) {
        return new Luban(context);
    }

    public Luban load(List<String> paths) {
        for (final String path : paths) {
            providers.add(new InputStreamProvider() {
                @Override
                public InputStream open() throws IOException {
                    // Each call opens a new stream, since compress reads the source twice.
                    return new FileInputStream(path);
                }

                @Override
                public String getPath() {
                    return path;
                }
            });
        }
        return this;
    }

    public Luban putGear(int gear) {
        this.gear = gear;
        return this;
    }

    /**
     * Stops at the first failure and throws; files already written stay in the cache folder.
     */
    public List<File> get() throws IOException {
        List<File> files = new ArrayList<>();
        for (InputStreamProvider provider : providers) {
            // files.size() is the index of the current source, which keeps names distinct within
            // one millisecond.
            files.add(compress(provider, files.size()));
        }
        return files;
    }

    private File compress(InputStreamProvider src, int index) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream in = src.open()) {
            // This first pass reads only the width and height and allocates no pixels.
            BitmapFactory.decodeStream(in, null, options);
        }
        options.inSampleSize = 1;
        // Doubles until the longer side fits: for 4000×3000 the longer side goes 4000, 2000, then
        // 1000 at sample 4. If the size could not be read, the width is -1 and the loop does not
        // run.
        while (gear == THIRD_GEAR && Math.max(options.outWidth, options.outHeight) / options.inSampleSize > 1280) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap;
        try (InputStream in = src.open()) {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        }
        // The full decode yields null for anything that is not a readable image.
        if (bitmap == null) {
            throw new IOException("not an image: " + src.getPath());
        }
        File dir = new File(context.getCacheDir(), "luban");
        dir.mkdirs();
        File out = new File(dir, System.currentTimeMillis() + "_" + index + ".jpg");
        try (OutputStream os = new FileOutputStream(out)) {
            // Quality 60 is used for every gear.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 60, os);
        }
        // Frees the pixel memory once the JPEG is written.
        bitmap.recycle();
        return out;
    }
}
