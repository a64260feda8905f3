/*
 * Shows news headlines in a RecyclerView, with a null entry in the list standing for a loading row
 * with a spinner. Each headline row shows title, published time and a "new" badge when the
 * headline's new-notification flag is set. Tapping a row opens activity_newsDetail with the
 * headline's category, resource and news IDs as extras. updateData appends a page or a null
 * placeholder and refreshData replaces the contents; both redraw the whole list.
 */
package tfa.example.PFM2FA.a2fasample;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import tfa.example.PFM2FA.a2fasample.classes.NewsHeadline;

public class RecyclerViewAdapter_News  extends RecyclerView.Adapter {
    /**
     * The constructor replaces this default with the caller's list, so the caller and the adapter
     * share one list object.
     */
    private List<NewsHeadline> Dataset = new ArrayList<NewsHeadline>();
    private Context contx;
    /**
     * getItemViewType returns 1 for a headline and 0 for a null placeholder, and
     * onCreateViewHolder picks the layout by that code.
     */
    private final int VIEW_ITEM = 1;
    private final int VIEW_PROG = 0;

    public RecyclerViewAdapter_News(Context context, List<NewsHeadline> dataset) {
        Dataset = dataset;
        contx = context;
    }

    @Override
    public int getItemViewType(int position) {
        return Dataset.get(position) != null?VIEW_ITEM:VIEW_PROG;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;
        if(viewType == VIEW_ITEM) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.recycler_view_news, parent, false);
            vh = new ViewHolder(view);
        }else{
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.progressbar_item, parent, false);
            vh = new ProgressViewHolder(view);
        }
        return vh;

    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        if (holder instanceof ViewHolder) {
            // Even positions get alternate_row2 and odd ones white, so neighbouring rows always
            // differ in tint.
            if (position % 2 == 0) {
                holder.itemView.setBackgroundColor(contx.getResources().getColor(R.color.alternate_row2));
            } else {
                holder.itemView.setBackgroundColor(contx.getResources().getColor(R.color.white));
            }

            ((ViewHolder)holder).tv_newsTitle.setText(Dataset.get(position).getTitle());
            ((ViewHolder)holder).tv_publishedTime.setText(Dataset.get(position).getPublishedTime());
            ((ViewHolder)holder).tv_new.setVisibility(Dataset.get(position).isNewNotification() ? View.VISIBLE : View.GONE);

            ((ViewHolder)holder).view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The context comes from the tapped view, and the three IDs are passed under
                    // the keys "CategoryId", "ResourceId" and "NewsId".
                    Context contx = view.getContext();
                    Intent intent = new Intent(contx, activity_newsDetail.class);
                    intent.putExtra("CategoryId", Dataset.get(position).getCategoryId());
                    intent.putExtra("ResourceId", Dataset.get(position).getResourceId());
                    intent.putExtra("NewsId", Dataset.get(position).getId());

                    contx.startActivity(intent);
                }
            });
        } else {
            ((ProgressViewHolder)holder).progressBar.setIndeterminate(true);
        }

    }


    @Override
    public int getItemCount() {
        return Dataset.size();
    }

    public void updateData(List<NewsHeadline> data) {
        // A null argument appends a null entry that renders as a spinner row; a real page is
        // appended after whatever is already in the list, including such a placeholder.
        if (data == null) {
            Dataset.add(null);
        } else {
            Dataset.addAll(data);
        }
        notifyDataSetChanged();
    }

    public void refreshData(List<NewsHeadline> data) {
        // Clearing first means null data leaves an empty list with no leftover rows or
        // placeholders.
        Dataset.clear();
        if (data != null)
            Dataset.addAll(data);
        notifyDataSetChanged();
    }


    public static class ProgressViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public ProgressViewHolder(View view) {
            super(view);

            // The spinner is found by the same ID the announcement adapter uses, since both
            // inflate progressbar_item.
            progressBar = (ProgressBar)view.findViewById(R.id.progressBar_LoadMore);
        }
    }
    /**
     * Finds each TextView once when the row is inflated; view is the row root that receives the
     * click listener.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View view;
        public TextView tv_newsTitle;
        public TextView tv_publishedTime;
        public TextView tv_new;
        public ViewHolder(View view) {
            super(view);
            this.view = view;
            tv_newsTitle = (TextView) view.findViewById(R.id.tv_newsTitle);
            tv_publishedTime = (TextView) view.findViewById(R.id.tv_publishedTime);
            tv_new = (TextView) view.findViewById(R.id.tv_new);
        }
    }
}
