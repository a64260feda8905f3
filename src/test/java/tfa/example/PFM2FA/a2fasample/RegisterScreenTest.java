/*
 * Launch checks of activity_register without any web service running. A fresh install keeps the
 * form open and starts nothing, while a registerKey already stored in loginDetails sends the user
 * on to MainActivity and closes the form.
 */
package tfa.example.PFM2FA.a2fasample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RegisterScreenTest {

    @Test
    public void freshInstallShowsTheForm() {
        // setup() runs create, start and resume, so any redirect made at launch would already have
        // happened.
        ActivityController<activity_register> controller = Robolectric.buildActivity(activity_register.class).setup();
        activity_register activity = controller.get();

        assertFalse(activity.isFinishing());
        assertTrue(activity.findViewById(R.id.editText_username).isShown());
        assertTrue(activity.findViewById(R.id.btnSignIn).isEnabled());
        // The progress bar stays hidden until a request starts.
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void registeredDeviceGoesStraightToMainActivity() {
        Context context = RuntimeEnvironment.getApplication();
        // Only the registerKey is stored; that alone decides the redirect.
        context.getSharedPreferences("loginDetails", Context.MODE_PRIVATE).edit().putString("registerKey", "RK-1").commit();

        activity_register activity = Robolectric.buildActivity(activity_register.class).setup().get();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The form finishes itself after the redirect, so Back will not return to it.
        assertTrue(activity.isFinishing());
    }
}
