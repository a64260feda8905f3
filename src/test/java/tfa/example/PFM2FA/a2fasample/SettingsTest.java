/*
 * Tests of activity_setting after alice registers. The screen fetches her settings from the
 * service and builds rows of switches into rootContainer. The update icon saves the switches, and
 * unbind asks for confirmation before the device is cleared. openSettings leaves the opened screen
 * in the settings field, which assertMainActivityStarted reads.
 */
package tfa.example.PFM2FA.a2fasample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import tfa.example.PFM2FA.a2fasample.classes.sharedPreferences;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends StandInHarness {

    private activity_setting settings;

    private LinearLayout openSettings() throws Exception {
        // A known ANDROID_ID lets the tests check the stored "uuid" default.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        register("alice", "alice-pass-1", "RK-ALICE-01");
        // Local authentication is on, so all three switches start checked.
        context.getSharedPreferences("loginDetails", Context.MODE_PRIVATE).edit().putBoolean("LocalAuthenticationEnable", true).commit();
        settings = Robolectric.buildActivity(activity_setting.class).setup().get();
        LinearLayout root = settings.findViewById(R.id.rootContainer);
        // Six children are built once the fetch finishes; the switch rows sit at indexes 0, 2 and
        // 4.
        waitFor(() -> root.getChildCount() == 6);
        return root;
    }

    private void assertMainActivityStarted() throws Exception {
        // peek leaves the intent queued; get then takes it for the check.
        waitFor(() -> shadowOf(settings).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void switchesShowTheSettingsAndTheUpdateIconSavesThem() throws Exception {
        LinearLayout root = openSettings();
        String[] labels = {"Order Notification History", "Announcement Notification", "Allow Device Authentication"};
        Switch[] switches = new Switch[3];
        for (int i = 0; i < 3; i++) {
            // Each row holds its switch at child 0 and its label at child 1.
            ViewGroup row = (ViewGroup) root.getChildAt(2 * i);
            switches[i] = (Switch) row.getChildAt(0);
            assertEquals(labels[i], ((TextView) row.getChildAt(1)).getText().toString());
            assertTrue(labels[i], switches[i].isChecked());
        }

        // Turning off the first and third switches shows that history goes to the service while
        // device authentication is stored only locally.
        switches[0].setChecked(false);
        switches[2].setChecked(false);
        settings.findViewById(R.id.iv_setting_update).performClick();

        assertMainActivityStarted();
        assertFalse(service.user("alice").getBoolean("HistoryEnable"));
        assertTrue(service.user("alice").getBoolean("AnnouncementEnable"));
        // The default true means a false here proves it was written.
        assertFalse(context.getSharedPreferences("loginDetails", Context.MODE_PRIVATE).getBoolean("LocalAuthenticationEnable", true));
    }

    @Test
    public void failedFetchClosesTheScreenSoNoDefaultsCanBeSaved() throws Exception {
        register("alice", "alice-pass-1", "RK-ALICE-01");
        // With the service stopped before the screen opens, the settings fetch fails.
        service.stop();

        settings = Robolectric.buildActivity(activity_setting.class).setup().get();

        waitFor(() -> settings.isFinishing());
        assertEquals(settings.getString(R.string.msg_fetch_setting_failed), ShadowToast.getTextOfLatestToast());
        // No rows are built, so nothing is left that could be saved.
        assertEquals(0, ((LinearLayout) settings.findViewById(R.id.rootContainer)).getChildCount());
    }

    @Test
    public void confirmedUnbindClearsTheDeviceAndTheServiceForgetsIt() throws Exception {
        openSettings();
        // After registration the stored uuid equals the ANDROID_ID set in openSettings.
        assertEquals("device-1", sharedPreferences.getDefaults("uuid", context));

        settings.findViewById(R.id.tv_unbind).performClick();
        // The first dialog is the confirmation; OK sends the unbind.
        press(nextDialog(null), DialogInterface.BUTTON_POSITIVE);

        assertMainActivityStarted();
        assertEquals(null, login("registerKey"));
        // The cleared uuid is the string "NULL", not a missing value.
        assertEquals("NULL", sharedPreferences.getDefaults("uuid", context));
        assertFalse(service.user("alice").getBoolean("bound"));
        // With no registerKey left, MainActivity sends the user on to activity_register from
        // create() alone.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        assertEquals(activity_register.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refusedUnbindShowsTheErrorWhoseOkClearsTheDevice() throws Exception {
        openSettings();
        // The service now refuses the unbind.
        service.user("alice").put("bound", false);

        settings.findViewById(R.id.tv_unbind).performClick();
        AlertDialog confirm = nextDialog(null);
        press(confirm, DialogInterface.BUTTON_POSITIVE);
        // Waits for a dialog other than the confirmation, which is the error.
        AlertDialog error = nextDialog(confirm);
        // Nothing is cleared or started until the error's OK is pressed.
        assertEquals(null, shadowOf(settings).peekNextStartedActivity());
        assertEquals("RK-ALICE-01", login("registerKey"));

        // OK on the error clears the device just as a successful unbind does.
        press(error, DialogInterface.BUTTON_POSITIVE);
        assertMainActivityStarted();
        assertEquals(null, login("registerKey"));
        assertEquals("NULL", sharedPreferences.getDefaults("uuid", context));
    }
}
