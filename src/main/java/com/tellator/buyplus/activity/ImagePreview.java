/*
 * Shows a picture chosen elsewhere and lets the user confirm sending it. onCreate reads the path
 * extra, and scaleImageAbsolutePath2 writes a re-encoded copy into the storage directory, points
 * the intent's path extra at that copy and decodes it at about screen width for display. Pressing
 * send returns that same intent with RESULT_OK, so the caller gets the copy's path rather than the
 * one it passed in. Back finishes without setting a result.
 */
package com.tellator.buyplus.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.alibaba.wxlib.config.StorageConstant;
import com.tellator.buyplus.R;
import com.tellator.buyplus.ui.TitleView;
import com.tellator.buyplus.utils.IMUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片预览
 */
public class ImagePreview extends BaseActivity {

    /**
     * Intent extra key for the picture's absolute path. scaleImageAbsolutePath2 writes the copy's
     * path back under the same literal key, "fpath".
     */
    public static final String IMG_FILE_PATH = "fpath";

    public static final int REQUEST_CODE = 10;
    ImageView showimg;

    public static final int IMAGE_MAX_HEIGHT = 960;
    public static final int IMAGE_MAX_WIDTH = 540;
    public static final int IMAGE_START_COMPRESS = 200 * 1024;// 200K
    String fpath;
    private TitleView titleView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_filepic);

        // 获得屏幕的高度和宽度
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        screenPixels = dm.widthPixels;

        titleView = (TitleView) findViewById(R.id.titleView);

        titleView.setTitle(getResources().getString(R.string.preview_picture));
        titleView.setRightText(getResources().getString(R.string.send));
        titleView.setRightClick(btnOkClick);
        titleView.setLeftClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        showimg = (ImageView) findViewById(R.id.showimg);
        fpath = getIntent().getStringExtra(IMG_FILE_PATH);
        // Besides decoding, this call rewrites the intent's path extra to the compressed copy,
        // which btnOkClick later hands back.
        Bitmap bm = scaleImageAbsolutePath2(fpath, screenPixels);
        if (bm == null) {
            toast(R.string.picture_is_not);
            finish();
        }
        showimg.setImageBitmap(bm);
    }


    private View.OnClickListener btnOkClick = new View.OnClickListener() {

        public void onClick(View v) {
            // After a successful load, getIntent() holds the path of the copy written by
            // scaleImageAbsolutePath2, not the path the activity was started with.
            setResult(RESULT_OK, getIntent());
            finish();
        }
    };

    /**
     * Returns null when the path is not an existing file, when width is not positive, or when
     * writing the copy throws. Otherwise it decodes the re-encoded copy, using the sample size
     * getScaleImgSize derives from the copy's pixel width.
     */
    public Bitmap scaleImageAbsolutePath2(String imageFile, int width) {

        File file = new File(imageFile);
        Bitmap pic = null;
        if (file != null && file.isFile() && file.exists() && width > 0) {
            Bitmap bm = IMUtils.decodeFile(imageFile, IMAGE_MAX_HEIGHT, IMAGE_MAX_WIDTH);
            ByteArrayOutputStream baos = IMUtils.compressImage(bm);
            // The first bitmap only feeds the re-encoding. It is recycled once compressImage has
            // produced its bytes.
            if (bm != null && !bm.isRecycled()) {
                bm.recycle();
            }
            String mDir = StorageConstant.getFilePath();
            File dir = new File(mDir);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // The copy keeps the source's file name inside the storage directory. FileOutputStream
            // truncates any existing file of that name.
            File newfile = new File(mDir, file.getName());
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(newfile);
                fos.write(baos.toByteArray());
                fos.flush();
                Intent intent = getIntent();
                intent.putExtra("fpath", newfile.getAbsolutePath());
                setIntent(intent);
                if (newfile != null && newfile.isFile() && newfile.exists() && width > 0) {
                    // Sample size is taken from the compressed copy's bounds
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 1;
                    // A bounds-only pass fills outWidth and outHeight without allocating pixels,
                    // so the sample size is known before the real decode.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(newfile.getAbsolutePath(), options);
                    options.inSampleSize = getScaleImgSize(options, width);
                    options.inJustDecodeBounds = false;
                    options.inDither = false;
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    pic = BitmapFactory.decodeFile(newfile.getAbsolutePath(), options);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return pic;
    }

    /**
     * Set from the display width in onCreate before scaleImageAbsolutePath2 uses it. A value of
     * zero would make that method return null.
     */
    int screenPixels;


    /**
     * Returns the ratio of image width to target width, at least 1. The division is between ints,
     * so it truncates before Math.round sees it: outWidth 1300 with wd 540 gives 2, and 500 with
     * 540 gives 0, which is raised to 1. Null options or wd <= 0 keep 1.
     */
    public static int getScaleImgSize(BitmapFactory.Options options, int wd) {
        int sampleSize = 1;
        if (options != null && wd > 0) {
            int w = options.outWidth;
            sampleSize = Math.round(w / wd);
            if (sampleSize == 0)
                sampleSize = 1;
        }
        return sampleSize;
    }

}
