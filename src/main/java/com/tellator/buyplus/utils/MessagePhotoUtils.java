package com.tellator.buyplus.utils;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Camera pictures: file name, path, capture intent, and the file path of a picked content URI.
 */
public class MessagePhotoUtils {
    public static final int TYPE_IMAGE = 1;
    private static final String AUTHORITY = "com.tellator.buyplus.fileprovider";

    public static String generateFileName(int type) {
        String time = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        return type == TYPE_IMAGE ? "IMG_" + time + ".jpg" : time;
    }

    /**
     * Absolute path for the file in the app's images folder (the files dir when there is no
     * writable storage).
     */
    public static String pathForNewCamera(Context context, String fileName, int type) {
        File dir = PreferencesProviderWrapper.getImagesFolder(context);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        return new File(dir, fileName).getAbsolutePath();
    }

    /**
     * ACTION_IMAGE_CAPTURE writing to path; from Android 7 through the FileProvider.
     */
    public static Intent getTakePhotoIntent(Context context, String path) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File file = new File(path);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context, AUTHORITY, file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(file);
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        return intent;
    }

    /**
     * The file path behind a picked URI: a file URI's own path, the media DB's _data column, or
     * else a copy of the content in the images folder. Null when it cannot be read.
     */
    public static String queryPathFromMediaDB(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String path = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri,
                    new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                path = cursor.getString(0);
            }
        } catch (Exception e) {
            path = null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (!TextUtils.isEmpty(path) && new File(path).canRead()) {
            return path;
        }
        return copyToImagesFolder(context, uri);
    }

    private static String copyToImagesFolder(Context context, Uri uri) {
        String target = pathForNewCamera(context, generateFileName(TYPE_IMAGE), TYPE_IMAGE);
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                return null;
            }
            out = new FileOutputStream(target);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return target;
        } catch (IOException e) {
            return null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
            }
        }
    }
}
