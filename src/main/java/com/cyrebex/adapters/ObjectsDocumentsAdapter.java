/*
 * Lists ObjectDocument entries in the shared client_info_row layout, with the document name in the
 * first column and the file in the third. Every bind hides the fourth and fifth columns and sets
 * both visible texts to 16sp, trimming the layout to two columns. Count and items come straight
 * from the list given to the constructor.
 */
package com.cyrebex.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyrebex.R;
import com.cyrebex.objects.ObjectDocument;

import java.util.List;

public class ObjectsDocumentsAdapter extends BaseAdapter {

    private final Context context;
    private final List<ObjectDocument> data;
    /**
     * Held per instance, so each adapter uses the inflater of its own context.
     */
    private LayoutInflater inflater = null;

    public ObjectsDocumentsAdapter(Context a, List<ObjectDocument> d) {
        context = a;
        data = d;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return data.size();
    }

    public Object getItem(int arg0) {
        return data.get(arg0);
    }

    public long getItemId(int id) {
        return id;
    }

    /**
     * Every list entry must be non-null, because the document's fields are read below without a
     * check.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View item_view = convertView;

        if (convertView == null)
            item_view = inflater.inflate(R.layout.client_info_row, null);

        TextView text1 = item_view.findViewById(R.id.column1);
        TextView text2 = item_view.findViewById(R.id.column3);

        item_view.findViewById(R.id.column4).setVisibility(View.GONE);
        item_view.findViewById(R.id.column5).setVisibility(View.GONE);

        ObjectDocument document = (ObjectDocument) getItem(position);

        text1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
        text2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);

        text1.setText(document.doc_name_ln);
        text2.setText(document.doc_file_ln);

        return item_view;
    }

}
