/*
 * Marks one announcement as read on the server in the background and reports success as a Boolean
 * to one listener on the UI thread. The constructor fixes the announcement id. The background step
 * adds username, AppID and registerKey from the loginDetails preferences, posts all four as a flat
 * JSON object to the InsertAnnouncementReadStatus URL, and checks Code in the named result object.
 * Only Code 0 gives true. A non-zero Code logs the server's Message and gives false, and any
 * exception, such as a network failure or a missing field, also gives false.
 */
package tfa.example.PFM2FA.a2fasample.classes;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONObject;

import tfa.example.PFM2FA.a2fasample.R;

public class InsertAnnouncementReadStatusTask extends AsyncTask<Void, Void, Boolean> {

    private Context contx;
    private String announcementId;
    /**
     * Written on the background thread; the listener receives the value returned from
     * doInBackground, not this field.
     */
    private Boolean insertResult;
    private InsertAnnouncementReadStatusTask.OnInsertAnnouncementReadStatusTaskExecutionFinished _task_finished_event;

    public InsertAnnouncementReadStatusTask(Context contx, String announcementId) {
        this.contx = contx;
        this.announcementId = announcementId;
    }

    public interface OnInsertAnnouncementReadStatusTaskExecutionFinished{
        void OnInsertAnnouncementReadStatusTaskFinishedEvent(Boolean Result);
    }

    /**
     * Null is ignored so an earlier listener stays. Without a listener, onPostExecute drops the
     * result.
     */
    public void setOnInsertAnnouncementReadStatusTaskFinishedEvent(InsertAnnouncementReadStatusTask.OnInsertAnnouncementReadStatusTaskExecutionFinished task_finished_event) {
        if(task_finished_event != null) {
            this._task_finished_event = task_finished_event;
        }
    }


    @Override
    protected Boolean doInBackground(Void... params) {
        insertResult = insertAnnouncementReadStatus();
        return insertResult;
    }

    @Override
    protected void onPostExecute(Boolean b) {
        super.onPostExecute(b);
        if(_task_finished_event != null) {
            _task_finished_event.OnInsertAnnouncementReadStatusTaskFinishedEvent(b);
        }
    }

    private Boolean insertAnnouncementReadStatus(){
        // Get login shared preferences
        SharedPreferences sharedPreferences = contx.getSharedPreferences("loginDetails", Context.MODE_PRIVATE);
        String storedUsername = sharedPreferences.getString("username", null);
        String storedApplicationId = sharedPreferences.getString("AppID", null);
        String storedRegisterKey = sharedPreferences.getString("registerKey", null);
        String url = contx.getString(R.string.wcf_url) + contx.getString(R.string.wcf_InsertAnnouncementReadStatus);
        try {
            JSONObject jGroup = new JSONObject();
            jGroup.put("Username", storedUsername);
            jGroup.put("ApplicationId", storedApplicationId);
            jGroup.put("RegisterKey", storedRegisterKey);
            jGroup.put("AnnouncementId", announcementId);
            webServices webServices = new webServices();
            String response = webServices.postRequest(url, jGroup, "");
            JSONObject jsonRootObject = new JSONObject(response);
            JSONObject jsonObject = jsonRootObject.getJSONObject(contx.getString(R.string.json_InsertAnnouncementReadStatusResult_return_title));
            // Example: a result object with Code 3 and Message "x" logs x and returns false. Code
            // 0 returns true without reading Message.
            if(jsonObject.getInt("Code") == 0) {
                return true;
            }
            else {
                Log.i("tois","InsertAnnouncementReadStatus service failed. Error: " + jsonObject.getString("Message"));
                return false;
            }
        } catch(Exception e){
            Log.i("tois", e.getMessage());
        }
        // Reached only when something in the try throws.
        return false;
    }
}
