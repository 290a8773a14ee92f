/*
 * Handles a tap on a project in a list. It copies the project's code and external code into the
 * cyrebex view's fields and into MainActivity.edit, refreshes the view's project descriptions, and
 * closes the project selection dialog. If the project's debtor number disagrees with the current
 * customer or client, it then opens ProjectSelectedFragment, which reports back to the cyrebex
 * view.
 */
package com.cyrebex.fragments;

import android.view.View;
import android.widget.AdapterView;

import com.cyrebex.activities.MainActivity;
import com.cyrebex.objects.Project;

class ProjectItemClickListener implements AdapterView.OnItemClickListener {

    final CyrebexView cyrebexView;

    ProjectItemClickListener(CyrebexView cyrebexView){
        this.cyrebexView = cyrebexView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            // The adapter item at the tapped position must be a Project; any other type throws
            // here, and the handler stops before changing anything.
            Project project = (Project) parent.getItemAtPosition(position);

            this.cyrebexView.projectnummer.setText(project.getCode());
            this.cyrebexView.opdrachtnrklant.setText(project.getCodeExt());

            MainActivity.edit.setProjectNr(project.getCode());
            MainActivity.edit.setExternProjectNr(project.getCodeExt());

            this.cyrebexView.setProjectDescriptions();

            this.cyrebexView.dialogSelectProject.dismiss();

            // A project without a debtor number skips the confirmation step.
            if(project.getDebtor_nr() != null && !project.getDebtor_nr().isEmpty()) {
                // The confirmation opens when edit has no customer, when the customer's debtor
                // number differs from the project's, or when a client is set and its debtor number
                // differs. For example, project debtor 100 with customer 100 and no client opens
                // nothing.
                if(MainActivity.edit.getKlant() == null || (MainActivity.edit.getKlant() != null && !project.getDebtor_nr().equals(MainActivity.edit.getKlant().getDebtorno())) || (MainActivity.edit.getOpdrachtgever() != null && !project.getDebtor_nr().equals(MainActivity.edit.getOpdrachtgever().getDebtorno())) ) {
                    ProjectSelectedFragment ppd = new ProjectSelectedFragment();
                    ppd.setProject(project);
                    // Request code 292 identifies this result when it returns to the cyrebex
                    // fragment.
                    ppd.setTargetFragment(this.cyrebexView, 292);
                    ppd.show(this.cyrebexView.getFragmentManager(), "ProjectSelectedFragment");
                }
            }

        } catch (Exception e) {
            //Errors while handling the selection are ignored
        }
    }}
