/*
 * Robolectric tests of the one-time-password screen, activity_otp. Each test first registers alice
 * through the harness's sign-in flow, then opens the screen with an optional "from" extra. Shown
 * codes are checked against an independent TOTP computed from the entry key. The otp field keeps
 * the last opened screen so that the @After method can back out of it before the next test runs.
 * The tests cover the countdown and progress bar, push-token refresh, the failure and no-network
 * dialogs, and the notification route.
 */
package tfa.example.PFM2FA.a2fasample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.iid.FirebaseInstanceId;

import org.apache.commons.codec.binary.Base32;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class OtpTest extends StandInHarness {

    /**
     * Set only by open(). JUnit makes a new instance for each test, so this stays null in tests
     * that build their own controller, and the teardown then skips them.
     */
    private activity_otp otp;

    @After
    public void stopCountdown() throws Exception {
        if (otp != null) {
            otp.onBackPressed();
            // Sleeps just over a second, then drains the main looper, so any callback the
            // countdown queued runs here rather than inside the next test.
            Thread.sleep(1100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private activity_otp open(String from) {
        Intent intent = new Intent(context, activity_otp.class);
        // A null value leaves the extra out, which exercises the screen's default path, as when it
        // is reopened.
        if (from != null) {
            intent.putExtra("from", from);
        }
        // setup() takes the activity through create, start and resume; keeping it in otp lets the
        // teardown close it.
        otp = Robolectric.buildActivity(activity_otp.class, intent).setup().get();
        return otp;
    }

    /** RFC 6238 with HMAC-SHA1, 30 s steps and 6 digits, shown as "123 456". */
    private static String totp(String base32Key, long millis) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(new Base32().decode(base32Key), "HmacSHA1"));
        // The counter is the number of whole 30 s steps, written as 8 bytes in ByteBuffer's
        // default big-endian order. For example, 59999 ms gives step 1 and 60000 ms gives step 2.
        byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(millis / 30000).array());
        // The low 4 bits of the last byte give an offset from 0 to 15. With the 20-byte SHA-1
        // output, o + 3 is at most 18, so the reads stay in range.
        int o = h[h.length - 1] & 0xf;
        // Masking the top byte with 0x7f keeps the 31-bit value non-negative before the modulo
        // 1000000.
        int code = ((h[o] & 0x7f) << 24 | (h[o + 1] & 0xff) << 16 | (h[o + 2] & 0xff) << 8 | (h[o + 3] & 0xff)) % 1000000;
        // Zero padding keeps six digits: code 4821 becomes "004821" and is then shown as "004
        // 821".
        String digits = String.format("%06d", code);
        return digits.substring(0, 3) + " " + digits.substring(3);
    }

    private void assertShowsCodeOf(String key) throws Exception {
        TextView code = otp.findViewById(R.id.textViewOTP);
        waitFor(() -> code.getText().length() > 0);
        // The code was rendered before now is read, so a step boundary may fall between them; that
        // is why the previous step's code is accepted as well.
        long now = System.currentTimeMillis();
        String shown = code.getText().toString();
        assertTrue(shown, shown.equals(totp(key, now)) || shown.equals(totp(key, now - 30000)));
    }

    @Test
    public void activationFetchesTheEntryKeyAndShowsItsCodeWithTheCountdown() throws Exception {
        register("alice", "alice-pass-1", "RK-ALICE-01");
        open("ACTIVATE");

        // "ACTIVATE" makes the screen fetch the entry key from the service; the test waits until
        // it is stored under "entryKey" in loginDetails.
        waitFor(() -> login("entryKey") != null);
        String key = service.user("alice").getString("EntryKey");
        assertEquals(key, login("entryKey"));
        assertShowsCodeOf(key);

        TextView timer = otp.findViewById(R.id.textViewTimer);
        waitFor(() -> timer.getText().length() > 0);
        String first = timer.getText().toString();
        // The timer shows whole seconds, which must fall within one 30 s step.
        int seconds = Integer.parseInt(first);
        assertTrue(seconds >= 1 && seconds <= 30);
        // A change in the text proves the countdown is running; the progress bar must then be
        // below full.
        waitFor(() -> !timer.getText().toString().equals(first));
        int progress = ((ProgressBar) otp.findViewById(R.id.progressBarCircle)).getProgress();
        assertTrue(progress >= 0 && progress < 100);
    }

    @Test
    public void reopeningShowsTheStoredCodeAndRefreshesTokenAndApplicationId() throws Exception {
        register("alice", "alice-pass-1", "RK-ALICE-01");
        String token = FirebaseInstanceId.getInstance().getToken();
        // The service and the prefs both hold "old-token" and AppID is removed, so the screen must
        // send the current token and restore the AppID that registration stores.
        service.user("alice").put("PushToken", "old-token");
        context.getSharedPreferences("loginDetails", Context.MODE_PRIVATE).edit()
                .putString("entryKey", "JBSWY3DPEHPK3PXP").putString("FirebaseToken", "old-token").remove("AppID").commit();

        // Without "from", the screen uses the stored key instead of fetching one.
        open(null);

        assertShowsCodeOf("JBSWY3DPEHPK3PXP");
        waitFor(() -> token.equals(login("FirebaseToken")) && "1004".equals(login("AppID")));
        assertEquals(token, service.user("alice").getString("PushToken"));
    }

    @Test
    public void unchangedTokenIsNotSentAgain() throws Exception {
        register("alice", "alice-pass-1", "RK-ALICE-01");
        // Prefs keep the FirebaseToken written at registration, so the token looks unchanged. Any
        // send would overwrite "kept" on the service.
        service.user("alice").put("PushToken", "kept");
        context.getSharedPreferences("loginDetails", Context.MODE_PRIVATE).edit().putString("entryKey", "JBSWY3DPEHPK3PXP").commit();

        open(null);
        // There is no event to wait for here, so a fixed pause gives a stray update time to
        // arrive.
        Thread.sleep(500);

        assertEquals("kept", service.user("alice").getString("PushToken"));
    }

    @Test
    public void failedEntryKeyFetchShowsTheMessageWhileTheCountdownGoesOn() throws Exception {
        register("alice", "alice-pass-1", "RK-ALICE-01");
        // Points ServiceHost at a port with nothing listening, so the entry-key request fails.
        context.getSharedPreferences("loginDetails", Context.MODE_PRIVATE).edit().putString("ServiceHost", "http://localhost:1/").commit();

        open("ACTIVATE");

        AlertDialog dialog = nextDialog(null);
        assertEquals(otp.getString(R.string.msg_unable_register_OTP), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        TextView timer = otp.findViewById(R.id.textViewTimer);
        waitFor(() -> timer.getText().length() > 0);
        String first = timer.getText().toString();
        // The countdown keeps advancing while the code text stays empty, because no key was
        // stored.
        waitFor(() -> !timer.getText().toString().equals(first));
        assertEquals("", ((TextView) otp.findViewById(R.id.textViewOTP)).getText().toString());
    }

    @Test
    public void leavingTheScreenOtherwiseThanBackEndsTheCountdown() throws Exception {
        register("alice", "alice-pass-1", "RK-ALICE-01");
        context.getSharedPreferences("loginDetails", Context.MODE_PRIVATE).edit().putString("entryKey", "JBSWY3DPEHPK3PXP").commit();
        // Snapshot of the threads alive before the screen exists, so only threads started
        // afterwards are inspected.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ActivityController<activity_otp> screen = Robolectric.buildActivity(activity_otp.class).setup();

        // Tears the activity down through the lifecycle, without the back press used elsewhere.
        screen.pause().stop().destroy();
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idle();

        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            // Threads from the snapshot get an empty frame array. Any newer thread still running
            // code of activity_otp or its nested classes (names starting with it) fails the test.
            for (StackTraceElement frame : before.contains(thread.getKey()) ? new StackTraceElement[0] : thread.getValue()) {
                assertFalse(frame.getClassName(), frame.getClassName().startsWith(activity_otp.class.getName()));
            }
        }
    }

    @Test
    public void rejectedUserGetsTheDialogWhoseOkGoesHome() throws Exception {
        register("alice", "alice-pass-1", "RK-ALICE-01");
        // With "bound" false, the service refuses the entry-key request.
        service.user("alice").put("bound", false);

        open("ACTIVATE");

        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(otp.getString(R.string.msg_unable_register_OTP), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // OK on the dialog starts MainActivity, and no entry key is stored.
        assertEquals(MainActivity.class.getName(), shadowOf(otp).getNextStartedActivity().getComponent().getClassName());
        assertEquals(null, login("entryKey"));
    }

    @Test
    public void noNetworkShowsTheNoInternetDialog() throws Exception {
        register("alice", "alice-pass-1", "RK-ALICE-01");
        // A null active network makes the device look offline.
        shadowOf((ConnectivityManager) context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);

        open("ACTIVATE");

        // There is no wait here: the dialog is expected to be showing already once setup()
        // returns.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(otp.getString(R.string.no_internet_message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // After a short pause the entry key must still be absent, so no fetch took place.
        Thread.sleep(300);
        assertEquals(null, login("entryKey"));
    }

    @Test
    public void notificationOpensTheHistory() throws Exception {
        register("alice", "alice-pass-1", "RK-ALICE-01");

        open("NOTIFICATION");

        // "NOTIFICATION" sends the screen straight on to activity_history.
        Intent next = shadowOf(otp).getNextStartedActivity();
        assertEquals(activity_history.class.getName(), next.getComponent().getClassName());
    }
}
