package tfa.example.PFM2FA.a2fasample;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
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
        return context.getSharedPreferences("loginDetails", Context.MODE_PRIVATE).getString(key, null);
    }

    /** What a pull does: the spinner shows and the layout's refresh listener runs. */
    protected void startRefresh(SwipeRefreshLayout layout) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    protected void pullToRefresh(SwipeRefreshLayout layout) throws Exception {
        startRefresh(layout);
        waitFor(() -> !layout.isRefreshing());
    }

    protected interface Step {
        void run() throws Exception;
    }

    /**
     * Runs the step while the service holds back its replies to the method, and cancels the
     * progress dialog that the step opened once the step's request has come in.
     */
    protected void cancelLoading(String method, Step step) throws Exception {
        service.hold(method);
        try {
            step.run();
            assertTrue("no " + method + " request came in", service.awaitHeldRequest());
            ShadowDialog.getLatestDialog().cancel();
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            service.release();
        }
    }

    protected static int rows(RecyclerView list) {
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    /** Hands a data payload to the push service as the push service host does. */
    protected FirebasePushNotificationService push(String... keysAndValues) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        FirebasePushNotificationService pushService = Robolectric.buildService(FirebasePushNotificationService.class).create().get();
        pushService.onMessageReceived(new RemoteMessage(data));
        shadowOf(Looper.getMainLooper()).idle();
        return pushService;
    }

    /** Waits for a shown AlertDialog other than the one given. */
    protected AlertDialog nextDialog(AlertDialog after) throws Exception {
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog() != after
                && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    protected void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
