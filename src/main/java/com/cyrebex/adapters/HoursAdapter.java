/*
 * Shows one day's Hour entries as cards and lets the user act on them. setItems stores the full
 * list, and the date filter builds the visible subset that getCount, getItem and getView read.
 * getView draws each card and attaches listeners. One listener opens a confirm dialog that toggles
 * the status between 0 and 1 and then runs UpdateHourStatus; another opens HourFragment to edit
 * the hour. The edit listener reads the fragment and calendar fields, so setTargetFragment and
 * setHorizontalCalendar must be called before it fires. getAmountForDay sums the full list, not
 * the filtered subset.
 */
package com.cyrebex.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.cyrebex.R;
import com.cyrebex.asynctasks.UpdateHourStatus;
import com.cyrebex.custom.ToastHelper;
import com.cyrebex.fragments.HourFragment;
import com.cyrebex.fragments.HoursFragment;
import com.cyrebex.objects.Hour;

import devs.mulham.horizontalcalendar.HorizontalCalendar;

import java.util.ArrayList;

/**
 * HoursAdapter: custom implementation of the ArrayAdapter
 */
public class HoursAdapter extends ArrayAdapter<Hour> {

    /**
     * HoursFragment that becomes the edit dialog's target; its fragment manager also hosts that
     * dialog.
     */
    private HoursFragment fragment;
    private HorizontalCalendar calendar;
    /**
     * Full list of hours; filtering always starts from this list, never from filteredHours.
     */
    private ArrayList<Hour> hours = null;
    /**
     * Subset the list displays; setItems makes it the same list as hours until a filter result
     * replaces it.
     */
    private ArrayList<Hour> filteredHours = null;
    /**
     * A single filter instance per adapter, returned by getFilter.
     */
    private final ItemFilter mFilter = new ItemFilter();

    /**
     * Can be used when you don't know the ArrayList yet
     *
     * @param context  - Context of the activity to instantiate the adapter
     * @param textView - TextView to use for adapter
     */
    public HoursAdapter(Context context, int textView) {
        // hours and filteredHours stay null with this constructor, so setItems must be called
        // before the list asks for its count.
        super(context, textView);
    }

    /**
     * Used when you currently have an ArrayList
     *
     * @param context  - Context of the activity to instantiate the adapter
     * @param textView - TextView to use for adapter
     * @param items    - ArrayList of all items
     */
    public HoursAdapter(Context context, int textView, ArrayList<Hour> items) {
        super(context, textView, items);
        // The list is handed to ArrayAdapter too, but the count and item lookups below are
        // overridden to read filteredHours.
        setItems(items);
    }

