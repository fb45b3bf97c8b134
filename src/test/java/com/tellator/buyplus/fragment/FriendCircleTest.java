/*
 * Robolectric tests that drive the friend-circle tab of the main screen against BackendServer.
 * Each test seeds users, friendships and posts there, then logs one user in through openCircle. It
 * then reads rows built straight from the list adapter and checks both the fragment's dataList and
 * what the backend now returns. openCircle must run first, because every other helper reads the
 * main and circle fields it sets. Asynchronous loads are awaited by handing a condition to
 * idleUntil, so each check follows the matching answer.
 */
package com.tellator.buyplus.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.tellator.buyplus.AppTestBase;
import com.tellator.buyplus.R;
import com.tellator.buyplus.activity.FriendCricleImageActivity;
import com.tellator.buyplus.activity.MainActivity;
import com.tellator.buyplus.bean.CommentInfo;
import com.tellator.buyplus.refresh.PullToRefreshListView;
import com.tellator.buyplus.server.BackendServer;
import com.tellator.buyplus.ui.InnerGridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class FriendCircleTest extends AppTestBase {

    /**
     * Set by openCircle and null until it runs, so every helper below that reads these two fields
     * needs openCircle first.
     */
    private MainActivity main;
    private FriendCircleFragment circle;

    /** Logs the registered phone in and opens the friend-circle tab, waiting for the first page. */
    private void openCircle(String phone, final int expected) throws Exception {
        login(phone);
        main = start(MainActivity.class, null);
        main.findViewById(R.id.tab_circle).performClick();
        // Idles the main looper so the fragment transaction started by the tab click has committed
        // before the fragment is looked up by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        circle = (FriendCircleFragment) main.getSupportFragmentManager().findFragmentByTag("tab_circle");
        waitForPosts(expected);
    }

    /**
     * Matches the size exactly rather than as a minimum, so a page that brought extra or too few
     * posts keeps the wait from ending.
     */
    private void waitForPosts(final int count) throws Exception {
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return circle.dataList.size() == count;
            }
        });
    }

    private PullToRefreshListView pullView() {
        return (PullToRefreshListView) circle.getView().findViewById(R.id.home_list_view);
    }

    /**
     * Builds a fresh row from the adapter instead of reading an on-screen child, so a row can be
     * inspected whether or not the list has laid it out. Measuring at an exact 1080-pixel width
     * with unbounded height runs the row's measurement before its children are checked.
     */
    private View row(int position) {
        ListView list = pullView().getRefreshableView();
        View row = list.getAdapter().getView(position, null, list);
        row.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        return row;
    }

    /**
     * Simulates a finger drag: one down at fromY, then ten moves 10 ms apart at evenly
     * interpolated heights, then an up at 120 ms. For 50 to 450 the fifth move lands at 50 + 400 *
     * 5 / 10 = 250. All events share x = 100 and one down time.
     */
    private void drag(View view, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 100, fromY + (toY - fromY) * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 100, toY, 0));
    }

    @Test
    public void feedShowsFriendsPostsPagesOnAndReloads() throws Exception {
        BackendServer.register("5551001", "Cal");
        BackendServer.register("5551002", "Dora");
        BackendServer.befriend("5551001", "5551002");
        for (int i = 1; i <= 12; i++) {
            BackendServer.addPost("5551002", "post " + i, "");
        }
        BackendServer.register("5551003", "Stranger");
        BackendServer.addPost("5551003", "not a friend", "");
        // Twelve friend posts and one stranger post exist, and the first page holds 10 of them.
        openCircle("5551001", 10);

        // Posts come newest first, so post 12, the last one added, heads the list.
        View first = row(0);
        assertEquals("Dora", ((TextView) first.findViewById(R.id.user_name)).getText().toString());
        assertEquals("post 12", ((TextView) first.findViewById(R.id.question_text)).getText().toString());

        // scrolled to the end, the next (older) page is appended; a stranger's post never shows
        ListView list = pullView().getRefreshableView();
        list.setSelection(list.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        // The scroll listener is called by hand with the idle state after the last row is
        // selected, which is what asks the fragment for the next page.
        pullView().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // There are 12 friend posts in total, so a 13th from the stranger would keep this
        // exact-size wait from finishing.
        waitForPosts(12);
        assertEquals("post 1", circle.dataList.get(11).getContent());

        // pulled down at the top, the first page is loaded again with the newest post
        BackendServer.addPost("5551002", "newest", "");
        list.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        drag(pullView(), 50, 450);
        // A pull refresh replaces the list with a single first page, so the size drops from 12
        // back to 10 and the newly added post comes first.
        waitForPosts(10);
        assertEquals("newest", circle.dataList.get(0).getContent());
    }

    @Test
    public void onePictureShowsAloneAndSeveralInAGridThatOpenTheViewer() throws Exception {
        BackendServer.register("5551011", "Eve");
        String a = "http://127.0.0.1/buyplus/a.png", b = "http://127.0.0.1/buyplus/b.png";
        // Added oldest first, so the feed shows three images in row 0, four in row 1 and the lone
        // text-less picture in row 2.
        BackendServer.addPost("5551011", "", a);
        BackendServer.addPost("5551011", "four", a + "," + b + "," + a + "," + b);
        BackendServer.addPost("5551011", "three", a + "," + b + "," + a);
        openCircle("5551011", 3);

        InnerGridView grid = (InnerGridView) row(0).findViewById(R.id.gv_image);
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(3, grid.getNumColumns());
        View four = row(1);
        grid = (InnerGridView) four.findViewById(R.id.gv_image);
        assertEquals(2, grid.getNumColumns());
        assertEquals(View.GONE, four.findViewById(R.id.iv_image).getVisibility());
        // Tapping the third grid cell opens the viewer with the whole list of four URLs and
        // pagerPosition 2, the index of the tapped cell.
        grid.getAdapter().getView(2, null, grid).performClick();
        Intent viewer = shadowOf(main).getNextStartedActivity();
        assertEquals(FriendCricleImageActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(Arrays.asList(a, b, a, b), viewer.getSerializableExtra("messageId"));
        assertEquals(2, viewer.getIntExtra("pagerPosition", -1));

        View single = row(2);
        // The empty text hides question_text. The single picture sits in iv_image with
        // image_layout hidden, and tapping it opens the viewer on a one-item list at position 0.
        assertEquals(View.GONE, single.findViewById(R.id.question_text).getVisibility());
        assertEquals(View.GONE, single.findViewById(R.id.image_layout).getVisibility());
        single.findViewById(R.id.iv_image).performClick();
        viewer = shadowOf(main).getNextStartedActivity();
        assertEquals(Arrays.asList(a), viewer.getSerializableExtra("messageId"));
        assertEquals(0, viewer.getIntExtra("pagerPosition", -1));
    }

    /**
     * Reads a post as the given user's feed on the backend reports it, independent of the
     * fragment's state.
     */
    private JSONObject backendPost(String viewer, int index) {
        return BackendServer.posts(viewer).getJSONObject(index);
    }

    @Test
    public void likeAndUnlikeChangeThePostOnTheBackend() throws Exception {
        BackendServer.register("5551021", "Fay");
        BackendServer.register("5551022", "Gus");
        BackendServer.befriend("5551021", "5551022");
        BackendServer.addPost("5551022", "like me", "");
        openCircle("5551021", 1);

        // Like and unlike both use zanView, each tap toggling the state. The wait watches the
        // backend rather than the UI, so the assertions run after the request has landed.
        row(0).findViewById(R.id.zanView).performClick();
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "1".equals(backendPost("5551021", 0).getString("star"));
            }
        });
        assertEquals("1", circle.dataList.get(0).getIs_thumbs_up());
        // The same star value is also read from the author's own feed.
        assertEquals("1", backendPost("5551022", 0).getString("star"));

        row(0).findViewById(R.id.zanView).performClick();
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "0".equals(backendPost("5551021", 0).getString("star"));
            }
        });
        assertEquals("0", circle.dataList.get(0).getIs_thumbs_up());
    }

    /** Taps the comment button of the first row and sends text from the dialog it opens. */
    private void comment(String text) {
        // Relies on the latest AlertDialog being the one this click opened, and on its custom view
        // being the EditText itself.
        row(0).findViewById(R.id.pinlunView).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Confirms the deletion dialog that the last click opened. */
    private void confirmDelete() {
        // Clicks the require view of whichever dialog was shown most recently, so it must be
        // called right after the click that opens the confirmation.
        ShadowDialog.getLatestDialog().findViewById(R.id.require).performClick();
    }

    @Test
    public void typedCommentShowsInItsRowComesBackWithTheFeedAndCanBeDeleted() throws Exception {
        BackendServer.register("5551031", "Hal");
        BackendServer.addPost("5551031", "comment me", "");
        openCircle("5551031", 1);

        // The user comments on their own post, so the row text is their nick name, a colon and the
        // comment.
        comment("nice one");
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return circle.dataList.get(0).getCommentList().size() == 1;
            }
        });
        LinearLayout comments = (LinearLayout) row(0).findViewById(R.id.comment_layout);
        assertEquals("Hal: nice one", ((TextView) comments.getChildAt(0)).getText().toString());
        JSONObject stored = backendPost("5551031", 0).getJSONArray("commentList").getJSONObject(0);
        assertEquals("nice one", stored.getString("content"));
        assertEquals("Hal", stored.getString("nick_name"));

        // a reload shows the comment the backend keeps
        CommentInfo added = circle.dataList.get(0).getCommentList().get(0);
        drag(pullView(), 50, 450);
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits on the refresh state rather than the list size, which stays at 1
                // throughout.
                return !pullView().isPullRefreshing();
            }
        });
        CommentInfo shown = circle.dataList.get(0).getCommentList().get(0);
        assertNotSame(added, shown);
        assertEquals(stored.getString("id"), shown.getId());
        assertEquals("nice one", shown.getContent());
        assertEquals(1, circle.dataList.get(0).getCommentList().size());

        // one's own comment is deleted from its row after a confirmation
        ((LinearLayout) row(0).findViewById(R.id.comment_layout)).getChildAt(0).performClick();
        confirmDelete();
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return circle.dataList.get(0).getCommentList().isEmpty();
            }
        });
        assertEquals(View.GONE, row(0).findViewById(R.id.comment_layout).getVisibility());
        assertEquals(0, backendPost("5551031", 0).getJSONArray("commentList").size());
    }

    @Test
    public void ownPostIsDeletedAfterConfirmationAndOthersOfferNoDelete() throws Exception {
        BackendServer.register("5551041", "Ivy");
        BackendServer.register("5551042", "Jon");
        BackendServer.befriend("5551041", "5551042");
        // Jon's post is added first, so Ivy's own post is row 0 and Jon's is row 1, whose delete
        // button is hidden.
        BackendServer.addPost("5551042", "theirs", "");
        BackendServer.addPost("5551041", "mine", "");
        openCircle("5551041", 2);

        assertEquals(View.GONE, row(1).findViewById(R.id.delete_circle).getVisibility());
        row(0).findViewById(R.id.delete_circle).performClick();
        confirmDelete();
        // The deletion is checked both in dataList and in the backend's feed.
        waitForPosts(1);
        assertEquals("theirs", circle.dataList.get(0).getContent());
        assertEquals("theirs", backendPost("5551041", 0).getString("content"));
    }
}
