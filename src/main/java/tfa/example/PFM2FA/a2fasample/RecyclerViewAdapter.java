/*
 * Binds a list of History entries to rows that show a timestamp, a description and a "new" marker,
 * and draws null entries as progress-bar rows. The adapter works on the list passed to it
 * directly. updateData, refreshData, removeNullData and both addDataToTop methods change that list
 * and then call notifyDataSetChanged so the rows redraw. A null appended by updateData(null)
 * serves as a loading row, and removeNullData later takes it off the end.
 */
package tfa.example.PFM2FA.a2fasample;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import tfa.example.PFM2FA.a2fasample.classes.History;

public class RecyclerViewAdapter extends RecyclerView.Adapter {
    private final int VIEW_ITEM = 1;
    private final int VIEW_PROG = 0;

    private List<History> Dataset = new ArrayList<>();
    private Context contx;
    private FragmentManager fragmentManager;

    public RecyclerViewAdapter(Context contx, List<History> Dataset) {
        this.Dataset = Dataset;
        this.contx = contx;
    }

    /**
     * Null entries get VIEW_PROG, so onCreateViewHolder inflates the progress layout instead of a
     * headline row.
     */
    @Override
    public int getItemViewType(int position) {
        return Dataset.get(position) != null ? VIEW_ITEM : VIEW_PROG;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;
        if (viewType == VIEW_ITEM) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_view, parent, false);

            vh = new ViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.progressbar_item, parent, false);
            vh = new RecyclerViewAdapter.ProgressViewHolder(view);
        }
        return vh;

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ViewHolder) {

            // Even positions use alternate_row2 and odd positions white, which stripes the rows.
            if (position % 2 == 0)
                holder.itemView.setBackgroundColor(contx.getResources().getColor(R.color.alternate_row2));
             else
                holder.itemView.setBackgroundColor(contx.getResources().getColor(R.color.white));


            ViewHolder mHolder = (ViewHolder) holder;
            mHolder.tv_timestamp.setText(Dataset.get(position).getTimestamp());
            mHolder.tv_description.setText(Dataset.get(position).getDescription());
            mHolder.tv_new.setVisibility(Dataset.get(position).isNewNotification() ? View.VISIBLE : View.GONE);

            // Each tap swaps the description between "|" separators and line breaks. "a|b" becomes
            // "a" and "b" on two lines, and a second tap turns it back into "a|b". Text with
            // neither character stays as it is, and if both appear, "|" wins.
            mHolder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String string = ((ViewHolder) holder).tv_description.getText().toString();

                    if (string.contains("|"))
                        string = string.replace("|", "\n");
                    else if (string.contains("\n"))
                        string = string.replace("\n", "|");

                    ((ViewHolder) holder).tv_description.setText(string);
                }
            });

        } else
            ((ProgressViewHolder) holder).progressBar.setIndeterminate(true);
    }

    @Override
    public int getItemCount() {
        return Dataset.size();
    }

    /**
     * A null list appends a single null, shown as a progress row: 10 entries become 11, with a
     * spinner at position 10.
     */
    public void updateData(List<History> arraylist) {
        if(arraylist == null)
            Dataset.add(null);
        else
            Dataset.addAll(arraylist);

        notifyDataSetChanged();
    }

    public void refreshData(List<History> arraylist) {
        Dataset.clear();
        if(arraylist != null)
            Dataset.addAll(arraylist);
        notifyDataSetChanged();
    }

    /**
     * Removes the last entry whatever it is, so it relies on the placeholder from updateData(null)
     * still being last. On an empty list, remove(-1) throws IndexOutOfBoundsException.
     */
    public void removeNullData() {
        Dataset.remove(Dataset.size() - 1);
        notifyDataSetChanged();
    }

    /**
     * Inserts at position 0 and leaves the existing new flags alone. A null entry is skipped, but
     * the list still notifies.
     */
    public void addDataToTop(History newHistory) {
        if(Dataset == null)
            Dataset = new ArrayList<>();
        if(newHistory != null)
            Dataset.add(0, newHistory);
        notifyDataSetChanged();
    }

    /**
     * Clears the new flag on every current non-null entry before putting the incoming ones in
     * front, so only the added entries can still show the marker, and only if their own flag is
     * set.
     */
    public void addDataToTop(List<History> newHistory) {
        if(Dataset == null)
            Dataset = new ArrayList<>();
        if(newHistory != null) {
            for(int i = 0; i < Dataset.size(); i++)
                if(Dataset.get(i) != null)
                    Dataset.get(i).setNewNotification(false);
            Dataset.addAll(0, newHistory);
        }
        notifyDataSetChanged();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView tv_timestamp;
        public TextView tv_description;
        public TextView tv_new;
        public View view;

        public ViewHolder(View itemView) {
            super(itemView);
            view = itemView;
            tv_timestamp = (TextView) itemView.findViewById(R.id.tv_timestamp);
            tv_description = (TextView) itemView.findViewById(R.id.tv_description);
            tv_new = (TextView) itemView.findViewById(R.id.tv_new);

        }
    }

    public static class ProgressViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public ProgressViewHolder(View v) {
            super(v);
            progressBar = (ProgressBar) v.findViewById(R.id.progressBar_LoadMore);
        }
    }

}
