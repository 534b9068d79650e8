/*
 * Shows a private list of CampaignItem rows in a RecyclerView, and setItems replaces the whole
 * list at once. onCreateViewHolder inflates campaign_list_item and gives each holder one click
 * listener, which reads the row's position at the moment of the click. onBindViewHolder copies an
 * item's title, optional icon, HTML status and optional details into the cached views, and marks
 * the row activated when the item is selected. The click callback can use getItemAt to turn the
 * position back into an item.
 */
package adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvinia.smartcircle.remoteds.R;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Rows of the campaign status list. A click on a row hands its position to the callback.
 */
public class CampaignAdapter extends RecyclerView.Adapter<CampaignAdapter.ViewHolder> {
    /**
     * Receives the adapter position of the clicked row, not the CampaignItem.
     */
    private final Function1<Integer, Unit> onClick;
    /**
     * The adapter's own list: setItems copies the entries into it, so the caller's list object is
     * never held.
     */
    private final List<CampaignItem> items = new ArrayList<>();

    public CampaignAdapter(Function1<Integer, Unit> onClick) {
        this.onClick = onClick;
    }

    /**
     * The item at the position, or null when there is none.
     */
    public CampaignItem getItemAt(int position) {
        // Bounds guard: with 3 items, position 3 or -1 returns null instead of throwing
        // IndexOutOfBoundsException.
        if (position < 0 || position >= items.size()) {
            return null;
        }
        return items.get(position);
    }

    public void setItems(List<CampaignItem> newItems) {
        // Clearing first keeps old rows from surviving. No diff is computed, so
        // notifyDataSetChanged redraws every row.
        items.clear();
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.campaign_list_item, parent, false);
        ViewHolder holder = new ViewHolder(view);
        // The listener is set once per holder. Holders are recycled for other rows, so the
        // position is looked up at click time.
        view.setOnClickListener(v -> {
            int position = holder.getBindingAdapterPosition();
            // NO_POSITION comes back while the row is being removed or the data changed before the
            // next layout pass, so such clicks are dropped.
            if (position != RecyclerView.NO_POSITION) {
                onClick.invoke(position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        CampaignItem item = items.get(position);
        holder.title.setText(item.getTitle());
        // Holders are reused, so both branches must set the visibility; otherwise a row without an
        // icon could keep a previous row's icon.
        if (item.getIcon() != null) {
            holder.icon.setImageResource(item.getIcon());
            holder.icon.setVisibility(View.VISIBLE);
        } else {
            holder.icon.setVisibility(View.GONE);
        }
        // Legacy mode separates HTML block elements with two newlines.
        holder.status.setText(HtmlCompat.fromHtml(item.getStatus(), HtmlCompat.FROM_HTML_MODE_LEGACY));
        holder.details.setText(item.getDetails());
        // Null or empty details hide the view, so the row collapses instead of leaving a blank
        // line.
        holder.details.setVisibility(item.getDetails() == null || item.getDetails().isEmpty() ? View.GONE : View.VISIBLE);
        holder.itemView.setActivated(item.isSelected());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Finds the four views once, when the holder is built, so binding a row needs no view lookups.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView title;
        final TextView status;
        final TextView details;

        ViewHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.campaignIcon);
            title = view.findViewById(R.id.campaignTitle);
            status = view.findViewById(R.id.campaignStatus);
            details = view.findViewById(R.id.campaignDetails);
        }
    }
}