    /**
     * Sets the target fragment from the adapter
     *
     * @param fragment - HoursFragment for the targetfragment
     */
    public void setTargetFragment(HoursFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Method to share the instance of the horizontal calendar
     *
     * @param horizontalCalendar - Horizontalcalendar instance
     */
    public void setHorizontalCalendar(HorizontalCalendar horizontalCalendar) {
        this.calendar = horizontalCalendar;
    }

    /**
     * Can be used to set the adapter items if the ArrayList wasn't known during the instantiation of the class
     *
     * @param item - ArrayList with the items to put in adapter
     */
    public void setItems(ArrayList<Hour> item) {
        // Both fields point at the same list, so every hour shows until a filter publishes its
        // result.
        hours = item;
        filteredHours = item;
    }

    @Override
    public int getCount() {
        return filteredHours.size();
    }

    @Override
    public Hour getItem(int position) {
        return filteredHours.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position in the filtered list doubles as the id, so an hour's id changes whenever
        // the filter changes.
        return position;
    }

    /**
     * ViewHolder pattern to increase scroll performance
     */
    static class ViewHolder {
        TextView hourDescription;
        TextView hourTotal;
        ImageButton changeStatus;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder viewHolder;
        final Hour item = getItem(position);
        String description = "";

        // Check if convertView is null and then inflate
        if (convertView == null) {
            // Inflation and the findViewById lookups happen only for a new view; the holder stored
            // as the tag serves recycled views.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.hours_card, null);
            viewHolder = new ViewHolder();
            viewHolder.hourTotal = convertView.findViewById(R.id.hourTotal);
            viewHolder.hourDescription = convertView.findViewById(R.id.hourDescription);
            viewHolder.changeStatus = convertView.findViewById(R.id.changeStatus);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        if (item != null) {
            viewHolder.hourTotal.setText(item.getHrsAmount());
            if (TextUtils.isEmpty(item.getHrsOrderDescription())) {
                // With no order description, the hour type is shown as the second line.
                description = item.getHrsDescription() + "\n" + item.getHrsHrtHourType();
            } else {
                // The order description may hold HTML; Html.fromHtml renders it, and the string
                // concatenation keeps only its text.
                description = item.getHrsDescription() + "\n" + Html.fromHtml(item.getHrsOrderDescription());
            }
            // An empty hour description leaves the text starting with the newline; for example ""
            // + "\n" + "Travel" becomes "Travel".
            if (description != null && description.startsWith("\n")) {
                description = description.replaceFirst("\n", "");
            }
            viewHolder.hourDescription.setText(description);

            // Statuses 0 to 3 each set their own icon; any other value leaves the icon the
            // recycled view last showed.
            switch (item.getHrsStatus()) {
                case 0:
                    viewHolder.changeStatus.setImageResource(R.drawable.ic_action_concept);
                    break;
                case 1:
                    viewHolder.changeStatus.setImageResource(R.drawable.ic_action_pending);
                    break;
                case 2:
                    viewHolder.changeStatus.setImageResource(R.drawable.ic_action_icon_approved);
                    break;
                case 3:
                    viewHolder.changeStatus.setImageResource(R.drawable.ic_action_declined_icon);
                    break;
            }
            // Listeners are cleared first because a recycled view may still carry ones bound to a
            // different Hour.
            viewHolder.hourTotal.setOnClickListener(null);
            viewHolder.changeStatus.setOnClickListener(null);

            // Statuses 2 and 3 are locked: the button only shows a toast, and the total gets no
            // edit listener.
            if ((item.getHrsStatus() == 2) || (item.getHrsStatus() == 3)) {
                viewHolder.changeStatus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ToastHelper.makeText(getContext(), getContext().getString(R.string.hour_change_not_allowed)).show();
                    }
                });
            } else {
                viewHolder.changeStatus.setOnClickListener(new OnStatusChangeClickListener(this.getContext(), this, item));

                // Only hours with a non-empty hour type can be opened for editing from the total.
                if (item.getHrsHrtHourType() != null && !(item.getHrsHrtHourType().equals(""))) {
                    viewHolder.hourTotal.setOnClickListener(new OnHourEditClickListener(getContext(), this, item));
                }
            }
        }

