/*
 * Binds rows of a material cursor to selection rows that show the article code, the description
 * and a formatted unit price, with the stock in the warehouse chosen as filter appended to the
 * code. Each row view carries a Material in its tag, which newView creates and every bindView
 * refills from the cursor. When warehouse inventory and forced employee warehouses are enabled,
 * bindView calls getEmployeeWarehouseStock, which uses buildTree to collect the worker's warehouse
 * and all warehouses below it. The adapter also offers a text filter over a string list of its
 * own.
 */
package com.cyrebex.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.FragmentActivity;

import com.cyrebex.R;
import com.cyrebex.activities.MainActivity;
import com.cyrebex.data.DatabaseHelper;
import com.cyrebex.data.Helper;
import com.cyrebex.objects.Material;
import com.cyrebex.objects.TableListRow;
import com.cyrebex.objects.Warehouse;
import com.cyrebex.objects.WarehouseStock;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.chalup.microorm.MicroOrm;

/**
 * Adapter voor materialen selecteren
 *
 */
public class MaterialenSelecterenAdapter extends CursorAdapter implements Filterable {
	private final LayoutInflater inflater;
	private final FragmentActivity activity;
	private String moneysign = "";
	/**
	 * Snapshot of arrayList taken on the first filter run and used as the source for every later
	 * run.
	 */
	List<String> mOriginalValues;
	List<String> arrayList = new ArrayList<>();

	private String selectedWarehouseCode = "";
	private final List<TableListRow> rows;

	public MaterialenSelecterenAdapter(FragmentActivity activity, Cursor cursor, boolean autoRequery, String warehouseCode) {
		super(activity, cursor, autoRequery);
		this.activity = activity;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		moneysign = MainActivity.helper.getCustomer().getCurrency();
		selectedWarehouseCode = warehouseCode;
		this.rows = MainActivity.helper.getDefaultMaterialConfig(activity);
	}

	/**
	 * Scratch field for buildTree: each recursive call overwrites it, and the caller copies its
	 * contents before making the next call.
	 */
	List<String> children;

