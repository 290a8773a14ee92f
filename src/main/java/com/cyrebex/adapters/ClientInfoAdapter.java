/*
 * Shows a list of ClientInfo records in an AdapterView, one row per record with its work date,
 * description, periods and materials. The list passed in is held directly rather than copied, so
 * getCount and getItem always read the caller's current list.
 */
package com.cyrebex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyrebex.R;
import com.cyrebex.objects.ClientInfo;

import java.util.List;

public class ClientInfoAdapter extends BaseAdapter {

    private final Context activity;

    private final List<ClientInfo> data;

    /**
     * Held per instance, so each adapter uses the inflater of its own context.
     */
    private LayoutInflater inflater = null;

    public ClientInfoAdapter(Context a, List<ClientInfo> d) {

        this.activity = a;

        this.data = d;

        // Fetched once here so getView needs no lookup per row.
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return data.size();
    }

    public List<ClientInfo> getProjectList() {
        return data;
    }

    public Object getItem(int position) {
        return data.get(position);
    }

    public long getItemId(int position) {
        // The position doubles as the id, so an id follows the row's place, not the record, when
        // the list changes.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        View vi = convertView;

        // A new row is inflated only when no recycled view is given; reused rows keep their layout
        // and are refilled below. The four column views are looked up on every call rather than
        // cached in a holder.
        if(convertView == null)

            vi = inflater.inflate(R.layout.client_info_row, null);

        TextView workDate = vi.findViewById(R.id.column1);

        TextView workDescription = vi.findViewById(R.id.column3);

        TextView workPeriods = vi.findViewById(R.id.column4);

        TextView materialsUsed = vi.findViewById(R.id.column5);

        ClientInfo info = (ClientInfo) getItem(position);

        workDate.setText(info.WorkDate);

        workDescription.setText(info.WorkDescription);

        materialsUsed.setText(info.Materials);

        workPeriods.setText(info.Periods);

        return vi;
    }
}
