/*
 * Robolectric tests of the settings screen: logging out, the update check and the about entry. The
 * settings helper logs in a registered user, opens the me tab and follows the my_setting click
 * into SettingActivity.
 */
package com.tellator.buyplus.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.tellator.buyplus.AppTestBase;
import com.tellator.buyplus.R;
import com.tellator.buyplus.fragment.MyFragmentTest;
import com.tellator.buyplus.ui.AccountItemView;
import com.tencent.bugly.beta.Beta;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest extends AppTestBase {

    private SettingActivity settings(String phone, String nick) throws Exception {
        loginRegistered(phone, nick);
        MainActivity main = MyFragmentTest.tab(new Intent(), R.id.tab_me);
        click(main, R.id.my_setting);
        return start(SettingActivity.class, shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void logoutReachesLoginAndNextStartDoesNotLogIn() throws Exception {
        final SettingActivity settings = settings("5551121", "Gus");
        click(settings, R.id.logut_button);
        // The screen may finish only after the logout work runs, so the test waits for isFinishing
        // before it reads the started intent.
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return settings.isFinishing();
            }
        });
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // The flags must be exactly NEW_TASK plus CLEAR_TASK and nothing else, so the login screen
        // replaces the whole back stack.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());

        // After a simulated restart, launch must land on LoginActivity again, which shows that
        // logout dropped the saved session.
        newProcess();
        assertEquals(LoginActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void updateCheckAndAboutShowVersion() throws Exception {
        SettingActivity settings = settings("5551122", "Hal");
        click(settings, R.id.check_appupdate);
        // The toast must carry Beta.NO_UPGRADE's text when the check finds nothing newer.
        assertEquals(Beta.NO_UPGRADE, ShadowToast.getTextOfLatestToast());
        click(settings, R.id.about_us);
        AboutusActivity about = start(AboutusActivity.class, shadowOf(settings).getNextStartedActivity());
        // the manifest's versionName
        assertEquals("1.0", ((AccountItemView) about.findViewById(R.id.version_code)).getRightText());
    }
}
