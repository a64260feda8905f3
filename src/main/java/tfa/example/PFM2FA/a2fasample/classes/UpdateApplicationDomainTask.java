/*
 * Fetches the application's trading platform domain and caches it in the loginDetails preferences.
 * The stored AppID is posted as an ApplicationId field to the GetApplication URL.
 * TradingPlatformDomain is then read from the named result object and saved under the same key.
 * doInBackground only starts a separate thread and returns at once, so the empty onPostExecute
 * runs before the request ends, and nothing tells the caller when or whether the value was stored.
 */
package tfa.example.PFM2FA.a2fasample.classes;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONObject;

import tfa.example.PFM2FA.a2fasample.R;

public class UpdateApplicationDomainTask extends AsyncTask<Void, Void, Void> {
    private Context context;
    private Runnable updateApplicationDomainJob = new Runnable() {
        @Override
        public void run() {
            // Get login details from shared preferences
            SharedPreferences sharedPreferences = context.getSharedPreferences("loginDetails", Context.MODE_PRIVATE);
            String storedApplicationId = sharedPreferences.getString("AppID", null);
            JSONObject jGroup = new JSONObject();
            try {
                // A null AppID leaves ApplicationId out of the body, since put with null drops the
                // key. The empty catch covers only the checked JSONException.
                jGroup.put("ApplicationId", storedApplicationId);
            } catch (Exception e) {
            }
            updateApplicationDomain(jGroup);
        }
    };

    public UpdateApplicationDomainTask(Context context) {
        this.context = context;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // The plain Thread may keep running after the AsyncTask reports completion.
        Thread thread = new Thread(updateApplicationDomainJob);
        thread.start();
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
    }

    private void updateApplicationDomain(JSONObject jGroup){
        try {
            webServices webServices = new webServices();
            String response = webServices.postRequest(context.getString(R.string.wcf_url) + context.getString(R.string.wcf_GetApplication), jGroup, "");

            //Formatting json response
            JSONObject jsonRootObject = new JSONObject(response);

            JSONObject jsonObject = jsonRootObject.getJSONObject(context.getString(R.string.json_GetApplicationResult_return_title));

            String responseTradingPlatformDomain = jsonObject.getString("TradingPlatformDomain");

            //Assign response value and store in shared preference
            SharedPreferences sharedPreferences = context.getSharedPreferences("loginDetails", Context.MODE_PRIVATE);
            SharedPreferences.Editor shareEditor = sharedPreferences.edit();
            shareEditor.putString("TradingPlatformDomain",responseTradingPlatformDomain);
            // apply updates the in-memory preferences at once and writes them to disk in the
            // background.
            shareEditor.apply();
        } catch(Exception e){
            // On any failure, the previously stored domain is left as it was.
            Log.i("error", "Exception : " + e.toString());
        }
    }

}
