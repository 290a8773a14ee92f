/*
 * Lists customer addresses and narrows them by search text through a Filter. Two lists are kept:
 * originalValues is the full set and displayedValues is what getCount, getItem and getView read.
 * performFiltering builds a new list from originalValues on a worker thread, and publishResults
 * swaps it into displayedValues and tells the view to redraw. Both fields start as the same list
 * passed in, so filtering with empty text brings back the full set.
 */
package com.cyrebex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.cyrebex.R;
import com.cyrebex.objects.CustomerAddress;

import java.util.ArrayList;

public class CustomerAddressAdapter extends BaseAdapter implements Filterable {

    private ArrayList<CustomerAddress> originalValues;

    /**
     * Replaced by each published filter result; it may be the very same object as originalValues.
     */
    private ArrayList<CustomerAddress> displayedValues;

    LayoutInflater inflater;

    public CustomerAddressAdapter(Context context, ArrayList<CustomerAddress> customerAddresses) {

        this.originalValues = customerAddresses;

        this.displayedValues = customerAddresses;

        inflater   = LayoutInflater.from(context);
    }

    public int getCount() {

        // Returns 0 when no list is set, so a null list shows as empty.
        return displayedValues == null ? 0 : displayedValues.size();
    }

    public CustomerAddress getItem(int position) {

        return displayedValues.get(position);
    }

    public long getItemId(int position) {

        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        // Only a new row is inflated and its four TextViews stored in a ViewHolder as the row's
        // tag, so recycled rows skip the findViewById calls.
        if(convertView == null) {

            holder = new ViewHolder();

            convertView = inflater.inflate(R.layout.klant_adres_row, null);

            holder.setTvName(convertView.findViewById(R.id.tableName));

            holder.setTvAddress(convertView.findViewById(R.id.tableAdres));

            holder.setTvCity(convertView.findViewById(R.id.tableCity));

            holder.setTvZip(convertView.findViewById(R.id.tableZip));

            convertView.setTag(holder);

        } else {

            holder = (ViewHolder) convertView.getTag();
        }

        holder.getTvName().setText(displayedValues.get(position).getName());

        holder.getTvAddress().setText(displayedValues.get(position).getAddress());

        holder.getTvCity().setText(displayedValues.get(position).getCity());

        holder.getTvZip().setText(displayedValues.get(position).getZipcode());

        return convertView;
    }

    public Filter getFilter() {
        // A new Filter is created on every call to getFilter.
        return new Filter() {

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the UI thread, so the list the getters read is swapped only there.
                displayedValues = (ArrayList<CustomerAddress>) results.values;
                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                ArrayList<CustomerAddress> FilteredArrayNames;

                // Filter on address, city and name
                FilteredArrayNames = new ArrayList<>();


                // Perform the filtering operation
                if (originalValues == null) originalValues = new ArrayList<>(displayedValues); // saves the original data in originalValues
                // Null or empty text returns the full list itself, not a copy. Otherwise the text
                // is lower-cased once and each entry whose lower-cased address, city or name
                // contains it is kept; for example "ams" keeps an entry with city "Amsterdam".
                if (constraint == null || constraint.length() == 0) {

                    // set the Original Result to return
                    results.count = originalValues.size();
                    results.values = originalValues;
                } else {
                    constraint = constraint.toString().toLowerCase();
                    for (int i = 0; i < originalValues.size(); i++) {
                        String dataAddress = originalValues.get(i).getAddress();
                        String dataCity = originalValues.get(i).getCity();
                        String dataName = originalValues.get(i).getName();
                        // Fields are checked in order and the check stops at the first match; a
                        // null field reached before a match throws a NullPointerException.
                        if (dataAddress.toLowerCase().contains(constraint.toString())
                                || dataCity.toLowerCase().contains(constraint.toString())
                                || dataName.toLowerCase().contains(constraint.toString())) {
                            // Matches keep their order from the full list.
                            FilteredArrayNames.add(originalValues.get(i));
                        }
                    }
                    // set the Filtered result to return
                    results.count = FilteredArrayNames.size();
                    results.values = FilteredArrayNames;
                }
                return results;
            }
        };
    }

    /**
     * Caches one row's four views so a recycled row can be refilled without lookups.
     */
    private class ViewHolder {

        private TextView tvName;

        private TextView tvAddress;

        private TextView tvCity;

        private TextView tvZip;

        public TextView getTvName() {
            return tvName;
        }

        public void setTvName(TextView name) {
            this.tvName = name;
        }

        public TextView getTvAddress() {
            return tvAddress;
        }

        public void setTvAddress(TextView tvAddress) {
            this.tvAddress = tvAddress;
        }

        public TextView getTvCity() {
            return tvCity;
        }

        public void setTvCity(TextView tvCity) {
            this.tvCity = tvCity;
        }

        public TextView getTvZip() {
            return tvZip;
        }

        public void setTvZip(TextView tvZip) {
            this.tvZip = tvZip;
        }

    }
}
