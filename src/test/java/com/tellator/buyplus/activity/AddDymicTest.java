/*
 * Drives the post composer end to end under Robolectric, then checks what BackendServer stored and
 * what the friend-circle feed shows. Pictures come in two ways. takePhoto answers the camera
 * intent by writing a JPEG to the requested output URI. The gallery route goes through
 * ChoosePhotoActivity, which reads the nested Gallery provider. Gallery tests must register that
 * provider under the "media" authority before addToGallery inserts rows. Each picker screen is
 * started by hand from the intent that pick returns, and its result intent is handed back to the
 * composer with receiveResult.
 */
package com.tellator.buyplus.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.tellator.buyplus.AppTestBase;
import com.tellator.buyplus.R;
import com.tellator.buyplus.bean.FriendCircleInfo;
import com.tellator.buyplus.bean.ImageChooseItem;
import com.tellator.buyplus.fragment.FriendCircleFragment;
import com.tellator.buyplus.server.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class AddDymicTest extends AppTestBase {

    /** The device gallery: rows inserted per content URI, answered with the asked columns. */
    public static class Gallery extends ContentProvider {
        /**
         * Inserted rows keyed by the exact content URI, kept in insertion order for the life of
         * this provider instance.
         */
        private final Map<Uri, List<ContentValues>> rows = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Builds a cursor whose columns are exactly the projection, so the projection must be
         * non-null: its length sizes every row. Selection, arguments and sort order are ignored.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // A URI with no inserts gives an empty cursor, not null.
            List<ContentValues> list = rows.containsKey(uri) ? rows.get(uri) : new ArrayList<ContentValues>();
            for (ContentValues values : list) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    // A column that the inserted values lack comes back as null in that cell;
                    // asking for DATA and _ID returns the stored path and the id that insert
                    // added.
                    row[i] = values.get(projection[i]);
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            if (!rows.containsKey(uri)) {
                rows.put(uri, new ArrayList<ContentValues>());
            }
            rows.get(uri).add(values);
            // The id is set after the row is added, so it is the 1-based position: the first
            // insert on a URI gets 1, the second 2. It lands on the same ContentValues object that
            // later queries read, and the returned URI ends in the same number.
            values.put(MediaStore.Images.Media._ID, rows.get(uri).size());
            return ContentUris.withAppendedId(uri, rows.get(uri).size());
        }

        /**
         * Only query and insert matter here: the type is unknown, and delete and update report
         * zero rows changed.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Both permissions are granted on the application shadow before the activity starts, so its
     * permission checks see them as held.
     */
    private AddDymicActivity compose() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_MEDIA_IMAGES);
        return start(AddDymicActivity.class, new Intent());
    }

    /** Taps the "+" cell and picks the camera (first) or the gallery (second) in the dialog. */
    private Intent pick(AddDymicActivity add, int option) {
        // The composer's picture grid ends with the "+" cell, so the last position opens the
        // source dialog.
        GridView grid = (GridView) add.findViewById(R.id.gridview);
        grid.performItemClick(null, grid.getCount() - 1, 0);
        // option is the view id of the dialog entry to tap, R.id.paizhao or R.id.xiangce.
        ShadowDialog.getLatestDialog().findViewById(option).performClick();
        // Takes the picker intent off the shadow's queue of started-for-result activities, so each
        // pick consumes exactly one entry.
        return shadowOf(add).getNextStartedActivityForResult().intent;
    }

    /** The camera app: writes a picture where the intent asks and returns. */
    private void takePhoto(AddDymicActivity add) throws Exception {
        Intent camera = pick(add, R.id.paizhao);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The composer chooses where the photo must go; the test writes there through the same
        // content resolver.
        Uri target = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        OutputStream out = add.getContentResolver().openOutputStream(target);
        // A 64 x 48 picture, so the posted width checked later is 64.
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.flush(); // left open: closing a ParcelFileDescriptor needs java.io opened to Robolectric
        // No data intent is passed: the composer has to find the photo at the output URI it asked
        // for.
        shadowOf(add).receiveResult(camera, Activity.RESULT_OK, null);
    }

    @Test
    public void postWithTextAndTwoPhotosIsUploadedAndShowsInTheFeed() throws Exception {
        loginRegistered("5551041", "Ida");
        // MainActivity is started first so its circle tab can show the new post once it is
        // uploaded.
        MainActivity main = start(MainActivity.class, null);
        AddDymicActivity add = compose();
        takePhoto(add);
        takePhoto(add);
        ((EditText) add.findViewById(R.id.dynamic_editor_edittext)).setText("two photos");
        add.findViewById(R.id.actionbar_rightView).performClick();
        // Sending finishes the composer at once; the upload carries on after it, hence the wait
        // for the toast below.
        assertTrue(add.isFinishing());

        final String posted = add.getString(R.string.send_success);
        // Polls until the latest toast is the send-success text, which marks the end of the
        // upload.
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return posted.equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertEquals(1, BackendServer.posts("5551041").size());
        JSONObject post = BackendServer.posts("5551041").getJSONObject(0);
        assertEquals("two photos", post.getString("content"));
        // The attachments are one comma-separated string of URLs: two photos give two entries,
        // each stored under the poster's user id and fetchable with a non-empty body.
        String[] urls = post.getString("attachmentlist").split(",");
        assertEquals(2, urls.length);
        for (String url : urls) {
            assertTrue(url.contains("/circle/" + post.getString("user_id") + "/"));
            assertTrue(fetch(url).length > 0);
        }
        // Both photos are 64 wide, so the stored width is 64 whichever one it was taken from.
        assertEquals(64, post.getIntValue("width"));

        main.findViewById(R.id.tab_circle).performClick();
        // The tab click commits a fragment transaction; idling runs it so the fragment can be
        // found by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        final FriendCircleFragment circle = (FriendCircleFragment) main.getSupportFragmentManager().findFragmentByTag("tab_circle");
        // The feed loads asynchronously, so the list is polled until it holds the one post.
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return circle.dataList.size() == 1;
            }
        });
        FriendCircleInfo shown = circle.dataList.get(0);
        assertEquals("two photos", shown.getContent());
        assertEquals(post.getString("attachmentlist"), shown.getAttachmentlist());
    }

    @Test
    public void emptyPostIsRefused() throws Exception {
        loginRegistered("5551051", "Jo");
        start(MainActivity.class, null);
        AddDymicActivity add = compose();
        ((EditText) add.findViewById(R.id.dynamic_editor_edittext)).setText("   ");
        add.findViewById(R.id.actionbar_rightView).performClick();
        // Gives any asynchronous send 500 ms to happen before checking that none did.
        idleFor(500);
        assertTrue(!add.isFinishing());
        assertEquals(0, BackendServer.posts("5551051").size());
    }

    /**
     * Only the file path is stored; Gallery assigns the _ID. The insert goes through MediaStore's
     * external images URI, so the "media" authority has to be registered first.
     */
    private static void addToGallery(String path) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, path);
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    @Test
    public void twoPicturesOfOneNameFromTwoFoldersAreBothPosted() throws Exception {
        // Routes every "media" authority query and insert, from the test and the chooser alike, to
        // a Gallery instance.
        Robolectric.setupContentProvider(Gallery.class, "media");
        loginRegistered("5551061", "Kim");
        start(MainActivity.class, null);
        // Both files are named same.jpg but sit in folder1 and folder2, so only the full path
        // tells them apart.
        for (int i = 1; i <= 2; i++) {
            File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "folder" + i + "/same.jpg");
            picture.getParentFile().mkdirs();
            OutputStream out = new FileOutputStream(picture);
            // Sizes 32 x 32 and 64 x 64 give JPEGs of different lengths, which lets the last
            // assertion show that two distinct files were uploaded rather than one twice.
            Bitmap.createBitmap(32 * i, 32 * i, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
            addToGallery(picture.getPath());
        }
        AddDymicActivity add = compose();
        Intent open = pick(add, R.id.xiangce);
        // Rows 0 and 1 of the chooser grid are the two inserted pictures.
        ChoosePhotoActivity chooser = start(ChoosePhotoActivity.class, open);
        GridView grid = (GridView) chooser.findViewById(R.id.gridview);
        grid.performItemClick(null, 0, 0);
        grid.performItemClick(null, 1, 0);
        chooser.findViewById(R.id.actionbar_rightView).performClick();
        // The chooser's result intent is passed back as if the system had returned it to the
        // composer.
        shadowOf(add).receiveResult(open, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
        add.findViewById(R.id.actionbar_rightView).performClick();
        final String posted = add.getString(R.string.send_success);
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return posted.equals(ShadowToast.getTextOfLatestToast());
            }
        });
        String[] urls = BackendServer.posts("5551061").getJSONObject(0).getString("attachmentlist").split(",");
        assertEquals(2, urls.length);
        // Different byte counts mean two different pictures reached the server.
        assertNotEquals(fetch(urls[0]).length, fetch(urls[1]).length);
    }

    @SuppressWarnings("unchecked")
    @Test
    public void galleryPickerReturnsTheTickedPicturesAndTheyCanBeRemoved() throws Exception {
        Robolectric.setupContentProvider(Gallery.class, "media");
        // The paths need no file behind them; this test checks only the paths the chooser lists
        // and returns.
        for (int i = 0; i < 3; i++) {
            addToGallery("/sdcard/DCIM/p" + i + ".jpg");
        }
        AddDymicActivity add = compose();
        Intent open = pick(add, R.id.xiangce);
        ChoosePhotoActivity chooser = start(ChoosePhotoActivity.class, open);
        GridView grid = (GridView) chooser.findViewById(R.id.gridview);
        assertEquals(3, grid.getCount());
        // Ticks 0, ticks 2, taps 2 again to untick it, then ticks 1, leaving 0 and 1 ticked.
        grid.performItemClick(null, 0, 0);
        grid.performItemClick(null, 2, 0);
        grid.performItemClick(null, 2, 0);
        grid.performItemClick(null, 1, 0);
        assertEquals(View.VISIBLE, grid.getAdapter().getView(1, null, grid).findViewById(R.id.isselected).getVisibility());
        assertEquals(View.GONE, grid.getAdapter().getView(2, null, grid).findViewById(R.id.isselected).getVisibility());
        // The counter reads ticked over limit: 2 of 9.
        assertEquals(chooser.getString(R.string.finish_text) + "(2/9)",
                ((TextView) chooser.findViewById(R.id.actionbar_rightText)).getText().toString());
        chooser.findViewById(R.id.actionbar_rightView).performClick();
        Intent result = shadowOf(chooser).getResultIntent();
        List<ImageChooseItem> ticked = (List<ImageChooseItem>) result.getSerializableExtra("dataExt");
        assertEquals(2, ticked.size());
        // The order is p0 then p1; here click order and grid order agree.
        assertEquals("/sdcard/DCIM/p0.jpg", ticked.get(0).imagePath);
        assertEquals("/sdcard/DCIM/p1.jpg", ticked.get(1).imagePath);
        shadowOf(add).receiveResult(open, Activity.RESULT_OK, result);
        GridView chosen = (GridView) add.findViewById(R.id.gridview);
        // Two chosen pictures plus the "+" cell make 3.
        assertEquals(3, chosen.getCount());

        // the gallery again lists only the pictures not chosen yet
        open = pick(add, R.id.xiangce);
        chooser = start(ChoosePhotoActivity.class, open);
        // Three gallery rows minus the two already chosen leaves 1.
        assertEquals(1, ((GridView) chooser.findViewById(R.id.gridview)).getCount());

        // review: the first picture is removed, the other stays
        chosen.performItemClick(null, 0, 0);
        Intent review = shadowOf(add).getNextStartedActivityForResult().intent;
        assertEquals(ImageDetailActivity.class.getName(), review.getComponent().getClassName());
        ImageDetailActivity detail = start(ImageDetailActivity.class, review);
        detail.findViewById(R.id.actionbar_rightView).performClick();
        // The right action-bar view removes the picture and the left one closes the screen; its
        // result then goes back to the composer.
        detail.findViewById(R.id.actionbar_leftView).performClick();
        shadowOf(add).receiveResult(review, Activity.RESULT_OK, shadowOf(detail).getResultIntent());
        // One picture left plus the "+" cell, and the one left is p1.
        assertEquals(2, chosen.getCount());
        assertEquals("/sdcard/DCIM/p1.jpg", ((ImageChooseItem) chosen.getAdapter().getItem(0)).imagePath);
    }

    @Test
    public void pickerStopsAtNineInAll() throws Exception {
        Robolectric.setupContentProvider(Gallery.class, "media");
        addToGallery("/sdcard/DCIM/q0.jpg");
        addToGallery("/sdcard/DCIM/q1.jpg");
        // Eight pictures already chosen come in through the "checkData" extra, so only one more
        // fits under the limit of nine.
        ArrayList<ImageChooseItem> already = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            ImageChooseItem item = new ImageChooseItem();
            item.imagePath = "/sdcard/DCIM/old" + i + ".jpg";
            already.add(item);
        }
        ChoosePhotoActivity chooser = start(ChoosePhotoActivity.class, new Intent().putExtra("checkData", already));
        GridView grid = (GridView) chooser.findViewById(R.id.gridview);
        // The first tick fills the ninth place; the second is refused with the limit toast.
        grid.performItemClick(null, 0, 0);
        grid.performItemClick(null, 1, 0);
        assertEquals(String.format(chooser.getString(R.string.max_choose_nine), 1), ShadowToast.getTextOfLatestToast());
        chooser.findViewById(R.id.actionbar_rightView).performClick();
        List<?> ticked = (List<?>) shadowOf(chooser).getResultIntent().getSerializableExtra("dataExt");
        // 9 in all minus the 8 already chosen leaves room for exactly 1.
        assertEquals(1, ticked.size());
    }
}
