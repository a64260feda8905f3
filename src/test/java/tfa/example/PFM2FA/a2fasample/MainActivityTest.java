/*
 * Checks the home screen. Each button must start its own screen, and the one-time password screen
 * gets from=ACTIVATE only while no entryKey is stored. A resume must refresh the stored trading
 * domain and show or hide the unread mark, and an unregistered device must be sent to registration
 * while the home screen finishes.
 */
package tfa.example.PFM2FA.a2fasample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends StandInHarness {

    @Test
    public void eachButtonOpensItsScreen() throws Exception {
        register("alice", "alice-pass-1", "RK-ALICE-01");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        int[] buttons = {R.id.btn_otp, R.id.btn_history, R.id.btn_news, R.id.btn_announcement,
                R.id.btn_setting, R.id.btn_tradingPlatform, R.id.btn_clientPortal};
        Class<?>[] screens = {activity_otp.class, activity_history.class, activity_news.class, activity_announcement.class,
                activity_setting.class, activity_webView.class, activity_webView_cp.class};

        // The two arrays are index-aligned: the i-th button must start the i-th screen, and index
        // 0 is the one-time password button.
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            Intent started = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            if (i == 0) {
                assertEquals("ACTIVATE", started.getStringExtra("from"));
            }
        }

        // Storing an entryKey after creation is enough; the next tap reads it and sends no from
        // extra.
        context.getSharedPreferences("loginDetails", Context.MODE_PRIVATE).edit().putString("entryKey", "JBSWY3DPEHPK3PXP").commit();
        main.findViewById(R.id.btn_otp).performClick();
        assertEquals(null, shadowOf(main).getNextStartedActivity().getStringExtra("from"));
    }

    @Test
    public void refreshesTheDomainAndMarksUnreadAnnouncements() throws Exception {
        register("alice", "alice-pass-1", "RK-ALICE-01");
        // A stale domain is stored first so the later check shows the resume task replaced it.
        context.getSharedPreferences("loginDetails", Context.MODE_PRIVATE).edit().putString("TradingPlatformDomain", "stale").commit();

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        View unread = controller.get().findViewById(R.id.tv_unread);

        waitFor(() -> unread.getVisibility() == View.VISIBLE);
        waitFor(() -> "localhost:18080/trade/mobile".equals(login("TradingPlatformDomain")));

        // Marking both seeded announcements read on the service and then cycling pause and resume
        // must re-run the unread check and hide the mark.
        service.user("alice").put("Read", new JSONObject().put("ANN-1", true).put("ANN-2", true));
        controller.pause().resume();
        waitFor(() -> unread.getVisibility() == View.GONE);
    }

    @Test
    public void unregisteredDeviceGoesBackToRegistration() {
        // Only create is run, since onCreate returns before setting a layout when no registerKey
        // is stored.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();

        assertTrue(main.isFinishing());
        assertEquals(activity_register.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
