/*
 * Shows a settings screen that loads three on/off options from a web service, lets the user change
 * them, saves them back, and can unbind the account. onCreate starts a fetch task whose
 * onPreExecute seeds the shared map with three entries set to false. Its background step posts the
 * stored login details and overwrites those values from the reply. Its onPostExecute then either
 * closes the screen or builds one row per map entry in sorted key order. Switch listeners write
 * back into the same map, which the save task reads to build its request and to store the local
 * authentication flag. Network calls run in AsyncTask background steps, and dialogs raised from
 * there are posted to the UI thread.
 */
package tfa.example.PFM2FA.a2fasample;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONObject;

import tfa.example.PFM2FA.a2fasample.classes.MyApplication;
import tfa.example.PFM2FA.a2fasample.classes.Setting;
import tfa.example.PFM2FA.a2fasample.classes.webServices;

/**
 * Activity whose settings map is shared by the fetch, the generated rows and the save; the fetch,
 * save and unbind methods are only started from the three AsyncTask subclasses declared inside it.
 */
public class activity_setting extends AppCompatActivity {
    private Toolbar toolbar;
    Context contx;

    private ImageView subscribe_update;
    private TextView tv_unbind;

    /**
     * Map keys whose leading digit sets the row order: sorting gives 1_NOTIF, then 2_ANN, then
     * 3_AUTH.
     */
    String SettingKeys_Notif="1_NOTIF";
    String SettingKeys_Ann="2_ANN";
    String SettingKeys_Auth ="3_AUTH";
    /**
     * Keyed by the three constants above and refilled by the fetch task's onPreExecute. It is read
     * on background threads by the fetch and save, and written on the UI thread by the switch
     * listeners.
     */
    HashMap<String, Setting> map = new HashMap<>();
    /**
     * Set once the server's settings are in the map; only then are rows built that can be saved.
     */
    boolean settingFetched = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Application context used below for preferences, resources and for creating the row
        // views.
        contx = this.getApplicationContext();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        toolbar = findViewById(R.id.toolbar);
        subscribe_update = findViewById(R.id.iv_setting_update);
        tv_unbind = findViewById(R.id.tv_unbind);

