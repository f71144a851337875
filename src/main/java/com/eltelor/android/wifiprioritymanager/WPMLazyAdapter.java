/*
 * Turns each network map into a list row: the name, a status word looked up by the map's integer
 * status, and the priority only when the map holds the show-priority key. The adapter reads the
 * list it was given on every call, so when that list is reordered and the adapter notified, the
 * rows follow the new order.
 */
package com.eltelor.android.wifiprioritymanager;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Adapter that draws the network maps of WPMConfiguredNetwork, in the order of their list
 */
public class WPMLazyAdapter extends BaseAdapter {

	/**
	 * The network maps, the same list that the activity sorts
	 */
	private ArrayList<HashMap<String, String>> data;

	private LayoutInflater inflater;

	/**
	 * Words for WifiConfiguration.Status 0, 1 and 2
	 */
	private String[] statusNames;

	public WPMLazyAdapter(Activity activity, ArrayList<HashMap<String, String>> data) {
		this.data = data;
		inflater = activity.getLayoutInflater();
		statusNames = activity.getResources().getStringArray(R.array.network_status);
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so an id names a place in the list, not a network.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			row = inflater.inflate(R.layout.wifi_network_row, parent, false);
		}
		// The status text must parse to an int that indexes statusNames, or drawing the row
		// throws.
		HashMap<String, String> network = data.get(position);
		((TextView) row.findViewById(R.id.network_name)).setText(network.get(WPMConfiguredNetwork.KEY_NETWORKNAME));
		((TextView) row.findViewById(R.id.network_status)).setText(statusNames[Integer.parseInt(network.get(WPMConfiguredNetwork.KEY_STATUS))]);
		TextView priority = row.findViewById(R.id.network_priority);
		if (network.containsKey(WPMConfiguredNetwork.KEY_SHOWPRIORITY)) {
			priority.setText(network.get(WPMConfiguredNetwork.KEY_PRIORITY));
			priority.setVisibility(View.VISIBLE);
		} else {
			// GONE rather than left as it was, because a recycled row may still hold the priority
			// of another network.
			priority.setVisibility(View.GONE);
		}
		return row;
	}
}
