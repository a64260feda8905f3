/*
 * Exercises the app's helper classes directly rather than through screens. It covers a login post
 * with an encrypted password, the presession key exchange, the POST and GET wrappers, the
 * preference helper and the registration screen's backup request.
 */
package tfa.example.PFM2FA.a2fasample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.backup.BackupManager;

import com.sunnic.e2ee.client.SncE2EEClient;

import java.io.IOException;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBackupManager;

import tfa.example.PFM2FA.a2fasample.classes.e2ee;
import tfa.example.PFM2FA.a2fasample.classes.e2eeFunction;
import tfa.example.PFM2FA.a2fasample.classes.login;
import tfa.example.PFM2FA.a2fasample.classes.loginFunction;
import tfa.example.PFM2FA.a2fasample.classes.sharedPreferences;
import tfa.example.PFM2FA.a2fasample.classes.webServices;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest extends StandInHarness {

    /**
     * Joins the base service address with one method's path, both taken from string resources.
     */
    private String url(int method) {
        return context.getString(R.string.wcf_url) + context.getString(method);
    }

    @Test
    public void loginFunctionPostsTheCredentialsAndReturnsTheRawReply() throws Exception {
        e2ee session = new e2eeFunction().presession(context);
        // The username holds a non-ASCII letter, a space and brackets, and the seeded user is
        // renamed to the same text, so the reply checked below depends on that name reaching the
        // service in a form it matches.
        service.user("bob").put("username", "bób [2]");
        login.loginCredential credential = new login().new loginCredential();
        credential.username = "bób [2]";
        // The password is encrypted with this presession's public key and random number, and the
        // same random number travels in the credential.
        credential.password = new SncE2EEClient().encryptPIN1(session.PublicKey, session.RandomNumber, "bob-pass-2");
        credential.registerKey = "RK-BOB-02";
        credential.randomNumber = session.RandomNumber;

        String reply = new loginFunction().request(url(R.string.wcf_Login), credential);

        // The raw reply comes back as read, trailing carriage return included, and it still parses
        // as JSON.
        assertTrue(reply.endsWith("\r"));
        JSONObject result = new JSONObject(reply).getJSONObject("LoginResult");
        assertEquals(0, result.getInt("ResultCode"));
        assertEquals("1002", result.getString("AppID"));
    }

    @Test
    public void presessionGivesAFreshKeyAndNumberEachTime() {
        e2ee first = new e2eeFunction().presession(context);
        e2ee second = new e2eeFunction().presession(context);

        assertNotNull(first.PublicKey);
        assertNotNull(first.SessionID);
        assertFalse(first.PublicKey.equals(second.PublicKey));
        assertFalse(first.RandomNumber.equals(second.RandomNumber));
    }

    @Test
    public void postRequestThrowsWhenThePostFails() throws Exception {
        // A working post returns the reply body as text that parses as JSON.
        String reply = new webServices().postRequest(url(R.string.wcf_GetNewsHeadline), new JSONObject().put("CategoryId", 2), "");
        assertEquals(0, new JSONObject(reply).getJSONObject("GetNewsHeadlineResult").getInt("Code"));

        // Both failing targets must make postRequest throw IOException rather than return a body;
        // reaching fail means it returned.
        for (String failing : new String[] {"http://localhost:1/none", url(R.string.wcf_Presession) + "/none"}) {
            try {
                new webServices().postRequest(failing, new JSONObject().put("CategoryId", 1), "X");
                fail(failing);
            } catch (IOException expected) {
            }
        }
    }

    @Test
    public void getRequestJoinsTheReplyLines() throws Exception {
        // The GET path embeds the register key and the username; the reply's lines are joined into
        // one string that must parse as JSON.
        String reply = new webServices().getRequest(context.getString(R.string.wcf_url) + "EntryKey/RK-BOB-02/device/bob");
        assertEquals(1, new JSONObject(reply).getJSONObject("GetEntryKeyResult").getInt("Code"));
    }

    @Test
    public void sharedPreferencesHelperReadsNullTextForAMissingKey() {
        // A missing key reads back as the text NULL, not a Java null, so callers compare against
        // that string.
        assertEquals("NULL", sharedPreferences.getDefaults("uuid", context));
        sharedPreferences.setDefaults("uuid", "device-1", context);
        assertEquals("device-1", sharedPreferences.getDefaults("uuid", context));
    }

    @Test
    public void requestBackupMarksTheDataChanged() {
        activity_register activity = Robolectric.buildActivity(activity_register.class).setup().get();

        activity.requestBackup();

        // ShadowBackupManager records dataChanged calls, so isDataChanged shows that requestBackup
        // reached BackupManager.
        ShadowBackupManager backup = Shadow.extract(new BackupManager(context));
        assertTrue(backup.isDataChanged());
    }
}
