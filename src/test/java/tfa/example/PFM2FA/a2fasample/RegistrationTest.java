/*
 * Tests of signing in on activity_register against the harness service with the seeded user alice.
 * register() fills the form, taps Sign in and waits for MainActivity; the tests then read back
 * loginDetails and the service's record for the user. Other tests cover a rejected password, the
 * errors for empty fields and the policy link.
 */
package tfa.example.PFM2FA.a2fasample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest extends StandInHarness {

    @Test
    public void seededUserRegistersAndLandsOnMainActivity() throws Exception {
        register("alice", "alice-pass-1", "RK-ALICE-01");

        assertEquals("RK-ALICE-01", login("registerKey"));
        assertEquals("alice", login("username"));
        assertEquals("1004", login("AppID"));
        assertEquals("PFM2FA SG", login("AppName"));
        assertEquals("localhost:18080/trade/mobile", login("TradingPlatformDomain"));
        assertEquals("EntryKey/", login("ServiceNamePath"));
        // Only presence is checked for ServiceHost.
        assertNotNull(login("ServiceHost"));
        assertEquals(FirebaseInstanceId.getInstance().getToken(), login("FirebaseToken"));
        // The default is false, so true proves that registration wrote the flag.
        assertTrue(context.getSharedPreferences("loginDetails", Context.MODE_PRIVATE).getBoolean("FirstTimeLogin", false));
        // The same token is stored locally and sent to the service, and the user is marked as
        // bound.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), service.user("alice").getString("PushToken"));
        assertTrue(service.user("alice").getBoolean("bound"));
    }

    @Test
    public void usernameWithBracketsAndAccentsIsSentAsTyped() throws Exception {
        // Renames the seeded record, so sign-in matches only if brackets and accents reach the
        // service unchanged.
        service.user("alice").put("username", "alïce [1]");

        register("alïce [1]", "alice-pass-1", "RK-ALICE-01");

        assertTrue(service.user("alïce [1]").getBoolean("bound"));
    }

    @Test
    public void wrongPasswordShowsTheToastAndGivesTheFormBack() throws Exception {
        // signIn() does not wait, so the fields are already disabled while the request is in
        // flight.
        activity_register activity = signIn("alice", "wrong", "RK-ALICE-01");
        EditText username = activity.findViewById(R.id.editText_username);
        assertFalse(username.isEnabled());

        waitFor(() -> ShadowToast.shownToastCount() > 0);
        // The toast uses a custom layout, so its text is read from R.id.textView.
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.textView);
        assertTrue(toast.getText().toString().startsWith("Registration failed"));
        assertTrue(username.isEnabled());
        assertTrue(activity.findViewById(R.id.btnSignIn).isEnabled());
        // A failed sign-in stores no key, leaves the user unbound and starts no screen.
        assertEquals(null, login("registerKey"));
        assertFalse(service.user("alice").optBoolean("bound"));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void emptyFieldsShowErrorsAndTheDoneKeyDoesWhatTheButtonDoes() {
        activity_register activity = Robolectric.buildActivity(activity_register.class).setup().get();
        EditText registerKey = activity.findViewById(R.id.editText_registerKey);

        // DONE on the last field runs the same checks as the Sign in button.
        registerKey.onEditorAction(EditorInfo.IME_ACTION_DONE);

        assertEquals("Please insert username", String.valueOf(((EditText) activity.findViewById(R.id.editText_username)).getError()));
        assertEquals("Please insert password", String.valueOf(((EditText) activity.findViewById(R.id.editText_password)).getError()));
        assertEquals("Please insert register key", String.valueOf(registerKey.getError()));
        // The button stays enabled because validation stopped before any request.
        assertTrue(activity.findViewById(R.id.btnSignIn).isEnabled());
    }

    @Test
    public void policyLinkOpensThePolicyPage() {
        activity_register activity = Robolectric.buildActivity(activity_register.class).setup().get();

        // openPolicy is the click handler and ignores its view, so null is enough here.
        activity.openPolicy(null);

        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(activity.getString(R.string.policy_url)), view.getData());
    }
}
