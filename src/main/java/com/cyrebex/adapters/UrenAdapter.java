/*
 * Shows the hour entries (UrenListItem) of the worksheet held in MainActivity.edit as table rows,
 * with hour-type and employee names looked up through Helper. When the worksheet may still be
 * changed, each row's delete button asks for confirmation, removes the entry from
 * MainActivity.edit.getUren(), calls the registered OnDeleteHourListener and marks the worksheet
 * changed. The adapter's own list only shrinks if it is that same list object. setOnDeleteHours
 * must be called before a deletion is confirmed, because the handler calls the listener without a
 * null check.
 */
package com.cyrebex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.cyrebex.R;
import com.cyrebex.activities.MainActivity;
import com.cyrebex.data.Helper;
import com.cyrebex.objects.Employee;
import com.cyrebex.objects.HourType;
import com.cyrebex.objects.Worksheet;

import java.util.List;

public class UrenAdapter extends BaseAdapter {

	private final FragmentActivity activity;
	private final List<UrenListItem> data;
	private final LayoutInflater inflater;
	private OnDeleteHourListener mListener;

	public UrenAdapter(FragmentActivity activity, List<UrenListItem> data) {
		this.activity = activity;
		this.data = data;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return (data.size());
	}
	
	/**
	 * Returns the list passed to the constructor itself, so changes made through it appear after
	 * the next notifyDataSetChanged.
	 */
	public List<UrenListItem> getUrenLijst(){
		return data;
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		if (vi == null)
			vi = inflater.inflate(R.layout.uren_row, null);

		TextView datum = vi.findViewById(R.id.TableDatum);
		TextView begin = vi.findViewById(R.id.TableBegin);
		TextView eind = vi.findViewById(R.id.TableEind);
		TextView tablePause = vi.findViewById(R.id.tablePause);
		TextView totaal = vi.findViewById(R.id.TableTotaal);
		TextView hourType = vi.findViewById(R.id.TableHourtype);
		TextView employee = vi.findViewById(R.id.TableEmployee);
		TextView km = vi.findViewById(R.id.TableKilometers);
		TextView opmerking = vi.findViewById(R.id.TableOpmerking);
		TextView visible = vi.findViewById(R.id.TableVisible);
		TextView billable = vi.findViewById(R.id.TableBillable);
		ImageView deleteBtn = vi.findViewById(R.id.deleteHoursBtn);

		UrenListItem uren = (UrenListItem) getItem(position);

		datum.setText(uren.getDatumCalField());
		begin.setText(uren.getBeginCalField());
		eind.setText(uren.getEindCalField());

		tablePause.setText(uren.getBreakTime());

		totaal.setText(uren.getTotaal());

		// When Helper knows the code, the row shows code and name joined by a space, e.g. code "N"
		// with name "Normal" gives "N Normal"; otherwise it shows the raw code.
		if (Helper.getHourType(activity, uren.getCode()) != null) {
			HourType hr = Helper.getHourType(activity, uren.getCode());
			hourType.setText(hr.getCode() + " " + hr.getName());
		} else {
			hourType.setText(uren.getCode());
		}
		
		// A worksheet with status "Verzonden" hides the delete button.
		if(MainActivity.edit.getStatus().equals("Verzonden")) {
			deleteBtn.setVisibility(View.GONE);
		}
		// The delete label takes the button's visibility, so both are either shown or hidden
		// together.
		vi.findViewById(R.id.deleteHoursLabel).setVisibility(deleteBtn.getVisibility());

		Employee e = Helper.getEmployee(activity, uren.getEmployeeNr());
		// With no matching employee the text is cleared, so a recycled row does not keep the
		// previous row's employee.
		if (e != null) {
			employee.setText(e.getNumber() + " " + e.getFirstname() + " " + e.getLastname());
		} else {
			employee.setText("");
		}

		km.setText(uren.getDistanceInKm() + "");

		opmerking.setText(uren.getOpmerking());

		// Visible and billable flags stored as "1" or "0" are shown as the localized yes or no
		// text.
		visible.setText(getVisibleAndBillableValue(uren.getVisible()));

		billable.setText(getVisibleAndBillableValue(uren.getBillable()));

		Worksheet ws = MainActivity.edit;
		// If the worksheet is already send then it might not be deleted or if this hour is synchronised but created remotely/locally by somebody then don't allow it to be deleted either.
		if (ws.getStatus().equals("Verzonden") || (!ws.getShadowOrder().equals("0") && !ws.getWorksheetOwner().equals(MainActivity.helper.getWorker().getEmployeeNr()))) {
			// Clearing the listener also drops one left on a recycled row by a previous bind.
			deleteBtn.setOnClickListener(null); // remove the click listener
		}
		else {
			deleteBtn.setOnClickListener(v -> {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

				// Setting dialog title
				alertDialogBuilder.setTitle(activity.getResources().getString(R.string.cyrebex_delete_hours));
				// Setting dialog message
				alertDialogBuilder.setMessage(activity.getResources().getString(R.string.cyrebex_delete_hours_confirm));
				alertDialogBuilder.setIcon(R.drawable.ic_delete);

				// On pressing delete button
				alertDialogBuilder.setPositiveButton(activity.getResources().getString(R.string.cyrebex_delete), (dialog, which) -> {
					// The entry is matched by reference with the item at the clicked position;
					// position is the value captured when this row was bound.
					for (int i = 0; i < data.size(); i++) {
						if (data.get(i) == getItem(position)) {
							MainActivity.edit.getUren().remove(data.get(i));
							// The listener is called once for each matching entry, which can be
							// before setChanged and the refresh below.
							mListener.onDeleteHour();
						}
					}
					MainActivity.edit.setChanged(true, true, false, activity);
					// Redraws the rows so getCount and getView read the data as it stands after
					// the removal.
					notifyDataSetChanged();
				});

				alertDialogBuilder.setCancelable(true);
				// on pressing cancel button
				alertDialogBuilder.setNegativeButton(activity.getResources().getString(R.string.cyrebex_cancel), (dialog, which) -> dialog.dismiss());

				// Showing Alert Message
				alertDialogBuilder.show();
			});
		}

		return vi;
	}

	/**
	 * Stores a single listener; a later call replaces the earlier one.
	 */
	public void setOnDeleteHours(OnDeleteHourListener listener) {
		this.mListener = listener;
	}

	public interface OnDeleteHourListener {
		void onDeleteHour();
	}

	/**
	 * Maps "1" to the JA string and "0" to the NEE string; null and any other value give "".
	 */
	private String getVisibleAndBillableValue(String value) {
		if(value != null) {
			if (value.equals("1")) {
				return activity.getResources().getString(R.string.JA);

			} else if (value.equals("0")) {
				return activity.getResources().getString(R.string.NEE);

			}
		}

		return "";
	}

}
