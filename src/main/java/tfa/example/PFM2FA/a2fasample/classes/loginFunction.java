/*
 * Sends a login request. The four credential fields are wrapped as a MobileAppUser object with
 * Username, Password, RegisterKey and RandomNo, posted as UTF-8 JSON to the given URL, and the
 * response body is returned as one String. Unlike webServices.postRequest, it builds the wrapper
 * itself from a login.loginCredential. Any IOException from the connection goes straight to the
 * caller once the connection is closed.
 */
package tfa.example.PFM2FA.a2fasample.classes;

import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class loginFunction {

    private final String res = "Log Result ";

    public String request(String urls, login.loginCredential loginCredentials) throws IOException {
        String response = "";
        URL url = null;
        HttpURLConnection conn = null;
        String jsonPara = "";

        Log.i(res, "Http request ");

        JSONObject jsonObj = new JSONObject();
        JSONObject jCridential = new JSONObject();

        try {
            // A null credential field is omitted from the inner object, since put with null
            // removes the key.
            jCridential.put("Username", loginCredentials.username);
            jCridential.put("Password", loginCredentials.password);
            jCridential.put("RegisterKey",loginCredentials.registerKey);
            jCridential.put("RandomNo", loginCredentials.randomNumber);

            // The body is {"MobileAppUser":{...}}.
            jsonObj.put("MobileAppUser", jCridential);
            jsonPara = jsonObj.toString().trim();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        url = new URL(urls);
        conn = (HttpURLConnection) url.openConnection();

        try {

            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setDoOutput(true);
            conn.setDoInput(true);

            DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
            wr.write(jsonPara.getBytes("UTF-8"));

            wr.flush();
            wr.close();

            // For an HTTP error status, getInputStream throws IOException, so the caller sees an
            // exception instead of the error body.
            BufferedReader rd = new BufferedReader( new InputStreamReader(conn.getInputStream()));

            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = rd.readLine()) != null)
            {
                // Each line ends in '\r', so a body of "a\nb" comes back as "a\rb\r".
                sb.append(line).append('\r');
            }
            response = sb.toString();

            Log.i("STATUS", String.valueOf(conn.getResponseCode()));

        } finally {
            // Disconnect runs on both the success path and the exception path.
            conn.disconnect();
        }
        return response;
    }
}
