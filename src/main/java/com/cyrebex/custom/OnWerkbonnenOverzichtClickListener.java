/*
 * Click listener tied to one TableListRow that rewrites the shared order clause in
 * MainActivity.helper for that row's column and stores it. It then calls swapCyrebexCursor on the
 * WerkbonnenAdapter instance for the stored activity.
 */
package com.cyrebex.custom;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.cyrebex.activities.MainActivity;
import com.cyrebex.adapters.WerkbonnenAdapter;
import com.cyrebex.objects.TableListRow;

public class OnWerkbonnenOverzichtClickListener implements View.OnClickListener {

    private final TableListRow row;
    private final FragmentActivity fragmentActivity;

    public OnWerkbonnenOverzichtClickListener(TableListRow row, FragmentActivity fragmentActivity) {
        this.row = row;
        this.fragmentActivity = fragmentActivity;
    }

    public void onClick(View v) {
        String order = MainActivity.helper.getOrderClause();
        // Same column again toggles the direction, another column starts ascending
        if (order.contains(row.getOrderClauseName())) {
            // Example: " ORDER BY x ASC" becomes " ORDER BY x DESC" on the next click on x; a
            // clause naming this column with neither direction is cleared.
            if (order.contains(" ASC"))
                order = order.replace(" ASC", " DESC");
            else if (order.contains(" DESC"))
                order = order.replace(" DESC", " ASC");
            else
                order = "";
        } else
            order = " ORDER BY " + row.getOrderClauseName() + " ASC";
        MainActivity.helper.setOrderClause(order);
        WerkbonnenAdapter.getInstance(fragmentActivity).swapCyrebexCursor();
    }

}
