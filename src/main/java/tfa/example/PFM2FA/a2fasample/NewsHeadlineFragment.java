/*
 * Shows one news category's headlines in a swipe-to-refresh list, fetched from a web service by
 * AsyncTasks that parse JSON in the background and update the views in onPostExecute. The category
 * id travels in the fragment arguments set by newInstance and goes out with every request. Dataset
 * is shared by three kinds of load: a first load fills it, a swipe clears and refills it, and
 * scrolling to the end appends the page after the last visible headline. A local broadcast for
 * this category rebuilds the list and flags headlines newer than the previous top one, and it is
 * heard only between onResume and onPause. isLoading and canGetLatestData stop a second page fetch
 * or latest fetch from starting while one runs, and swipeRefresh tells the first-load task to
 * refresh the current adapter instead of building a new one.
 */
package tfa.example.PFM2FA.a2fasample;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONObject;

import tfa.example.PFM2FA.a2fasample.classes.NewsHeadline;
import tfa.example.PFM2FA.a2fasample.classes.webServices;

public class NewsHeadlineFragment extends Fragment {

    /**
     * Application context taken in onCreateView, used for the layout manager and the adapter.
     */
    Context contx;
    //RecyclerView
    private RecyclerView recyclerView;
    private TextView emptyView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView.Adapter recyclerAdapter;
    /**
     * Headlines loaded so far, in the order the service sent them. Background threads write to it
     * through the fetch methods, and the scroll listener reads it on the main thread.
     */
    private List<NewsHeadline> Dataset;
    //SwipeRefresh
    private boolean swipeRefresh = false;
    //To get latest news
    private boolean canGetLatestData = true;
    /**
     * Published time of the top headline, read just before a latest fetch; headlines published
     * after it are flagged new.
     */
    private String filterDate;
    //Load More
    private boolean isLoading = false;
    /**
     * Paging cursor: ResourceId and Id of the last visible headline, set by the scroll listener
     * and sent by getNextNewsHeadline.
     */
    private String lastResourceId;
    private int lastNewsId;
    //Filter Data
    private int currentCategoryId;
    //BroadCastMessage
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        // Runs on the main thread for broadcasts on this category's action. The extra must equal
        // the category id as text: category 3 needs "3". While a latest fetch runs,
        // canGetLatestData drops further broadcasts, and GetLatestNewsAsyncTask.onPostExecute
        // turns it back on.
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("getLatestNewsHeadline_Category");

