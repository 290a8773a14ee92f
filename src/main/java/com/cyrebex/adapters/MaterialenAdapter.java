/*
 * Feeds a list view with one row per material line, showing its description, amount, unit price
 * and total with a currency prefix, the configured free-field lines, and optional warehouse and
 * material-type columns. The constructor reads the currency, the free-field configuration and
 * whether any material types or warehouses exist once, so getView only uses these cached values.
 * Deleting a row and reading its note both go to the material list of MainActivity.edit by row
 * position, so that list and the adapter's own list must hold the same items in the same order.
 */
package com.cyrebex.adapters;

import android.content.Context;
import android.content.DialogInterface;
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
import com.cyrebex.data.DatabaseHelper;
import com.cyrebex.data.Helper;
import com.cyrebex.objects.TableListRow;
import com.cyrebex.objects.Warehouse;

import java.util.List;

import org.chalup.microorm.MicroOrm;

/**
 * Adapter voor materialen
 *
 */
public class MaterialenAdapter extends BaseAdapter {
	private LayoutInflater inflater = null;
	/**
	 * The caller's list is kept by reference, not copied, and getMaterialenLijst hands back this
	 * same list.
	 */
	private final List<MaterialListItem> data;
	private final FragmentActivity activity;
	private String moneysign = "";
	/**
	 * Set once in the constructor and true as soon as one material type exists, so every row shows
	 * the type column or none does.
	 */
	boolean showMaterialType = false;
	/**
	 * The warehouse column follows the same rule: it is shown when the local database holds at
	 * least one warehouse.
	 */
	boolean showWareHouses = false;
	/**
	 * Free-field configuration; its order sets the order of the free-field lines in each row.
	 */
	private final List<TableListRow> rows;

	public MaterialenAdapter(FragmentActivity activity, List<MaterialListItem> data) {
		this.activity = activity;
		this.data = data;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		moneysign = MainActivity.helper.getCustomer().getCurrency();
		this.rows = MainActivity.helper.getDefaultMaterialConfig(activity);

		List<?> types = Helper.getMaterialTypes(activity);

		if(types.size() > 0) {
			showMaterialType = true;
		}

		List<Warehouse> warehouses = DatabaseHelper.Companion.getAllWarehouses(activity, new MicroOrm());
		if(warehouses.size() > 0) {
			showWareHouses = true;
		}
	}

	@Override
	public int getCount() {
		return data.size();
	}

