/*
 * Fetches the user's announcements from a web service and shows them in a paged, swipe-to-refresh
 * list. GetAnnouncementAsyncTask runs getAnnouncement off the main thread to fill Dataset, then
 * builds an adapter over its first 20 items. A scroll listener copies further 20-item slices into
 * that adapter as its end comes into view. Dataset is the full fetched list and the adapter keeps
 * its own list of rows shown so far, so any edit must keep both in step. Opened from a
 * notification, the screen expands the matching row and, if unread, requests its read status;
 * while resumed it takes pushed announcements by local broadcast and puts them at the top of both
 * lists.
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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import tfa.example.PFM2FA.a2fasample.classes.Announcement;
import tfa.example.PFM2FA.a2fasample.classes.InsertAnnouncementReadStatusTask;
import tfa.example.PFM2FA.a2fasample.classes.webServices;

public class activity_announcement extends AppCompatActivity {

    private Toolbar toolbar;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView.Adapter recyclerAdapter;
    private boolean loading = true;
    /**
     * Set by the swipe listener so the next finished fetch refills the existing adapter instead of
     * creating a new one.
     */
    private boolean swipeRefresh = false;
    private boolean canGetLatestData = true;

    private RecyclerView recyclerView;
    private TextView emptyView;
    /**
     * Holds every fetched item plus pushed ones; the adapter gets copies of slices of it, or all
     * of it after a swipe refresh.
     */
    private List<Announcement> Dataset;

    Context contx;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This application context is the one used for the preferences, the adapter and the
        // read-status task.
        contx =  getApplicationContext();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_announcement);

        swipeRefreshLayout  = (SwipeRefreshLayout) findViewById(R.id.announcementLayout);
        recyclerView = (RecyclerView)findViewById(R.id.recyclerView);
        emptyView = (TextView) findViewById(R.id.empty_view);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if(Dataset == null)
            Dataset = new ArrayList<>();

        setToolbar();
        setData();

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // getAnnouncement appends to Dataset, so it is emptied first to keep a refresh
                // from duplicating every item. Setting the flag after setData still works, because
                // onPostExecute is delivered on the main thread only after this callback returns.
                Dataset.clear();
                setData();
                swipeRefresh = true;
            }
        });
    }

    public void setRecyclerViewAdapter(){
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // At most 20 items are shown at first: 45 fetched gives 20 rows, 7 gives 7. The ArrayList
        // copy is needed because subList is a view of Dataset, and the adapter adds to and removes
        // from its own list.
        int itemCount = Dataset.size() > 20?20:Dataset.size();
        List<Announcement> dataSubList = new ArrayList<>(Dataset.subList(0, itemCount));

        recyclerAdapter = new RecyclerViewAdapter_Announcement(contx, dataSubList);
        recyclerView.setAdapter(recyclerAdapter);
    }

    public void setRecyclerView(){
        // The empty view replaces the list when nothing was fetched; onPostExecute later sets its
        // text to "Invalid User" if the service returned a non-zero Code.
        if (Dataset.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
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
                // Loads the next page once the last row is fully visible. With 45 items and 20
                // shown, last=19 appends 20 to 39. Then last=39 gives endIndex 60, which is
                // clamped to 45, so 40 to 44 are appended. At last=44 the position check below
                // stops further loading.
                LinearLayoutManager layoutManager = ((LinearLayoutManager) recyclerView.getLayoutManager());
                int lastItemPosition = layoutManager.findLastCompletelyVisibleItemPosition();

                if(lastItemPosition == recyclerView.getAdapter().getItemCount() - 1){
                    int topIndex = lastItemPosition + 1;
                    int endIndex = topIndex + 20;
                    if(endIndex >= Dataset.size() - 1){
                        endIndex = Dataset.size();
                    }

                    // Skips the append when the last shown position is already Dataset's last
                    // index, as nothing follows it.
                    if(lastItemPosition < Dataset.size() - 1) {
                        List<Announcement> dataSubList = new ArrayList<>(Dataset.subList(topIndex, endIndex));
                        ((RecyclerViewAdapter_Announcement)recyclerView.getAdapter()).updateData(dataSubList);
                    }
                }

                if (Dataset.size() == recyclerView.getAdapter().getItemCount()) {
                    loading = true;
                }
            }
        });
    }

    public void setToolbar() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    public void setData() {
        GetAnnouncementAsyncTask fetchTask = new GetAnnouncementAsyncTask();
        fetchTask.execute();
    }

    /**
     * isValidUser carries getAnnouncement's result from the background thread to onPostExecute,
     * which runs on the main thread.
     */
    private class GetAnnouncementAsyncTask extends AsyncTask<Void, Void, Void> {
        boolean isValidUser = false;
        ProgressDialog progressDialog;
        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(activity_announcement.this, "", getString(R.string.msg_fetching_data));
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // cancel(false) lets the request finish. AsyncTask then calls onCancelled
                    // instead of onPostExecute, which shows this fetch all the same.
                    GetAnnouncementAsyncTask.this.cancel(false);
                }
            });
        }

        @Override
        protected Void doInBackground(Void... voids) {
            isValidUser = getAnnouncement();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            progressDialog.dismiss();

            // After a swipe refresh the adapter already exists, so its list is replaced by every
            // item in Dataset; otherwise a new adapter is created over the first 20 items.
            if (swipeRefresh) {
                ((RecyclerViewAdapter_Announcement) recyclerView.getAdapter()).refreshData(Dataset);
                setRecyclerView();

                swipeRefresh = false;
            }else{
                setRecyclerViewAdapter();
                setRecyclerView();
            }

            // Stops the swipe spinner in both paths, including a first load where it was not
            // showing.
            swipeRefreshLayout.setRefreshing(false);

            if (!isValidUser) {
                emptyView.setText("Invalid User");
            }

            // A notification opens this screen with "from" set to "ANNOUNCEMENT" and
            // "noti_announcementId" naming the row to expand.
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                String from = bundle.getString("from");
                if (from != null) {
                    if (from.equals("ANNOUNCEMENT")) {
                        // Counts items up to the first one with the matching ID; with no match
                        // position ends at Dataset.size(), where no view holder exists, so nothing
                        // is expanded.
                        int position = 0;
                        String announcementId = bundle.getString("noti_announcementId");
                        Iterator<Announcement> announcementIterator = Dataset.iterator();
                        while (announcementIterator.hasNext()) {
                            Announcement selectedAnnouncement = announcementIterator.next();
                            if (selectedAnnouncement.getAnnouncementId().equals(announcementId))
                                break;
                            position++;
                        }


                        final int finalPosition = position;
                        // Posted so it runs after the RecyclerView lays out the new adapter; a
                        // match that is not laid out, including any past the first 20 rows, is
                        // skipped.
                        recyclerView.post(new Runnable() {
                            @Override
                            public void run() {
                                if(recyclerView.findViewHolderForLayoutPosition(finalPosition) != null) {
                                    TextView tv_description;
                                    TextView tv_new;

                                    tv_description = recyclerView.findViewHolderForLayoutPosition(finalPosition).itemView.findViewById(R.id.tv_announcementDesc);
                                    tv_new = recyclerView.findViewHolderForLayoutPosition(finalPosition).itemView.findViewById(R.id.tv_new);

                                    tv_description.setVisibility(View.VISIBLE);
                                    recyclerView.scrollToPosition(finalPosition);

                                    // Marking the Dataset item also updates the adapter's row,
                                    // since both lists hold the same Announcement objects; the
                                    // badge is hidden only on success.
                                    if (tv_new.getVisibility() == View.VISIBLE) {
                                        InsertAnnouncementReadStatusTask insertAnnouncementReadStatusTask = new InsertAnnouncementReadStatusTask(contx, Dataset.get(finalPosition).getAnnouncementId());
                                        insertAnnouncementReadStatusTask.setOnInsertAnnouncementReadStatusTaskFinishedEvent(new InsertAnnouncementReadStatusTask.OnInsertAnnouncementReadStatusTaskExecutionFinished() {
                                            @Override
                                            public void OnInsertAnnouncementReadStatusTaskFinishedEvent(Boolean isValidated) {
                                                if (isValidated) {
                                                    tv_new.setVisibility(View.GONE);
                                                    Dataset.get(finalPosition).setReadStatus("True");

                                                }
                                            }
                                        });
                                        insertAnnouncementReadStatusTask.execute();
                                    }
                                }
                            }
                        });
                    }
                }

                // Removing the extras keeps a later fetch, such as a swipe refresh, from expanding
                // the same row again.
                getIntent().removeExtra("from");
                getIntent().removeExtra("noti_announcementId");
            }
        }

        @Override
        protected void onCancelled(Void aVoid) {
            onPostExecute(aVoid);
        }
    }

    /**
     * Posts the stored username, register key and application ID as JSON to the service method
     * built from two string resources, then reads the result object under a key also taken from
     * resources.
     */
    public boolean getAnnouncement() {
        SharedPreferences prefs = contx.getSharedPreferences("loginDetails", MODE_PRIVATE);
        webServices webService = new webServices();
        String qUsername = prefs.getString("username", null);
        String qAppId = prefs.getString("AppID", null);
        String qRegisterKey = prefs.getString("registerKey", null);
        String wcf_url = getString(R.string.wcf_url);
        String wcf_method = getString(R.string.wcf_GetAnnouncement);
        String wcf_uri = wcf_url + wcf_method;

        try{
            JSONObject inputParam = new JSONObject();
            inputParam.put("Username", qUsername);
            inputParam.put("RegisterKey", qRegisterKey);
            inputParam.put("ApplicationId", qAppId);

            String strJsonResult = webService.postRequest(wcf_uri, inputParam,"");
            JSONObject jsonObject = new JSONObject(strJsonResult);
            JSONObject result = jsonObject.getJSONObject(getString(R.string.json_GetAnnouncementResult_return_title));
            int Code = result.getInt("Code");
            // Code 0 means success: each element of Announcements is appended to Dataset in array
            // order and true is returned; any other Code returns false, which onPostExecute shows
            // as "Invalid User".
            if (Code == 0) {

                JSONArray jArray = result.getJSONArray("Announcements");
                for (int i = 0; i < jArray.length(); i++) {
                    // A missing field makes getString throw and ends the loop; items added before
                    // it stay in Dataset.
                    JSONObject announcementObject = jArray.getJSONObject(i);
                    Announcement announcement = new Announcement();
                    announcement.setTitle(announcementObject.getString("Title"));
                    announcement.setDescription(announcementObject.getString("Description"));
                    announcement.setCreatedDt(announcementObject.getString("CreatedDt"));
                    announcement.setUpdatedDt(announcementObject.getString("UpdatedDt"));
                    announcement.setReadStatus(announcementObject.getString("ReadStatus"));
                    announcement.setAnnouncementId(announcementObject.getString("AnnouncementId"));
                    Dataset.add(announcement);
                }
                return true;
            }
            return false;


        } catch (Exception e) {
            Log.i("tois", e.getMessage());
        }
        return true;
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The back press finishes this screen first, then MainActivity is started with CLEAR_TOP,
        // which removes any activities above an existing MainActivity in the task.
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Receives pushed announcements only between onResume and onPause, where it is registered and
     * unregistered.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles one broadcast at a time; the flag is set back to true once it is handled.
            if(canGetLatestData) {
                canGetLatestData = false;
                String announcementId = intent.getStringExtra("announcementId");
                String title = intent.getStringExtra("title");
                String upDt = intent.getStringExtra("date");
                String description = intent.getStringExtra("description");
                // Boolean.valueOf gives false for a missing extra, so such a push is handled as a
                // new announcement.
                Boolean isRepublished= Boolean.valueOf(intent.getStringExtra("isRepublished"));

                // Converts the pushed 12-hour time with AM/PM into the 24-hour form used for
                // display, so 03:49:58 PM becomes 15:49:58; if parsing fails updatedDt stays null
                // and the row shows the text "null".
                SimpleDateFormat inputSdf = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss aa", Locale.ENGLISH); //08/04/2020 03:49:58 PM
                SimpleDateFormat outputSdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                String updatedDt = null;

                try {
                    Date date = inputSdf.parse(upDt);
                    updatedDt = outputSdf.format(date);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                int position = 0;
                // Only non-republished pushes change the lists; a republished push leaves both
                // untouched.
                if (!isRepublished) { //Not republish
                    // Drops any entry with the same ID from Dataset and, when its index is among
                    // the shown rows, from the adapter at that index, so the push replaces it
                    // rather than adding a duplicate.
                    Iterator<Announcement> announcementIter = Dataset.iterator();
                    while (announcementIter.hasNext()) {
                        Announcement announcement = announcementIter.next();
                        if (announcement.getAnnouncementId().equals(announcementId)) {
                            announcementIter.remove();
                            // The adapter holds only the pages shown so far.
                            if (position < recyclerView.getAdapter().getItemCount())
                                ((RecyclerViewAdapter_Announcement) recyclerView.getAdapter()).removeData(position);
                        }
                        position++;
                    }

                    List<Announcement> latestAnnouncement = new ArrayList<>();
                    Announcement pushedAnnouncement = new Announcement();
                    pushedAnnouncement.setAnnouncementId(announcementId);
                    pushedAnnouncement.setTitle(title);
                    pushedAnnouncement.setUpdatedDt(String.valueOf(updatedDt));
                    pushedAnnouncement.setDescription(description);
                    pushedAnnouncement.setReadStatus("False");

                    // The new item goes to index 0 of both Dataset and the adapter with read
                    // status "False", so it shows the "new" badge.
                    Dataset.add(0, pushedAnnouncement);
                    latestAnnouncement.add(0, pushedAnnouncement);
                    ((RecyclerViewAdapter_Announcement) recyclerView.getAdapter()).addDataToTop(latestAnnouncement);
                }
                canGetLatestData = true;
            }
        }
    };


    @Override
    protected void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause limits pushes to the time the screen is in
        // the foreground.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("BroadCast_Announcement"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }


}
