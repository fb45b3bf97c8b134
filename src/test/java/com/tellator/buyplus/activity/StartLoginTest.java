/*
 * Robolectric tests of starting the app and logging in by phone. They cover where launch and login
 * lead with no session, with a new phone, with a registered phone and with a saved session, and
 * how LoginActivity refuses bad input and fills in a chosen country. BackendServer.register makes
 * a phone known with a nickname before login. launch and login return the intent of the next
 * screen, which the tests compare by class name.
 */
package com.tellator.buyplus.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.tellator.buyplus.AppTestBase;
import com.tellator.buyplus.R;
import com.tellator.buyplus.bean.CountryInfo;
import com.tellator.buyplus.bean.Session;
import com.tellator.buyplus.server.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class StartLoginTest extends AppTestBase {

    @Test
    public void launcherWithoutSessionOpensLogin() throws Exception {
        assertEquals(LoginActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void newUserLogsInToHeadIconAndRegisteredUserToMain() throws Exception {
        // 5550001 is never registered, so its login leads to UPloadHeadIconActivity. 5550002 is
        // registered as Ann and goes straight to MainActivity with Ann in the session.
        assertEquals(UPloadHeadIconActivity.class.getName(), login("5550001").getComponent().getClassName());
        BackendServer.register("5550002", "Ann");
        assertEquals(MainActivity.class.getName(), login("5550002").getComponent().getClassName());
        assertEquals("Ann", Session.getInstance(null).getUser().getNickName());
    }

    @Test
    public void secondStartLogsInBySavedSession() throws Exception {
        BackendServer.register("5550003", "Bo");
        login("5550003");
        // There is no newProcess between login and launch, so the second start must skip the login
        // screen by using the saved session.
        assertEquals(MainActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void wrongCodeAndEmptyPhoneAreRefused() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // A country is set first, so the refusal checked below comes from the empty phone field.
        activity.setCountry(country());
        activity.findViewById(R.id.et_resend_button).performClick();
        assertEquals(activity.getString(R.string.please_mobile_phone_number), ShadowToast.getTextOfLatestToast());

        ((EditText) activity.findViewById(R.id.et_login_phonenum)).setText("5550004");
        ((EditText) activity.findViewById(R.id.et_reg_code)).setText("000000-wrong");
        // 000000-wrong must be rejected: after a second of idling, the activity neither finishes
        // nor starts another screen.
        activity.findViewById(R.id.login_button).performClick();
        idleFor(1000);
        assertTrue(!activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void countryPickerShowsServerCountriesAndSetsTheChosenOne() throws Exception {
        final LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        activity.findViewById(R.id.country_text).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        final ListView list = (ListView) popup.getContentView().findViewById(R.id.lv_cars_type);
        // The list fills after the popup opens, so the test waits until more than one country is
        // present before it takes position 1.
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getCount() > 1;
            }
        });
        CountryInfo second = (CountryInfo) list.getAdapter().getItem(1);
        list.performItemClick(null, 1, 1);
        // The country field shows name, a space and code; the country below would read China +86.
        // Choosing an entry also closes the popup.
        assertEquals(second.getName() + " " + second.getCode(),
                ((TextView) activity.findViewById(R.id.country_text)).getText().toString());
        assertTrue(!popup.isShowing());
    }

    /**
     * Builds a fixed country (id 1, China, +86) for tests that need one without the server list.
     */
    private CountryInfo country() {
        CountryInfo info = new CountryInfo();
        info.setId("1");
        info.setName("China");
        info.setCode("+86");
        return info;
    }
}
