package com.tellator.buyplus.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.tellator.buyplus.R;

import java.io.ByteArrayOutputStream;

public class IMUtils {
    // JPEG quality is lowered until the image is below this size
    private static final int COMPRESS_MAX_SIZE = 200 * 1024;

    /**
     * Chat and friend-circle pictures.
     */
    public static DisplayImageOptions getChatImageOptions() {
        return new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.image_load_bg)
                .showImageForEmptyUri(R.drawable.question_img)
                .showImageOnFail(R.drawable.question_img)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    /**
     * User avatars, with the default head while loading or missing.
     */
    public static DisplayImageOptions getDefaultDisplayImageOptions1() {
        return new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.def_header)
                .showImageForEmptyUri(R.drawable.def_header)
                .showImageOnFail(R.drawable.def_header)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    /**
     * Group and system conversation icons.
     */
    public static DisplayImageOptions getGroupDisplayImageOptions() {
        return new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.group_photo)
                .showImageForEmptyUri(R.drawable.group_photo)
                .showImageOnFail(R.drawable.group_photo)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Decodes the file, sampled down by powers of two until it fits maxWidth x maxHeight. Null
     * when the file cannot be decoded.
     */
    public static Bitmap decodeFile(String path, int maxHeight, int maxWidth) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        while (options.outWidth / sampleSize > maxWidth || options.outHeight / sampleSize > maxHeight) {
            sampleSize *= 2;
        }
        options.inSampleSize = sampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * JPEG bytes of the bitmap, the quality lowered step by step until below COMPRESS_MAX_SIZE.
     * An empty stream for a null bitmap.
     */
    public static ByteArrayOutputStream compressImage(Bitmap image) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        if (image == null) {
            return baos;
        }
        int quality = 100;
        image.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        while (baos.size() > COMPRESS_MAX_SIZE && quality > 10) {
            baos.reset();
            quality -= 10;
            image.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        }
        return baos;
    }

    /**
     * True when the string is a single letter A-Z or a-z (字母).
     */
    public static boolean isZm(String str) {
        return str != null && str.matches("[A-Za-z]");
    }
}
