/*
 * Binds a list of CustomMenuItem entries to rows inflated from menu_list_row. getCount and getItem
 * read the list passed in directly, so the adapter shows whatever that list holds when asked.
 * getView reuses a recycled row when one is given. If a background selector was set, it gives the
 * row its own copy of it. It then either fills in the title and icon or collapses the row for a
 * null or hidden item. Rows bound before setStateListDrawable is called keep their old background
 * until they are bound again.
 */
package com.cyrebex.adapters;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.cyrebex.R;

import java.util.List;

public class MenuAdapter extends BaseAdapter {

    private final FragmentActivity activity;
    private final List<CustomMenuItem> data;
    /**
     * Held per instance, so each adapter uses the inflater of its own context.
     */
    private LayoutInflater inflater = null;

    private StateListDrawable drawable;

    public MenuAdapter(FragmentActivity a, List<CustomMenuItem> d) {
        activity = a;
        data = d;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setStateListDrawable(StateListDrawable drawable) {
        this.drawable = drawable;
    }

    public int getCount() {
        return data.size();
    }

    public Object getItem(int arg0) {
        return data.get(arg0);
    }

    /**
     * The position doubles as the id, so ids do not follow an item when the list changes.
     */
    public long getItemId(int id) {
        return id;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View item_view = convertView;

        if (convertView == null) {
            item_view = inflater.inflate(R.layout.menu_list_row, null);
        }

        if(drawable != null) {
            // A new drawable is made from the constant state for each row. Setting one drawable
            // instance on several views would make their pressed and selected states change
            // together.
            item_view.setBackground(drawable.getConstantState().newDrawable());
        }

        TextView menu_text = item_view.findViewById(R.id.menutext);
        ImageView menu_image = item_view.findViewById(R.id.menu_list_image);

        CustomMenuItem menuItem = (CustomMenuItem) getItem(position);

        // A row is shown only for a non-null, non-hidden item. Otherwise the else branch collapses
        // it rather than dropping it, so positions still line up with the list.
        if (menuItem != null && (menuItem == null || !menuItem.isHidden())) {
            // Layout params and visibility are reset on every bind, because a recycled row may
            // still carry the 1px height and GONE state of a hidden item.
            item_view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
            item_view.setVisibility(View.VISIBLE);
            menu_text.setText(menuItem.getTitle());
            menu_image.setImageResource(menuItem.getIcon());

        } else {
            // A 1px, GONE row keeps a placeholder at this position. If the row is later recycled
            // for a visible item, the branch above restores it.
            item_view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 1));
            item_view.setVisibility(View.GONE);
        }

        return item_view;
    }
}
