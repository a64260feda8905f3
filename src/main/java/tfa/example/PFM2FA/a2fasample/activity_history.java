/*
 * Shows the signed-in user's notification history in a pull-to-refresh list that adds 20 rows at a
 * time as the user scrolls. On create, GetHistoryAsyncTask sends the user details from the
 * loginDetails preferences to the history web service off the main thread. It fills Dataset, then
 * builds or refreshes the RecyclerViewAdapter. While the activity is started, a local "BroadCast"
 * intent runs GetLatestHistoryAsyncTask. That task asks for entries after the stored timestamp at
 * index 0 and puts them on top of both Dataset and the adapter. Scrolling to the last shown row
 * copies the next slice of Dataset into the adapter.
 */
package tfa.example.PFM2FA.a2fasample;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import tfa.example.PFM2FA.a2fasample.classes.History;
import tfa.example.PFM2FA.a2fasample.classes.MyApplication;
import tfa.example.PFM2FA.a2fasample.classes.webServices;

public class activity_history extends AppCompatActivity {

    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private RecyclerView.Adapter recyclerAdapter;
    private Toolbar toolbar;
    /**
     * Application context, taken before super.onCreate; it is used for the loginDetails
     * preferences and handed to the adapter.
     */
    Context contx;
    /**
     * Every history entry fetched so far; the adapter holds only a copied prefix of it, which
     * grows as the user scrolls.
     */
    private List<History> Dataset;
    private TextView emptyView;
    private boolean loading = true;
    /**
     * Set by a pull-to-refresh so the next GetHistoryAsyncTask result refreshes the existing
     * adapter instead of building a new one; it is cleared once that result is shown.
     */
    private boolean swipeRefresh = false;
    /**
     * False while a GetLatestHistoryAsyncTask runs, so repeated broadcasts start at most one
     * latest-history request at a time; onPostExecute sets it back to true.
     */
    private boolean canGetLatestData = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        contx = getApplicationContext();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.historyLayout);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        emptyView = (TextView) findViewById(R.id.empty_view);
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        if(Dataset == null)
            Dataset = new ArrayList<>();

        setToolbar();
        setData();

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Cleared first because getHistoryData appends to Dataset; without this the
                // refreshed list would hold every entry twice.
                Dataset.clear();
                setData();
                // Set after setData starts the task, yet still in time, because onPostExecute runs
                // on the main thread only after this callback returns.
                swipeRefresh = true;
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered only between onStart and onStop, so broadcasts that arrive while the activity
        // is stopped fetch nothing.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,new IntentFilter("BroadCast"));
    }

    @Override
    protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }

    //Our handler for received Intents. This will be called whenever an Intent
    // with an action named "BroadCast" is broadcasted.
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(canGetLatestData) {
                canGetLatestData = false;
                new GetLatestHistoryAsyncTask().execute();
            }
        }
    };

    public void setRecyclerViewAdapter(){
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // First page size is all of Dataset up to 20 rows; for example, 7 entries give 7 and 45
        // entries give 20.
        int loadWidth;
        if(Dataset.size()<=20)
            loadWidth =Dataset.size();
        else
            loadWidth =20;

        List<History>firstDataset;
        // A copy, so the adapter's list and Dataset are separate lists and later pages can be
        // appended to the adapter alone.
        firstDataset = new ArrayList<>(Dataset.subList(0,loadWidth));
        recyclerAdapter = new RecyclerViewAdapter(contx, firstDataset);
        recyclerView.setAdapter(recyclerAdapter);
    }

    public void setRecyclerView(){
        if(Dataset.isEmpty())
        {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
        else
        {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }

        // Each load calls this again, so the previous listener is replaced rather than added to.
        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                int loadMoreCount = 20;
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                // More rows load only when the last row the adapter holds is visible. With 45
                // entries and 20 shown, seeing row 19 gives start 20 and end 40. With 40 shown,
                // seeing row 39 gives start 40 and end 60, which is cut to 45 below.
                if (lastVisibleItem == recyclerView.getAdapter().getItemCount() - 1) {
                    int startIndex = lastVisibleItem + 1;
                    int endIndex = startIndex + loadMoreCount;

                    // The test compares against size minus one, so an end one short of the size is
                    // also raised to it; for example, with size 41, start 20 and end 40, end
                    // becomes 41.
                    if (endIndex >= Dataset.size() - 1)
                        endIndex = Dataset.size();

                    // Once the adapter holds all of Dataset, startIndex equals its size and
                    // nothing is added.
                    if (startIndex < Dataset.size()) {
                        List<History> gotMoreDataset = new ArrayList<>(Dataset.subList(startIndex, endIndex));
                        RecyclerViewAdapter adapter = (RecyclerViewAdapter) recyclerView.getAdapter();
                        adapter.updateData(gotMoreDataset);
                    }
                }

                if (Dataset.size() == recyclerView.getAdapter().getItemCount())
                    loading = true;
            }
        });
    }

    public void setToolbar(){
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    public void setData(){
        new GetHistoryAsyncTask().execute();
    }

    public boolean getHistoryData() {
        // Stays false unless the service answers with a status of 0 or more; any exception also
        // returns false.
        boolean isValidUser = false;

        SharedPreferences userDetails = contx.getSharedPreferences("loginDetails", MODE_PRIVATE);
        String username = userDetails.getString("username", "NULL");
        String applicationId = userDetails.getString("AppID", null);
        String appName = userDetails.getString("AppName", "NULL");
        String registerKey = userDetails.getString("registerKey","NULL");

        // Without a stored AppID, the id is chosen by matching the stored AppName against four app
        // name resources; an unknown name sends an empty id.
        if(applicationId == null) {
            if (appName.equals(getString(R.string.app_name_pfmwl)))
                applicationId = getString(R.string.app_id_pfmwl);
            else if (appName.equals(getString(R.string.app_name_pfmhk)))
                applicationId = getString(R.string.app_id_pfmhk);
            else if (appName.equals(getString(R.string.app_name_pfmmy)))
                applicationId = getString(R.string.app_id_pfmmy);
            else if (appName.equals(getString(R.string.app_name_pfmsg)))
                applicationId = getString(R.string.app_id_pfmsg);
            else applicationId = "";
        }

        String history_url = this.getString(R.string.wcf_url)+this.getString(R.string.wcf_GetHistory);

        try {
            JSONObject jsonPost = new JSONObject();
            jsonPost.put("Username", username);
            jsonPost.put("RegisterKey", registerKey);
            jsonPost.put("ApplicationId", applicationId);
            // Sent empty here, while getLatestHistoryData sends the timestamp of Dataset's first
            // entry.
            jsonPost.put("FilterDate", "");

            webServices request = new webServices();

            String historyData = request.postRequest(history_url, jsonPost, "");

            JSONObject historyJson = new JSONObject(historyData);
            // A status of 0 or more counts as a valid user even when message is null; Dataset then
            // stays empty and the empty view is shown.
            if (historyJson.getJSONObject(this.getString(R.string.json_GetHistory_return_title)).getInt("status") >= 0) {
                isValidUser = true;
                if (!historyJson.getJSONObject(this.getString(R.string.json_GetHistory_return_title)).isNull("message")) {
                    JSONArray all_data = historyJson.getJSONObject(this.getString(R.string.json_GetHistory_return_title)).getJSONArray("message");
                    for (int i = 0; i < all_data.length(); i++) {
                        JSONObject data_obj = all_data.getJSONObject(i);
                        History history = new History();
                        history.setTimestamp(data_obj.getString("NotificationDt"));
                        history.setDescription(data_obj.getString("Content"));
                        // Appends in response order on the background thread; onPostExecute reads
                        // Dataset only after this returns.
                        Dataset.add(history);
                    }
                }
            }
        } catch (Exception e) {
            Log.i("tois", e.getMessage());
            return false;
        }

        return isValidUser;
    }

    public List<History> getLatestHistoryData() {

        SharedPreferences userDetails = contx.getSharedPreferences("loginDetails", MODE_PRIVATE);
        String username = userDetails.getString("username", "NULL");
        String applicationId = userDetails.getString("AppID", null);
        String appName = userDetails.getString("AppName", "NULL");
        String registerKey = userDetails.getString("registerKey","NULL");
        // Uses the timestamp at index 0, where this method inserts new entries; with an empty
        // Dataset the filter is empty.
        String filterDate = Dataset.size() == 0? "" : Dataset.get(0).getTimestamp();

        // Same AppID fallback as in getHistoryData.
        if(applicationId == null) {
            if (appName.equals(getString(R.string.app_name_pfmwl)))
                applicationId = getString(R.string.app_id_pfmwl);
            else if (appName.equals(getString(R.string.app_name_pfmhk)))
                applicationId = getString(R.string.app_id_pfmhk);
            else if (appName.equals(getString(R.string.app_name_pfmmy)))
                applicationId = getString(R.string.app_id_pfmmy);
            else if (appName.equals(getString(R.string.app_name_pfmsg)))
                applicationId = getString(R.string.app_id_pfmsg);
            else applicationId = "";
        }

        String history_url = this.getString(R.string.wcf_url)+this.getString(R.string.wcf_GetHistory);

        try {
            JSONObject jsonPost = new JSONObject();
            jsonPost.put("Username", username);
            jsonPost.put("RegisterKey", registerKey);
            jsonPost.put("ApplicationId", applicationId);
            jsonPost.put("FilterDate", filterDate);

            webServices request = new webServices();

            String historyData = request.postRequest(history_url, jsonPost, "");

            JSONObject historyJson = new JSONObject(historyData);
            JSONArray all_data = historyJson.getJSONObject(this.getString(R.string.json_GetHistory_return_title)).getJSONArray("message");
            List<History> newDataset = new ArrayList<>();

            // Walks the response backwards and inserts each entry at index 0, which keeps the
            // response order on top. For example, [A, B, C] goes in as C, then B, then A, giving
            // A, B, C ahead of the older entries. Each entry is flagged as a new notification.
            for (int i = all_data.length()-1; i >= 0; i--)
            {
                JSONObject data_obj = all_data.getJSONObject(i);
                History history = new History();
                history.setTimestamp(data_obj.getString("NotificationDt"));
                history.setDescription(data_obj.getString("Content"));
                history.setNewNotification(true);
                Dataset.add(0, history);
                newDataset.add(0,history);
            }

            return newDataset;
        } catch (Exception e) {
            Log.i("tois2", e.getMessage());
            // Any failure, including a missing message array, returns null instead of a list.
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
        // super.onBackPressed finishes this activity; MainActivity is then started with CLEAR_TOP
        // and NEW_TASK, so activities above an existing MainActivity in its task are closed.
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

    private class GetHistoryAsyncTask extends AsyncTask<Void, Void, Void> {
        ProgressDialog progressDialog;
        /**
         * Filled in doInBackground and read in onPostExecute to decide whether to show "Invalid
         * User".
         */
        boolean isValidUser = false;

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(activity_history.this, "", getString(R.string.msg_fetching_data));
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // cancel(false) does not stop the running request. AsyncTask then calls
                    // onCancelled, which still shows what the request brought.
                    GetHistoryAsyncTask.this.cancel(false);
                }
            });
        }

        @Override
        protected Void doInBackground(Void... params) {
            isValidUser = getHistoryData();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            progressDialog.dismiss();

            // On a pull-to-refresh, the current adapter is kept and given the whole refilled
            // Dataset. The first load instead builds a new adapter holding at most the first 20
            // rows.
            if(swipeRefresh){
                RecyclerViewAdapter messageAdapter = (RecyclerViewAdapter) recyclerView.getAdapter();
                messageAdapter.refreshData(Dataset);
                setRecyclerView();
                swipeRefresh = false;
            }
            else{
                setRecyclerViewAdapter();
                setRecyclerView();
            }

            // Stops the swipe spinner on both paths, including a refresh that the gesture started.
            swipeRefreshLayout.setRefreshing(false);

            if(!isValidUser) {
                emptyView.setText("Invalid User");
            }
        }

        @Override
        protected void onCancelled(Void result) {
            onPostExecute(result);
        }
    }

    /**
     * Fetches entries newer than Dataset's first timestamp and pushes them onto the top of the
     * list; it is started only from the broadcast receiver.
     */
    private class GetLatestHistoryAsyncTask extends AsyncTask<Void, Void, Void> {
        ProgressDialog progressDialog;
        List<History> newDataset = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            // The swipe spinner serves as the progress indicator here instead of a dialog.
            swipeRefreshLayout.setRefreshing(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            newDataset = getLatestHistoryData();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            swipeRefreshLayout.setRefreshing(false);
            canGetLatestData = true;

            // Runs before adding rows, so a list that was empty switches from the empty view to
            // the rows; Dataset already holds the new entries.
            setRecyclerView();
            RecyclerViewAdapter messageAdapter = (RecyclerViewAdapter) recyclerView.getAdapter();
            messageAdapter.addDataToTop(newDataset);
        }
    }
}
