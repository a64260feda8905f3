package tfa.example.PFM2FA.a2fasample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        assertNotNull(login("ServiceHost"));
        assertEquals(FirebaseInstanceId.getInstance().getToken(), login("FirebaseToken"));
        assertTrue(context.getSharedPreferences("loginDetails", 0).getBoolean("FirstTimeLogin", false));
        assertEquals(FirebaseInstanceId.getInstance().getToken(), service.user("alice").getString("PushToken"));
        assertTrue(service.user("alice").getBoolean("bound"));
    }
}