        setSupportActionBar(toolbar);
        setToolbar();
        // Only starts the fetch; the rows appear later, when the task's onPostExecute calls
        // setupUI, so the settings list is still empty when onCreate returns.
        setSetting();
        subscribe_update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Save the push notification settings
                updateSetting();
            }
        });
        // On Yes the unbind task runs off the UI thread; No only closes the dialog.
        tv_unbind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ask for confirmation before unbinding the account
                new AlertDialog.Builder(activity_setting.this)
                        .setMessage(R.string.dialog_message_unbind)
                        .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                new unbindAccountTask().execute();
                            }
                        })
                        .setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // do nothing
                            }
                        })
                        .create()
                        .show();

            }
        });
    }

    /**
     * Shows the up arrow; tapping it reaches onSupportNavigateUp, which goes through onBackPressed
     * to MainActivity.
     */
    public void setToolbar() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    /**
     * Called from onPostExecute, which is already on the UI thread, so runOnUiThread runs the body
     * at once. Each call appends new rows to rootContainer, so running it twice would show every
     * setting twice.
     */
    private void setupUI(){
        runOnUiThread(new Runnable(){
            @Override
            public void run(){
                LinearLayout root = (LinearLayout)findViewById(R.id.rootContainer);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(30, 35, 30, 30);
                Object[] sortedKeysArray = map.keySet().toArray();
                // HashMap iteration order is not defined, so the keys are sorted to fix the row
                // order; with the current keys that is notification, announcement, authentication.
                Arrays.sort(sortedKeysArray);
                int i = 0;
                for (Object key : sortedKeysArray) {
                    final Setting setting = map.get(key.toString());
                    String settingId = setting.getId();

                    RelativeLayout rowContainer = new RelativeLayout(contx);
                    rowContainer.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                    // Alternates row colors by position: rows 0 and 2 get alternate_row2 and row 1
                    // gets white.
                    if(i%2 == 0){
                        rowContainer.setBackgroundColor(contx.getResources().getColor(R.color.alternate_row2));
                    } else {
                        rowContainer.setBackgroundColor(contx.getResources().getColor(R.color.white));
                    }

                    // create view for setting label
                    TextView tv = new TextView(contx);
                    RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    labelParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT,RelativeLayout.TRUE);
                    labelParams.setMargins(0, 30, 0, 20);
                    tv.setLayoutParams(labelParams);
                    tv.setTextColor(Color.parseColor("#000000"));
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                    tv.setText(setting.getDescription());
                    tv.setPadding(30, 10, 0, 10);

                    // A row gets a switch only when its type matches SW; all three entries seeded
                    // in onPreExecute are created with SW, and a row of any other type would show
                    // only its label.
                    if(setting.getType() == "SW") {

                        Setting set = map.get(settingId);
                        Boolean isChecked = false;

                        // The value is cast to Boolean; the seed passes a Boolean and the fetch
                        // passes JSON booleans, so both sources fit the cast.
                        if (map.containsKey(settingId)) {
                            isChecked = ((Boolean) set.getValue()).booleanValue();
                        }
                        // create setting toggle
                        Switch sw = new Switch(contx);
                        RelativeLayout.LayoutParams switchParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        switchParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                        switchParams.setMargins(0, 30, 0, 20);
                        sw.setLayoutParams(switchParams);
                        sw.setChecked(isChecked);
                        sw.setPadding(0,20,30,0);

                        // The switch is added before the label, but each is placed by its
                        // RelativeLayout alignment rule, so the order of adding does not move
                        // them.
                        if (root != null) {
                            rowContainer.addView(sw);
                        }


                        // A toggle only changes the in-memory Setting; nothing reaches the server
                        // until the save icon runs the update task. The put stores the same object
                        // again under its own id, so the map keeps one entry per key.
                        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                setting.setValue(isChecked);
                                map.put(setting.getId(), setting);
                            }
                        });
                    }
                    if (root != null){
                        rowContainer.addView(tv);
                        root.addView(rowContainer);
                    }
                    // Adds a one-pixel black divider to root after each row.
                    RelativeLayout.LayoutParams lineParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 1); //1 is height
                    View line = new View(contx);
                    lineParams.addRule(RelativeLayout.BELOW,1);
                    line.setLayoutParams(lineParams);
                    line.setBackgroundColor(getResources().getColor(android.R.color.black));
                    root.addView(line);
                    i++;
                }
            }
        });

    }

    /**
     * Each call reseeds all three entries to false in onPreExecute before fetching, so values from
     * an earlier fetch do not carry over.
     */
    public void setSetting() {
        new getPushNotificationSettingTask().execute();
    }

    /**
     * Sends whatever values the map holds when the save icon is clicked.
     */
    public void updateSetting() {
        new updatePushNotificationSettingTask().execute();
    }

    /**
     * Runs on the fetch task's background thread. It posts ApplicationId, RegisterKey and Username
     * and copies two flags from the reply into the map. The authentication switch takes its value
     * from local preferences, not from the reply.
     */
    public void getPushNotificationSetting() {
        // The keys here come from string resources, while the update and unbind methods use
        // literal key names.
        SharedPreferences loginDetails = contx.getSharedPreferences("loginDetails",Context.MODE_PRIVATE);
        String username = loginDetails.getString(getString(R.string.username),null);
        String applicationId = loginDetails.getString(getString(R.string.AppID),null);
        String registerKey = loginDetails.getString(getString(R.string.registerKey),null);

        String apiString = getString(R.string.wcf_url) + getString(R.string.wcf_GetPushNotificationSetting);
        try {
            JSONObject inputJson = new JSONObject();
            inputJson.put("ApplicationId",applicationId);
            inputJson.put("RegisterKey",registerKey);
            inputJson.put("Username",username);

            webServices ws = new webServices();
            String JsonResponse = ws.postRequest(apiString,inputJson,"");
            JSONObject response = new JSONObject(JsonResponse);
            // The reply is wrapped in an object whose name comes from a string resource, and Code
            // 0 means success. A missing key or a reply that cannot be parsed throws into the
            // catch below, leaving settingFetched false.
            int responseCode = response.getJSONObject(getString(R.string.json_GetPushNotificationSettingResult_return_title)).getInt("Code");

            if(responseCode == 0){
                JSONObject pns= response.getJSONObject(getString(R.string.json_GetPushNotificationSettingResult_return_title)).getJSONObject("PushNotification");
                // Only keys already in the map are overwritten. onPreExecute seeds all three; a
                // failed or error response leaves settingFetched false.
                if(map.containsKey(SettingKeys_Notif)){map.get(SettingKeys_Notif).setValue(pns.getBoolean("HistoryEnable"));}
                if(map.containsKey(SettingKeys_Ann)) {map.get(SettingKeys_Ann).setValue(pns.getBoolean("AnnouncementEnable"));}
                if(map.containsKey(SettingKeys_Auth)) {map.get(SettingKeys_Auth).setValue(loginDetails.getBoolean(getString(R.string.LocalAuthenticationEnable), false));}
                settingFetched = true;

            } else {
                Log.i("tois","Get Settings service returns error.");
            }
        } catch (Exception e){
            Log.i("tois", e.getMessage());
        }
    }

    /**
     * Runs on the save task's background thread. It builds a PushNotification object from the two
     * server-side switches and the stored ids, posts it, and on Code 0 stores the authentication
     * switch locally and opens MainActivity.
     */
    public void updatePushNotificationSetting() {
        SharedPreferences loginDetails = contx.getSharedPreferences("loginDetails",Context.MODE_PRIVATE);
        String username = loginDetails.getString("username",null);
        String applicationId = loginDetails.getString("AppID",null);
        String registerKey = loginDetails.getString("registerKey",null);

        String apiString = getString(R.string.wcf_url) + getString(R.string.wcf_UpdatePushNotificationSetting);
        try {
            JSONObject pushNotificationData = new JSONObject();
            // Only the announcement and history switches go to the server. NewsEnable and
            // PushNEnabled are sent as fixed numbers. Putting null removes a key in JSONObject, so
            // DeviceOS and PushToken are left out of the request.
            pushNotificationData.put("AnnouncementEnable",(Boolean) map.get(SettingKeys_Ann).getValue());
            pushNotificationData.put("AppID",applicationId);
            pushNotificationData.put("DeviceOS",null);
            pushNotificationData.put("HistoryEnable",(Boolean) map.get(SettingKeys_Notif).getValue());
            pushNotificationData.put("NewsEnable",1);
            pushNotificationData.put("PushNEnabled",0);
            pushNotificationData.put("PushToken",null);
            pushNotificationData.put("RegisterKey",registerKey);
            pushNotificationData.put("username",username);

            JSONObject pushNotification = new JSONObject();
            pushNotification.put("PushNotification", pushNotificationData);

            webServices ws = new webServices();
            String JsonResponse = ws.postRequest(apiString,pushNotification,"");
            JSONObject response = new JSONObject(JsonResponse);
            int responseCode = response.getJSONObject(contx.getString(R.string.json_UpdatePushNotificationSettingResult_return_title)).getInt("Code");

            // The authentication flag is stored locally only after the server accepts the request,
            // so a failed save or an exception leaves the stored flag as it was.
            if(responseCode == 0){
                SharedPreferences settings = getSharedPreferences("loginDetails", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean(getString(R.string.LocalAuthenticationEnable),(Boolean) map.get(SettingKeys_Auth).getValue());
                editor.apply();
                // Opens MainActivity from the background thread without finishing this screen.
                Intent i =new Intent(this, MainActivity.class);
                startActivity(i);
            } else {
                String debug = response.getJSONObject(contx.getString(R.string.json_UpdatePushNotificationSettingResult_return_title)).getString("Message");
                Log.i("tois","Update Notification failed: " + debug);
            }
        } catch (Exception e){
            Log.i("tois", e.getMessage());
        }
    }
    /**
     * Runs on the unbind task's background thread. On Code 0 it clears the loginDetails and sp
     * preference files and opens MainActivity. On any other code it shows a dialog whose OK button
     * clears the same two files and opens MainActivity. An exception only logs and leaves both
     * files as they were.
     */
    public void unbindAccount(){
        SharedPreferences loginDetails = contx.getSharedPreferences("loginDetails",Context.MODE_PRIVATE);
        String username = loginDetails.getString("username",null);
        String applicationId = loginDetails.getString("AppID",null);
        String registerKey = loginDetails.getString("registerKey",null);

        String apiString = getString(R.string.wcf_url) + getString(R.string.wcf_UnbindUser);
        try {
            JSONObject inputJson = new JSONObject();
            inputJson.put("ApplicationId",applicationId);
            inputJson.put("RegisterKey",registerKey);
            inputJson.put("Username",username);

            webServices ws = new webServices();
            String JsonResponse = ws.postRequest(apiString,inputJson,"");
            JSONObject response = new JSONObject(JsonResponse);
            // Here the result object's name is the endpoint resource plus Result, while the fetch
            // and save read a separate resource for that name.
            int responseCode = response.getJSONObject(contx.getString(R.string.wcf_UnbindUser) + "Result").getInt("Code");

            if(responseCode == 0){

                SharedPreferences settings = getSharedPreferences("loginDetails", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                // commit writes synchronously, which blocks only this background thread; the save
                // path uses apply instead.
                editor.clear();
                editor.commit();

                // The uuid is kept in the sp file, where registration stores it.
                SharedPreferences uuid = getSharedPreferences("sp",Context.MODE_PRIVATE);
                SharedPreferences.Editor uuidEditor = uuid.edit();
                uuidEditor.clear();
                uuidEditor.commit();

                Intent i =new Intent(this, MainActivity.class);
                startActivity(i);
            } else {
                response.getJSONObject(contx.getString(R.string.wcf_UnbindUser) + "Result").getString("Message");
                // This code runs inside doInBackground, so the dialog has to be built and shown on
                // the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new AlertDialog.Builder(activity_setting.this)
                                .setMessage("Error occur while unbind your account， Please contact system admin for assistance.")
                                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        SharedPreferences settings = getSharedPreferences("loginDetails", Context.MODE_PRIVATE);
                                        SharedPreferences.Editor editor = settings.edit();
                                        editor.clear();
                                        editor.commit();

                                        SharedPreferences uuid = getSharedPreferences("sp",Context.MODE_PRIVATE);
                                        SharedPreferences.Editor uuidEditor = uuid.edit();
                                        uuidEditor.clear();
                                        uuidEditor.commit();
                                        Intent i =new Intent(activity_setting.this, MainActivity.class);
                                        startActivity(i);
                                    }
                                })
                                .create()
                                .show();
                    }
                });

            }
        } catch (Exception e){
            Log.i("tois", e.getMessage());
        }
    }


    /**
     * Seeds the defaults, shows a progress dialog that can be cancelled, fetches in the
     * background, then builds the rows or closes the screen.
     */
    private class getPushNotificationSettingTask extends AsyncTask<Void, Void, Void> {

        ProgressDialog progressDialog;
        @Override
        protected void onPreExecute() { // UI thread

            // Seeding happens on the UI thread before doInBackground starts, so the containsKey
            // checks in the fetch always find all three keys, each starting at false.
            Boolean defaultVal = false;
            map.put(SettingKeys_Notif, new Setting(SettingKeys_Notif, "Order Notification History", "SW",defaultVal));
            map.put(SettingKeys_Ann, new Setting(SettingKeys_Ann, "Announcement Notification", "SW",defaultVal));
            map.put(SettingKeys_Auth, new Setting(SettingKeys_Auth, "Allow Device Authentication", "SW",defaultVal));

            progressDialog = ProgressDialog.show(activity_setting.this, "", getString(R.string.msg_fetching_data));
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // cancel(false) does not interrupt the request, but a cancelled AsyncTask
                    // calls onCancelled instead of onPostExecute, so neither setupUI nor the
                    // failure toast runs.
                    getPushNotificationSettingTask.this.cancel(false);
                }
            });
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Fetch Settings
            getPushNotificationSetting();
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            progressDialog.dismiss();
            // Without the server's values the switches would show defaults that a save would send
            // over the real settings, so the screen closes instead.
            if (!settingFetched) {
                Toast.makeText(contx, R.string.msg_fetch_setting_failed, Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            setupUI();
        }
    }

    /**
     * Wraps the save. On success, navigation happens inside updatePushNotificationSetting, and
     * this task only closes the progress dialog.
     */
    private class updatePushNotificationSettingTask extends AsyncTask<Void, Void, Void> {

        ProgressDialog progressDialog;
        @Override
        protected void onPreExecute() { // UI thread

            progressDialog = ProgressDialog.show(activity_setting.this, "", getString(R.string.msg_saving_data));
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling does not stop the request: on Code 0 the flag is still stored and
                    // MainActivity still opens, but onPostExecute is skipped.
                    updatePushNotificationSettingTask.this.cancel(false);
                }
            });
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Save Settings
            updatePushNotificationSetting();
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            progressDialog.dismiss();
        }
    }
    /**
     * Wraps the unbind request with a progress dialog; the preference clearing and navigation
     * happen inside unbindAccount, not in these callbacks.
     */
    private class unbindAccountTask extends AsyncTask<Void, Void, Void> {

        ProgressDialog progressDialog;
        @Override
        protected void onPreExecute() { // UI thread

            progressDialog = ProgressDialog.show(activity_setting.this, "", getString(R.string.msg_processing_data));
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // As with the other tasks, the request still completes after cancel, so the
                    // preferences can still be cleared.
                    unbindAccountTask.this.cancel(false);
                }
            });
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Unbind account
            unbindAccount();
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            progressDialog.dismiss();
        }
    }

    /**
     * Makes the toolbar's up arrow behave like the Back key.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * super finishes this activity, and then MainActivity is started. CLEAR_TOP closes the
     * activities above an existing MainActivity in the task rather than stacking a second copy on
     * top of them.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
    /**
     * Paired with onPause so that MyApplication is told of each resume and pause of this screen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        MyApplication.activityResumed();
    }
    @Override
    protected void onPause() {
        super.onPause();
        MyApplication.activityPaused();
    }
}
