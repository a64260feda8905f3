package tfa.example.PFM2FA.a2fasample.classes;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class webServices {

    private final String res = "Log Result ";

    /**
     * send names a wrapper key. When send is empty, payload must be a JSONObject, or an empty
     * string to post an empty object.
     */
    public String postRequest(String urls, Object payload, String send) throws IOException {

        String jsonPara = "";

        JSONObject jsonObj = new JSONObject();


        try
        {
            Log.i(res, "jsonPara First >>>>>" + payload);
            // With a non-empty send, the body becomes {send: payload}.
            if (!send.equals(""))
            {
                jsonObj.put(send, payload);

            }
            else if (!payload.equals(""))
            {
                // payload must be a JSONObject here; any other type throws ClassCastException out
                // of this method.
                jsonObj =(JSONObject)payload;
            }
            jsonPara = jsonObj.toString().trim();

        } catch (JSONException e) {
            e.printStackTrace();
        }

        URL url = new URL(urls);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();

        try {
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setDoOutput(true);
            conn.setDoInput(true);

            DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
            wr.write(jsonPara.getBytes("UTF-8"));
            wr.flush();
            wr.close();

            BufferedReader rd = new BufferedReader( new InputStreamReader(conn.getInputStream()));

            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = rd.readLine()) != null)
            {
                sb.append(line).append('\r');
            }
            // Each line of the reply ends in a carriage return.
            return sb.toString();

        } catch (Exception e){
            Log.i("txxx", e.getMessage());
            // A failed post, including an HTTP error status, reaches the caller as an exception.
            throw e;
        }
        finally {
            conn.disconnect();
        }
    }

    /**
     * Plain GET. Lines are joined with no separator, and I/O errors propagate to the caller.
     */
    public String getRequest(String urls) throws IOException {

        StringBuilder result = new StringBuilder();
        URL url = new URL(urls);
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        try {
            BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            String inputLine;
            while ((inputLine = reader.readLine()) != null) {
                result.append(inputLine);
                Log.i(res, "inputLine  " + inputLine);
            }
        } finally {
            urlConnection.disconnect();
        }
        return  result.toString();
    }
}
