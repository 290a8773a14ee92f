/*
 * Hosts the step wizard for the worksheet held in MainActivity.edit, and acts as the parent that
 * step pages call back into. onCreate decides whether the worksheet may be edited, calling
 * generateNewCyrebex first when none is open. onCreateView loads the flow for the worksheet's type
 * of work, builds the adapter and resumes at the stored step. onStepSelected records the furthest
 * step reached under the worksheet's id. onPause saves an editable worksheet through
 * cyrebexBewaren, which deletes and rewrites all of its database rows. The options menu follows
 * the current step's type, and item clicks go to that step.
 */
package com.cyrebex.fragments.flowsteps;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.stepstone.stepper.StepperLayout;
import com.stepstone.stepper.VerificationError;
import com.cyrebex.R;
import com.cyrebex.activities.MainActivity;
import com.cyrebex.custom.ToastHelper;
import com.cyrebex.data.DatabaseHelper;
import com.cyrebex.data.Helper;
import com.cyrebex.fragments.CyrebexView;
import com.cyrebex.fragments.flowsteps.interfaces.OnProceedListener;
import com.cyrebex.fragments.flowsteps.interfaces.SaveWorkOrderCallback;
import com.cyrebex.objects.CompanyColor;
import com.cyrebex.objects.Flow;
import com.cyrebex.objects.FlowStep;
import com.cyrebex.objects.Worksheet;

/**
 * Fragment that uses {@link StepperLayout} to display a wizard.
 */
