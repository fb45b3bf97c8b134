/*
 * Checks that a custom message from the system account shows on the main conversation list as an
 * article entry and opens HelperActivity. That screen's card links each article to WebActivity
 * with its url. The system account is logged in on a second IM core inside the test and sends to
 * the app user's IM id, so the path from delivery to web page runs in one process.
 */
package com.tellator.buyplus.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.mobileim.YWAPI;
import com.alibaba.mobileim.YWIMCore;
import com.alibaba.mobileim.YWLoginParam;
import com.alibaba.mobileim.contact.YWContactFactory;
import com.alibaba.mobileim.conversation.YWCustomMessageBody;
import com.alibaba.mobileim.conversation.YWMessageChannel;
import com.tellator.buyplus.AppTestBase;
import com.tellator.buyplus.R;
import com.tellator.buyplus.bean.Session;
import com.tellator.buyplus.fragment.ConversionFragment;
import com.tellator.buyplus.utils.LoginSampleHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class HelperActivityTest extends AppTestBase {

    /**
     * Runs whatever is still queued on the main looper after each test, so tasks posted during the
     * test run before it ends.
     */
    @After
    public void settle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void helperArticleShowsOnTheListAndOpensItsPages() throws Exception {
        loginRegistered("5560201", "Ann");
        // A second core, logged in as the system account, sends the article.
        YWIMCore helper = YWAPI.createIMCore(ConversionFragment.SYSTEM_ACCOUNT, LoginSampleHelper.APP_KEY);
        helper.getLoginService().login(YWLoginParam.createLoginParam(ConversionFragment.SYSTEM_ACCOUNT, "helper"), null);
        final MainActivity main = start(MainActivity.class, null);
        YWCustomMessageBody body = new YWCustomMessageBody();
        // The body lists two articles, each with a title, an icon and a url, against which the
        // list row and the card are checked.
        body.setContent("{\"msgtype\":10,\"data\":["
                + "{\"title\":\"Spring sale\",\"icon\":\"\",\"url\":\"http://127.0.0.1/sale\"},"
                + "{\"title\":\"New shops\",\"icon\":\"\",\"url\":\"http://127.0.0.1/shops\"}]}");
        helper.getConversationService().getConversationCreater()
                .createConversationIfNotExist(YWContactFactory.createAPPContact(
                        Session.getInstance(null).getUser().getAliUserid(), LoginSampleHelper.APP_KEY))
                .getMessageSender().sendMessage(YWMessageChannel.createCustomMessage(body), 10L, null);

        // The row's subject shows the article label in brackets; the wait polls child 0 because
        // rows exist only once laid out.
        final ListView conversations = (ListView) main.findViewById(R.id.conversation_list);
        final String article = "[" + main.getString(R.string.article_text) + "]";
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View row = conversations.getChildAt(0);
                return row != null && article.equals(((TextView) row.findViewById(R.id.subject)).getText().toString());
            }
        });
        // The row view is passed along with position 0 so the click handler gets a real view.
        conversations.performItemClick(conversations.getChildAt(0), 0, 0);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(HelperActivity.class.getName(), open.getComponent().getClassName());

        HelperActivity chat = start(HelperActivity.class, open);
        final ListView messages = (ListView) chat.findViewById(R.id.chat_list);
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Two rows once loaded, and the article card is the second.
                return messages.getChildCount() == 2;
            }
        });
        View card = messages.getChildAt(1);
        assertEquals("Spring sale", ((TextView) card.findViewById(R.id.tw_txt1)).getText().toString());
        // The card's first block opens the first article's url and articleItem1 opens the
        // second's, each passed as web_url.
        card.findViewById(R.id.tw_layout1).performClick();
        Intent page = shadowOf(chat).getNextStartedActivity();
        assertEquals("http://127.0.0.1/sale", page.getStringExtra("web_url"));
        card.findViewById(R.id.articleItem1).performClick();
        assertEquals("http://127.0.0.1/shops", shadowOf(chat).getNextStartedActivity().getStringExtra("web_url"));

        WebActivity web = start(WebActivity.class, page);
        // WebActivity loads the url it was given, checked through the shadow WebView.
        assertEquals("http://127.0.0.1/sale", shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
    }
}