        return convertView;
    }

    /**
     * This method is used to get the total amount of hours a user has worked during 1 day
     *
     * @param selectedDate - Date to check for hours
     * @return sum of hours for that day
     */
    public String getAmountForDay(CharSequence selectedDate) {
        System.out.println(selectedDate);
        // The running sum is kept as a string and parsed back on every match; hours with status 3
        // are left out.
        String total = null;
        boolean activated = false;
        for (Hour hur : hours) {
            if (hur.getHrsDate().equals(selectedDate.toString()) && hur.getHrsStatus() != 3) {
                // Example: amounts "2.5" and "1.5" on the selected date make total "2.5" and then
                // "4.0".
                total = String.valueOf(Double.parseDouble(hur.getHrsAmount()) + (total != null ? Double.parseDouble(total) : 0));
                activated = true;
            }
        }
        if (activated) {
            // Drop the decimals when the total is a whole number
            int otherTotal = (int)Double.parseDouble(total);
            // A fractional total such as "3.75" is returned as is, while "4.0" comes back as "4".
            if (total != (String.valueOf("0.0")) && Double.parseDouble(total) % 1 != 0) {
                return total;
            } else {
                return String.valueOf(otherTotal);
            }
        }
        // null means no counted hour falls on that date.
        return null;
    }

    /**
     * Asks for confirmation and then flips one Hour between status 0 and status 1.
     */
    public class OnStatusChangeClickListener implements View.OnClickListener {

        HoursAdapter adapter;
        Context context;
        Hour item;

        public OnStatusChangeClickListener(Context context, HoursAdapter adapter, Hour item) {
            this.context = context;
            this.item = item;
            this.adapter = adapter;
        }

        @Override
        public void onClick(View v) {
            // Lets the nested dialog listener reach this listener's adapter.
            final HoursAdapter.OnStatusChangeClickListener self = this;
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            // getView attaches this listener only when the status is not 2 or 3, so the else
            // branch covers status 1 and any other value.
            if (item.getHrsStatus() == 0) {
                builder.setTitle(context.getString(R.string.hour_change_to_submitted_title));
                builder.setMessage(context.getString(R.string.hour_change_to_submitted_description));
            } else {
                builder.setTitle(context.getString(R.string.hour_change_to_concept_title));
                builder.setMessage(context.getString(R.string.hour_change_to_concept_description));
            }

            builder.setPositiveButton(context.getString(R.string.provider_settings_yes),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The status is read again when the user confirms, and the Hour is
                            // changed in place before UpdateHourStatus receives it.
                            if (item.getHrsStatus() == 0) {
                                item.setHrsStatus(1);
                            } else {
                                item.setHrsStatus(0);
                            }
                            new UpdateHourStatus(getContext(), self.adapter).execute(item);
                        }
                    }
            );

            builder.setNegativeButton(context.getString(R.string.provider_settings_no),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancelling closes the dialog and leaves the Hour unchanged.
                            dialog.cancel();
                        }
                    });
            builder.show();
        }
    }

    /**
     * Opens HourFragment as a dialog for editing the tapped hour.
     */
    public class OnHourEditClickListener implements View.OnClickListener {

        Context context;
        HoursAdapter adapter;
        Hour item;

        public OnHourEditClickListener(Context context, HoursAdapter adapter, Hour item) {
            this.context = context;
            this.item = item;
            this.adapter = adapter;
        }

        @Override
        public void onClick(View v) {
            final HourFragment fragment = new HourFragment();
            fragment.setHour(item);
            // Needs setHorizontalCalendar to have been called; the dialog gets the calendar's
            // current selected date.
            fragment.setSelectedDate(calendar.getSelectedDate());
            // The HoursFragment given to setTargetFragment becomes the target, and its fragment
            // manager shows the dialog under the tag "update_hours".
            fragment.setTargetFragment(HoursAdapter.this.fragment, 645);
            fragment.show(HoursAdapter.this.fragment.getFragmentManager(), "update_hours");
        }
    }

    private class ItemFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Keeps only hours whose date string equals the constraint exactly after the
            // constraint is lowercased; as an Android Filter, this runs off the UI thread.
            String filterString = constraint.toString().toLowerCase();
            FilterResults results = new FilterResults();

            final int count = hours.size();
            // Sized to the full count, the largest the result can ever be.
            final ArrayList<Hour> new_hours = new ArrayList<>(count);

            for (int i = 0; i < count; i++) {
                if (hours.get(i).getHrsDate().equals(filterString)) {
                    new_hours.add(hours.get(i));
                }
            }

            results.values = new_hours;
            results.count = new_hours.size();

            return results;
        }

        //noinspection unchecked
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread; replacing filteredHours and notifying redraws the list with
            // only the matches, while hours stays whole.
            filteredHours = (ArrayList<Hour>) results.values;
            notifyDataSetChanged();
        }

    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }
}