	/**
	 * Bind de daadwerkelijke views voor elk materiaal (TextViews en ID's)
	 */
	@Override
	public void bindView(View v, Context context, Cursor cursor) {

		// The tag must be the Material that newView attached; a view made elsewhere would fail
		// this cast.
		Material m = (Material) v.getTag();
		m.setId(cursor.getString(cursor.getColumnIndex("_id")));
		m.setArtikelcode(cursor.getString(cursor.getColumnIndex("artikelcode")));
		// Description and unit price are read by column index 2 and 3, so the cursor must keep
		// that column order, while the id and article code are looked up by name.
		m.setOmschrijving(cursor.getString(2));
		m.setStukprijs(cursor.getString(3));

		TextView artikelcode = v.findViewById(R.id.materialOverviewSubTitle);
		TextView omschrijving = v.findViewById(R.id.TableOmschrijving);
		TextView stukprijs = v.findViewById(R.id.TableStukprijs);
		boolean showMaterialsEnabled = false;

		String warehouseCodeFilter = Helper.getSelectedWarehouseCodeFilter(context);

		// Every branch below sets the same description text; the stock lookups only decide which
		// branch runs.
		if(Helper.getTabletSetting(context, "WAREHOUSE_INVENTORY_ENABLED") != null) {
			if(Helper.getTabletSetting(context, "WAREHOUSE_INVENTORY_ENABLED").equals("1")) {

				/* Check if workers warehouses are enforced */
				if(Helper.getTabletSetting(context, "FORCE_EMPLOYEE_WAREHOUSE_INVENTORY_ENABLED") != null
						&& Helper.getTabletSetting(context, "FORCE_EMPLOYEE_WAREHOUSE_INVENTORY_ENABLED").equals("1")) {
					/* Found articleStock which is in the scope of the worker */
					if(getEmployeeWarehouseStock(context, m.getArtikelcode()) != null) {
						showMaterialsEnabled = true;
						omschrijving.setText(m.getOmschrijving());
					} else {
						/* Failed to find stock */
						showMaterialsEnabled = true;
						omschrijving.setText(m.getOmschrijving());
					}
				} else {

					if(getStock(context, m.getArtikelcode()) != null) {
						showMaterialsEnabled = true;
						omschrijving.setText(m.getOmschrijving());
					} else {
						/* No stock account found */
						showMaterialsEnabled = true;
						omschrijving.setText(m.getOmschrijving());
					}
				}
			}
		}

		if(!showMaterialsEnabled) {
			omschrijving.setText(m.getOmschrijving());
		}

		String artikelcodeString = "";

		DecimalFormat df = new DecimalFormat("#0.00", new DecimalFormatSymbols(new Locale("NL")));
		try {
			// A comma is accepted as the decimal separator by turning it into a dot for
			// Double.parseDouble, and the Dutch symbols print a comma again, so "12,5" is parsed
			// as 12.5 and shown as "12,50".
			if(m.getStukprijs().contains(",")) {
				m.setStukprijs(m.getStukprijs().replace(',','.'));
			}
			stukprijs.setText(moneysign + " " + df.format(Double.parseDouble(m.getStukprijs())));
		} catch(NullPointerException | NumberFormatException npe) {
            stukprijs.setText(moneysign + " 0.0");
            m.setStukprijs("0.0");
        }

        MainActivity.helper.showPrices();
		// Verberg prijzen indien ingesteld
        if(Helper.getTabletSetting(activity, "SHOW_PRICES") != null) {
            if (Helper.getTabletSetting(activity, "SHOW_PRICES").equals("0")) {
                stukprijs.setVisibility(View.INVISIBLE);
            }
        }

        // Toon voorraad door erachter te zetten
		if(!warehouseCodeFilter.equals("")) {
			if(getStock(context, m.getArtikelcode(), warehouseCodeFilter) != null) {
				artikelcodeString =  m.getArtikelcode() + " - " + context.getString(R.string.warehouse_stock) + " : " + getStock(context, m.getArtikelcode(), warehouseCodeFilter).getCurrentAmount();
			} else {
				artikelcodeString = m.getArtikelcode();
			}
			artikelcode.setText(artikelcodeString);

		} else {
			artikelcode.setText(m.getArtikelcode());
		}
	}

