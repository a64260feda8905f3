package tfa.example.PFM2FA.a2fasample;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import standin.WebServiceStandIn;

/**
 * Starts the stand-in web service around each test, and runs the main looper while the app's
 * background work goes on.
 */
public abstract class StandInHarness {

    protected WebServiceStandIn service;
    protected Context context;

    @Before
    public void startService() throws Exception {
        service = new WebServiceStandIn().start();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopService() {
        service.stop();
    }

    /** Runs the main looper until the condition holds, for at most 15 s. */
    protected void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        assertTrue("condition not met in time", condition.call());
    }

    /** Fills in activity_register's form and taps Sign in. */
    protected activity_register signIn(String username, String password, String registerKey) {
        activity_register activity = Robolectric.buildActivity(activity_register.class).setup().get();
        ((EditText) activity.findViewById(R.id.editText_username)).setText(username);
        ((EditText) activity.findViewById(R.id.editText_password)).setText(password);
        ((EditText) activity.findViewById(R.id.editText_registerKey)).setText(registerKey);
        activity.findViewById(R.id.btnSignIn).performClick();
        return activity;
    }

    /** Registers the device as a seeded user through the registration screen. */
    protected void register(String username, String password, String registerKey) throws Exception {
        activity_register activity = signIn(username, password, registerKey);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertTrue(next.getComponent().getClassName().endsWith("MainActivity"));
    }

    protected String login(String key) {
        return context.getSharedPreferences("loginDetails", 0).getString(key, null);
    }
}
