/*
 * Shows customer addresses from a cursor as list rows with name, address line, postcode and city.
 * newView inflates a row and attaches an empty CustomerAddress as its tag. bindView fills that tag
 * object from the current cursor row and copies four of its fields into the row's text views, so
 * each row's tag holds the address last bound to it.
 */
package com.cyrebex.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.FragmentActivity;

import com.cyrebex.R;
import com.cyrebex.objects.CustomerAddress;

public class WorkAddressAdapter extends CursorAdapter {
    private LayoutInflater inflater = null;
    private final FragmentActivity activity;

    public WorkAddressAdapter(FragmentActivity context, Cursor cursor, boolean autoRequery) {
        super(context, cursor, autoRequery);
        this.activity = context;
        // Each adapter keeps its own inflater, taken from its activity.
        this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View rowView;

        rowView = inflater.inflate(R.layout.work_address_row, parent, false);
        CustomerAddress address = new CustomerAddress();

        // The tag must be set before bindView, which reads it; when the list reuses a row, the
        // same object is overwritten with the new row's values.
        rowView.setTag(address);

        bindView(rowView, context, cursor);

        return rowView;
    }

    @Override
    public void bindView(View convertView, Context context, Cursor cursor) {

        // The cursor has to provide every column read here; all fields are stored in the tag even
        // though only four are displayed.
        CustomerAddress address = (CustomerAddress) convertView.getTag();
        address.setTableId(cursor.getString(cursor.getColumnIndex("_id")));
        address.setCode(cursor.getString(cursor.getColumnIndex("code")));
        address.setName(cursor.getString(cursor.getColumnIndex("name")));
        address.setAddress(cursor.getString(cursor.getColumnIndex("line")));
        address.setDebtorNo(cursor.getString(cursor.getColumnIndex("debtorno")));
        address.setZipcode(cursor.getString(cursor.getColumnIndex("postcode")));
        address.setCity(cursor.getString(cursor.getColumnIndex("plaats")));
        address.setCountry(cursor.getString(cursor.getColumnIndex("land")));
        address.setLatitude(cursor.getString(cursor.getColumnIndex("latitude")));
        address.setLongitude(cursor.getString(cursor.getColumnIndex("longitude")));
        address.setRemark(cursor.getString(cursor.getColumnIndex("opmerking")));

        TextView addressTile = convertView.findViewById(R.id.TableNaam);
        TextView addressText = convertView.findViewById(R.id.tableAddress);
        TextView addressZip = convertView.findViewById(R.id.tableZipcode);
        TextView addressPlaats = convertView.findViewById(R.id.TablePlaats);

        // Only name, address line, postcode and city are shown; the other fields stay on the tag
        // object.
        addressTile.setText(address.getName());
        addressText.setText(address.getAddress());
        addressZip.setText(address.getZipcode());
        addressPlaats.setText(address.getCity());
    }
}
