/*
 * Binds a list of announcements to a RecyclerView, where a null entry stands for a loading row
 * with a spinner and every other entry is an announcement row. Each announcement row shows title,
 * an HTML description, update time and a "new" badge. The badge shows unless the item's read
 * status parses as true, so null or "False" shows it. Tapping a row toggles its description and,
 * while the badge shows, runs InsertAnnouncementReadStatusTask, hiding the badge and marking the
 * item read only when the task reports success. The owning screen appends pages with updateData,
 * replaces contents with refreshData, and pushes or removes items with addDataToTop and
 * removeData; each call redraws the whole list.
 */
package tfa.example.PFM2FA.a2fasample;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import tfa.example.PFM2FA.a2fasample.classes.Announcement;
import tfa.example.PFM2FA.a2fasample.classes.InsertAnnouncementReadStatusTask;

public class RecyclerViewAdapter_Announcement extends RecyclerView.Adapter {
    /**
     * The constructor replaces this default with the caller's list, so changes made here act on
     * that same list object.
     */
    private List<Announcement> Dataset = new ArrayList<Announcement>();
    private Context contx;
    /**
     * getItemViewType maps a non-null entry to 1 and a null placeholder to 0, and
     * onCreateViewHolder inflates a layout by that code.
     */
    private final int VIEW_ITEM = 1;
    private final int VIEW_PROG = 0;

    public RecyclerViewAdapter_Announcement(Context context, List<Announcement> dataset) {
        Dataset = dataset;
        contx = context;
    }

    @Override
    public int getItemViewType(int position) {
        return Dataset.get(position) != null ? VIEW_ITEM : VIEW_PROG;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;
        // Choosing the layout by type keeps null placeholders in ProgressViewHolder, so they never
        // reach the announcement casts in onBindViewHolder.
        if (viewType == VIEW_ITEM) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.recycler_view_announcement, parent, false);
            vh = new ViewHolder(view);
        } else {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.progressbar_item, parent, false);
            vh = new ProgressViewHolder(view);
        }
        return vh;

    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        if (holder instanceof ViewHolder) {
            // Row tints alternate by adapter position: rows 0, 2 and 4 get alternate_row2, rows 1,
            // 3 and 5 get white.
            if (position % 2 == 0) {
                holder.itemView.setBackgroundColor(contx.getResources().getColor(R.color.alternate_row2));
            } else {
                holder.itemView.setBackgroundColor(contx.getResources().getColor(R.color.white));
            }
            ((ViewHolder) holder).tv_title.setText(Dataset.get(position).getTitle());
            // HTML ignores raw line breaks, so each CRLF or LF becomes <br /> before parsing;
            // "Line1\nLine2" then shows on two lines. LinkMovementMethod below makes links in the
            // text tappable.
            String des = Dataset.get(position).getDescription();
            ((ViewHolder) holder).tv_description.setText(Html.fromHtml(des.replaceAll("(\r\n|\n)", "<br />")));

            ((ViewHolder) holder).tv_description.setLinksClickable(true);
            ((ViewHolder) holder).tv_description.setMovementMethod(LinkMovementMethod.getInstance());
            ((ViewHolder) holder).tv_updatedDt.setText(Dataset.get(position).getUpdatedDt());
            ((ViewHolder) holder).tv_new.setVisibility(Boolean.valueOf(Dataset.get(position).getReadStatus()) ? View.GONE : View.VISIBLE);

            ((ViewHolder) holder).view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The toggle reads the view's current state, so it also follows visibility set
                    // from outside, such as the activity expanding a row from a notification.
                    if (((ViewHolder) holder).tv_description.getVisibility() != View.VISIBLE) {
                        ((ViewHolder) holder).tv_description.setVisibility(View.VISIBLE);
                    } else {
                        ((ViewHolder) holder).tv_description.setVisibility(View.GONE);
                    }

                    // The read-status request is only sent while the badge shows; taps on read
                    // rows just toggle the description.
                    if (((ViewHolder) holder).tv_new.getVisibility() == View.VISIBLE) {
                        Context contx = view.getContext();
                        // The row's item now, as rows may have moved since it was bound.
                        final Announcement announcement = Dataset.get(holder.getAdapterPosition());
                        InsertAnnouncementReadStatusTask insertAnnouncementReadStatusTask = new InsertAnnouncementReadStatusTask(contx, announcement.getAnnouncementId());
                        insertAnnouncementReadStatusTask.setOnInsertAnnouncementReadStatusTaskFinishedEvent(new InsertAnnouncementReadStatusTask.OnInsertAnnouncementReadStatusTaskExecutionFinished() {
                            @Override
                            public void OnInsertAnnouncementReadStatusTaskFinishedEvent(Boolean isValidated) {
                                if (isValidated) {
                                    ((ViewHolder) holder).tv_new.setVisibility(View.GONE);
                                    // Updating the model too means a later rebind computes GONE
                                    // from "True" instead of bringing the badge back; on failure
                                    // both stay unread and the next tap tries again.
                                    announcement.setReadStatus("True");

                                }
                            }
                        });
                        insertAnnouncementReadStatusTask.execute();
                    }
                }
            });
        } else {
            ((ProgressViewHolder) holder).progressBar.setIndeterminate(true);
        }

    }


    @Override
    public int getItemCount() {
        return Dataset.size();
    }

    public void updateData(List<Announcement> data) {
        // A null page appends a null placeholder that renders as a spinner row; a real page is
        // appended after whatever rows are already there.
        if (data == null) {
            Dataset.add(null);
        } else {
            Dataset.addAll(data);
        }
        notifyDataSetChanged();
    }

    public void refreshData(List<Announcement> data) {
        // Clearing first leaves only the new data, or an empty list when data is null.
        Dataset.clear();
        if (data != null)
            Dataset.addAll(data);
        notifyDataSetChanged();
    }

    /**
     * Inserts the whole batch ahead of row 0 in its given order, pushing existing rows down.
     */
    public void addDataToTop(List<Announcement> data) {
        if (Dataset == null)
            Dataset = new ArrayList<>();
        if (data != null)
            Dataset.addAll(0, data);
        notifyDataSetChanged();
    }

    public void removeData(int position) {
        // Every later row moves up by one; position must be from 0 to size - 1 or List.remove
        // throws IndexOutOfBoundsException.
        Dataset.remove(position);
        notifyDataSetChanged();
    }


    public static class ProgressViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public ProgressViewHolder(View view) {
            super(view);

            progressBar = (ProgressBar) view.findViewById(R.id.progressBar_LoadMore);
        }
    }

    /**
     * Looks up the row's views once per inflated layout, so binding only sets their contents; view
     * is the row root that receives the click listener.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View view;
        public TextView tv_title;
        public TextView tv_description;
        public TextView tv_new;
        public TextView tv_updatedDt;

        public ViewHolder(View view) {
            super(view);
            this.view = view;
            tv_title = view.findViewById(R.id.tv_announcementTitle);
            tv_description = view.findViewById(R.id.tv_announcementDesc);
            tv_new = view.findViewById(R.id.tv_new);
            tv_updatedDt = view.findViewById(R.id.tv_updatedDt);

        }
    }

}
