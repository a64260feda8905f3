/*
 * Looks up the application id for the stored user and caches it under AppID in loginDetails, the
 * key that the announcement and domain tasks read. The username and registerKey are posted as a
 * flat JSON object to the GetApplicationIdByUsername URL. The id is read as a String directly
 * under the root key named by a resource, not from a nested object. doInBackground only starts a
 * thread and returns, so completion is not signalled, and readers of AppID see the old value until
 * the write happens.
 */
package tfa.example.PFM2FA.a2fasample.classes;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONObject;

import tfa.example.PFM2FA.a2fasample.R;

public class UpdateApplicationIdTask extends AsyncTask<Void, Void, Void> {
    private Context context;
    private Runnable updateApplicationIdJob = new Runnable() {
        @Override
        public void run() {
            // Get login details from shared preferences
            SharedPreferences sharedPreferences = context.getSharedPreferences("loginDetails", Context.MODE_PRIVATE);
            String storedUsername = sharedPreferences.getString("username", null);
            String storedRegisterKey = sharedPreferences.getString("registerKey", null);
            JSONObject jGroup = new JSONObject();
            try {
                jGroup.put("Username", storedUsername);
                jGroup.put("RegisterKey", storedRegisterKey);
            } catch (Exception e) {
            }
            // The request is sent even when either value is null; those keys are then simply
            // absent from the body.
            updateApplicationId(jGroup);
        }
    };

    public UpdateApplicationIdTask(Context context) {
        this.context = context;
    }

    @Override
    protected Void doInBackground(Void... params) {
        Thread thread = new Thread(updateApplicationIdJob);
        thread.start();
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
    }

    private void updateApplicationId(JSONObject jGroup){
        try {
            webServices webServices = new webServices();
            String response = webServices.postRequest(context.getString(R.string.wcf_url) + context.getString(R.string.wcf_GetApplicationIdByUsername), jGroup, "");

            //Formatting json response
            JSONObject jsonRootObject = new JSONObject(response);

            // getString coerces a non-string value, such as a number, to its text, so a numeric id
            // is still stored as a String.
            String responseApplicationId = jsonRootObject.getString(context.getString(R.string.json_GetApplicationIdByUsernameResult_return_title));

            //Assign response value and store in shared preference
            SharedPreferences sharedPreferences = context.getSharedPreferences("loginDetails", Context.MODE_PRIVATE);
            SharedPreferences.Editor shareEditor = sharedPreferences.edit();
            shareEditor.putString("AppID",responseApplicationId);
            shareEditor.apply();
        } catch(Exception e){
            // On failure, AppID keeps its previous value.
            Log.i("error", "Exception : " + e.toString());
        }
    }

}