	public List<MaterialListItem> getMaterialenLijst() {
		return data;
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift when a row above is removed.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		// Reuses a recycled row when the list offers one and only inflates a new layout otherwise.
		if (vi == null) {
			vi = inflater.inflate(R.layout.materiaal_flow_row, null);
		}

		TextView TableMaterialWarehouse = vi.findViewById(R.id.TableMaterialWarehouse);
		TextView TableMaterialType = vi.findViewById(R.id.TableMaterialType);

		if(showWareHouses) {
			TableMaterialWarehouse.setVisibility(View.VISIBLE);
		} else {
			TableMaterialWarehouse.setVisibility(View.GONE);
		}

		if(showMaterialType) {
			TableMaterialType.setVisibility(View.VISIBLE);
		} else{
			TableMaterialType.setVisibility(View.GONE);
		}

		TextView materiaal = vi.findViewById(R.id.TableMateriaal);
		TextView aantal = vi.findViewById(R.id.TableAantal);
		TextView prijsstuk = vi.findViewById(R.id.TablePrijsStuk);
		TextView totaal = vi.findViewById(R.id.TableTotaal);
		TextView freeFieldTextView = vi.findViewById(R.id.TableFreeFieldContainer);
		ImageView noteBtn = vi.findViewById(R.id.open_popup_notes_vs);
		ImageView deleteBtn = vi.findViewById(R.id.deleteMaterialBtn);

		// For an edit whose status is "Verzonden" the delete button is hidden.
		if (MainActivity.edit != null && MainActivity.edit.getStatus().equals("Verzonden")) {
			deleteBtn.setVisibility(View.GONE);
		}
		MaterialListItem mli = (MaterialListItem) getItem(position);

		TableMaterialWarehouse.setText(mli.materialWarehouseCode);
		TableMaterialType.setText(mli.materialType);

		materiaal.setText(mli.getOmschrijving());
		aantal.setText(mli.getFormatted_aantal());
	    // If building either price text throws, both price cells are left empty rather than half
	    // filled.
	    try {
	        prijsstuk.setText(moneysign + " " + mli.getFormatted_prijs());
	        totaal.setText(moneysign + " " + mli.getFormatted_totaal());
	    } catch(Exception e) {
	        prijsstuk.setText("");
	        totaal.setText("");
	    }

	    try {
			freeFieldTextView.setText("");
			String text = "";
			// Walks the configured rows in their own order and appends one "label: value" line for
			// each of freefield1 to freefield5 that has a non-empty value; any other raw name adds
			// nothing. Example: rows freefield2 "Kleur" then freefield1 "Maat", with freefield1
			// "L" and freefield2 "rood", give "Kleur: rood\nMaat: L\n".
			for(TableListRow row : this.rows) {
				System.out.println(row.getRawDatabaseName());
				switch(row.getRawDatabaseName()) {
					case "freefield1":
						if(mli.materialFreeField1 != null && !mli.materialFreeField1.isEmpty()) {
							text += row.getPrettyName() + ": " + mli.materialFreeField1 + "\n";
						}
						break;
					case "freefield2":
						if(mli.materialFreeField2 != null && !mli.materialFreeField2.isEmpty()) {
							text += row.getPrettyName() + ": " + mli.materialFreeField2 + "\n";
						}
						break;
					case "freefield3":
						if(mli.materialFreeField3 != null && !mli.materialFreeField3.isEmpty()) {
							text += row.getPrettyName() + ": " + mli.materialFreeField3 + "\n";
						}
						break;
					case "freefield4":
						if(mli.materialFreeField4 != null && !mli.materialFreeField4.isEmpty()) {
							text += row.getPrettyName() + ": " + mli.materialFreeField4 + "\n";
						}
						break;
					case "freefield5":
						if(mli.materialFreeField5 != null && !mli.materialFreeField5.isEmpty()) {
							text += row. getPrettyName() + ": " + mli.materialFreeField5 + "\n";
						}
						break;
				}
			}

			// An exception while building the text is only printed, and the cell keeps the empty
			// text set at the start of the block.
			freeFieldTextView.setText(text);
		} catch(Exception e) {
			e.printStackTrace();
		}

		// Without an edit loaded there is no material list to delete from, so the button is
		// hidden.
		if(MainActivity.edit == null) {
			deleteBtn.setVisibility(View.GONE);
		}

		deleteBtn.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
		        alert.setTitle(activity.getResources().getString(R.string.cyrebex_delete_material));
		        alert.setMessage(activity.getResources().getString(R.string.cyrebex_delete_material_are_you_sure));
		        alert.setIcon(R.drawable.ic_delete);
		        // Removes the entry at this row's position from the edit's material list, flags
		        // the edit as changed and redraws the rows.
		        alert.setPositiveButton(activity.getResources().getString(R.string.cyrebex_delete), (di, which) -> {
						MainActivity.edit.getMaterials().remove(position);
						MainActivity.edit.setChanged(true,true,false,activity);
						notifyDataSetChanged();
					});
		        alert.setCancelable(true);
		        alert.setNegativeButton(activity.getResources().getString(R.string.cyrebex_cancel), new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int whichButton) {
		                        dialog.dismiss();
		                    }
		                }
		                );
		        alert.show();
		    }
		});

		// Toon notities
		if(MainActivity.edit != null && MainActivity.edit.getMaterials().get(position).materialNote != null && !MainActivity.edit.getMaterials().get(position).materialNote.equals("")) {
			noteBtn.setVisibility(View.VISIBLE);
		} else {
			noteBtn.setVisibility(View.GONE);
		}

        noteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                alert.setTitle(activity.getResources().getString(R.string.notes));
                // The note is read again from the edit when the button is clicked, not from the
                // row's item.
                alert.setMessage(MainActivity.edit.getMaterials().get(position).materialNote);
                alert.setPositiveButton(activity.getResources().getString(R.string.changes_recieved_popup_close), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        }
                );
                alert.setCancelable(true);
                alert.show();
            }
        });

		// Verberg prijzen indien ingesteld
		if(Helper.getTabletSetting(activity, "SHOW_PRICES") != null) {
			// Only the exact value "0" hides the prices; INVISIBLE keeps the cells' space in the
			// layout.
			if(Helper.getTabletSetting(activity,"SHOW_PRICES").equals("0")) {
				prijsstuk.setVisibility(View.INVISIBLE);
				totaal.setVisibility(View.INVISIBLE);
			}
		}

		return vi;
	}
}