public class StepFragment extends Fragment implements StepperLayout.StepperListener,
        OnProceedListener,
        SaveWorkOrderCallback {

    private StepperLayout mStepperLayout;
    /**
     * Set in onCreate. It is false when no worksheet is open or its status is "Verzonden". onPause
     * and SaveAndReturnToWorkOrderListener save only when it is true.
     */
    boolean editable = false;
    Flow flow;
    /**
     * Host activity, used for screen switches and toasts. It is cast without a check, so this
     * fragment must run inside MainActivity.
     */
    MainActivity mActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_step, container, false);
        mStepperLayout = view.findViewById(R.id.stepperLayout);

        mActivity = (MainActivity) getActivity();
        // The flow is chosen by the worksheet's type of work, so MainActivity.edit must already be
        // set when the view is built.
        flow = Helper.getFlow(getContext(), MainActivity.edit.getTypeOfWork());
        mStepperLayout.setAdapter(new StepAdapter(getChildFragmentManager(), getActivity(), flow));
        mStepperLayout.setListener(this);
        // Resumes at the furthest step saved for this worksheet. The stored value must parse as an
        // integer.
        if (MainActivity.edit != null)
            mStepperLayout.setCurrentStepPosition(Integer.parseInt(Helper.getStep(getContext(), stepKey())));

        // The stepper's bottom bar is tinted with the company theme color only when one has been
        // loaded.
        if (CompanyColor.getInstance() != null) {
            View bottomNavigationContainer = mStepperLayout.findViewById(R.id.ms_bottomNavigation);
            bottomNavigationContainer.setBackgroundColor(CompanyColor.getInstance().getAppTheme());
        }

        ((MainActivity)getActivity()).setActionBarTitle(flow.getName());

        return view;
    }


    @Override
    public void onPause() {
        // Saving before super.onPause keeps edits made on the current page when the user leaves or
        // the app goes to the background. The status becomes "Bewaard" and the screen does not
        // change.
        if (editable) {
            cyrebexBewaren("Bewaard",false);
        }

        super.onPause();

        // Any failure while clearing focus, such as there being no activity, is ignored.
        try {
            View view = getActivity().getCurrentFocus();
            if (view != null) view.clearFocus();
        } catch (Exception e){
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The retained instance keeps flow and editable across configuration changes; mActivity is
        // set again in onCreateView.
        setRetainInstance(true);

        mActivity = (MainActivity) getActivity();

        // When no worksheet is open, a new one is generated before the editable check below reads
        // it.
        if (MainActivity.edit == null) {
            CyrebexView.generateNewCyrebex(mActivity);
        }

        if (MainActivity.edit != null) {
            // A worksheet with status "Verzonden" is read-only; any other status may be edited.
            editable = !MainActivity.edit.getStatus().equals("Verzonden");
        } else {
            editable = false;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu depends on the current step's type; getFlowStep falls back to step 0 for a
        // position it cannot find.
        FlowStep flowStep = ((StepAdapter)mStepperLayout.getAdapter()).getFlowStep(mStepperLayout.getCurrentStepPosition());
        Worksheet worksheet = MainActivity.edit;
        int position = mStepperLayout.getCurrentStepPosition();
        switch (flowStep.getType()) {
            // The FORMS, MATERIAL and OBJECT menus appear when the worksheet is not "Verzonden".
            // They also appear when its shadow order is not "0" and its owner differs from the
            // current worker's employee number.
            case "FORMS":
                //We allow forms to be filled in when work order is not sent
                if (!worksheet.getStatus().equals("Verzonden") ||
                        (!worksheet.getShadowOrder().equals("0") &&
                        !worksheet.getWorksheetOwner().equals(MainActivity.helper.getWorker().getEmployeeNr()))) {
                    inflater.inflate(R.menu.menu_cyrebex_foms, menu);
                }
                break;
            case "MATERIAL":
                if (!worksheet.getStatus().equals("Verzonden") ||
                        (!worksheet.getShadowOrder().equals("0") &&
                        !worksheet.getWorksheetOwner().equals(MainActivity.helper.getWorker().getEmployeeNr())))
                    inflater.inflate(R.menu.menu_cyrebex_materiaal, menu);
                break;
            case "OBJECT":
                if (!worksheet.getStatus().equals("Verzonden") ||
                        (!worksheet.getShadowOrder().equals("0") &&
                        !worksheet.getWorksheetOwner().equals(MainActivity.helper.getWorker().getEmployeeNr())))
                    inflater.inflate(R.menu.menu_cyrebex_objects, menu);
                // The menu is handed to the current step page when that page is a
                // PictureStepFragment; a failed cast or lookup leaves the menu as it is.
                try{
                    PictureStepFragment fragment = (PictureStepFragment)mStepperLayout.getAdapter().findStep(mStepperLayout.getCurrentStepPosition());
                    fragment.setMenu(menu);
                } catch (Exception e){}
                break;
            case "PICTURE":
                // The photo and customer menus are shown whatever the worksheet status.
                inflater.inflate(R.menu.menu_cyrebex_photos, menu);
                try{
                    PictureStepFragment fragment = (PictureStepFragment)mStepperLayout.getAdapter().findStep(mStepperLayout.getCurrentStepPosition());
                    fragment.setMenu(menu);
                } catch (Exception e){}
                break;
            case "CUSTOMER":
                inflater.inflate(R.menu.menu_cyrebex_customer, menu);
                try{
                    // The customer menu is shown without its not-in-list and equal-customer items.
                    menu.findItem(R.id.action_not_in_list).setVisible(false);
                    menu.findItem(R.id.action_equal_customer).setVisible(false);
                    PictureStepFragment fragment = (PictureStepFragment)mStepperLayout.getAdapter().findStep(mStepperLayout.getCurrentStepPosition());
                    fragment.setMenu(menu);
                } catch (Exception e){}
                break;
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int position = mStepperLayout.getCurrentStepPosition();
        // Every menu item is passed to the current step page, and returning true consumes the
        // event.
        BaseStepFragment fragment = (BaseStepFragment) mStepperLayout.getAdapter().findStep(mStepperLayout.getCurrentStepPosition());
        fragment.onStepOptionsItemSelected(item);
        return true;
    }
    @Override
    public void onCompleted(View completeButton) {
    }

    @Override
    public void onError(VerificationError verificationError) {

    }

    @Override
    public void onStepSelected(int newStepPosition) {

        // Only a move beyond the stored step is recorded, so going back keeps the furthest step.
        // For example, with 3 stored, selecting 2 writes nothing and selecting 4 writes "4".
        if(newStepPosition > Integer.parseInt(Helper.getStep(getContext(), stepKey()))){
            // The step is stored under the worksheet id, or under the temporary id when the
            // worksheet id is empty. If both are empty, nothing is written.
            if(!MainActivity.edit.getWorksheet_id().equals(""))
                Helper.setStep(getContext(), String.valueOf(newStepPosition), MainActivity.edit.getWorksheet_id());
            else
            if(!MainActivity.edit.getTemporaryId().equals(""))
                Helper.setStep(getContext(), String.valueOf(newStepPosition), MainActivity.edit.getTemporaryId());
        }
    }

    /**
     * Same key choice as onStepSelected: the worksheet id, or the temporary id when the worksheet
     * id is empty.
     */
    private String stepKey() {
        return MainActivity.edit.getWorksheet_id().equals("") ? MainActivity.edit.getTemporaryId() : MainActivity.edit.getWorksheet_id();
    }

    @Override
    public Flow getFlow() {
        return flow;
    }

    @Override
    public StepperLayout getStepperLayout() {
        return mStepperLayout;
    }


    @Override
    public void onProceed() {
        // Lets a step page move the wizard to the next step, as the next button would.
        mStepperLayout.proceed();
    }

    @Override
    public void onReturn() {

        // getString throws on a detached fragment, so the switch runs only while the fragment is
        // added.
        if(isAdded()) {

            ((MainActivity)getActivity()).switchFragement(Integer.parseInt(getString(R.string.layout_frame_column_position_Overview)));
        }
    }


    @Override
    public void toastMailSend() {

        ToastHelper.makeText(mActivity, mActivity.getString(R.string.email_is_send))
                .show();
    }

    @Override
    public void cyrebexBewaren(String status, boolean changePage) {
        // Saves by replacement. Every row of the worksheet, and of its materials, hours,
        // customers, images and documents, is deleted by database id. Then the whole worksheet is
        // written again, and the new id is returned.
        if (MainActivity.edit != null) {
            // Nothing is saved unless getKlant() and getOpdrachtgever() are both non-null with a
            // non-null name; otherwise the call does nothing.
            if (MainActivity.edit.getKlant() != null && MainActivity.edit.getKlant().getName() != null && MainActivity.edit.getOpdrachtgever() != null && MainActivity.edit.getOpdrachtgever().getName() != null) {
                MainActivity.edit.setStatus(status);
                SQLiteDatabase db = DatabaseHelper.Companion.getInstance(getContext()).getReadableDatabase();
                String query = "DELETE FROM WORKSHEETS WHERE _id = '" + MainActivity.edit.getDatabaseId() + "'";
                String query2 = "DELETE FROM WORKSHEET_MATERIALEN WHERE worksheet_id = " + MainActivity.edit.getDatabaseId();
                String query3 = "DELETE FROM WORKSHEET_UREN WHERE worksheet_id = " + MainActivity.edit.getDatabaseId();
                String query4 = "DELETE FROM WORKSHEET_KLANTEN WHERE worksheet_id = " + MainActivity.edit.getDatabaseId();
                String query5 = "DELETE FROM WORKSHEET_IMAGES WHERE woksheet_id = " + MainActivity.edit.getDatabaseId();
                String query6 = "DELETE FROM WORKSHEET_DOCUMENTS WHERE worksheet_id = " + MainActivity.edit.getDatabaseId();
                db.execSQL(query);
                db.execSQL(query2);
                db.execSQL(query3);
                db.execSQL(query4);
                db.execSQL(query5);
                db.execSQL(query6);
                int dbId = DatabaseHelper.Companion.WorksheetToDatabase(getContext(), MainActivity.edit);

                // With changePage, the worksheet is closed and the overview is shown. Otherwise it
                // stays open, marked changed, with its new database id, so the next save deletes
                // the right rows.
                if (changePage) {
                    MainActivity.edit = null;
                    Helper.clearWorksheet(getActivity());

                    if(isAdded()) {
                        mActivity.switchFragement(Integer.parseInt(mActivity.getString(R.string.layout_frame_column_position_Overview)));
                    }
                } else {
                    MainActivity.edit.setChanged(true);
                    MainActivity.edit.setDatabaseId(dbId + "");
                }
            }
        }
    }
}
