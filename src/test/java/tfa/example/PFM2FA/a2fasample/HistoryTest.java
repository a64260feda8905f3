/*
 * Drives the notification history screen. The tests check a first page of the 20 newest entries,
 * loading the next page on scroll, pull-to-refresh without duplicates, and pushed entries added on
 * top with a new mark. They also check a cancelled first load, the tap toggle between pipes and
 * line breaks, and the message shown to an unregistered user.
 */
package tfa.example.PFM2FA.a2fasample;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest extends StandInHarness {

    private activity_history history;
    private RecyclerView list;

    private void openHistory() throws Exception {
        history = Robolectric.buildActivity(activity_history.class).setup().get();
        list = history.findViewById(R.id.recyclerView);
    }

    /**
     * Scrolls, then measures and lays out the list at a fixed 480 by 800 so the holder at that
     * position is bound before it is read; without a layout pass, findViewHolderForAdapterPosition
     * can give null.
     */
    private String rowText(int position, int id) {
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void listsTwentyNewestFirstLoadsMoreOnScrollAndRefreshesWithoutDuplicates() throws Exception {
        register("alice", "alice-pass-1", "RK-ALICE-01");
        openHistory();

        waitFor(() -> rows(list) == 20);
        // Newest first: the later timestamp sits at row 0 and the one before it at row 1.
        assertEquals("13/11/2026 08:24:00 AM", rowText(0, R.id.tv_timestamp));
        assertEquals("12/11/2026 07:23:00 PM", rowText(1, R.id.tv_timestamp));

        // A large scroll reaches the end and loads the next page, here the last 5 of 25 entries.
        list.scrollBy(0, 100000);
        waitFor(() -> rows(list) == 25);
        assertEquals("01/11/2026 08:00:00 AM", rowText(24, R.id.tv_timestamp));

        // After the refresh the count stays 25 and the newest entry is still on top, so refreshed
        // rows replace the old ones rather than being appended.
        pullToRefresh((SwipeRefreshLayout) history.findViewById(R.id.historyLayout));
        assertEquals(25, rows(list));
        assertEquals("13/11/2026 08:24:00 AM", rowText(0, R.id.tv_timestamp));
    }

    @Test
    public void pushedHistoryPutsOnlyNewerEntriesOnTopMarkedNew() throws Exception {
        register("alice", "alice-pass-1", "RK-ALICE-01");
        openHistory();
        waitFor(() -> rows(list) == 20);

        // The entry is seeded before the push so the screen can fetch it; the list then grows by
        // one, and only the pushed row shows the new mark.
        service.seed().getJSONObject("history").getJSONArray("alice").put(new JSONObject().put("NotificationDt", "14/11/2026 09:30:00 AM").put("Content", "Order 26 filled|BUY 5 DEF"));
        push("messageFrom", "HISTORY", "message", "Order 26 filled|BUY 5 DEF");

        waitFor(() -> rows(list) == 21);
        assertEquals("Order 26 filled|BUY 5 DEF", rowText(0, R.id.tv_description));
        assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_new).getVisibility());
        assertEquals(View.GONE, list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.tv_new).getVisibility());
    }

    @Test
    public void cancelledFirstLoadStillShowsTheListAndPullRefreshes() throws Exception {
        register("alice", "alice-pass-1", "RK-ALICE-01");

        // The screen is opened inside cancelLoading for GetHistory; 20 rows must still arrive, and
        // a refresh then yields 25.
        cancelLoading("GetHistory", this::openHistory);

        waitFor(() -> rows(list) == 20);
        pullToRefresh((SwipeRefreshLayout) history.findViewById(R.id.historyLayout));
        assertEquals(25, rows(list));
    }

    @Test
    public void tapSwapsPipesAndLineBreaks() throws Exception {
        register("alice", "alice-pass-1", "RK-ALICE-01");
        openHistory();
        waitFor(() -> rows(list) == 20);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        TextView description = row.findViewById(R.id.tv_description);

        // Each tap flips the text between the pipe form and a form with a line break in place of
        // the pipe.
        row.performClick();
        assertEquals("Order 25 filled\nBUY 100 ABC @ 34.00", description.getText().toString());
        row.performClick();
        assertEquals("Order 25 filled|BUY 100 ABC @ 34.00", description.getText().toString());
    }

    @Test
    public void unknownUserSeesInvalidUser() throws Exception {
        // No register call is made here, so the service's Invalid User reply must appear in the
        // empty view.
        openHistory();
        TextView empty = history.findViewById(R.id.empty_view);

        waitFor(() -> "Invalid User".equals(empty.getText().toString()));
        assertEquals(View.VISIBLE, empty.getVisibility());
    }
}