	/**
	 * Initiele gegevens definieren en opslaan in tag
	 */
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Inflates against the parent without attaching it, then fills the new row straight away
		// through bindView.
		View v = inflater.inflate(R.layout.materiaal_selecteren_row, parent, false);
		v.setTag(new Material());
		bindView(v, context, cursor);
		return v;
	}

	/**
	 * Voorraad van een artikel, zonder magazijnfilter
	 */
	private WarehouseStock getStock(Context context, String articleCode) {
		return DatabaseHelper.Companion.getArticleStock(context, articleCode, null);
	}

	/**
	 * Voorraad van een artikel in het opgegeven magazijn
	 */
	private WarehouseStock getStock(Context context, String articleCode, String warehouseCode) {
		return DatabaseHelper.Companion.getArticleStock(context, articleCode, warehouseCode);
	}

	/**
	 * Voorraad van een artikel, alleen als die in het magazijn van de medewerker
	 * of een onderliggend magazijn ligt
	 */
	private WarehouseStock getEmployeeWarehouseStock(Context context, String articleCode) {
		// Looks up the stock without a warehouse code, then keeps it only if its warehouse is the
		// worker's or one below it; a null lookup result is passed straight through.
		WarehouseStock warehouseStock = DatabaseHelper.Companion.getArticleStock(context, articleCode, null);
		List<String> warehouseCodes = new ArrayList<>();
		Warehouse employeeWarehouse = null;

		if(MainActivity.helper.getWorker() != null && MainActivity.helper.getWorker().getWarehouse() != null && !MainActivity.helper.getWorker().getWarehouse().equals("")) {
			List<Warehouse> warehouses = DatabaseHelper.Companion.getAllWarehouses(context, new MicroOrm());

			for(Warehouse warehouse : warehouses) {
				if(warehouse.getCode().equals(MainActivity.helper.getWorker().getWarehouse())) {
					employeeWarehouse = warehouse;
					warehouseCodes.add(warehouse.getCode());
				}
			}
		}

		String parentWarehouseCode = null;

		if(employeeWarehouse != null) {
			parentWarehouseCode = employeeWarehouse.getCode();
		}

		// Replaces the list filled in the loop with the warehouses below the worker's; without a
		// worker warehouse the code is null and buildTree returns an empty list, so any stock
		// found is then not returned.
		warehouseCodes = buildTree(DatabaseHelper.Companion.getAllWarehouses(context, new MicroOrm()), parentWarehouseCode);
		/* Add the employees warehouse in the list as well */
		if(employeeWarehouse != null && !employeeWarehouse.equals("")) {
			warehouseCodes.add(employeeWarehouse.getCode());
		}

		// Example: with stock in "B", worker warehouse "A" and "B" under "A", the list holds B and
		// A, so the stock is returned; stock in a warehouse outside that tree gives null.
		if(warehouseStock == null || (warehouseCodes.size() > 0 && warehouseCodes.contains(warehouseStock.getWarehouseCode()))) {
			return warehouseStock;
		}

		return null;
	}

	/**
	 * Codes van alle onderliggende magazijnen van het opgegeven magazijn
	 */
	private List<String> buildTree(List<Warehouse> warehouses, String warehouseCode) {
		List<String> warehouseCodes = new ArrayList<>();

		for(Warehouse warehouse : warehouses) {
			if(warehouseCode != null) {
				// A warehouse counts as a child when its parent code equals the requested code and
				// differs from its own code, and its descendants are added before it. Example:
				// with C under B under A, buildTree(A) includes C followed by B.
				if(!warehouse.getParentWarehouseCode().equals(warehouse.getCode()) && warehouse.getParentWarehouseCode().equals(warehouseCode)) {
					children = buildTree(warehouses, warehouse.getCode());

					if(children.size() > 0) {
						warehouseCodes.addAll(children);
					}

					warehouseCodes.add(warehouse.getCode());
				} else {
					// A warehouse that is its own parent is added only when asked for by its own
					// code, without recursing, so it does not recurse into itself.
					if(warehouse.getParentWarehouseCode().equals(warehouse.getCode()) && warehouse.getParentWarehouseCode().equals(warehouseCode)) {
						warehouseCodes.add(warehouse.getCode());
					}
				}
			}

		}

		return warehouseCodes;
	}

	/*
	 * Filter de waarden die de ingevulde tekst bevatten
	 */
	@Override
	public Filter getFilter() {

		Filter filter = new Filter() {
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				arrayList = (List) results.values;
				notifyDataSetChanged();
			}

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();
				List<String> FilteredArrList = new ArrayList<>();

				// The snapshot is made only once, so later changes to arrayList, including those
				// from publishResults, do not reach the filter's source.
				if(mOriginalValues == null) {
					mOriginalValues = new ArrayList<String>(arrayList);
				}

				/********
				 *
				 * If constraint(CharSequence that is received) is null returns the mOriginalValues(Original) values else does the Filtering and returns FilteredArrList(Filtered)
				 *
				 ********/
				if(constraint == null || constraint.length() == 0) {

					// set the Original result to return
					results.count = mOriginalValues.size();
					results.values = mOriginalValues;
				} else {
					// Matching is a case-insensitive substring search: the constraint "bout" keeps
					// both "Bout M8" and "Moerbout".
					constraint = constraint.toString().toLowerCase();
					for(int i = 0;i < mOriginalValues.size();i++) {
						String data = mOriginalValues.get(i);
						if(data.toLowerCase().contains(constraint.toString())) {
							FilteredArrList.add(data);
						}
					}
					// set the Filtered result to return
					results.count = FilteredArrList.size();
					results.values = FilteredArrList;
				}
				return results;
			}
		};
		return filter;
	}
}
