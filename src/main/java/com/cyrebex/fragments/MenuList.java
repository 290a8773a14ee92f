/*
 * Builds the side navigation menu as a list fragment. It fills seven fixed slots with menu entries
 * at indexes read from string resources, hides entries that tablet settings switch off, and tints
 * the list with the company theme colors when they exist. It also appends a footer image chosen
 * from the current customer's external software value. Clicks are forwarded to
 * MainActivity.switchFragement after a short delay. onCreateView must run before
 * onActivityCreated, because onActivityCreated writes into the version and OS text views found
 * there.
 */
package com.cyrebex.fragments;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.ListFragment;

import com.cyrebex.R;
import com.cyrebex.activities.MainActivity;
import com.cyrebex.adapters.CustomMenuItem;
import com.cyrebex.adapters.MenuAdapter;
import com.cyrebex.data.FileWorkerTask;
import com.cyrebex.data.Helper;
import com.cyrebex.objects.CompanyColor;
import com.cyrebex.objects.Customer;

import java.util.ArrayList;
import java.util.List;

public class MenuList extends ListFragment implements AdapterView.OnItemClickListener {

	TextView version;
	TextView androidOS;
	View v;
	/**
	 * Footer logo that stays null until onActivityCreated adds it; updateExternalSoftware does
	 * nothing while it is null.
	 */
	ImageView image;
	List<CustomMenuItem> menuitems;
    Bundle savedInstanceState;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Keeps this fragment instance, and with it these fields, when the activity is re-created,
		// for example on a rotation.
		setRetainInstance(true);
        this.savedInstanceState = savedInstanceState;
		v = inflater.inflate(R.layout.list, container, false);
		version = v.findViewById(R.id.versionCode);
		androidOS = v.findViewById(R.id.androidOS);
		return v;
	}
	
	/**
	 * Three exact external software names and one name that contains a fixed word each map to
	 * their own logo drawable. Any other value, or an empty or null value, clears the footer image
	 * and hides it.
	 */
	public void updateExternalSoftware(){
		// There is nothing to update before onActivityCreated has created the footer, or when
		// there is no customer.
		if(image==null
		|| MainActivity.helper.getCustomer()==null)return;
		
		Customer customer = MainActivity.helper.getCustomer();
		
		if (customer.getExternalsoftware()!=null && !customer.getExternalsoftware().equals("")) {
			
			if (customer.getExternalsoftware().equals("BouwOffice")) {
				image.setImageDrawable(ResourcesCompat.getDrawable(getActivity().getResources(), R.drawable.bouwofficelogo, null));
				image.setVisibility(View.VISIBLE);

			} else if (customer.getExternalsoftware().equals("InfraOffice")) {
				image.setImageDrawable(ResourcesCompat.getDrawable(getActivity().getResources(), R.drawable.infraofficelogo, null));
				image.setVisibility(View.VISIBLE);

			} else if (customer.getExternalsoftware().equals("InstallOffice")) {
				image.setImageDrawable(ResourcesCompat.getDrawable(getActivity().getResources(), R.drawable.installofficelogo, null));
				image.setVisibility(View.VISIBLE);

			} else if (customer.getExternalsoftware().contains("Gilde")) {
				image.setImageDrawable(ResourcesCompat.getDrawable(getActivity().getResources(), R.drawable.logo_gilde, null));
				image.setVisibility(View.VISIBLE);

			} else {
				image.setImageDrawable(null);
				image.setVisibility(View.GONE);
			}
		} else {
			image.setImageDrawable(null);
			image.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		menuitems = new ArrayList<CustomMenuItem>();
		// Fills indexes 0 to 6 with null so that set() below can place each entry at any slot. A
		// resource index outside 0..6 would make set() throw.
		for (int i = 0; i <= 6; i++) {
			menuitems.add(i, null);
		}
		
		// Each slot index comes from a string resource parsed as an int, so the menu order is
		// defined in resources. The dashboard index is also the fallback click target in
		// onItemClick.
		menuitems.set(Integer.parseInt(getString(R.string.layout_frame_column_position_help_Dashboard)),
				new CustomMenuItem(getString(R.string.menu_dashboard), R.drawable.ic_home));
		menuitems.set(Integer.parseInt(getString(R.string.layout_frame_column_position_Overview)),
				new CustomMenuItem(getString(R.string.menu_overzicht),
						R.drawable.ic_format_list_bulleted));
		menuitems.set(Integer.parseInt(getString(R.string.layout_frame_column_position_Customers)),
				new CustomMenuItem(getString(R.string.menu_klanten),
						R.drawable.ic_person_outline));
		menuitems.set(Integer.parseInt(getString(R.string.layout_frame_column_position_Hours)),
				new CustomMenuItem(getString(R.string.menu_hours),
						R.drawable.ic_access_time));
		menuitems.set(
				Integer.parseInt(getString(R.string.layout_frame_column_position_Settings)),
				new CustomMenuItem(getString(R.string.menu_instellingen),
						R.drawable.ic_settings));

		version.setText(getString(R.string.version)+ ": 2.6.5 (1007)");
		androidOS.setText("Android " + Build.VERSION.RELEASE);

		// A section is hidden only when its tablet setting is exactly "0"; a missing setting or
		// any other value keeps it visible.
		if (Helper.getTabletSetting(getContext(), "HOURS_ENABLED") != null &&
				Helper.getTabletSetting(getContext(), "HOURS_ENABLED").equals("0")) {
			menuitems.get(Integer.parseInt(getString(R.string.layout_frame_column_position_Hours))).setHidden();
		}
		
		if (Helper.getTabletSetting(getContext(), "RELATIONS_ENABLED") != null &&
				Helper.getTabletSetting(getContext(), "RELATIONS_ENABLED").equals("0")) {
			menuitems.get(Integer.parseInt(getString(R.string.layout_frame_column_position_Customers))).setHidden();
		}

		if (Helper.getTabletSetting(getContext(), "WORKSHEETS_ENABLED") != null &&
				Helper.getTabletSetting(getContext(), "WORKSHEETS_ENABLED").equals("0")) {
			menuitems.get(Integer.parseInt(getString(R.string.layout_frame_column_position_Overview))).setHidden();
		}
		
		// The footer image is created here, before updateExternalSoftware runs at the end. It is
		// added before setListAdapter, which older platform versions require for footer views.
		image = new ImageView(getActivity());
		image.setAdjustViewBounds(true);
		image.setPadding(50, 50, 50, 50);
		getListView().addFooterView(image);
		
		MenuAdapter adapter = new MenuAdapter(getActivity(), menuitems);
		// Theming happens only when a company color instance exists. Without one, the adapter
		// keeps its default look and no logo is loaded.
		if(CompanyColor.getInstance()!=null){
			
			View mv = getView();
			mv.setBackgroundColor(CompanyColor.getInstance().getAppTheme());
			
			// StateListDrawable uses the first state set that matches. Every interactive state
			// therefore maps to the dark theme color. The empty set matches any state, so it must
			// stay last and gives the plain theme color.
			StateListDrawable states = new StateListDrawable(); 
			states.addState(new int[] { android.R.attr.state_focused }, new ColorDrawable(CompanyColor.getInstance().getAppThemeDark()));
			states.addState(new int[] { android.R.attr.state_selected }, new ColorDrawable(CompanyColor.getInstance().getAppThemeDark()));
			states.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(CompanyColor.getInstance().getAppThemeDark()));
			states.addState(new int[] { android.R.attr.state_checked }, new ColorDrawable(CompanyColor.getInstance().getAppThemeDark()));
			states.addState(new int[] { android.R.attr.state_hovered }, new ColorDrawable(CompanyColor.getInstance().getAppThemeDark()));
			states.addState(new int[] { android.R.attr.state_activated }, new ColorDrawable(CompanyColor.getInstance().getAppThemeDark()));
			states.addState(new int[] { android.R.attr.state_active }, new ColorDrawable(CompanyColor.getInstance().getAppThemeDark()));

			states.addState(new int[] { }, new ColorDrawable(CompanyColor.getInstance().getAppTheme()));
			adapter.setStateListDrawable(states);

			// When a logo is stored, its view's padding is cleared and FileWorkerTask loads the
			// logo into imageView1. Any exception is printed and the menu continues without the
			// logo.
			if(!MainActivity.helper.getLogo().equals("")){
				try{
					v.findViewById(R.id.imageView1).setPadding(0, 0, 0, 0);
					new FileWorkerTask((ImageView) v.findViewById(R.id.imageView1)).execute(new String[]{
							MainActivity.helper.getLogo()
					});
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
		
		setListAdapter(adapter);

		setSelection(0);
		
		getListView().setOnItemClickListener(this);

		updateExternalSoftware();
	}

	/**
	 * Delay in milliseconds between a click and the fragment switch.
	 */
	public static final int DELAY = 250;
	@Override
	public void onItemClick(AdapterView<?> parent, View itemView, final int position,
			long id) {
		// Positions 0 to 6 switch after DELAY ms through a Handler. The activity is checked again
		// inside the runnable because the fragment can detach during the wait. Position 1 also
		// clears MainActivity.edit first. Any other position, such as the footer image, switches
		// at once to the dashboard index.
		if(getActivity()==null)return;
			if (0 <= position && position <= 6) {
				new Handler().postDelayed(new Runnable() {
					public void run() {
						if (getActivity() == null) return;
						if (position == 1)
							MainActivity.edit = null;
						((MainActivity) getActivity()).switchFragement(position);
					}
				}, DELAY);
			} else {
				((MainActivity) getActivity()).switchFragement(Integer
						.parseInt(getString(R.string.layout_frame_column_position_help_Dashboard)));
			}
	}

}
