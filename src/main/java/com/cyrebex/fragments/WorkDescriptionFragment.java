/*
 * Shows a dialog with a text field for a worksheet's work description, in one of two modes. Menu
 * mode is selected by calling setFromMenu, with setWorksheet supplying the text, before the dialog
 * is created. In that mode it shows the description read-only and keeps both the mode and the text
 * in the saved instance state so a recreated dialog looks the same. Otherwise the user types a new
 * entry, and "add" stamps it with the current time and appends it to the description of
 * MainActivity.edit. It then asks the target fragment's sliding panel to refresh its field.
 */
package com.cyrebex.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.cyrebex.R;
import com.cyrebex.activities.MainActivity;
import com.cyrebex.objects.Worksheet;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class WorkDescriptionFragment extends AppCompatDialogFragment
{
    /**
     * Taken from the target fragment in onCreate and used only by the add button to refresh the
     * CyrebexView's description field.
     */
    private CyrebexView callback;
    /**
     * False selects the add mode. It is restored from the saved state so a recreated dialog keeps
     * menu mode.
     */
    private boolean fromMenu = false;
    private static final String KEY_FROM_MENU = "fromMenu";
    private static final String KEY_WORK_DESCRIPTION = "workDescription";
    /**
     * Holds the description restored after recreation. It stands in for the worksheet, which is
     * not saved, so menu mode can still show the text.
     */
    private String savedWorkDescription;

    private EditText internalWorkDescription;

    Worksheet worksheet;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if(savedInstanceState != null)
        {
            // Passing the current value as the default keeps a flag set by setFromMenu if the
            // bundle lacks the key.
            fromMenu = savedInstanceState.getBoolean(KEY_FROM_MENU, fromMenu);
            savedWorkDescription = savedInstanceState.getString(KEY_WORK_DESCRIPTION);
        }

        try
        {
            // The target fragment is cast to CyrebexView; a mismatch is rethrown as a
            // ClassCastException with a clearer message, and a missing target leaves callback
            // null.
            callback = (CyrebexView) getTargetFragment();
        } catch (ClassCastException e) {
            throw new ClassCastException(
                    "Calling fragment must implement DialogClickListener interface");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_FROM_MENU, fromMenu);
        // After recreation worksheet is null, so the previously restored text is saved again and
        // survives repeated rotations.
        String description = worksheet != null ? worksheet.getWorkDescription() : savedWorkDescription;
        if(fromMenu && description != null)
        {
            outState.putString(KEY_WORK_DESCRIPTION, description);
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    public void setWorksheet(Worksheet worksheet) {
        this.worksheet = worksheet;
    }

    public void setFromMenu()
    {
        fromMenu = true;
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // A null root is passed because the AlertDialog gives the view its parent through setView.
        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_internalworkdescription, null, false);

        internalWorkDescription =  view.findViewById(R.id.internalWorkDescription);

        // Menu mode only displays text; without a worksheet or saved description the field stays
        // empty but the dialog still opens with just a close button.
        if(fromMenu)
        {
            // Uses the same worksheet-then-saved-text fallback as onSaveInstanceState.
            String description = worksheet != null ? worksheet.getWorkDescription() : savedWorkDescription;
            if(description != null) {
                if(!description.isEmpty())
                {
                    internalWorkDescription.setText(description);
                }
                else
                {
                    // An empty description shows a placeholder string instead of a blank field.
                    internalWorkDescription.setText(getString(R.string.no_workdescription_available));
                }
                // Makes the field act as a read-only display. This is skipped when no description
                // is found at all.
                internalWorkDescription.setFocusable(false);
                internalWorkDescription.setClickable(false);
            }
            // The close button has no listener, so pressing it only dismisses the dialog.
            return new AlertDialog.Builder(getActivity()).setView(view)
                    .setNegativeButton(getString(R.string.customers_close), null).create();
        }
        else
        {
            return new AlertDialog.Builder(getActivity()).setView(view)
                    .setPositiveButton(getString(R.string.add), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            try
                            {
                                Calendar cal = Calendar.getInstance();
                                // The stamp is day-month-year with a 24-hour time, wrapped in
                                // angle brackets by the next lines.
                                SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm");
                                String newOmschrijving = "";
                                String omschrijvingDatum = "<" + sdf.format(cal.getTime()) + ">";

                                String workDescription = MainActivity.edit.getWorkDescription();
                                // An existing description gets the entry after a blank line: "A"
                                // plus typed "B" becomes "A", an empty line, then "<stamp> B".
                                // Without an existing description the entry stands alone.
                                if(workDescription.length() > 0)
                                {
                                    newOmschrijving = workDescription + "\n\n" + omschrijvingDatum + " " + internalWorkDescription.getText().toString();
                                }
                                else
                                {
                                    newOmschrijving = omschrijvingDatum + " " + internalWorkDescription.getText().toString();
                                }

                                MainActivity.edit.setWorkDescription(newOmschrijving);

                            } catch (Exception e) {

                            }
                            // Runs even when the append above threw. It relies on callback having
                            // been set from the target fragment.
                            callback.sSlidingWerkzaamheden.setEditTextCyrebexOmschrijving();
                        }
                    }).setNegativeButton(getString(R.string.annuleren), null).create();

        }
    }
}
