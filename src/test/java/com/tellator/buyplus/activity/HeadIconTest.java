/*
 * Checks the new user's head picture flow. The upload screen refuses to upload before a picture is
 * chosen, takes one through the gallery pick and uploads it, then moves on to the main screen. The
 * backend must serve the same bytes at the user's head url, and that url must survive a restarted
 * app.
 */
package com.tellator.buyplus.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.tellator.buyplus.AppTestBase;
import com.tellator.buyplus.R;
import com.tellator.buyplus.bean.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class HeadIconTest extends AppTestBase {

    @Test
    public void newUserUploadsChosenPictureAsHeadImageThenMain() throws Exception {
        // The intent that login returns is used to start the upload screen directly.
        Intent next = login("5550601");
        // Media read permission is granted before the gallery is opened.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        final UPloadHeadIconActivity activity = start(UPloadHeadIconActivity.class, next);

        // nothing chosen yet: refused
        click(activity, R.id.upload_button);
        assertEquals(activity.getString(R.string.upload_head_choose_first), ShadowToast.getTextOfLatestToast());

        // gallery: the system answers with the picked picture
        byte[] picture = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3, 4};
        // This file's uri is what the gallery result hands back below, and its bytes are what the
        // upload must keep.
        File file = new File(activity.getCacheDir(), "picked.png");
        FileOutputStream out = new FileOutputStream(file);
        out.write(picture);
        out.close();
        click(activity, R.id.head_icon);
        // Tapping the picture opens a dialog, and its xiangce option starts a content pick for a
        // result.
        ShadowDialog.getLatestDialog().findViewById(R.id.xiangce).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // The pick is answered as the system would, with RESULT_OK and the file's uri as data.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));

        click(activity, R.id.upload_button);
        // The upload ends with the screen finishing, after which MainActivity is the screen it
        // started.
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        String url = Session.getInstance(null).getUser().getHeadurl();
        // Fetching the stored url must return exactly the written bytes.
        assertArrayEquals(picture, fetch(url));

        // the backend keeps it: a restarted app logs in as a known user
        newProcess();
        assertEquals(MainActivity.class.getName(), launch().getComponent().getClassName());
        // The head url after the fresh login equals the one saved before the restart.
        assertEquals(url, Session.getInstance(null).getUser().getHeadurl());
    }
}