            currentCategoryId = getArguments() != null ? getArguments().getInt("frag_categoryId") : 0;
            String categoryId = String.valueOf(currentCategoryId);
            if (canGetLatestData && message.equals(categoryId)) {
                canGetLatestData = false;
                new GetLatestNewsAsyncTask().execute(message);
            }
        }
    };

    /**
     * The framework keeps fragment arguments when it recreates a fragment, so the category id
     * lives there and every method rereads it rather than trusting a field.
     */
    public static Fragment newInstance(int categoryId) {
        Fragment newsHeadlineFragment = new NewsHeadlineFragment();
        Bundle args = new Bundle();
        args.putInt("frag_categoryId", categoryId);
        newsHeadlineFragment.setArguments(args);
        return newsHeadlineFragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        contx = getActivity().getApplicationContext();

        View view = inflater.inflate(R.layout.newsheadline_fragment, container, false);

        swipeRefreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.category_fragment);
        recyclerView = (RecyclerView)view.findViewById(R.id.recyclerView);
        emptyView = (TextView)view.findViewById(R.id.empty_view);

        // Dataset is only created when null. If the view is rebuilt for the same fragment
        // instance, the old headlines stay and onViewCreated shows them without a fetch.
        if(Dataset == null)
            Dataset = new ArrayList<>();

        super.onCreateView(inflater, container, savedInstanceState);
        return view;

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // An empty list means nothing has been loaded yet, or the last load returned nothing, so a
        // fetch starts.
        if(Dataset.size() == 0)
            setData();
        else {
            // A recreated view shows the headlines already loaded.
            setRecyclerViewAdapter();
            setRecyclerView();
        }

        // Clearing first makes the refetch replace the list instead of adding to it. swipeRefresh
        // is set after execute, but onPostExecute also runs on the main thread and so only sees
        // the flag later, when it is already true.
        swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        Dataset.clear();
                        setData();
                        swipeRefresh = true;
                    }
                });
    }

    @Override
    public void onPause() {
        //Disconnect broacast receiver when fragment is invisible
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        currentCategoryId = getArguments() != null ? getArguments().getInt("frag_categoryId") : 0;
        // The action is "BroadCast/" plus the id, such as "BroadCast/3", so each fragment hears
        // only broadcasts for its own category.
        String receiverToListen = "BroadCast/" + String.valueOf(currentCategoryId);
        //Connect broadcast receiver when user open the fragment
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver,
                new IntentFilter(receiverToListen));
    }

    public void setData() {
        new GetNewsHeadlineAsyncTask().execute();
    }

    public void NextNewsHeadline() {
        new GetNextNewsHeadlineAsyncTask().execute();
    }


    /**
     * Runs on the background thread and appends to Dataset without clearing it; a swipe has
     * already cleared it. On a nonzero Code the Message is logged. An exception is logged too, and
     * any headlines added before it stay in Dataset.
     */
    public void getNewsHeadline() {
        String resourceUrl = getString(R.string.wcf_url) + getString(R.string.wcf_GetNewsHeadline);
        try {

            JSONObject jsonparam = new JSONObject();

            Bundle mArgs = getArguments();
            currentCategoryId = mArgs.getInt("frag_categoryId", 0);

            jsonparam.put("CategoryId", currentCategoryId);
            webServices mWebServices = new webServices();
            String json = mWebServices.postRequest(resourceUrl, jsonparam, "");
            JSONObject jsonObject = new JSONObject(json);
            // The response object holds, under the key named by this string resource, a Code, a
            // Message and a NewsHeadlines array; Code 0 means success.
            boolean serviceSuccess = jsonObject.getJSONObject(getString(R.string.json_GetNewsHeadlineResult_return_title)).getInt("Code") == 0;
            if (serviceSuccess) {
                JSONArray arrData = jsonObject.getJSONObject(getString(R.string.json_GetNewsHeadlineResult_return_title)).getJSONArray("NewsHeadlines");
                NewsHeadline NewsHeadlineInstance;
                for(int count = 0; count < arrData.length(); count++) {
                    JSONObject obj = arrData.getJSONObject(count);
                        NewsHeadlineInstance = new NewsHeadline();
                        NewsHeadlineInstance.setCategoryId(obj.getInt("CategoryId"));
                        NewsHeadlineInstance.setContentUri(obj.getString("ContentURI"));
                        NewsHeadlineInstance.setId(obj.getInt("Id"));
                        NewsHeadlineInstance.setPublishedTime(obj.getString("PublishedTime"));
                        NewsHeadlineInstance.setResourceId(obj.getString("ResourceId"));
                        NewsHeadlineInstance.setTitle(obj.getString("Title"));
                        Dataset.add(NewsHeadlineInstance);
                }
            } else {
                String msg = jsonObject.getJSONObject(getString(R.string.json_GetNewsHeadlineResult_return_title)).getString("Message");
                Log.i("tois",  "GetNewsHeadline service failed. Error: " + msg);
            }
        } catch (Exception e) {
            Log.i("tois", e.getMessage());
        }

    }

    /**
     * Fetches the category's full list again and replaces Dataset with it, flagging headlines
     * published after the old top headline. The response Code is not checked here.
     */
    public void getLatestNewsData(String CategoryId) {
        String resourceUrl = getString(R.string.wcf_url) + getString(R.string.wcf_GetNewsHeadline);
        try {

            NewsHeadline NewsHeadlineInstance;
            filterDate = Dataset.size() == 0 ? "" : Dataset.get(0).getPublishedTime();

            // The pattern reads day/month/year with a 12-hour clock and an English AM/PM marker. A
            // PublishedTime that does not match makes parseDateTime throw, which ends the rebuild
            // at that headline.
            DateTimeFormatter dtf = DateTimeFormat.forPattern("dd/MM/yyyy hh:mm:ss aa").withLocale(Locale.ENGLISH);

            JSONObject jsonparam = new JSONObject();
            jsonparam.put("CategoryId", CategoryId);
            webServices mWebServices = new webServices();
            String json = mWebServices.postRequest(resourceUrl, jsonparam, "");
            JSONObject jsonObject = new JSONObject(json);

            JSONArray arrData = jsonObject.getJSONObject(getString(R.string.json_GetNewsHeadlineResult_return_title)).getJSONArray("NewsHeadlines");
            // With no headline shown yet there is no cut-off, and every headline counts as new.
            DateTime filter = filterDate.isEmpty() ? null : dtf.parseDateTime(filterDate);
            DateTime historyCreated;

            // Dataset is cleared only after the response and the cut-off have been parsed, so a
            // failed request or an unreadable filter date leaves the old list in place.
            Dataset.clear();

            for(int count = 0; count < arrData.length(); count++) {
                JSONObject obj = arrData.getJSONObject(count);
                NewsHeadlineInstance = new NewsHeadline();
                NewsHeadlineInstance.setCategoryId(obj.getInt("CategoryId"));
                NewsHeadlineInstance.setContentUri(obj.getString("ContentURI"));
                NewsHeadlineInstance.setId(obj.getInt("Id"));
                NewsHeadlineInstance.setPublishedTime(obj.getString("PublishedTime"));
                NewsHeadlineInstance.setResourceId(obj.getString("ResourceId"));
                NewsHeadlineInstance.setTitle(obj.getString("Title"));

                historyCreated = dtf.parseDateTime(obj.getString("PublishedTime"));
                // isAfter is strict: a headline with exactly the cut-off time, such as the
                // previous top one, is not flagged.
                if(filter == null || historyCreated.isAfter(filter))
                    NewsHeadlineInstance.setNewNotification(true);

                    Dataset.add(NewsHeadlineInstance);

            }

        } catch (Exception e) {
            Log.i("tois2", e.getMessage());
        }
    }

    /**
     * Sends the cursor and adds each parsed headline both to Dataset and to the returned list. The
     * adapter gets only the new page, while Dataset keeps everything for the scroll listener's
     * lookups. Returns an empty list when the service fails and null when an exception is thrown.
     */
    public List<NewsHeadline> getNextNewsHeadline() {
        String resourceUrl = getString(R.string.wcf_url) + getString(R.string.wcf_GetNextNewsHeadline);
        try {

            JSONObject jsonparam = new JSONObject();

            Bundle mArgs = getArguments();
            currentCategoryId = mArgs.getInt("frag_categoryId", 0);

            jsonparam.put("CategoryId", currentCategoryId);
            jsonparam.put("NewsId", lastNewsId);
            jsonparam.put("ResourceId", lastResourceId);

            webServices mWebServices = new webServices();
            String json = mWebServices.postRequest(resourceUrl, jsonparam, "");
            JSONObject jsonObject = new JSONObject(json);
            boolean serviceSuccess = jsonObject.getJSONObject(getString(R.string.json_GetNextNewsHeadlineResult_return_title)).getInt("Code") == 0;

            List<NewsHeadline> NextNewsHeadline = new ArrayList<>();
            if (serviceSuccess) {
                JSONArray arrData = jsonObject.getJSONObject(getString(R.string.json_GetNextNewsHeadlineResult_return_title)).getJSONArray("NewsHeadlines");
                NewsHeadline NewsHeadlineInstance;
                for(int count = 0; count < arrData.length(); count++) {
                    JSONObject obj = arrData.getJSONObject(count);
                    NewsHeadlineInstance = new NewsHeadline();
                    NewsHeadlineInstance.setCategoryId(obj.getInt("CategoryId"));
                    NewsHeadlineInstance.setContentUri(obj.getString("ContentURI"));
                    NewsHeadlineInstance.setId(obj.getInt("Id"));
                    NewsHeadlineInstance.setPublishedTime(obj.getString("PublishedTime"));
                    NewsHeadlineInstance.setResourceId(obj.getString("ResourceId"));
                    NewsHeadlineInstance.setTitle(obj.getString("Title"));
                    Dataset.add(NewsHeadlineInstance);
                    NextNewsHeadline.add(NewsHeadlineInstance);
                }
            } else {
                String msg = jsonObject.getJSONObject(getString(R.string.json_GetNextNewsHeadlineResult_return_title)).getString("Message");
                Log.i("tois",  "GetNextNewsHeadline service failed. Error: " + msg);
            }
            return NextNewsHeadline;
        } catch (Exception e) {
            Log.i("tois", e.getMessage());
        }
        return null;
    }

    /**
     * The adapter is handed a new list that copies all of Dataset (subList from 0 to its size),
     * not Dataset itself.
     */
    public void setRecyclerViewAdapter() {

        recyclerView.setLayoutManager(new LinearLayoutManager(contx));
        int totalAmt_To_Load = Dataset.size();
        List<NewsHeadline> NewsHeadline;
        NewsHeadline = new ArrayList<>(Dataset.subList(0, totalAmt_To_Load));

        recyclerAdapter = new RecyclerViewAdapter_News(contx, NewsHeadline);
        recyclerView.setAdapter(recyclerAdapter);
    }

    public void setRecyclerView() {
        // When the list is empty, the RecyclerView is replaced on screen by emptyView.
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
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {

                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int lastVisibleItemPosition = layoutManager.findLastCompletelyVisibleItemPosition();
                // A page loads only when none is loading and the last fully visible row is the
                // adapter's last row. With 20 rows, index 19 fully in view loads the page after
                // Dataset[19]. The size check keeps get() inside Dataset if the adapter counts
                // more rows than Dataset holds.
                if (!isLoading) {
                    if (lastVisibleItemPosition == recyclerView.getAdapter().getItemCount() - 1) {
                        if(lastVisibleItemPosition <= Dataset.size() - 1) {
                            lastNewsId = Dataset.get(lastVisibleItemPosition).getId();
                            lastResourceId = Dataset.get(lastVisibleItemPosition).getResourceId();
                            NextNewsHeadline();
                        }
                    }
                }
            }

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
        });
    }

    /**
     * isLoading stays true from onPreExecute to onPostExecute, which blocks the scroll listener.
     * The page that comes back is handed to the adapter's updateData.
     */
    private class GetNextNewsHeadlineAsyncTask extends AsyncTask<Void, Void, Void> {

        ProgressDialog progressDialog;
        List<NewsHeadline> list = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            isLoading = true;
            progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.msg_fetching_data));
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // The request is not interrupted; onCancelled then lands its page as
                    // onPostExecute would.
                    cancel(false);
                }
            });
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // list becomes null when getNextNewsHeadline throws.
            list = getNextNewsHeadline();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            progressDialog.dismiss();
            isLoading = false;

            if(recyclerView.getAdapter() != null)
                ((RecyclerViewAdapter_News) recyclerView.getAdapter()).updateData(list);
        }

        @Override
        protected void onCancelled(Void result) {
            onPostExecute(result);
        }

    }

    /**
     * Started only by the broadcast receiver. It shows the swipe spinner while getLatestNewsData
     * runs, then passes the rebuilt Dataset to the adapter and turns canGetLatestData back on.
     */
    private class GetLatestNewsAsyncTask extends AsyncTask<String, Void, Void> {

        List<NewsHeadline> list = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            swipeRefreshLayout.setRefreshing(true);
        }

        @Override
        protected Void doInBackground(String... categoryIds) {
            String categoryId = categoryIds[0];
            getLatestNewsData(categoryId);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            if(recyclerView.getAdapter() != null)
                ((RecyclerViewAdapter_News) recyclerView.getAdapter()).refreshData(Dataset);

            swipeRefreshLayout.setRefreshing(false);
            canGetLatestData = true;

            // Run again so the empty view matches the new list size and a fresh scroll listener
            // replaces the old one.
            setRecyclerView();
        }
    }

    /**
     * Serves both the first load and swipe refresh. setData starts it after Dataset has been
     * emptied, so getNewsHeadline fills it from scratch.
     */
    private class GetNewsHeadlineAsyncTask extends AsyncTask<Void, Void, Void> {

        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.msg_fetching_data));
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    cancel(false);
                }
            });
        }

        @Override
        protected Void doInBackground(Void... params) {
            getNewsHeadline();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            progressDialog.dismiss();

            // After a swipe, the existing adapter receives the refilled Dataset. On a first load,
            // or when no adapter is set, a new adapter is built from it.
            if(swipeRefresh && recyclerView.getAdapter() != null) {
                ((RecyclerViewAdapter_News) recyclerView.getAdapter()).refreshData(Dataset);
                setRecyclerView();
                swipeRefresh = false;
            } else {
                setRecyclerViewAdapter();
                setRecyclerView();
            }

            // Stops the spinner that the swipe gesture started.
            swipeRefreshLayout.setRefreshing(false);
        }

        @Override
        protected void onCancelled(Void result) {
            // A cancelled dialog does not stop the fetch, whose headlines are already in Dataset.
            onPostExecute(result);
        }
    }

}
