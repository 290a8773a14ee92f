/*
 * Shows a dialog for editing the internal work description, either of a worksheet given through
 * setWorksheet (or restored after recreation from its saved database id) or, when there is none,
 * of the shared MainActivity.edit object. With a worksheet the field is prefilled from it and
 * becomes read-only for any of four listed status values, and saving replaces the worksheet's
 * stored record by deleting it by id and writing it again with the changed flag set. The target
 * fragment is cast to CyrebexView in onCreate.
 */
package com.cyrebex.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.cyrebex.R;
import com.cyrebex.activities.MainActivity;
import com.cyrebex.data.DatabaseHelper;
import com.cyrebex.objects.Worksheet;

public class InternalWorkDescriptionFragment extends AppCompatDialogFragment {
    /**
     * Target fragment cast to CyrebexView; it is null when no target fragment was set.
     */
    private CyrebexView callback;
    /**
     * Bundle key under which the worksheet's database id is kept as a string across recreation.
     */
    private static final String KEY_WORKSHEET_ID = "worksheetId";

    private EditText internalWorkDescription;

    Worksheet worksheet;

    public InternalWorkDescriptionFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After recreation the worksheet is loaded again by the database id saved below.
        if (savedInstanceState != null && savedInstanceState.getString(KEY_WORKSHEET_ID) != null) {
            // Reloads the worksheet from the database using the saved id; parseInt fails if the
            // saved id is not numeric.
            worksheet = DatabaseHelper.Companion.DatabaseToWorksheet(getContext(), Integer.parseInt(savedInstanceState.getString(KEY_WORKSHEET_ID)));
        }

        try {
            callback = (CyrebexView) getTargetFragment();
        } catch (ClassCastException e) {
            // Replaces the cast failure with a message saying the caller must implement the
            // listener interface.
            throw new ClassCastException("Calling fragment must implement DialogClickListener interface");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (worksheet != null) {
            // Only the id is saved; onCreate rebuilds the worksheet from it.
            outState.putString(KEY_WORKSHEET_ID, worksheet.getDatabaseId());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    /**
     * Must be called before the dialog is shown for the worksheet to be edited; otherwise edits go
     * to MainActivity.edit.
     */
    public void setWorksheet(Worksheet worksheet) {
        this.worksheet = worksheet;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View view = inflater.inflate(R.layout.fragment_internalworkdescription, null, false);

        internalWorkDescription = view.findViewById(R.id.internalWorkDescription);

        try {
            // Prefills from the shared edit object; any exception here, such as that object being
            // absent, is ignored and leaves the field empty.
            internalWorkDescription.setText(MainActivity.edit.getInternalWorkdescription());
        } catch (Exception e) {

        }

        if (worksheet != null) {
            // Worksheet text replaces the prefill only when it is non-empty.
            if (worksheet.getInternalWorkdescription() != null && !worksheet.getInternalWorkdescription().isEmpty()) {
                internalWorkDescription.setText(worksheet.getInternalWorkdescription());
            }

            // For these four status values the field is disabled and cannot take focus, so it can
            // be read but not changed.
            if (worksheet.getStatus().equals("Verzonden") || worksheet.getStatus().equals("Compleet") || worksheet.getStatus().equals("Nog te verzenden") || worksheet.getStatus().equals("Afgehandeld")) {
                internalWorkDescription.setEnabled(false);
                internalWorkDescription.setFocusable(false);
            }
        }

        return new AlertDialog
                .Builder(getActivity())
                .setView(view)
                .setPositiveButton(getString(R.string.btn_contact_save), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            if (worksheet != null) {
                                worksheet.setInternalWorkdescription(internalWorkDescription.getText().toString());

                                // The stored record is deleted under its id and the worksheet, now
                                // flagged as changed, is written again.
                                DatabaseHelper.Companion.deleteCyrebex(getContext(), Integer.parseInt(worksheet.getDatabaseId()));

                                worksheet.setChanged(true);

                                DatabaseHelper.Companion.WorksheetToDatabase(getContext(), worksheet);
                            } else {
                                // With no worksheet the text is kept only on the shared edit
                                // object.
                                MainActivity.edit.setInternalWorkdescription(internalWorkDescription.getText().toString());
                            }
                        } catch (Exception e) {
                            // Log.d throws NullPointerException for a null message, so a null
                            // exception message is logged as the text null.
                            Log.d("Error", String.valueOf(e.getMessage()));
                        }
                    }
                })
                .setNegativeButton(getString(R.string.annuleren), null)
                .create();
    }
}
