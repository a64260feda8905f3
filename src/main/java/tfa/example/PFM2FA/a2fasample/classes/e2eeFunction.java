/*
 * Runs a presession call: posts an empty JSON object to the Presession URL and copies PublicKey,
 * RandomNumber and SessionID from E2EEPresessionResult into a new e2ee. Errors are logged rather
 * than thrown, so callers always get an object back and must check its fields for null.
 */
package tfa.example.PFM2FA.a2fasample.classes;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

import tfa.example.PFM2FA.a2fasample.R;

public class e2eeFunction {

    public e2ee presession(Context context) {
        e2ee e2ee = new e2ee();
        String apprUrl = context.getString(R.string.wcf_url) + context.getString(R.string.wcf_Presession);
        webServices webServices = new webServices();
        try {
            //Obtain response from web service
            String response = webServices.postRequest(apprUrl, "", "");

            JSONObject jsonRootObject = new JSONObject(response);
            JSONObject jsonObject = jsonRootObject.getJSONObject("E2EEPresessionResult");
            e2ee.PublicKey = jsonObject.getString("PublicKey");
            e2ee.RandomNumber = jsonObject.getString("RandomNumber");
            e2ee.SessionID = jsonObject.getString("SessionID");
            Log.i("result  :", "eData index 0 >>>>  : received");

        } catch (Exception ex) {
            Log.i("Error Result:", ex.toString());
        }
        // After a partial failure, fields read before the error stay set. For example, if
        // RandomNumber is missing, PublicKey is filled while RandomNumber and SessionID stay null.
        return e2ee;
    }
}
