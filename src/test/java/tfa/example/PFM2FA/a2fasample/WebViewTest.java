package tfa.example.PFM2FA.a2fasample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowWebView;

/** The trading platform and client portal web views and their login. */
@RunWith(RobolectricTestRunner.class)
public class WebViewTest extends StandInHarness {

    private static final String PLATFORM = "https://localhost:18080/trade/Mobile/index.html";
    private static final String PORTAL = "http://localhost:18080/portal/login.html";

    /**
     * Registers alice, then stores both login flags before setup(); setup() runs the activity's
     * create, start and resume, so the flags must be in place by then.
     */
    private <T extends Activity> ActivityController<T> open(Class<T> screen, boolean firstTime, boolean deviceAuthentication) throws Exception {
        register("alice", "alice-pass-1", "RK-ALICE-01");
        // commit() writes synchronously, so the values are stored before the activity is built on
        // the next line.
        context.getSharedPreferences("loginDetails", Context.MODE_PRIVATE).edit()
                .putBoolean("FirstTimeLogin", firstTime).putBoolean("LocalAuthenticationEnable", deviceAuthentication).commit();
        return Robolectric.buildActivity(screen).setup();
    }

    /**
     * Depth-first search that returns the first EditText in the view tree, or null if there is
     * none; dialogs built in code give their password box no id to look up.
     */
    private static EditText field(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        // The ViewGroup check sits in the loop condition, so a leaf view that is not an EditText
        // skips the loop and yields null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = field(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Types the password into the password dialog and presses Ok; gives the dialog that follows. */
    private AlertDialog enterPassword(AlertDialog passwordDialog, String password) throws Exception {
        field(passwordDialog.getWindow().getDecorView()).setText(password);
        press(passwordDialog, DialogInterface.BUTTON_POSITIVE);
        return nextDialog(passwordDialog);
    }

    /**
     * Blocks in the harness's waitFor until the screen's WebView has last loaded exactly url, then
     * hands back its shadow for history checks.
     */
    private ShadowWebView loadedPage(Activity screen, String url) throws Exception {
        ShadowWebView web = shadowOf((WebView) screen.findViewById(R.id.webview));
        waitFor(() -> url.equals(web.getLastLoadedUrl()));
        return web;
    }

    /**
     * Calls the screen's WebViewClient.onPageFinished by hand, then returns the last loaded URL.
     * If the client loads nothing in response, the URL loaded before comes back unchanged.
     */
    private String loginPostAfterPageFinished(Activity screen, String url) throws Exception {
        WebView view = screen.findViewById(R.id.webview);
        shadowOf(view).getWebViewClient().onPageFinished(view, url);
        return shadowOf(view).getLastLoadedUrl();
    }

    private String loginPost() throws Exception {
        // The token is read when this method is called, and each GetWebViewLoginToken request
        // replaces it with a new UUID, so the expected string matches only the latest token
        // fetched.
        return "javascript:LoginPost(\"alice\", \"" + service.user("alice").getString("WebToken") + "\");";
    }

    @Test
    public void wrongPasswordShowsInvalidPasswordWhoseOkLeavesTheScreen() throws Exception {
        activity_webView platform = open(activity_webView.class, true, false).get();
        AlertDialog passwordDialog = nextDialog(null);
        // Checks that the password box masks its input: class text plus the password variation.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, field(passwordDialog.getWindow().getDecorView()).getInputType());

        AlertDialog result = enterPassword(passwordDialog, "wrong");

        assertEquals("Invalid Password", ((TextView) result.findViewById(android.R.id.message)).getText().toString());
        press(result, DialogInterface.BUTTON_POSITIVE);
        assertTrue(platform.isFinishing());
    }

    @Test
    public void cancellingThePasswordFinishesEitherWebScreen() throws Exception {
        // FirstTimeLogin is false here, but the password dialog still comes first because device
        // authentication is off.
        activity_webView platform = open(activity_webView.class, false, false).get();
        AlertDialog passwordDialog = nextDialog(null);
        press(passwordDialog, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(platform.isFinishing());

        // Built without open, so it reuses the registration and flags already stored; its dialog
        // is fetched by passing the dialog already handled.
        activity_webView_cp portal = Robolectric.buildActivity(activity_webView_cp.class).setup().get();
        press(nextDialog(passwordDialog), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(portal.isFinishing());
    }

    @Test
    public void firstLoginWithoutDeviceAuthenticationLoadsThePlatformAndLogsIn() throws Exception {
        activity_webView platform = open(activity_webView.class, true, false).get();

        AlertDialog question = enterPassword(nextDialog(null), "alice-pass-1");
        // The negative button declines device authentication, so the page should load without a
        // biometric prompt.
        press(question, DialogInterface.BUTTON_NEGATIVE);

        loadedPage(platform, PLATFORM);
        assertEquals(loginPost(), loginPostAfterPageFinished(platform, PLATFORM));
        // A finished first login clears FirstTimeLogin, while LocalAuthenticationEnable stays
        // false after the refusal.
        assertFalse(context.getSharedPreferences("loginDetails", Context.MODE_PRIVATE).getBoolean("FirstTimeLogin", true));
        assertFalse(context.getSharedPreferences("loginDetails", Context.MODE_PRIVATE).getBoolean("LocalAuthenticationEnable", true));
    }

    @Test
    public void enablingDeviceAuthenticationGoesThroughTheBiometricPrompt() throws Exception {
        activity_webView platform = open(activity_webView.class, true, false).get();

        AlertDialog question = enterPassword(nextDialog(null), "alice-pass-1");
        press(question, DialogInterface.BUTTON_POSITIVE);
        // Accepting stores the choice at once, before any biometric prompt is answered.
        assertTrue(context.getSharedPreferences("loginDetails", Context.MODE_PRIVATE).getBoolean("LocalAuthenticationEnable", false));

        // The platform page only loads once the biometric session succeeds.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        loadedPage(platform, PLATFORM);
    }

    @Test
    public void laterStartsFallBackToTheScreenLockWhoseAnswerDecides() throws Exception {
        KeyguardManager keyguard = context.getSystemService(KeyguardManager.class);
        // A secure keyguard makes the screen-lock fallback available once the biometric prompt
        // fails.
        shadowOf(keyguard).setIsKeyguardSecure(true);
        shadowOf(keyguard).setIsDeviceSecure(true);
        activity_webView platform = open(activity_webView.class, false, true).get();

        // Error 7 is BiometricPrompt's lockout code; idling the main looper delivers the callback,
        // after which the screen starts the lock screen for a result.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(7, "Too many attempts");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent lock = shadowOf(platform).getNextStartedActivityForResult().intent;
        // Feeding RESULT_OK back as the lock screen's answer lets the platform load.
        shadowOf(platform).receiveResult(lock, Activity.RESULT_OK, null);
        loadedPage(platform, PLATFORM);

        // A second instance with the same stored flags, whose lock-screen answer is
        // RESULT_CANCELED; the screen then starts MainActivity instead of loading the page.
        activity_webView refused = Robolectric.buildActivity(activity_webView.class).setup().get();
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(7, "Too many attempts");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        shadowOf(refused).receiveResult(shadowOf(refused).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(MainActivity.class.getName(), shadowOf(refused).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutDeviceAuthenticationAStartAndATimedOutResumeAskForThePassword() throws Exception {
        ActivityController<activity_webView> controller = open(activity_webView.class, false, false);
        AlertDialog passwordDialog = nextDialog(null);
        field(passwordDialog.getWindow().getDecorView()).setText("alice-pass-1");
        press(passwordDialog, DialogInterface.BUTTON_POSITIVE);
        loadedPage(controller.get(), PLATFORM);

        // A timeout of 0 makes any pause count as expired, so the resume on the next line asks for
        // the password again.
        context.getSharedPreferences("loginDetails", Context.MODE_PRIVATE).edit().putInt("TradingViewTimeout", 0).commit();
        controller.pause().resume();

        AlertDialog again = nextDialog(passwordDialog);
        assertTrue(field(again.getWindow().getDecorView()) != null);
    }

    @Test
    public void backToTheStartPageAsksBeforeLeaving() throws Exception {
        activity_webView platform = open(activity_webView.class, true, false).get();
        AlertDialog question = enterPassword(nextDialog(null), "alice-pass-1");
        press(question, DialogInterface.BUTTON_NEGATIVE);
        ShadowWebView web = loadedPage(platform, PLATFORM);
        // Two history entries give the WebView somewhere to go back to, yet back pressed on the
        // platform must still ask before leaving.
        web.pushEntryToHistory(PLATFORM);
        web.pushEntryToHistory("https://localhost:18080/trade/Mobile/orders.html");

        platform.onBackPressed();

        AlertDialog leave = nextDialog(question);
        // goBack is never invoked, so the page history is left untouched while the leave question
        // is open.
        assertEquals(0, web.getGoBackInvocations());
        press(leave, DialogInterface.BUTTON_POSITIVE);
        assertTrue(platform.isFinishing());
    }

    @Test
    public void clientPortalLogsInOnlyOnItsOwnLoginPage() throws Exception {
        activity_webView_cp portal = open(activity_webView_cp.class, true, false).get();

        press(enterPassword(nextDialog(null), "alice-pass-1"), DialogInterface.BUTTON_NEGATIVE);

        loadedPage(portal, PORTAL);
        // A page that is not the portal's login page gets no LoginPost, so the last loaded URL
        // stays PORTAL.
        assertEquals(PORTAL, loginPostAfterPageFinished(portal, "https://elsewhere.invalid/login.html"));
        // Finishing the portal login page itself injects LoginPost with alice's current web token.
        assertEquals(loginPost(), loginPostAfterPageFinished(portal, PORTAL));
    }
}
