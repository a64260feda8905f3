/*
 * Shows one news item fetched from the web service. onCreate reads the category, resource and news
 * ids from the launching intent into fields, then setNewsDetail starts an AsyncTask. The task's
 * background step calls getNewsDetail, which posts those ids as JSON and parses the reply into a
 * NewsDetail. Back on the UI thread, the task fills the title, the publish-time label and a
 * WebView with the returned HTML, or leaves the screen empty when the result is null. The ids must
 * be set before the task runs, since getNewsDetail reads them from the fields.
 */
package tfa.example.PFM2FA.a2fasample;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import org.json.JSONObject;

import tfa.example.PFM2FA.a2fasample.classes.MyApplication;
import tfa.example.PFM2FA.a2fasample.classes.NewsDetail;
import tfa.example.PFM2FA.a2fasample.classes.webServices;

public class activity_newsDetail extends AppCompatActivity {
    /**
     * Ids are held as strings because they are sent as JSON string values, and onCreate converts
     * the int extras to match.
     */
    private String categoryId;
    private String resourceId;
    private String newsId;
    private TextView newsTitle;
    private TextView newsPublishedTime;
    private WebView webview;
    private Toolbar toolbar;
    Context contx;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        contx = getApplicationContext();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_newsdetail);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setToolbar();

        Bundle bundle = getIntent().getExtras();
        // With no extras at all, nothing is fetched and the screen stays empty.
        if(bundle != null) {
            String from = bundle.getString("from");
            // A notification supplies string ids and no news id, so newsId is fixed to "0". A
            // normal launch supplies int extras, and Bundle.getInt yields 0 for a missing key.
            if(from != null && from.equals("NOTIFICATION")) {
                categoryId = bundle.getString("noti_categoryId");
                resourceId = bundle.getString("noti_resourceId");
                newsId = "0";
                setNewsDetail();
            } else {
                categoryId = String.valueOf(bundle.getInt("CategoryId"));
                resourceId = bundle.getString("ResourceId");
                newsId = String.valueOf(bundle.getInt("NewsId"));

                setNewsDetail();
            }
        }
    }

    public void setToolbar() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    public void setNewsDetail() {
        new getNewsDetailAsynTask().execute();
    }

    // Fetches the detail of the selected news item from the web service
    public NewsDetail getNewsDetail() {
        // Returns null on a non-zero Code and on any exception, such as a network error or a
        // missing JSON key. The task treats null as nothing to show.
        String url = getString(R.string.wcf_url) + getString(R.string.wcf_GetNewsDetail);
        JSONObject jsonObj = null;
        try {
            jsonObj = new JSONObject();
            jsonObj.put("CategoryId", this.categoryId);
            jsonObj.put("ResourceId", this.resourceId);
            jsonObj.put("NewsId", this.newsId);
            webServices ws = new webServices();
            String response = ws.postRequest(url, jsonObj, "");
            JSONObject jsonObjResp = new JSONObject(response);
            // The reply wraps its result in an object named by a string resource, and a Code of 0
            // is the only success.
            JSONObject jsonObject = jsonObjResp.getJSONObject(getString(R.string.json_GetNewsDetailResult_return_title));

            if (jsonObject.getInt("Code") == 0) {
                jsonObject = jsonObjResp.getJSONObject(getString(R.string.json_GetNewsDetailResult_return_title));
                JSONObject jNewsDetail = jsonObject.getJSONObject("NewsDetail");
                NewsDetail newsDetail = new NewsDetail();
                newsDetail.setCategoryId(jNewsDetail.getInt("CategoryId"));
                newsDetail.setContent(jNewsDetail.getString("Content"));
                newsDetail.setHtmlContent(jNewsDetail.getString("HTMLContent"));
                newsDetail.setId(jNewsDetail.getInt("Id"));
                newsDetail.setPublicationTime(jNewsDetail.getString("PublicationTime"));
                newsDetail.setPublishedTime(jNewsDetail.getString("PublishedTime"));
                newsDetail.setResourceId(jNewsDetail.getString("ResourceId"));
                newsDetail.setTitle(jNewsDetail.getString("Title"));

                return newsDetail;
            } else {
                Log.i("tois", "GetNewsDetail service failed. Error: " + jsonObject.getString("Message"));
                return null;
            }
        } catch (Exception e) {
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
    public void onBackPressed() {
        // When no activity sits below this one in its task, MainActivity is started first, so
        // going back lands in the app instead of leaving it.
        if(isTaskRoot()){
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            super.onBackPressed();
        }else{
            super.onBackPressed();
        }
    }

    private class getNewsDetailAsynTask extends AsyncTask<Void, Void, Void> {
        ProgressDialog progressDialog;
        /**
         * Overwritten by getNewsDetail's result in doInBackground, which may be null.
         */
        NewsDetail newsDetail = new NewsDetail();

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(activity_newsDetail.this, "", getString(R.string.msg_fetching_data));
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface arg0) {
                    // Cancelling with false does not interrupt the running request. A cancelled
                    // AsyncTask skips onPostExecute, so the result is dropped and the screen is
                    // not filled.
                    getNewsDetailAsynTask.this.cancel(false);
                }
            });
        }

        protected Void doInBackground(Void... params) {
            newsDetail = getNewsDetail();
            return null;
        }

        protected void onPostExecute(Void result) {
            progressDialog.dismiss();
            if(newsDetail != null) {
                // Views are looked up only when data arrived, and all view work happens here on
                // the UI thread.
                newsTitle = (TextView) findViewById(R.id.news_title);
                newsPublishedTime = (TextView) findViewById(R.id.news_publishedTime);
                webview = (WebView) findViewById(R.id.webview);

                newsTitle.setText(newsDetail.getTitle());
                newsPublishedTime.setText(newsDetail.getPublishedTime());
                webview.setBackgroundColor(Color.TRANSPARENT);
                // Loaded as is, so '#' and '%' in the HTML are not taken as URL escapes; the
                // encoding lets non-ASCII content render correctly.
                webview.loadDataWithBaseURL(null, newsDetail.getHtmlContent(), "text/html; charset=utf-8", "UTF-8", null);
                webview.getSettings().setBuiltInZoomControls(true);
                webview.getSettings().setDisplayZoomControls(false);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        MyApplication.activityResumed();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        MyApplication.activityPaused();
    }
}
