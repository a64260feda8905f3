/*
 * Registers the device's current Firebase push token with the server, but only when it differs
 * from the token last saved. The job reads username, registerKey and the saved FirebaseToken from
 * loginDetails, then gets the current token. It posts username, RegisterKey, PushToken and
 * DeviceOS ANDROID to the insUpdPushN URL. When the Boolean under the named result key is true,
 * the token is saved as FirebaseToken so later runs skip the call. doInBackground only starts a
 * thread and returns, and every error is swallowed without logging.
 */
package tfa.example.PFM2FA.a2fasample.classes;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONObject;

import tfa.example.PFM2FA.a2fasample.R;

public class UpdatePushNotificationTokenTask extends AsyncTask<Void, Void, Void> {
    private Context context;
    private Runnable updatePushNotificationTokenJob = new Runnable() {
        @Override
        public void run() {
            // Get login details from shared preferences
            SharedPreferences sharedPreferences = context.getSharedPreferences("loginDetails", Context.MODE_PRIVATE);
            String storedUsername = sharedPreferences.getString("username", null);
            String storedRegisterKey = sharedPreferences.getString("registerKey", null);
            String storedFirebaseToken = sharedPreferences.getString("FirebaseToken", null);
            String currentFirebaseToken = FirebaseInstanceId.getInstance().getToken();
            JSONObject jGroup = new JSONObject();
            try {
                // This body uses the lowercase key username, unlike the Username key in the other
                // tasks' bodies.
                jGroup.put("username", storedUsername);
                jGroup.put("RegisterKey", storedRegisterKey);
                jGroup.put("PushToken", currentFirebaseToken);
                jGroup.put("DeviceOS", "ANDROID");
            } catch (Exception e) {
            }
            // Cases: saved null and current null sends nothing; saved null and current "B" sends;
            // saved "A" and current "A" sends nothing; saved "A" and current "B" sends. Saved "A"
            // and current null also sends, with PushToken left out because put with null drops the
            // key.
            if (storedFirebaseToken == null) {
                if (currentFirebaseToken != null) {
                    updatePushNotificationToken(jGroup);
                }
            } else {
                if (!storedFirebaseToken.equals(currentFirebaseToken)) {
                    updatePushNotificationToken(jGroup);
                }
            }
        }
    };

    public UpdatePushNotificationTokenTask(Context context) {
        this.context = context;
    }

    @Override
    protected Void doInBackground(Void... params) {
        Thread thread = new Thread(updatePushNotificationTokenJob);
        thread.start();
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
    }

    private void updatePushNotificationToken(JSONObject jGroup){
        try {
            webServices webServices = new webServices();
            String response = webServices.postRequest(context.getString(R.string.wcf_url) + context.getString(R.string.wcf_insUpdPushN), jGroup, "");

            //Formatting json response
            JSONObject jsonRootObject = new JSONObject(response);

            InsertUpdatePushNotificationResult insertUpdatePushNotificationResult = new InsertUpdatePushNotificationResult();
            insertUpdatePushNotificationResult.setResult(jsonRootObject.getBoolean(context.getString(R.string.json_insUpdPushN_return_title)));
            // A false result leaves FirebaseToken unchanged, so the next run tries the same update
            // again.
            if (insertUpdatePushNotificationResult.isResult()) {
                //Assign response value and store in shared preference
                SharedPreferences sharedPreferences = context.getSharedPreferences("loginDetails", Context.MODE_PRIVATE);
                SharedPreferences.Editor shareEditor = sharedPreferences.edit();
                // The saved value comes from a fresh getToken call, not from the PushToken that
                // was sent in the body.
                shareEditor.putString("FirebaseToken", FirebaseInstanceId.getInstance().getToken());
                shareEditor.apply();
            }
        } catch(Exception e){
        }
    }
}
