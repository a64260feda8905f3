/*
 * Shows the signed-in user's subscribed news categories as tabs over a ViewPager, with an icon
 * that opens activity_subscribe. getCategoryAsynTask sends the username, application id and
 * register key from the loginDetails preferences to the news subscription service off the main
 * thread. On success it adds one tab per category and gives PagerAdapter the tab count and
 * category list. Tab selection and page swipes then stay in step. It also rewrites the
 * newsSubscription preferences so that only the returned categories are marked true.
 */
package tfa.example.PFM2FA.a2fasample;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import tfa.example.PFM2FA.a2fasample.classes.MyApplication;
import tfa.example.PFM2FA.a2fasample.classes.NewsCategory;
import tfa.example.PFM2FA.a2fasample.classes.webServices;

public class activity_news extends AppCompatActivity {

    /**
     * Application context, used for preferences and colour lookups.
     */
    Context contx;
    private Toolbar toolbar;
    private ImageView iv_subscribe;
    private TextView emptyView;
    private TextView loadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        contx = getApplicationContext();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news);

        toolbar = (Toolbar)findViewById(R.id.toolbar);
        iv_subscribe = (ImageView) findViewById(R.id.iv_subscribe);
        emptyView = (TextView) findViewById(R.id.empty_view);
        loadingView = (TextView) findViewById(R.id.loading_view);

        setSupportActionBar(toolbar);
        setToolbar();
        setCategory();

        // Opens the subscription screen without finishing this activity.
        iv_subscribe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity_news.this,activity_subscribe.class);
                startActivity(intent);
            }
        });
    }

    public void setToolbar(){
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    /**
     * Loading runs asynchronously; the tabs exist only after its onPostExecute has run.
     */
    public void setCategory(){ new getCategoryAsynTask().execute(); }

    public List<NewsCategory> getUserNewsSubscription() {

        SharedPreferences userDetails = contx.getSharedPreferences("loginDetails", MODE_PRIVATE);
        // Missing values stay null, and org.json's put removes a key whose value is null, so the
        // request then leaves that field out.
        String username = userDetails.getString("username", null);
        String applicationId = userDetails.getString("AppID", null);
        String registerKey = userDetails.getString("registerKey", null);


        String service_url = this.getString(R.string.wcf_url)+this.getString(R.string.wcf_GetUserNewsSubscription);

        try{
            JSONObject jsonPost = new JSONObject();
            jsonPost.put("Username", username);
            jsonPost.put("ApplicationId", applicationId);
            jsonPost.put("RegisterKey", registerKey);

            webServices request = new webServices();

            String categoryData = request.postRequest(service_url, jsonPost, "");

            JSONObject categoryJson = new JSONObject(categoryData);

            // Code 0 means success. Any other code logs the service's Message and returns null, as
            // does any exception, and the caller shows "Invalid User" for null.
            if(categoryJson.getJSONObject(this.getString(R.string.json_GetUserNewsSubscriptionResult_return_title)).getInt("Code") == 0){
                JSONArray all_data = categoryJson.getJSONObject(this.getString(R.string.json_GetUserNewsSubscriptionResult_return_title)).getJSONArray("NewsCategories");
                List<NewsCategory> newsCategories = new ArrayList<>();

                for(int i=0;i<all_data.length();i++){
                    JSONObject data_obj = all_data.getJSONObject(i);
                    NewsCategory newsCategory = new NewsCategory();
                    // getInt and getString throw on a missing or mistyped field, so one bad
                    // category turns the whole result into null.
                    newsCategory.setCategoryId(data_obj.getInt("CategoryId"));
                    newsCategory.setDescription(data_obj.getString("Description"));
                    newsCategory.setName(data_obj.getString("Name"));
                    newsCategory.setTopicName(data_obj.getString("TopicName"));
                    newsCategories.add(newsCategory);
                }
                return newsCategories;
            } else {
                String errortxt = categoryJson.getJSONObject(this.getString(R.string.json_GetUserNewsSubscriptionResult_return_title)).getString("Message");
                Log.i("tois", "GetUserNewsSubscription service failed. Error: " + errortxt);
                return null;
            }

        }catch (Exception e){
            Log.i("tois", e.getMessage());
            return null;
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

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

    private class getCategoryAsynTask extends AsyncTask<Void,Void,Void>{
        /**
         * Replaced by the result of getUserNewsSubscription; null means the call failed.
         */
        List<NewsCategory> list = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            // Hidden again in onPostExecute, or reused there for the failure message.
            loadingView.setText("Please wait while loading user data...");
            loadingView.setVisibility(View.VISIBLE);
        }


        @Override
        protected Void doInBackground(Void... params) {
            list = getUserNewsSubscription();
            return null;
        }

        @Override
        protected void onPostExecute(Void result){
            loadingView.setVisibility(View.INVISIBLE);
            TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);

            if(list != null)
            {
                // An empty list still reaches the preference update below, so every stored
                // category flag ends up false.
                if(list.size()==0){
                    emptyView.setVisibility(View.VISIBLE);
                    tabLayout.setBackgroundColor(Color.TRANSPARENT);
                }
                else{
                    emptyView.setVisibility(View.INVISIBLE);
                    tabLayout.setBackgroundColor(ContextCompat.getColor(contx,R.color.alternate_row));
                }

                SharedPreferences preferences = contx.getSharedPreferences("newsSubscription", MODE_PRIVATE);

                // Resets the old flags before the current subscriptions set theirs; the reverse
                // order would wipe the new flags. Every saved "Category" plus category id key is
                // cleared, so a category no longer subscribed reads as switched off.
                SharedPreferences.Editor clearEditor = preferences.edit();
                for (String key : preferences.getAll().keySet()) {
                    if (key.startsWith("Category")) {
                        clearEditor.putBoolean(key, false);
                    }
                }
                clearEditor.apply();

                // Each category adds one tab and sets "Category" plus its id to true; for example,
                // id 3 sets Category3. Tab order follows the service's list, the same list passed
                // to PagerAdapter.
                for(int index=0; index < list.size(); index++) {
                    tabLayout.addTab(tabLayout.newTab().setText(list.get(index).getName()));
                    //mark this category as subscribed under its "Category" key in newsSubscription
                    SharedPreferences sharedPreferences = contx.getSharedPreferences("newsSubscription",MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("Category"+list.get(index).getCategoryId(), true);
                    editor.apply();
                }

                tabLayout.setTabMode(TabLayout.MODE_FIXED);
                tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
                tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(contx,R.color.blue_pressed));
                // This call takes the indicator height in pixels.
                tabLayout.setSelectedTabIndicatorHeight(10);

                final ViewPager viewPager = (ViewPager) findViewById(R.id.pager);

                final PagerAdapter adapter = new PagerAdapter
                        (getSupportFragmentManager(), tabLayout.getTabCount(),list);
                viewPager.setAdapter(adapter);
                // Page swipes move the selected tab, and the listener below moves the pager when a
                // tab is chosen.
                viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
                tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                    @Override
                    public void onTabSelected(TabLayout.Tab tab) {
                        viewPager.setCurrentItem(tab.getPosition());
                        adapter.getItem(viewPager.getCurrentItem());
                    }

                    @Override
                    public void onTabUnselected(TabLayout.Tab tab) {

                    }

                    @Override
                    public void onTabReselected(TabLayout.Tab tab) {

                    }
                });
            }
            else{
                // Reached on any failure of getUserNewsSubscription, not only when the service
                // rejects the user.
                loadingView.setText("Invalid User");
                loadingView.setVisibility(View.VISIBLE);
            }

        }
    }
}
