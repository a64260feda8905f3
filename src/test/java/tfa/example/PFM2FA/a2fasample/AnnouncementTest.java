/*
 * Drives the announcements screen under Robolectric for a registered user with two seeded
 * announcements. The tests check row text and the display of a 12-hour time in 24-hour form. A tap
 * must expand a row and mark only that announcement read on the service, and a pushed announcement
 * must replace its older copy on top, even when it lies past the first page of 20. A cancelled
 * first load must still end with the rows shown, and an announcement named by a notification
 * intent must open expanded and read.
 */
package tfa.example.PFM2FA.a2fasample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnnouncementTest extends StandInHarness {

    private RecyclerView list;

    private void openAnnouncements(Intent intent) throws Exception {
        register("alice", "alice-pass-1", "RK-ALICE-01");
        activity_announcement screen = Robolectric.buildActivity(activity_announcement.class, intent).setup().get();
        list = screen.findViewById(R.id.recyclerView);
        waitFor(() -> rows(list) == 2);
    }

    /**
     * findViewHolderForAdapterPosition gives null for a position with no bound holder, so callers
     * only ask for rows they have already waited for.
     */
    private View row(int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    /**
     * An announcement counts as read only if the user's Read object exists and maps that id to
     * true; an id missing from it reads as false through optBoolean.
     */
    private boolean read(String announcementId) throws Exception {
        return service.user("alice").has("Read") && service.user("alice").getJSONObject("Read").optBoolean(announcementId);
    }

    @Test
    public void rowsShowAndATapExpandsAndMarksRead() throws Exception {
        openAnnouncements(null);
        assertEquals("Holiday trading hours", text(0, R.id.tv_announcementTitle));
        assertEquals("01/12/2026 09:00:00", text(0, R.id.tv_updatedDt));
        assertEquals(View.GONE, row(0).findViewById(R.id.tv_announcementDesc).getVisibility());
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.tv_new).getVisibility());

        row(0).performClick();

        assertEquals(View.VISIBLE, row(0).findViewById(R.id.tv_announcementDesc).getVisibility());
        assertEquals("Markets close early on 24 December.\nPlan your orders.", text(0, R.id.tv_announcementDesc));
        // The description shows at once on tap, while the new mark clears only after the read is
        // recorded, so this check waits.
        waitFor(() -> row(0).findViewById(R.id.tv_new).getVisibility() == View.GONE);
        assertTrue(read("ANN-1"));
        assertFalse(read("ANN-2"));
    }

    @Test
    public void pushedAnnouncementReplacesItsOlderCopyOnTop() throws Exception {
        openAnnouncements(null);
        // A republished push of the announcement already on top must leave the first row's title
        // as it was.
        push("messageFrom", "ANNOUNCEMENT", "message", "Holiday hours", "announcementId", "ANN-1",
                "title", "Holiday trading hours", "date", "01/12/2026 09:00:00 AM", "description", "Early close", "isRepublished", "true");
        assertEquals("Holiday trading hours", text(0, R.id.tv_announcementTitle));

        push("messageFrom", "ANNOUNCEMENT", "message", "Login rules updated", "announcementId", "ANN-2",
                "title", "New login rules (updated)", "date", "08/12/2026 03:49:58 PM",
                "description", "Two-factor sign-in is required from today.", "isRepublished", "false");

        // ANN-2 pushed with a new title must replace its old row rather than add one, so the count
        // stays two and the other announcement drops to second; its 03:49:58 PM time shows as
        // 15:49:58.
        waitFor(() -> "New login rules (updated)".equals(text(0, R.id.tv_announcementTitle)));
        assertEquals(2, rows(list));
        assertEquals("08/12/2026 15:49:58", text(0, R.id.tv_updatedDt));
        assertEquals("Holiday trading hours", text(1, R.id.tv_announcementTitle));
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.tv_new).getVisibility());
    }

    @Test
    public void pushedAnnouncementBeyondTheShownPageComesToTheTop() throws Exception {
        // Clones the first seeded announcement 23 times with ids 3 to 25, giving 25 in all, so a
        // first page of 20 leaves ANN-25 unshown.
        JSONArray all = service.seed().getJSONArray("announcements");
        for (int i = 3; i <= 25; i++) {
            all.put(new JSONObject(all.getJSONObject(0).toString()).put("AnnouncementId", "ANN-" + i).put("Title", "Notice " + i));
        }
        register("alice", "alice-pass-1", "RK-ALICE-01");
        list = Robolectric.buildActivity(activity_announcement.class).setup().get().findViewById(R.id.recyclerView);
        waitFor(() -> rows(list) == 20);

        push("messageFrom", "ANNOUNCEMENT", "message", "Notice 25", "announcementId", "ANN-25",
                "title", "Notice 25 (updated)", "date", "09/12/2026 10:00:00 AM", "description", "Updated.", "isRepublished", "false");

        waitFor(() -> "Notice 25 (updated)".equals(text(0, R.id.tv_announcementTitle)));
        // 21 rows: the 20 already shown plus the pushed one, which was not among them, while the
        // previous first row moves to second.
        assertEquals(21, rows(list));
        assertEquals("Holiday trading hours", text(1, R.id.tv_announcementTitle));
    }

    @Test
    public void cancelledFirstLoadStillShowsTheRowsAndPullRefreshes() throws Exception {
        register("alice", "alice-pass-1", "RK-ALICE-01");
        activity_announcement[] screen = new activity_announcement[1];

        // The screen is created inside cancelLoading for GetAnnouncement; the rows must still
        // arrive, and a later pull-to-refresh must not duplicate them.
        cancelLoading("GetAnnouncement", () -> screen[0] = Robolectric.buildActivity(activity_announcement.class).setup().get());

        list = screen[0].findViewById(R.id.recyclerView);
        waitFor(() -> rows(list) == 2);
        pullToRefresh((SwipeRefreshLayout) screen[0].findViewById(R.id.announcementLayout));
        assertEquals(2, rows(list));
    }

    @Test
    public void notificationsAnnouncementIsExpandedAndMarkedRead() throws Exception {
        // from=ANNOUNCEMENT with noti_announcementId names the second row; only that row must open
        // expanded and be marked read, while the first stays collapsed.
        Intent intent = new Intent(context, activity_announcement.class)
                .putExtra("from", "ANNOUNCEMENT").putExtra("noti_announcementId", "ANN-2");
        openAnnouncements(intent);

        waitFor(() -> row(1).findViewById(R.id.tv_announcementDesc).getVisibility() == View.VISIBLE);
        waitFor(() -> read("ANN-2") && row(1).findViewById(R.id.tv_new).getVisibility() == View.GONE);
        assertEquals(View.GONE, row(0).findViewById(R.id.tv_announcementDesc).getVisibility());
    }
}
