/*
 * Looks up each view by id in the inflated layout and stores it in the matching field of
 * ProjectsDialog. A missing view or a view of the wrong type makes the lookup throw. unbind sets
 * those fields and the stored target back to null.
 */
package com.cyrebex.fragments.flowsteps.dialogs;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cyrebex.R;

public class ProjectsDialog_ViewBinding implements Unbinder {
    private ProjectsDialog target;

    public ProjectsDialog_ViewBinding(ProjectsDialog target, View source) {
        this.target = target;

        // findRequiredViewAsType throws IllegalStateException naming the field if the id is absent
        // or the view has another type.
        target.projectsHeaderRow = Utils.findRequiredViewAsType(source, R.id.projectsHeaderRow, "field 'projectsHeaderRow'", RelativeLayout.class);
        target.projectsList = Utils.findRequiredViewAsType(source, R.id.projectsList, "field 'projectsList'", ListView.class);
        target.buttonToggleFilter = Utils.findRequiredViewAsType(source, R.id.buttonToggleFilter, "field 'buttonToggleFilter'", ImageButton.class);
        target.buttonClearTitle = Utils.findRequiredViewAsType(source, R.id.buttonClearTitle, "field 'buttonClearTitle'", ImageButton.class);
        target.editTextZoekKlant = Utils.findRequiredViewAsType(source, R.id.editTextZoekKlant, "field 'editTextZoekKlant'", EditText.class);
    }

    @Override
    public void unbind() {
        ProjectsDialog target = this.target;
        // The target is nulled on the first unbind, so a second call throws here.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.projectsHeaderRow = null;
        target.projectsList = null;
        target.buttonToggleFilter = null;
        target.buttonClearTitle = null;
        target.editTextZoekKlant = null;
    }
}
