/*
 * Robolectric tests for the Me and Shop tabs of the main screen. tab starts MainActivity, clicks a
 * tab button and idles the main looper. loadedUrl starts the web activity from a captured intent
 * and reports the URL its WebView last loaded. Expected URLs are built from ShopFragment.url, a
 * path and the current session token, so the checks follow whatever base and token the session
 * holds.
 */
package com.tellator.buyplus.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.tellator.buyplus.AppTestBase;
import com.tellator.buyplus.R;
import com.tellator.buyplus.activity.MainActivity;
import com.tellator.buyplus.activity.NotitleWebActivity;
import com.tellator.buyplus.bean.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyFragmentTest extends AppTestBase {

    /** The main screen after a login, on the tab with the given button. */
    public static MainActivity tab(Intent main, int tabId) {
        MainActivity activity = start(MainActivity.class, main);
        click(activity, tabId);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Turns a start intent into the URL the started page actually loaded, so intents are checked
     * by their effect rather than their extras.
     */
    private static String loadedUrl(Intent web) {
        NotitleWebActivity page = start(NotitleWebActivity.class, web);
        return shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl();
    }

    @Test
    public void meTabShowsUserAndRowOpensItsShopPageWithToken() throws Exception {
        loginRegistered("5551101", "Cara");
        MainActivity main = tab(new Intent(), R.id.tab_me);
        assertEquals("Cara", ((TextView) main.findViewById(R.id.name)).getText().toString());

        click(main, R.id.my_account);
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(ShopFragment.url + "/user/toWallet?token=" + Session.getInstance(null).getToKen(),
                loadedUrl(web));
    }

    @Test
    public void shopTabLoadsShopWithTokenAndOpensLinksInWebActivity() throws Exception {
        loginRegistered("5551102", "Dora");
        MainActivity main = tab(new Intent(), R.id.tab_shop);
        WebView shop = (WebView) main.findViewById(R.id.web_view);
        assertEquals(ShopFragment.url + "/goods/toShop?token=" + Session.getInstance(null).getToKen(),
                shadowOf(shop).getLastLoadedUrl());
        // the token and the native bridge go only to the shop's https page, which reads no local files
        assertTrue(shadowOf(shop).getLastLoadedUrl().startsWith("https://"));
        assertFalse(shop.getSettings().getAllowFileAccess());

        String link = ShopFragment.url + "/goods/detail?id=7";
        // Calls the shop's WebViewClient directly with a shop link; the same link must come back
        // as the URL loaded by the web activity it starts.
        shadowOf(shop).getWebViewClient().shouldOverrideUrlLoading(shop, link);
        assertEquals(link, loadedUrl(shadowOf(main).getNextStartedActivity()));
    }
}
