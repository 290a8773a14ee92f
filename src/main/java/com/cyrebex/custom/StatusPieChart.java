/*
 * Sets up a pie chart of three status counts read from the database helper and draws them as
 * whole-number percentages. The constructor first styles the chart, then setData loads and assigns
 * the data, and only after that starts the Y animation and places the legend to the right of the
 * chart.
 */
package com.cyrebex.custom;

import android.app.Activity;
import android.graphics.Color;

import androidx.core.content.res.ResourcesCompat;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.cyrebex.R;
import com.cyrebex.data.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class StatusPieChart {
    private final PieChart mChart;

    public StatusPieChart(PieChart pieChart, Activity act){
        mChart = pieChart;
        // Percent mode makes the chart pass each slice's share to the value formatter instead of
        // the raw count.
        mChart.setUsePercentValues(true);
        mChart.setContentDescription(act.getString(R.string.status));
        mChart.setExtraOffsets(5, 10, 5, 5);

        mChart.setDragDecelerationFrictionCoef(0.95f);

        mChart.setDrawHoleEnabled(true);
        mChart.setHoleColor(Color.WHITE);

        mChart.setTransparentCircleColor(Color.WHITE);
        mChart.setTransparentCircleAlpha(110);

        // The transparent circle radius of 33 against a hole radius of 30 leaves a thin
        // translucent ring around the white hole.
        mChart.setHoleRadius(30f);
        mChart.setTransparentCircleRadius(33f);

        mChart.setDrawCenterText(true);

        mChart.setRotationAngle(0);
        // rotation of the chart by touch is disabled
        mChart.setRotationEnabled(false);
        mChart.setHighlightPerTapEnabled(true);


        setData(act);
        mChart.animateY(1400, Easing.EasingOption.EaseInOutQuad);

        Legend l = mChart.getLegend();
        l.setPosition(Legend.LegendPosition.RIGHT_OF_CHART);
        l.setXEntrySpace(7f);
        l.setYEntrySpace(0f);
        l.setYOffset(0f);

    }

    private void setData(Activity act) {
        ArrayList<PieEntry> entries = new ArrayList<>();
        Map<String, Integer> result = DatabaseHelper.Companion.getDashBoardData(act.getApplicationContext());
        // All three keys must be present in the map, because each Integer is unboxed for the
        // entry.
        entries.add(new PieEntry(result.get("klaargezet"), act.getString(R.string.status_submitted)));
        entries.add(new PieEntry(result.get("bewaard"), act.getString(R.string.status_saved)));
        entries.add(new PieEntry(result.get("verzonden"), act.getString(R.string.status_sent)));

        PieDataSet dataSet = new PieDataSet(entries, "Status");
        dataSet.setSliceSpace(3f);
        dataSet.setSelectionShift(5f);
        // Colors are matched to entries by position: green, orange and gray go to the first,
        // second and third entries.
        ArrayList<Integer> colors = new ArrayList<>();
        colors.add( ResourcesCompat.getColor(mChart.getResources(), R.color.holo_green_light, null));
        colors.add(ResourcesCompat.getColor(mChart.getResources(), R.color.holo_orange_light, null));
        colors.add(ResourcesCompat.getColor(mChart.getResources(), R.color.holo_gray_light, null));
        dataSet.setColors(colors);

        PieData data = new PieData(dataSet);
        data.setValueTextSize(11f);
        data.setValueTextColor(Color.WHITE);
        data.setValueFormatter(new IValueFormatter() {
            @Override
            public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                // The cast truncates rather than rounds. Example: a 66.7 percent slice is labelled
                // "66%".
                int myval = (int) value;
                return myval + "%";
            }
        });
        mChart.setData(data);

        // Forces a redraw with the newly assigned data.
        mChart.invalidate();
    }
}
