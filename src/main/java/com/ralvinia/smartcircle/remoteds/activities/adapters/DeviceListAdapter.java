package com.ralvinia.smartcircle.remoteds.activities.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralvinia.smartcircle.remoteds.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The dashboard rows: one row per field type 0-7, each with a label and two value views. The
 * values are filled by the callback, which gets the row's views for its type.
 */
public class DeviceListAdapter extends BaseAdapter {

    public interface AdapterCallback {
        void bindViews(int type, TextView primary, TextView secondary);
    }

    private static final String KEY_TYPE = "type";
    private static final String KEY_LABEL = "label";

    // Row labels in field type order.
    private static final int[] LABELS = {
            R.string.label_row_device_info,
            R.string.label_row_network_info,
            R.string.label_row_wifi_info,
            R.string.label_row_next_sync,
            R.string.label_row_title,
            R.string.label_row_counters,
            R.string.label_row_forced_override,
            R.string.label_row_channel
    };

    private final LayoutInflater inflater;
    private final AdapterCallback callback;
    private final List<DataItem> items = new ArrayList<>();

    public DeviceListAdapter(Context context, AdapterCallback callback) {
        this.inflater = LayoutInflater.from(context);
        this.callback = callback;

        for (int type = 0; type < LABELS.length; type++) {
            DataItem item = new DataItem();
            item.put(KEY_TYPE, type);
            item.put(KEY_LABEL, context.getString(LABELS[type]));
            items.add(item);
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public DataItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    // One view type per row, so a recycled row view only ever comes back for its own field.
    @Override
    public int getViewTypeCount() {
        return LABELS.length;
    }

    @Override
    public int getItemViewType(int position) {
        return (Integer) getItem(position).get(KEY_TYPE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = inflater.inflate(R.layout.device_list_item, parent, false);
        }

        DataItem item = getItem(position);
        ((TextView) row.findViewById(R.id.tvRowLabel)).setText((CharSequence) item.get(KEY_LABEL));

        callback.bindViews((Integer) item.get(KEY_TYPE),
                (TextView) row.findViewById(R.id.tvRowPrimary),
                (TextView) row.findViewById(R.id.tvRowSecondary));

        return row;
    }
}
