// Stand-in for HorizontalCalendar (devs.mulham.horizontalcalendar) written from the app's calls.
package devs.mulham.horizontalcalendar;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import devs.mulham.horizontalcalendar.utils.DateDescriptionPredicate;
import devs.mulham.horizontalcalendar.utils.HorizontalCalendarListener;

/** A horizontal row of the dates in a range, a fixed number on screen, one of them selected. */
public class HorizontalCalendar {
    private final RecyclerView calendarView;
    private final int numberOnScreen;
    private final SimpleDateFormat topFormat, middleFormat, bottomFormat;
    private final float[] textSizes;
    private final boolean showTop, showBottom;
    private final int textColor, selectedTextColor;
    private final DateDescriptionPredicate descriptions;
    private final List<Calendar> dates = new ArrayList<>();
    private final DateAdapter adapter = new DateAdapter();
    private HorizontalCalendarListener listener;
    private int selected = -1;

    private HorizontalCalendar(Builder b) {
        View view = b.rootView.findViewById(b.viewId);
        if (view instanceof RecyclerView) {
            calendarView = (RecyclerView) view;
        } else {
            calendarView = new HorizontalCalendarView(b.rootView.getContext());
            ((ViewGroup) view).addView(calendarView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        ConfigBuilder c = b.config;
        numberOnScreen = Math.max(1, b.numberOnScreen);
        topFormat = new SimpleDateFormat(c.topFormat, Locale.getDefault());
        middleFormat = new SimpleDateFormat(c.middleFormat, Locale.getDefault());
        bottomFormat = new SimpleDateFormat(c.bottomFormat, Locale.getDefault());
        textSizes = c.sizes;
        showTop = c.showTop;
        showBottom = c.showBottom;
        textColor = c.color;
        selectedTextColor = c.selectedColor;
        descriptions = b.descriptions;
        calendarView.setLayoutManager(new LinearLayoutManager(calendarView.getContext(), LinearLayoutManager.HORIZONTAL, false));
        calendarView.setAdapter(adapter);
        // Item widths follow the list's width, so they are redone when that changes.
        calendarView.addOnLayoutChangeListener((v, l, t, r, bottom, ol, ot, or, ob) -> {
            if (r - l != or - ol) v.post(adapter::notifyDataSetChanged);
        });
        fill(b.start, b.end);
        int today = indexOf(Calendar.getInstance());
        selected = today >= 0 ? today : 0;
    }

    public RecyclerView getCalendarView() { return calendarView; }

    public void setCalendarListener(HorizontalCalendarListener listener) { this.listener = listener; }

    public Calendar getSelectedDate() { return selected < 0 || selected >= dates.size() ? null : (Calendar) dates.get(selected).clone(); }

    public int getSelectedDatePosition() { return selected; }

    /** Shows another range; the selected day stays if it is in it, otherwise the first day is selected. */
    public void setRange(Calendar start, Calendar end) {
        Calendar old = getSelectedDate();
        fill(start, end);
        int index = old == null ? -1 : indexOf(old);
        select(index >= 0 ? index : 0, index != selected || index < 0);
    }

    public void selectDate(Calendar date, boolean immediate) {
        int index = indexOf(date);
        if (index < 0) return;
        select(index, true);
        if (immediate) calendarView.scrollToPosition(index);
        else calendarView.smoothScrollToPosition(index);
    }

    private void fill(Calendar start, Calendar end) {
        dates.clear();
        Calendar day = (Calendar) start.clone();
        while (!sameDay(day, end) && day.before(end)) {
            dates.add((Calendar) day.clone());
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        dates.add((Calendar) end.clone());
        adapter.notifyDataSetChanged();
    }

    private void select(int index, boolean notify) {
        if (dates.isEmpty()) return;
        selected = Math.min(index, dates.size() - 1);
        adapter.notifyDataSetChanged();
        if (notify && listener != null) listener.onDateSelected(getSelectedDate(), selected);
    }

    private int indexOf(Calendar date) {
        for (int i = 0; i < dates.size(); i++) if (sameDay(dates.get(i), date)) return i;
        return -1;
    }

    private static boolean sameDay(Calendar a, Calendar b) {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    private class DateAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LinearLayout item = new LinearLayout(parent.getContext());
            item.setOrientation(LinearLayout.VERTICAL);
            item.setGravity(Gravity.CENTER);
            int pad = (int) (4 * parent.getResources().getDisplayMetrics().density);
            item.setPadding(0, pad, 0, pad);
            float[] sizes = {textSizes[0], textSizes[1], textSizes[2], textSizes[2]};
            for (float size : sizes) {
                TextView text = new TextView(parent.getContext());
                text.setGravity(Gravity.CENTER);
                text.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
                item.addView(text);
            }
            item.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new RecyclerView.ViewHolder(item) {};
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            LinearLayout item = (LinearLayout) holder.itemView;
            Calendar date = dates.get(position);
            boolean isSelected = position == selected;
            int width = calendarView.getWidth();
            item.getLayoutParams().width = width > 0 ? width / numberOnScreen : ViewGroup.LayoutParams.WRAP_CONTENT;
            String[] texts = {topFormat.format(date.getTime()), middleFormat.format(date.getTime()),
                    bottomFormat.format(date.getTime()), descriptions == null ? null : descriptions.description(date)};
            boolean[] shown = {showTop, true, showBottom, texts[3] != null};
            for (int i = 0; i < 4; i++) {
                TextView text = (TextView) item.getChildAt(i);
                text.setText(texts[i]);
                text.setVisibility(shown[i] ? View.VISIBLE : View.GONE);
                text.setTextColor(isSelected ? selectedTextColor : textColor);
            }
            item.setBackgroundColor(isSelected ? 0x33FFFFFF : Color.TRANSPARENT);
            // A tap selects the date where it stands, without scrolling; in the library the
            // selected date is always the centred one, so a tap scrolls the tapped date to the
            // centre.
            item.setOnClickListener(v -> {
                int pos = holder.getAdapterPosition();
                if (pos != RecyclerView.NO_POSITION) select(pos, true);
            });
        }

        @Override
        public int getItemCount() { return dates.size(); }
    }

    public static class Builder {
        final View rootView;
        final int viewId;
        Calendar start, end;
        int numberOnScreen = 5;
        DateDescriptionPredicate descriptions;
        final ConfigBuilder config = new ConfigBuilder(this);

        public Builder(View rootView, int viewId) {
            this.rootView = rootView;
            this.viewId = viewId;
            start = Calendar.getInstance();
            end = (Calendar) start.clone();
            end.add(Calendar.MONTH, 1);
        }

        public Builder range(Calendar start, Calendar end) {
            this.start = start;
            this.end = end;
            return this;
        }

        public Builder datesNumberOnScreen(int count) { numberOnScreen = count; return this; }

        public ConfigBuilder configure() { return config; }

        public Builder addDescriptions(DateDescriptionPredicate predicate) { descriptions = predicate; return this; }

        public HorizontalCalendar build() { return new HorizontalCalendar(this); }
    }

    public static class ConfigBuilder {
        private final Builder parent;
        String topFormat = "MMM", middleFormat = "dd", bottomFormat = "EEE";
        float[] sizes = {14f, 24f, 14f};
        boolean showTop = true, showBottom = true;
        int color = Color.LTGRAY, selectedColor = Color.BLACK;

        ConfigBuilder(Builder parent) { this.parent = parent; }

        public ConfigBuilder formatTopText(String format) { topFormat = format; return this; }

        public ConfigBuilder formatMiddleText(String format) { middleFormat = format; return this; }

        public ConfigBuilder formatBottomText(String format) { bottomFormat = format; return this; }

        public ConfigBuilder textSize(float top, float middle, float bottom) { sizes = new float[]{top, middle, bottom}; return this; }

        public ConfigBuilder showTopText(boolean show) { showTop = show; return this; }

        public ConfigBuilder showBottomText(boolean show) { showBottom = show; return this; }

        public ConfigBuilder textColor(int color, int selectedColor) {
            this.color = color;
            this.selectedColor = selectedColor;
            return this;
        }

        public Builder end() { return parent; }
    }
}
