/*
 * Drives the news screens. The tests cover one tab per subscribed category with paged headlines, a
 * push-triggered refetch of a single category, cancelled loads, a tab filled by a push, and the
 * empty and Invalid User views. They also cover the news detail opened from a tap or a
 * notification, and the subscription screen that sends the switched-on category ids. Subscription
 * state is checked both on the service and in the newsSubscription preferences, keyed Category
 * plus the id.
 */
package tfa.example.PFM2FA.a2fasample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/** News by subscribed category, news detail, and category subscriptions. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest extends StandInHarness {

    private activity_news news;

    /**
     * Each call builds a new news activity and waits for the given tab count, so a test can reopen
     * the screen after changing subscriptions.
     */
    private void openNews(int tabs) throws Exception {
        news = Robolectric.buildActivity(activity_news.class).setup().get();
        TabLayout tabLayout = news.findViewById(R.id.tab_layout);
        waitFor(() -> tabLayout.getTabCount() == tabs);
    }

    private List<String> tabNames() {
        TabLayout tabLayout = news.findViewById(R.id.tab_layout);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            names.add(String.valueOf(tabLayout.getTabAt(i).getText()));
        }
        return names;
    }

    /**
     * Finds a tab's fragment by its frag_categoryId argument rather than by position, so lookups
     * hold whatever order the tabs are in; no match throws AssertionError.
     */
    private Fragment tab(int categoryId) {
        for (Fragment fragment : news.getSupportFragmentManager().getFragments()) {
            if (fragment.getArguments().getInt("frag_categoryId") == categoryId) {
                return fragment;
            }
        }
        throw new AssertionError("no tab for category " + categoryId);
    }

    /** The headline list of the tab showing that category, once its first page is in. */
    private RecyclerView headlines(int categoryId) throws Exception {
        RecyclerView list = tab(categoryId).getView().findViewById(R.id.recyclerView);
        waitFor(() -> rows(list) > 0);
        return list;
    }

    private static String text(RecyclerView list, int position, int id) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    /**
     * Missing keys read as false, so a category that was never stored counts as unsubscribed.
     */
    private boolean subscribed(int categoryId) {
        return context.getSharedPreferences("newsSubscription", Context.MODE_PRIVATE).getBoolean("Category" + categoryId, false);
    }

    @Test
    public void oneTabPerSubscribedCategoryWithPagedHeadlinesAndRefresh() throws Exception {
        register("alice", "alice-pass-1", "RK-ALICE-01");
        openNews(2);
        // The user is subscribed to categories 1 and 2, which gives the Markets and Economy tabs;
        // category 3 stays unsubscribed.
        assertEquals(List.of("Markets", "Economy"), tabNames());
        assertTrue(subscribed(1) && subscribed(2) && !subscribed(3));

        RecyclerView markets = headlines(1);
        // Pages hold 10 headlines; category 1 has 14, shown newest first.
        waitFor(() -> rows(markets) == 10);
        assertEquals("Markets update 14", text(markets, 0, R.id.tv_newsTitle));
        assertEquals("14/11/2026 02:15:00 PM", text(markets, 0, R.id.tv_publishedTime));

        markets.scrollBy(0, 100000);
        waitFor(() -> rows(markets) == 14);
        // A second scroll past the end must load nothing more; the sleep gives any stray load time
        // to land before the count is checked again at 14.
        markets.scrollBy(0, 100000);
        Thread.sleep(300);
        waitFor(() -> rows(markets) == 14);

        // Refreshing drops back to the first page of 10 rather than keeping all 14.
        pullToRefresh((SwipeRefreshLayout) ((View) markets.getParent()).findViewById(R.id.category_fragment));
        assertEquals(10, rows(markets));

        news.findViewById(R.id.iv_subscribe).performClick();
        assertEquals(activity_subscribe.class.getName(), shadowOf(news).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pushedNewsRefetchesThatCategoryAndMarksNewerHeadlines() throws Exception {
        register("alice", "alice-pass-1", "RK-ALICE-01");
        openNews(2);
        RecyclerView markets = headlines(1);
        RecyclerView economy = headlines(2);
        waitFor(() -> rows(markets) == 10 && rows(economy) == 3);
        // Headline 15 is seeded before the push so the refetch of category 1 finds it; category
        // 2's list must stay at 3 rows, since the push names only category 1.
        service.seed().getJSONArray("newsHeadlines").put(new JSONObject().put("Id", 200).put("CategoryId", 1)
                .put("ResourceId", "MKT-15").put("Title", "Markets update 15").put("PublishedTime", "15/11/2026 09:00:00 AM")
                .put("HTMLContent", "<p>Markets update 15.</p>"));

        push("messageFrom", "NEWS", "message", "Markets update 15", "categoryId", "1", "resourceId", "MKT-15");

        waitFor(() -> "Markets update 15".equals(text(markets, 0, R.id.tv_newsTitle)));
        // Only the headline newer than those already shown gets the new mark.
        assertEquals(View.VISIBLE, markets.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_new).getVisibility());
        assertEquals(View.GONE, markets.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.tv_new).getVisibility());
        assertEquals(3, rows(economy));
    }

    @Test
    public void cancelledLoadsStillLandTheirHeadlinesAndARecreatedTabShowsThem() throws Exception {
        register("alice", "alice-pass-1", "RK-ALICE-01");
        openNews(2);
        RecyclerView markets = headlines(1);
        waitFor(() -> rows(markets) == 10);

        // The next-page load is cancelled, yet the 4 extra headlines must still land to make 14; a
        // cancelled refresh must likewise stop refreshing and leave the first page of 10.
        cancelLoading("GetNextNewsHeadline", () -> markets.scrollBy(0, 100000));
        waitFor(() -> rows(markets) == 14);
        SwipeRefreshLayout layout = ((View) markets.getParent()).findViewById(R.id.category_fragment);
        cancelLoading("GetNewsHeadline", () -> startRefresh(layout));
        waitFor(() -> !layout.isRefreshing());
        assertEquals(10, rows(markets));

        // Detaching and attaching the fragment rebuilds its view, so a new RecyclerView must show
        // the 10 headlines the tab held.
        Fragment tab = tab(1);
        news.getSupportFragmentManager().beginTransaction().detach(tab).commitNow();
        news.getSupportFragmentManager().beginTransaction().attach(tab).commitNow();
        RecyclerView recreated = tab.getView().findViewById(R.id.recyclerView);
        assertTrue(recreated != markets);
        assertEquals(10, rows(recreated));
    }

    @Test
    public void pushedNewsFillsATabThatHadNone() throws Exception {
        register("alice", "alice-pass-1", "RK-ALICE-01");
        JSONArray all = service.seed().getJSONArray("newsHeadlines");
        // Removes category 1 headlines from the end backwards, so each removal does not shift
        // indexes still to be checked.
        for (int i = all.length() - 1; i >= 0; i--) {
            if (all.getJSONObject(i).getInt("CategoryId") == 1) {
                all.remove(i);
            }
        }
        openNews(2);
        RecyclerView markets = tab(1).getView().findViewById(R.id.recyclerView);
        // This waits only for the adapter, since the tab starts with no rows; the pushed headline
        // must then make one row and make the list visible.
        waitFor(() -> markets.getAdapter() != null);
        all.put(new JSONObject().put("Id", 200).put("CategoryId", 1).put("ResourceId", "MKT-15").put("Title", "Markets update 15")
                .put("PublishedTime", "15/11/2026 09:00:00 AM").put("HTMLContent", "<p>Markets update 15.</p>"));

        push("messageFrom", "NEWS", "message", "Markets update 15", "categoryId", "1", "resourceId", "MKT-15");

        waitFor(() -> rows(markets) == 1);
        assertEquals(View.VISIBLE, markets.getVisibility());
    }

    @Test
    public void noSubscriptionShowsTheEmptyViewAndAnUnknownUserSeesInvalidUser() throws Exception {
        register("alice", "alice-pass-1", "RK-ALICE-01");
        // An empty subscription list yields no tabs and shows the empty view; after that, an
        // unbound user must make the loading view read Invalid User.
        service.user("alice").put("subscriptions", new JSONArray());
        openNews(0);
        assertEquals(View.VISIBLE, news.findViewById(R.id.empty_view).getVisibility());

        service.user("alice").put("bound", false);
        openNews(0);
        TextView loading = news.findViewById(R.id.loading_view);
        waitFor(() -> "Invalid User".equals(loading.getText().toString()));
    }

    @Test
    public void tappedHeadlineAndNewsNotificationOpenTheirDetail() throws Exception {
        register("alice", "alice-pass-1", "RK-ALICE-01");
        openNews(2);
        RecyclerView markets = headlines(1);
        // The seeded HTML is changed after the list has loaded, so the detail can only show it by
        // fetching after the change. The text holds a percent sign and a hash mark, which must
        // reach loadDataWithBaseURL unchanged.
        JSONArray all = service.seed().getJSONArray("newsHeadlines");
        for (int i = 0; i < all.length(); i++) {
            if ("MKT-14".equals(all.getJSONObject(i).getString("ResourceId"))) {
                all.getJSONObject(i).put("HTMLContent", "<p>Markets update 14: indices moved 5% to #1.</p>");
            }
        }
        // A tapped row's intent carries the row's category, resource id and numeric news id.
        markets.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent tapped = shadowOf(news).getNextStartedActivity();
        assertEquals(1, tapped.getIntExtra("CategoryId", 0));
        assertEquals("MKT-14", tapped.getStringExtra("ResourceId"));
        assertEquals(114, tapped.getIntExtra("NewsId", 0));

        activity_newsDetail detail = Robolectric.buildActivity(activity_newsDetail.class, tapped).setup().get();
        TextView title = detail.findViewById(R.id.news_title);
        waitFor(() -> "Markets update 14".equals(title.getText().toString()));
        assertEquals("14/11/2026 02:15:00 PM", ((TextView) detail.findViewById(R.id.news_publishedTime)).getText().toString());
        ShadowWebView web = shadowOf((android.webkit.WebView) detail.findViewById(R.id.webview));
        assertEquals("<p>Markets update 14: indices moved 5% to #1.</p>", web.getLastLoadDataWithBaseURL().data);

        // A detail opened from a notification gets the category and resource id as text extras,
        // and its back press must start the home screen.
        Intent fromNotification = new Intent(context, activity_newsDetail.class).putExtra("from", "NOTIFICATION")
                .putExtra("noti_categoryId", "2").putExtra("noti_resourceId", "ECO-02");
        activity_newsDetail alone = Robolectric.buildActivity(activity_newsDetail.class, fromNotification).setup().get();
        TextView aloneTitle = alone.findViewById(R.id.news_title);
        waitFor(() -> "Economy note 2".equals(aloneTitle.getText().toString()));
        alone.onBackPressed();
        assertEquals(MainActivity.class.getName(), shadowOf(alone).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Rows are the ViewGroup children of rootContainer, and each row's second child is taken as
     * its Switch; any other children are skipped.
     */
    private List<Switch> switches(activity_subscribe subscribe) throws Exception {
        android.widget.LinearLayout root = subscribe.findViewById(R.id.rootContainer);
        waitFor(() -> root.getChildCount() > 0);
        List<Switch> found = new ArrayList<>();
        for (int i = 0; i < root.getChildCount(); i++) {
            View row = root.getChildAt(i);
            if (row instanceof android.view.ViewGroup) {
                found.add((Switch) ((android.view.ViewGroup) row).getChildAt(1));
            }
        }
        return found;
    }

    @Test
    public void subscribeSendsTheSwitchedOnCategoryIdsAndNewsShowsExactlyThose() throws Exception {
        register("alice", "alice-pass-1", "RK-ALICE-01");
        openNews(2);
        activity_subscribe subscribe = Robolectric.buildActivity(activity_subscribe.class).setup().get();
        List<Switch> categorySwitches = switches(subscribe);
        assertEquals(3, categorySwitches.size());
        // The switches start from the saved state: the first two on and the third off.
        assertTrue(categorySwitches.get(0).isChecked() && categorySwitches.get(1).isChecked() && !categorySwitches.get(2).isChecked());

        categorySwitches.get(1).setChecked(false);
        categorySwitches.get(2).setChecked(true);
        // Toggling a switch writes to newsSubscription at once, before update is tapped.
        assertTrue(!subscribed(2) && subscribed(3));
        subscribe.findViewById(R.id.iv_subscribe_update).performClick();

        waitFor(() -> shadowOf(subscribe).peekNextStartedActivity() != null);
        assertEquals(activity_news.class.getName(), shadowOf(subscribe).getNextStartedActivity().getComponent().getClassName());
        JSONArray ids = service.user("alice").getJSONArray("subscriptions");
        assertEquals(2, ids.length());
        // Only the switched-on ids are sent, and either order is accepted.
        assertTrue(ids.toString(), ids.toString().equals("[1,3]") || ids.toString().equals("[3,1]"));

        openNews(2);
        // The reopened news screen shows tabs for categories 1 and 3 only.
        assertEquals(List.of("Markets", "Companies"), tabNames());
        assertTrue(subscribed(1) && !subscribed(2) && subscribed(3));
    }

    @Test
    public void updatingWithoutTogglingSendsTheSavedSubscription() throws Exception {
        register("alice", "alice-pass-1", "RK-ALICE-01");
        service.user("alice").put("subscriptions", new JSONArray().put(2));
        openNews(1);
        activity_subscribe subscribe = Robolectric.buildActivity(activity_subscribe.class).setup().get();
        switches(subscribe);
        // The service copy is emptied after the screen has read it, so the [2] found afterwards
        // must come from what the screen sent, not from what the service kept.
        service.user("alice").put("subscriptions", new JSONArray());

        subscribe.findViewById(R.id.iv_subscribe_update).performClick();

        waitFor(() -> shadowOf(subscribe).peekNextStartedActivity() != null);
        assertEquals("[2]", service.user("alice").getJSONArray("subscriptions").toString());
    }
}
