/*
 * Lists ClientInfo entries as work-history rows in the shared client_info_row layout, with the
 * work date in the first column and the description in the third. The fourth and fifth columns are
 * hidden on each bind. getProjectList returns the constructor's list itself, so changes made
 * through it appear once the list view refreshes.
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

public class ObjectsHistoryAdapter extends BaseAdapter {

    private final Context context;
    private final List<ClientInfo> data;
    /**
     * Held per instance, so each adapter uses the inflater of its own context.
     */
    private LayoutInflater inflater = null;

    public ObjectsHistoryAdapter(Context a, List<ClientInfo> d) {
        context = a;
        data = d;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return data.size();
    }

    public List<ClientInfo> getProjectList() {
        return data;
    }

    public Object getItem(int arg0) {
        return data.get(arg0);
    }

    public long getItemId(int id) {
        return id;
    }

    /**
     * Text sizes are left at the layout's values, unlike the documents list, which forces 16sp.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View itemView = convertView;

        if (convertView == null)
            itemView = inflater.inflate(R.layout.client_info_row, null);

        TextView text1 = itemView.findViewById(R.id.column1);
        TextView text2 = itemView.findViewById(R.id.column3);

        itemView.findViewById(R.id.column4).setVisibility(View.GONE);
        itemView.findViewById(R.id.column5).setVisibility(View.GONE);

        ClientInfo info = (ClientInfo) getItem(position);

        text1.setText(info.WorkDate);
        text2.setText(info.WorkDescription);

        return itemView;
    }
}
