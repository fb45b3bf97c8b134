/*
 * Robolectric tests drive the profile screen reached from the me tab: renaming through
 * EditNicknameActivity, picking a head picture and opening the user's own QR code. Three of the
 * tests log in a registered phone and nickname first, then open MainActivity on the me tab through
 * MyFragmentTest.tab and reach MySelfInfoActivity via profile. Results between screens are handed
 * back by hand with the shadow's receiveResult. Session.getInstance(null) is then read to see what
 * the app kept.
 */
package com.tellator.buyplus.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import com.tellator.buyplus.AppTestBase;
import com.tellator.buyplus.R;
import com.tellator.buyplus.bean.Session;
import com.tellator.buyplus.fragment.MyFragmentTest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class MySelfInfoActivityTest extends AppTestBase {

    /** The profile screen, opened from the me tab's header. */
    private MySelfInfoActivity profile(MainActivity main) {
        // Clicking the header only records the started intent on the shadow, and start then builds
        // the profile from that intent; without the click, getNextStartedActivity would return
        // null.
        click(main, R.id.login_layout);
        return start(MySelfInfoActivity.class, shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void newNicknameShowsOnMeTabAndAfterNewLogin() throws Exception {
        loginRegistered("5551111", "Dan");
        final MainActivity main = MyFragmentTest.tab(new Intent(), R.id.tab_me);
        MySelfInfoActivity info = profile(main);
        click(info, R.id.nick_layout);
        Intent editIntent = shadowOf(info).getNextStartedActivity();
        // The profile passes the current nickname to the editor as the nick_name extra, so the
        // editor can be started straight from this intent.
        assertEquals("Dan", editIntent.getStringExtra("nick_name"));

        EditNicknameActivity edit = start(EditNicknameActivity.class, editIntent);
        ((EditText) edit.findViewById(R.id.contentText)).setText("Dave");
        click(edit, R.id.actionbar_rightView);
        assertTrue(edit.isFinishing());
        // Feeding the editor's result intent back to the profile is what applies the new name. The
        // me tab's name view updates later, so the check below waits on a condition instead of
        // asserting at once.
        shadowOf(info).receiveResult(editIntent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Dave".equals(((TextView) main.findViewById(R.id.name)).getText().toString());
            }
        });
        assertEquals("Dave", ((TextView) info.findViewById(R.id.nick_name)).getText().toString());

        // A restart followed by a fresh login shows that the new nickname outlives the in-memory
        // session.
        newProcess();
        login("5551111");
        assertEquals("Dave", Session.getInstance(null).getUser().getNickName());
    }

    @Test
    public void pickedPictureBecomesHeadImage() throws Exception {
        loginRegistered("5551113", "Gil");
        final String oldHead = Session.getInstance(null).getUser().getHeadurl();
        // The permission is granted on the application shadow before the screen opens, so it is
        // already held when the head row is clicked.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        MySelfInfoActivity info = profile(MyFragmentTest.tab(new Intent(), R.id.tab_me));
        File file = new File(info.getCacheDir(), "head.png");
        FileOutputStream out = new FileOutputStream(file);
        // The file holds five bytes that begin like a PNG signature. It is not a full image,
        // because the test only checks that the file is taken as the head.
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 5});
        out.close();
        click(info, R.id.head_layout);
        Intent pick = shadowOf(info).getNextStartedActivityForResult().intent;
        // The picked file comes back as the result's data Uri, in the shape a picker result has.
        shadowOf(info).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                String head = Session.getInstance(null).getUser().getHeadurl();
                // Both parts must hold: the URL has changed and it ends in _head.png. An unchanged
                // URL fails even if it already had that ending.
                return !head.equals(oldHead) && head.endsWith("_head.png");
            }
        });
    }

    @Test
    public void emptyNicknameIsRefused() throws Exception {
        // The editor is started directly with a nick_name extra and no login, because refusing an
        // empty name needs only the editor.
        EditNicknameActivity edit = start(EditNicknameActivity.class,
                new Intent().putExtra("nick_name", "Eve"));
        ((EditText) edit.findViewById(R.id.contentText)).setText("");
        click(edit, R.id.actionbar_rightView);
        assertEquals(edit.getString(R.string.please_input_nickname), ShadowToast.getTextOfLatestToast());
        // The editor must stay open after the toast so the name can be typed again.
        assertTrue(!edit.isFinishing());
    }

    @Test
    public void ownQrCodeHoldsUserTypeAndId() throws Exception {
        loginRegistered("5551112", "Fay");
        MySelfInfoActivity info = profile(MyFragmentTest.tab(new Intent(), R.id.tab_me));
        click(info, R.id.code_layout);
        // The code screen is built from the intent that the code row started, and the text
        // returned by qrCode is parsed as a JSON object.
        JSONObject json = new JSONObject(qrCode(start(MyCodeActivity.class, shadowOf(info).getNextStartedActivity())));
        // Both values are read as strings: type must be "1" and data must equal the session's user
        // id.
        assertEquals("1", json.getString("type"));
        assertEquals(Session.getInstance(null).getUserId(), json.getString("data"));
    }
}
