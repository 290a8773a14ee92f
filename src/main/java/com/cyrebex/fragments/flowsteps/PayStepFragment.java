/*
 * Final step of the work order flow: it offers a finish button that sends the current worksheet,
 * and it implements SaveWorkOrderCallback so the worksheet can be rewritten in the local database.
 * The button gets a listener only when MainActivity.edit exists and its status is not "Verzonden".
 * sendBon starts SendWorkOrder with this fragment as the callback. cyrebexBewaren deletes the
 * worksheet's rows in six tables by its database id and inserts it again, then either clears the
 * edit state and returns to the overview or keeps the new id on the worksheet.
 */
package com.cyrebex.fragments.flowsteps;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyrebex.R;
import com.cyrebex.activities.MainActivity;
import com.cyrebex.asynctasks.SendWorkOrder;
import com.cyrebex.custom.ToastHelper;
import com.cyrebex.data.DatabaseHelper;
import com.cyrebex.data.Helper;
import com.cyrebex.fragments.flowsteps.interfaces.SaveWorkOrderCallback;

public class PayStepFragment extends BaseStepFragment implements SaveWorkOrderCallback{

    /**
     * Application context kept by sendBon so that cyrebexBewaren can still reach the database when
     * getContext() returns null because the fragment is no longer attached.
     */
    private Context appContext;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View v = inflater.inflate(R.layout.fragment_step_pay, container, false);
        if(MainActivity.edit != null)
        {
            // A worksheet already in status "Verzonden" gets no click listener, so the finish
            // button does nothing for it; the same holds when no worksheet is being edited.
            if(!MainActivity.edit.getStatus().equals("Verzonden"))
            {
                v.findViewById(R.id.buttonFinish).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        sendBon();
                    }
                });
            }
        }
        return v;
    }
    public void sendBon(){
        // Sending only happens when a company id is set; null, the empty string and the literal
        // text "null" all leave the method without doing anything.
        if (MainActivity.helper.getBedrijfsID() == null || MainActivity.helper.getBedrijfsID().equals("") || MainActivity.helper.getBedrijfsID().equals("null")) {

        }
        else {
            appContext = getActivity().getApplicationContext();
            SendWorkOrder sendWorkOrder = new SendWorkOrder(getActivity(), this, true);
            sendWorkOrder.execute();
            // The changed flag is set to "1" right after the task is started, not after it
            // finishes.
            Helper.setChanged(getContext(), "1");
        }
    }
    @Override
    public void toastMailSend() {
        ToastHelper.makeText(mActivity, mActivity.getString(R.string.email_is_send)).show();
    }
    @Override
    public void cyrebexBewaren(String status, boolean terugNavigeren) {
        MainActivity.edit.setStatus(status);

        // Falls back to the stored application context when the fragment is detached by the time
        // the callback runs.
        Context context = getContext() != null ? getContext() : appContext;
        SQLiteDatabase db = DatabaseHelper.Companion.getInstance(context).getReadableDatabase();
        String sqlQueryWorksheet = "DELETE FROM WORKSHEETS WHERE _id = '" + MainActivity.edit.getDatabaseId() + "'";
        String deleteWorksheetMaterialenQuery = "DELETE FROM WORKSHEET_MATERIALEN WHERE worksheet_id = " + MainActivity.edit.getDatabaseId();
        String deleteWorksheetUrenQuery = "DELETE FROM WORKSHEET_UREN WHERE worksheet_id = " + MainActivity.edit.getDatabaseId();
        String deleteWorksheetKlantenQuery = "DELETE FROM WORKSHEET_KLANTEN WHERE worksheet_id = " + MainActivity.edit.getDatabaseId();
        String deleteWorksheetImagesQuery = "DELETE FROM WORKSHEET_IMAGES WHERE woksheet_id = " + MainActivity.edit.getDatabaseId();
        String deleteWorksheetDocumentsQuery = "DELETE FROM WORKSHEET_DOCUMENTS WHERE worksheet_id = " + MainActivity.edit.getDatabaseId();
        // The old rows are removed first so that the insert below writes a single fresh copy of
        // the worksheet and its rows in WORKSHEET_MATERIALEN, WORKSHEET_UREN, WORKSHEET_KLANTEN,
        // WORKSHEET_IMAGES and WORKSHEET_DOCUMENTS.
        db.execSQL(sqlQueryWorksheet);
        db.execSQL(deleteWorksheetMaterialenQuery);
        db.execSQL(deleteWorksheetUrenQuery);
        db.execSQL(deleteWorksheetKlantenQuery);
        db.execSQL(deleteWorksheetImagesQuery);
        db.execSQL(deleteWorksheetDocumentsQuery);

        // WorksheetToDatabase returns the id of the newly written worksheet, which replaces the
        // old id if the user stays on it.
        int worksheetDatabaseId = DatabaseHelper.Companion.WorksheetToDatabase(context, MainActivity.edit);

        // When navigating back, the shared edit worksheet and the stored worksheet are cleared
        // first. The fragment switch runs only while the fragment is still added, because it needs
        // mActivity and its resources.
        if (terugNavigeren) {
            MainActivity.edit = null;
            Helper.clearWorksheet(context);
            if (isAdded()) {
                String terugNavigerenPositie = mActivity.getString(R.string.layout_frame_column_position_Overview);
                // The overview position is stored as a string resource and parsed here; a
                // non-numeric value would throw NumberFormatException.
                int positie = Integer.parseInt(terugNavigerenPositie);
                mActivity.switchFragement(positie);
            }
        }
        else
        {
            // When staying on the worksheet, it remains flagged as changed and keeps the new id as
            // a string, so the next save deletes the rows that were just written.
            MainActivity.edit.setChanged(true);
            MainActivity.edit.setDatabaseId(worksheetDatabaseId + "");
        }
    }
}
