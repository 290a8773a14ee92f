/*
 * Builds a filtered copy of the project list once, in init, and shows it in project_row rows with
 * seven columns. A project is kept when it matches every saved filter from
 * Helper.getProjectFilterValues and is active. Its debtor must also be empty, match one of the two
 * given debtor numbers, or have no debtor number to compare against. When search text is given,
 * the project's toString must contain it. getView, getCount and getItem read only this filtered
 * list, so later changes to the input list are not seen until init runs again.
 */
package com.cyrebex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.cyrebex.R;
import com.cyrebex.data.Helper;
import com.cyrebex.objects.Project;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProjectAdapter extends BaseAdapter {

    private AppCompatActivity activity;
    private List<Project> data;
    private LayoutInflater inflater = null;

    public ProjectAdapter(AppCompatActivity a, List<Project> d, String klantDebtorNr, String opdrachtgeverDebtorNr, String searchText) {
        init(a, d, klantDebtorNr, opdrachtgeverDebtorNr, searchText);
    }

    public ProjectAdapter(AppCompatActivity a, List<Project> d, String klantDebtorNr, String opdrachtgeverDebtorNr) {
        init(a, d, klantDebtorNr, opdrachtgeverDebtorNr, null);
    }

    /**
     * Can be called again to rebuild the list. It always starts from a new empty list and does not
     * notify observers itself.
     */
    public void init(AppCompatActivity a, List<Project> d, String klantDebtorNr, String opdrachtgeverDebtorNr, String searchText) {
        activity = a;

        // Empty debtor numbers count as absent, so passing "" for both turns off the debtor
        // filter. Example: klant "100" with opdrachtgever "" keeps debtors "100", empty or null,
        // and skips "200".
        if (klantDebtorNr != null && klantDebtorNr.equals(""))
            klantDebtorNr = null;
        if (opdrachtgeverDebtorNr != null && opdrachtgeverDebtorNr.equals(""))
            opdrachtgeverDebtorNr = null;

        data = new ArrayList<>();

        if (d != null) {
            // The filter map is read once per init, not once per project.
            HashMap<String, String> filterValues = Helper.getProjectFilterValues(activity);
            for (Project project : d) {
                // Null entries are dropped. With filters present, compareObject throws on them and
                // each entry scores 0; with no filters, the null test rejects them.
                if (matchObjectFilters(project, filterValues) && project != null) {

                    // skip projects whose debtor matches neither of the given debtors
                    if (project.getDebtor_nr() != null && (!project.getDebtor_nr().equals("") && (klantDebtorNr != null || opdrachtgeverDebtorNr != null) && (klantDebtorNr == null || !project.getDebtor_nr().equals(klantDebtorNr)) && (opdrachtgeverDebtorNr == null || !project.getDebtor_nr().equals(opdrachtgeverDebtorNr))))
                        continue;

                    if (!project.isActive())
                        continue;

                    // The match is case-insensitive on toString, but only the emptiness check
                    // trims the search text. So " abc" needs the leading space, and blank text
                    // keeps every remaining project.
                    if (searchText != null && !searchText.trim().isEmpty()) {
                        if (project.toString().toLowerCase().contains(searchText.toLowerCase()))
                            data.add(project);
                    } else {

                        data.add(project);
                    }
                }
            }
        }

        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public List<Project> getFilteredList() {
        return data;
    }

    /**
     * A project passes only when every map entry scores 1. With {pro_code: "ab", pro_status:
     * "open"} it needs both substrings. An empty map passes every project, and an unknown key
     * scores 0, which rejects all projects.
     */
    public static boolean matchObjectFilters(Project project, HashMap<String, String> filterValues) {
        int intMatched = 0;
        int intAmountToMatch = filterValues.size();
        boolean clientMatch = false;
        for (Map.Entry<String, String> entry : filterValues.entrySet()) {
            try {
                // An exception, such as one caused by a null filter value, scores 0 for that entry
                // instead of stopping the loop.
                intMatched+=compareObject(entry, project);
            } catch (Exception e) {
            }
        }
        if(intAmountToMatch == intMatched)
            clientMatch = true;
        return clientMatch;
    }

    /**
     * Returns 1 when the key names one of six project fields and that field, lower-cased, contains
     * the lower-cased value. A null field or an unknown key gives 0.
     */
    public static int compareObject(Map.Entry<String, String> entry, Project project) {
        if((entry.getKey().equals("pro_code") && project.getCode() != null && project.getCode().toLowerCase().contains(entry.getValue().toLowerCase()))
        || (entry.getKey().equals("pro_code_ext") && project.getCodeExt() != null && project.getCodeExt().toLowerCase().contains(entry.getValue().toLowerCase()))
        || (entry.getKey().equals("pro_status") && project.getStatus() != null && project.getStatus().toLowerCase().contains(entry.getValue().toLowerCase()))
        || (entry.getKey().equals("pro_name_ln") && project.getName() != null && project.getName().toLowerCase().contains(entry.getValue().toLowerCase()))
        || (entry.getKey().equals("pro_description_txt") && project.getDescription() != null && project.getDescription().toLowerCase().contains(entry.getValue().toLowerCase()))
        || (entry.getKey().equals("pro_debtor_nr") && project.getDebtor_nr() != null && project.getDebtor_nr().toLowerCase().contains(entry.getValue().toLowerCase())))
            return 1;
        else
            return 0;
    }

    public int getCount() {
        return data.size();
    }

    public List<Project> getProjectList() {
        return data;
    }

    public Object getItem(int arg0) {
        return data.get(arg0);
    }

    public long getItemId(int id) {
        return id;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View item_view = convertView;

        if (convertView == null)
            item_view = inflater.inflate(R.layout.project_row, null);

        TextView text1 = item_view.findViewById(R.id.column1);
        TextView text2 = item_view.findViewById(R.id.column2);
        TextView text3 = item_view.findViewById(R.id.column3);
        TextView text4 = item_view.findViewById(R.id.column4);
        TextView text5 = item_view.findViewById(R.id.column5);
        TextView text6 = item_view.findViewById(R.id.column6);
        TextView text7 = item_view.findViewById(R.id.column7);

        Project project = (Project) getItem(position);

        text1.setText(project.getCode());
        text2.setText(project.getCodeExt());
        text3.setText(project.getName());
        text4.setText(project.getStatus());
        text5.setText(project.getDebtor_nr());
        text6.setText(project.getDate_start());
        text7.setText(project.getDate_end());

        return item_view;
    }
}
