/*
 * Asks the server, off the UI thread, for an integer code about unread announcements and hands
 * that code to a single listener on the UI thread. The background step reads username, AppID and
 * registerKey from the loginDetails preferences. It posts them as a flat JSON object to the
 * HasUnreadAnnouncement URL and reads the integer Code from the result object named by a string
 * resource. Any failure along the way is logged and becomes 0, so a caller cannot tell it apart
 * from a server Code of 0.
 */
package tfa.example.PFM2FA.a2fasample.classes;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONObject;

import tfa.example.PFM2FA.a2fasample.R;

public class CheckHasUnreadAnnouncementTask extends AsyncTask<Void, Void, Integer> {
    private Context context;
    private OnTaskExecutionFinished _task_finished_event;
    /**
     * Holds the last code, written on the background thread; onPostExecute uses the returned
     * value, not this field.
     */
    private int code;

    public CheckHasUnreadAnnouncementTask(Context context) {
        this.context = context;
    }

    public interface OnTaskExecutionFinished{
        void OnTaskFinishedEvent(Integer result);
    }

    /**
     * A null listener is ignored and keeps any earlier one. If no listener is set when the task
     * finishes, the result is dropped.
     */
    public void setOnTaskFinishedEvent(OnTaskExecutionFinished task_finished_event) {
        if(task_finished_event != null) {
            this._task_finished_event = task_finished_event;
        }
    }


    @Override
    protected Integer doInBackground(Void... params) {
        code = checkHasUnreadAnnouncement();
        return code;
    }

    @Override
    protected void onPostExecute(Integer i) {
        super.onPostExecute(i);
        if(_task_finished_event != null) {
            _task_finished_event.OnTaskFinishedEvent(i);
        }
    }

    private int checkHasUnreadAnnouncement(){
        // Get login details from shared preferences
        SharedPreferences sharedPreferences = context.getSharedPreferences("loginDetails", Context.MODE_PRIVATE);
        // Missing keys come back as null, and org.json's put with a null value leaves that key out
        // of the posted body.
        String storedUsername = sharedPreferences.getString("username", null);
        String storedApplicationId = sharedPreferences.getString("AppID", null);
        String storedRegisterKey = sharedPreferences.getString("registerKey", null);
        //Call HasUnreadAnnouncement web service
            JSONObject jGroup = new JSONObject();
            try {
                jGroup.put("Username", storedUsername);
                jGroup.put("RegisterKey", storedRegisterKey);
                jGroup.put("ApplicationId", storedApplicationId);
                webServices webServices = new webServices();
                String response = webServices.postRequest(context.getString(R.string.wcf_url) + context.getString(R.string.wcf_HasUnreadAnnouncement), jGroup, "");
                JSONObject jsonRootObject = new JSONObject(response);
                JSONObject jsonObject = jsonRootObject.getJSONObject(context.getString(R.string.json_HasUnreadAnnouncementResult_return_title));
                // getInt throws if Code is absent or not numeric, which lands in the catch and
                // yields 0.
                code = jsonObject.getInt("Code");
                return code;
            } catch (Exception e) {
                Log.i("error", "Exception : " + e.getMessage());
            }
        return 0;
    }
}
