/*
 * Fetches news categories from a web service, shows each as a row with a switch, saves each
 * switch's state locally, and uploads the chosen category ids when the update image is tapped.
 * onCreate starts GetNewsCategoryAsyncTask, whose background step calls getNewsCategory and whose
 * onPostExecute builds one row per category. Each switch writes its state to the
 * "newsSubscription" preferences under "Category" plus its id. Tapping the update image runs
 * updateUserSubscriptionTask, which reads those saved states and the login details, posts them,
 * and opens activity_news when the service reports success. That preferences file is what links
 * the rows to the upload.
 */
package tfa.example.PFM2FA.a2fasample;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import tfa.example.PFM2FA.a2fasample.classes.MyApplication;
import tfa.example.PFM2FA.a2fasample.classes.NewsCategory;
import tfa.example.PFM2FA.a2fasample.classes.webServices;

public class activity_subscribe extends AppCompatActivity {
    /**
     * Application context, used for preferences, resources and as the context of every view built
     * in code.
     */
    Context contx;
    private Toolbar toolbar;
    /**
     * Tapping this image uploads the currently saved subscription choices.
     */
    private ImageView subscribe_update;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        contx = getApplicationContext();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscribe);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        subscribe_update = (ImageView) findViewById(R.id.iv_subscribe_update);
        setSupportActionBar(toolbar);
        setToolbar();

        // Only starts the fetch; the rows appear later, when the task finishes.
        setSubscriptionData();

        subscribe_update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends what is saved in preferences, not what the views show. If it is tapped
                // before the rows load, the states saved on an earlier visit are sent.
                subscribeNews();
            }
        });
    }

    /**
     * Shows the up arrow, whose press reaches onSupportNavigateUp.
     */
    public void setToolbar(){
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    public void setSubscriptionData() {
        GetNewsCategoryAsyncTask getNewsCategoryAsyncTask = new GetNewsCategoryAsyncTask();
        getNewsCategoryAsyncTask.execute();
    }

    public void subscribeNews(){
        updateUserSubscriptionTask task = new updateUserSubscriptionTask();
        task.execute();
    }

    /**
     * Makes a blocking network call on the calling thread, so it is only called from a background
     * task. It returns one NewsCategory per element of the "NewsCategories" array when the result
     * object's "Code" is 0. An empty array gives an empty list, not null. A nonzero code, a
     * network error or malformed JSON gives null.
     */
    public List getNewsCategory(){
        String final_url = "";
        List list;
        final_url = this.getString(R.string.wcf_url) + this.getString(R.string.wcf_GetNewsCategory);
        try{
            // The request is posted with empty strings for both other arguments.
            String jsonResult = new webServices().postRequest(final_url,"","");
            JSONObject obj = new JSONObject(jsonResult);
            // The reply wraps everything in one object under the configured title key, holding
            // "Code" and either "NewsCategories" or "Message".
            if (obj.getJSONObject(this.getString(R.string.json_GetNewsCategoryResult_return_title)).getInt("Code")==0)
            {
                JSONArray jsonItem_Item=obj.getJSONObject(this.getString(R.string.json_GetNewsCategoryResult_return_title)).getJSONArray("NewsCategories");
                list = new ArrayList();
                for (int i=0; i<jsonItem_Item.length(); i++)
                {
                    JSONObject temp_item=jsonItem_Item.getJSONObject(i);
                    NewsCategory newsCategory = new NewsCategory();
                    newsCategory.setCategoryId(temp_item.getInt("CategoryId"));
                    newsCategory.setName(temp_item.getString("Name"));
                    list.add(newsCategory);
                }
            }
            else
            {
                Log.i("tois", "GetNewsCategory service failed. Error: " + obj.getJSONObject(this.getString(R.string.json_GetNewsCategoryResult_return_title)).getString("Message"));
                return null;
            }
            return list;

        } catch (Exception e1) {
            Log.i("tois", e1.getMessage());
            return null;
        }
    }

    /**
     * Blocking network call, run from updateUserSubscriptionTask. Username, AppID and registerKey
     * come from "loginDetails" and are null when they were never stored.
     */
    public void updateUserSubscription(){
        SharedPreferences loginPreferences = contx.getSharedPreferences("loginDetails", MODE_PRIVATE);
        String username = loginPreferences.getString("username", null);
        String appId = loginPreferences.getString("AppID", null);
        String final_url = "";
        String registerKey = loginPreferences.getString("registerKey", null);
        SharedPreferences currentInstallationPref = contx.getSharedPreferences("newsSubscription", MODE_PRIVATE);
        List finalSelection = new ArrayList();
        // Each switch is saved under "Category" plus its category id, so the ids switched on are
        // read back from those keys. For example, Category1 true, Category2 false and Category3
        // true give "1,3" (in no fixed order).
        for (Map.Entry<String, ?> category_state : currentInstallationPref.getAll().entrySet()) {
            if (category_state.getKey().startsWith("Category") && Boolean.TRUE.equals(category_state.getValue())) {
                finalSelection.add(category_state.getKey().substring("Category".length()));
            }
        }
        // With nothing switched on, the list is empty and CategoryIds is sent as an empty string.
        String categoryId_string = TextUtils.join(",", finalSelection);

        final_url = this.getString(R.string.wcf_url) + this.getString(R.string.wcf_SubscribeNewsCategory);
        try{
            JSONObject json = new JSONObject();
            json.put("Username", username);
            json.put("ApplicationId", appId);
            json.put("RegisterKey", registerKey);
            json.put("CategoryIds", categoryId_string);

            String jsonResult = new webServices().postRequest(final_url, json,"");
            JSONObject obj = new JSONObject(jsonResult);
            // Code 0 means the subscription was saved. Only then does the app move on to the news
            // screen.
            if (obj.getJSONObject(contx.getString(R.string.json_SubscribeNewsCategoryResult_return_title)).getInt("Code")==0)
            {
                Intent intent = new Intent(this, activity_news.class);
                startActivity(intent);
            } else {
                Log.i("tois", "SubscribeNewsCategory service failed. Error: " + obj.getJSONObject(contx.getString(R.string.json_SubscribeNewsCategoryResult_return_title)).getString("Message"));
            }

        } catch (Exception e1) {
            // Failures are only logged. The user stays on this screen with no message shown.
            Log.i("tois", e1.getMessage());
        }
    }

    @Override
    public boolean onSupportNavigateUp(){
        // The toolbar's up arrow behaves exactly like the back key.
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes this activity, then activity_news is opened. CLEAR_TOP
        // brings an existing activity_news in the task to the front and removes the activities
        // above it, instead of stacking another copy.
        super.onBackPressed();
        Intent intent = new Intent(this, activity_news.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every resume is reported to MyApplication, and the matching pause is reported in
        // onPause.
        MyApplication.activityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MyApplication.activityPaused();
    }

    /**
     * Has no progress or result. It exists only to keep the blocking upload off the main thread.
     */
    private class updateUserSubscriptionTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            updateUserSubscription();
            return null;
        }
    }

    /**
     * list starts empty but is replaced by whatever getNewsCategory returns, which can be null.
     */
    private class GetNewsCategoryAsyncTask extends AsyncTask<Void, Void, Void> {

        List<NewsCategory> list = new ArrayList<NewsCategory>();
        ProgressDialog progressDialog;
        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(activity_subscribe.this, "", getString(R.string.msg_fetching_data));
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // cancel(false) does not stop the request already running. It makes AsyncTask
                    // call onCancelled instead of onPostExecute, so no rows are built.
                    GetNewsCategoryAsyncTask.this.cancel(false);
                }
            });
        }

        @Override
        protected Void doInBackground(Void... params) {
            list = getNewsCategory();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            progressDialog.dismiss();
            // The service call returns null when it fails
            if (list == null) {
                return;
            }
            // onPostExecute already runs on the main thread, so runOnUiThread runs this Runnable
            // at once.
            runOnUiThread(new Runnable(){
                public void run(){
                    LinearLayout rootContainer = (LinearLayout) findViewById(R.id.rootContainer);
                    LinearLayout.LayoutParams margins = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
                    margins.setMargins(30, 35, 30, 30);
                    for (int i=0; i<list.size(); i++){
                        SharedPreferences currentInstallationPref = contx.getSharedPreferences("newsSubscription", MODE_PRIVATE);
                        // A category never toggled defaults to false. It shows as off and is left
                        // out of the upload.
                        Boolean checked_state = currentInstallationPref.getBoolean("Category" + list.get(i).getCategoryId(), false);
                        RelativeLayout relativeView = new RelativeLayout(contx);
                        RelativeLayout.LayoutParams rowParams = new RelativeLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
                        relativeView.setLayoutParams(rowParams);

                        // Rows alternate colours by index: rows 0 and 2 get alternate_row2, rows 1
                        // and 3 get white.
                        if (i % 2 == 0){
                            relativeView.setBackgroundColor(contx.getResources().getColor(R.color.alternate_row2));
                        }else{
                            relativeView.setBackgroundColor(contx.getResources().getColor(R.color.white));
                        }
                        TextView tv = new TextView(contx);
                        RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
                        labelParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                        labelParams.setMargins(0, 30, 0, 20);
                        tv.setLayoutParams(labelParams);
                        tv.setTextColor(Color.parseColor("#000000"));
                        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP,21);
                        tv.setText(list.get(i).getName());
                        tv.setPadding(30,10,0,10);
                        final Switch categorySwitch = new Switch(contx);
                        RelativeLayout.LayoutParams switchParams = new RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
                        switchParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                        switchParams.setMargins(0, 30, 0, 20);
                        categorySwitch.setLayoutParams(switchParams);
                        // The checked state is set before the listener is attached at the end of
                        // the loop, so restoring it writes nothing back.
                        categorySwitch.setChecked(checked_state);
                        categorySwitch.setPadding(0, 20, 30,0);
                        // The label and switch are attached only when the layout contains
                        // rootContainer.
                        if (rootContainer != null){
                            relativeView.addView(tv);
                            relativeView.addView(categorySwitch);
                            rootContainer.addView(relativeView);
                        }
                        // A full-width, 1-pixel black line follows each category row.
                        RelativeLayout.LayoutParams viewLayoutParam = new RelativeLayout.LayoutParams(MATCH_PARENT, 1);
                        View border = new View(contx);
                        viewLayoutParam.addRule(RelativeLayout.BELOW, 1);
                        border.setLayoutParams(viewLayoutParam);
                        border.setBackgroundColor(getResources().getColor(android.R.color.black));
                        rootContainer.addView(border);

                        // The listener keeps this copy of the id, so each switch writes to its own
                        // key.
                        final int categoryId = list.get(i).getCategoryId();
                        categorySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                SharedPreferences currentInstallationPref = contx.getSharedPreferences("newsSubscription", MODE_PRIVATE);
                                SharedPreferences.Editor editor = currentInstallationPref.edit();
                                // The key has the same "Category"+id form that the loop reads on
                                // the next load and that updateUserSubscription parses. apply
                                // updates the in-memory preferences at once, so a later upload
                                // sees the change.
                                editor.putBoolean("Category" + categoryId, categorySwitch.isChecked());
                                editor.apply();
                            }
                        });
                    }
                }
            });



        }
    }
}
