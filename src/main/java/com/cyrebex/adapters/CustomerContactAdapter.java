/*
 * Lists customer contacts and narrows them by search text through a Filter, matching on name and
 * phone. originalValues holds the full set and displayedValues what getCount, getItem and getView
 * read; performFiltering builds a new list on a worker thread, and publishResults swaps it in and
 * tells the view to redraw. Both fields start as the list passed in, so empty search text restores
 * the full set. The isTablet flag chosen at construction decides whether a mail column is bound.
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
import com.cyrebex.objects.CustomerContact;

import java.util.ArrayList;

public class CustomerContactAdapter extends BaseAdapter implements Filterable {

    private ArrayList<CustomerContact> originalValues;

    private ArrayList<CustomerContact> displayedValues;

    LayoutInflater inflater;

    /**
     * Fixed per adapter; when false the holder's mail view is never looked up and never read.
     */
    private final boolean isTablet;

    public CustomerContactAdapter(Context context, ArrayList<CustomerContact> customerContacts, boolean isTablet) {

        this.originalValues = customerContacts;

        this.displayedValues = customerContacts;

        this.isTablet = isTablet;

        inflater = LayoutInflater.from(context);
    }

    public int getCount() {

        // Returns 0 when no list is set, so a null list shows as empty.
        return displayedValues == null ? 0 : displayedValues.size();
    }

    public CustomerContact getItem(int position) {

        return displayedValues.get(position);
    }

    public long getItemId(int position) {

        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        // Only a new row is inflated and its views cached in a ViewHolder tag; the mail lookup
        // depends on isTablet, matching the fill step below.
        if(convertView == null) {

            holder = new ViewHolder();

            convertView = inflater.inflate(R.layout.klant_contact_row, null);

            holder.setContactperson(convertView.findViewById(R.id.tableContact));

            holder.setContact_phone(convertView.findViewById(R.id.tableContactPhone));

            if(isTablet) {

                holder.setContact_mail(convertView.findViewById(R.id.tableContactMail));
            }

            convertView.setTag(holder);

        } else {

            holder = (ViewHolder) convertView.getTag();
        }

        holder.getContactperson().setText(displayedValues.get(position).getName());

        holder.getContact_phone().setText(displayedValues.get(position).getPhone());

        // Must agree with the lookup above, since the mail view is stored only when isTablet is
        // true.
        if(isTablet) {

            holder.getContact_mail().setText(displayedValues.get(position).getEmail());
        }

        return convertView;

    }

    public Filter getFilter() {
        // A new Filter is created on every call to getFilter.
        return new Filter() {

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the UI thread, so the list the getters read is swapped only there.
                displayedValues = (ArrayList<CustomerContact>) results.values;
                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                ArrayList<CustomerContact> FilteredArrayNames;

                // Filter on name and phone
                FilteredArrayNames = new ArrayList<>();


                // Perform the filtering operation
                if (originalValues == null) originalValues = new ArrayList<>(displayedValues); // saves the original data in originalValues
                // Null or empty text returns originalValues itself, not a copy. Otherwise each
                // contact whose lower-cased name or phone contains the lower-cased text is kept;
                // for example "555" keeps a contact with phone "0555 123".
                if (constraint == null || constraint.length() == 0) {

                    // set the Original Result to return
                    results.count = originalValues.size();
                    results.values = originalValues;
                } else {
                    constraint = constraint.toString().toLowerCase();
                    for (int i = 0; i < originalValues.size(); i++) {
                        String dataName = originalValues.get(i).getName();
                        String dataPhone = originalValues.get(i).getPhone();
                        // Name is checked before phone and the check stops at the first match; a
                        // null field reached before a match throws a NullPointerException.
                        if (dataName.toLowerCase().contains(constraint.toString())
                                || dataPhone.toLowerCase().contains(constraint.toString())) {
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
     * Caches one row's views; the mail field stays null unless isTablet is true.
     */
    private class ViewHolder {

        private TextView contactperson;

        private TextView contact_phone;

        private TextView contact_mail;

        public TextView getContactperson() {
            return contactperson;
        }

        public void setContactperson(TextView contactperson) {
            this.contactperson = contactperson;
        }

        public TextView getContact_phone() {
            return contact_phone;
        }

        public void setContact_phone(TextView contact_phone) {
            this.contact_phone = contact_phone;
        }

        public TextView getContact_mail() {
            return contact_mail;
        }

        public void setContact_mail(TextView contact_mail) {
            this.contact_mail = contact_mail;
        }

    }
}
