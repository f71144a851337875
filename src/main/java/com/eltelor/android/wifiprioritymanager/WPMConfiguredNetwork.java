package com.eltelor.android.wifiprioritymanager;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

/**
 * Main activity for WiFi Priority Manager app
 */
public class WPMConfiguredNetwork extends Activity {

	/**
	 * ArrayList of Hashmap to manage network information
	 * <ul>
	 * <li>NETWORKNID: networkId for a given WiFi network
	 * <li>NETWORKNAME: SSID for a given WiFi network
	 * <li>PRIORITY: priority for a given WiFi network
	 * <li>STATUS: status for a given WiFi network
	 * </ul>
	 */
	ArrayList<HashMap<String, String>> arraylist = new ArrayList<HashMap<String, String>>();

	/**
	 * DragSortListView
	 */
	DragSortListView lv;

	/**
	 * An adapter that knows how to convert the data in the {@link #arraylist} to menu listview entries
	 */
	WPMLazyAdapter adapter;

	/**
	 *  Google AdView
	 */
	AdView adView;

	/**
	 * Log Tag
	 */
	public static final String TAG = "WiFiProfileManager";

	/**
	 * WPMConfiguredNetwork Context
	 */
	Context mContext;

	/**
	 * List of configured network
	 */
	private List<WifiConfiguration> listConfiguredNetworks;

	/**
	 * Variable used to manage WiFi network changes
	 */
	private boolean isWiFiReceiverRegistered = false;

	/**
	 * WiFiManager
	 */
	private WifiManager wifiMan;

	/**
	 * Keys of the network maps
	 */
	public static final String KEY_STATUS = "STATUS";
	public static final String KEY_PRIORITY = "PRIORITY";
	public static final String KEY_SHOWPRIORITY = "SHOWSPRIORITY";
	public static final String KEY_NETWORKNID = "NETWORKNID";
	public static final String KEY_NETWORKNAME = "NETWORKNAME";

	/**
	 * If device is debuggable
	 */
	boolean isDebuggable = false;

	/**
	 * Offset used to adjust the priority of a moved network
	 */
	public static final int PRIORITY_DELTA = 1;

	/**
	 * Variable used to enable mocking the data for debugging reasons
	 */
	public static final int WPM_FAKE_NETWORK_COUNT = 10;
	public static final boolean WPM_FAKE_DATA = false;

	/**
	 * Permissions needed
	 */
	private static String[] permissions = { Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE };
	private static final int MY_MULTIPLE_PERMISSIONS = 0;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.mContext = this.getApplicationContext();
		isDebuggable = ( 0 != ( getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE ) );
		setContentView(R.layout.wifi_network_vlist);

		// Google Ads stuff
		adView = findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder()
				.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)       // devices
				.build();
		adView.loadAd(adRequest);
	}

	/**
	 * Refreshes the Google AdView
	 * <br>Initialize wifiManager
	 * <br>Setup item long click listener
	 * <br>Gets the list of configured networks
	 */
	@Override
	protected void onResume() {
		adView.resume();
		super.onResume();
		// An SDK_INT above LOLLIPOP_MR1 means Android 6.0 (M) or later. onOptionsItemSelected uses
		// the matching test, SDK_INT < M.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
			displayAndroid6Warning();
		}
		lv = findViewById(R.id.listViewConfiguredWiFiNetworks);
		// The adapter is rebuilt on every resume, but it wraps the same arraylist instance. The
		// adapter and wifiMan must both be set before getConfiguredNetwork() runs below.
		adapter = new WPMLazyAdapter(this, arraylist);
		lv.setAdapter(adapter);
		wifiMan = (WifiManager) this.mContext.getSystemService(Context.WIFI_SERVICE);
		lv.setDragEnabled(true);
		lv.setDragSortListener(onSort);
		lv.setHapticFeedbackEnabled(true);

		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> listview, View view, int position, long id) {
				if (isDebuggable) {
					// position indexes arraylist directly, so the list and the adapter must hold
					// the same order.
					Toast.makeText(mContext, arraylist.get(position).get(KEY_NETWORKNID), Toast.LENGTH_LONG).show();
				}
				// Returning true consumes the long click
				actionDialog(position);
				return true;
			}
		});

		// Identifies if WiFi is enabled otherwise give the user the ability to enable it
		if (wifiMan.isWifiEnabled()) {
			getConfiguredNetwork();
		} else {
			displayAlert();
		}
	}

	/**
	 * Warns the user that editing networks does not work from Android 6.0 on
	 */
	private void displayAndroid6Warning() {
		AlertDialog alertDialog = new AlertDialog.Builder(WPMConfiguredNetwork.this).create();
		alertDialog.setTitle("Attention please");
		alertDialog.setMessage("Starting from Android 6.0 Marshmallow, Google disabled the possibility to edit WiFi networks created with different applications (issue 191713). \nFor this reason, if you are an Android 6 or higher user and want to install my app, please understand that it will not work!");
		alertDialog.setIcon(R.drawable.ic_action_name);
		alertDialog.show();
	}

	/**
	 * On Activity pause unregisters the receiver listening for WiFi changes
	 *
	 * @see BroadcastReceiver wifiStateReceiver
	 */
	@Override
	protected void onPause() {
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered. The flag limits the call to the case where displayAlert() registered it, and
		// the reset prevents a second unregister on the next pause.
		if (isWiFiReceiverRegistered) {
			unregisterReceiver(wifiStateReceiver);
			isWiFiReceiverRegistered = false;
		}
		adView.pause();
		super.onPause();
	}

	/** Called before the activity is destroyed */
	@Override
	protected void onDestroy() {
		adView.destroy();
		super.onDestroy();
	}

	/**
	 * Called whenever the user has moved a network from one position to another, changing
	 * the priority of the moved items
	 */
	private DragSortListView.DragSortListener onSort = new DragSortListView.DragSortListener() {
		@Override
		public void drag(int from, int to) {
		}
		@Override
		public void drop(int from, int to) {
			//swap elements of different listview (from to to)
			// from_ne and to_ne are the same map objects held in arraylist, so each put below
			// changes the list entry in place. A put is made only after the matching save
			// succeeded.
			HashMap<String, String> from_ne = arraylist.get(from);
			HashMap<String, String> to_ne = arraylist.get(to);
			String from_priority = from_ne.get(KEY_PRIORITY);
			String to_priority = to_ne.get(KEY_PRIORITY);

			// from top to down --> increase priority
			if (from > to) {
				// The moved network takes the target's priority plus PRIORITY_DELTA, so it sorts
				// just above the target. For example, a target at 5 gives the moved network 6.
				// When from > to, the item has moved toward index 0, which holds the highest
				// priority because the list is sorted in descending order.
				to_priority = String.valueOf(Integer.parseInt(to_priority) + PRIORITY_DELTA);
				Bundle mBundle = new Bundle();
				mBundle.putString(KEY_NETWORKNID, from_ne.get(KEY_NETWORKNID));
				mBundle.putString(KEY_NETWORKNAME, from_ne.get(KEY_NETWORKNAME));
				mBundle.putString(KEY_PRIORITY, to_priority);
				if (updateNetworkConfig(mBundle)) {
					from_ne.put(KEY_PRIORITY, to_priority);
				}
			}

			// from down to top --> decrease priority
			if (from < to) {
				if (Integer.parseInt(to_priority) <= 1) {
					to_priority = String.valueOf(PRIORITY_DELTA);
					// The target has priority 1 or less, so subtracting PRIORITY_DELTA could reach
					// 0 or below. Instead, the moved network gets 1 and the target gets 2. For
					// example, a target at 0 ends up at 2, and the moved network sits just under
					// it at 1.
					from_priority = String.valueOf(PRIORITY_DELTA + 1);
					Log.d(TAG, "toPriority <= " + PRIORITY_DELTA + "...");
					Bundle fromBundle = new Bundle();
					Bundle toBundle = new Bundle();
					fromBundle.putString(KEY_NETWORKNID, from_ne.get(KEY_NETWORKNID));
					fromBundle.putString(KEY_NETWORKNAME, from_ne.get(KEY_NETWORKNAME));
					fromBundle.putString(KEY_PRIORITY, to_priority);
					toBundle.putString(KEY_NETWORKNID, to_ne.get(KEY_NETWORKNID));
					toBundle.putString(KEY_NETWORKNAME, to_ne.get(KEY_NETWORKNAME));
					toBundle.putString(KEY_PRIORITY, from_priority);
					if (updateNetworkConfig(fromBundle)) {
						from_ne.put(KEY_PRIORITY, to_priority);
					}
					if (updateNetworkConfig(toBundle)) {
						to_ne.put(KEY_PRIORITY, from_priority);
					}
					arraylist.set(to, to_ne);
				}
				else {
					Log.d(TAG, "toPriority >" + PRIORITY_DELTA + "...");
					// The moved network takes the target's priority minus PRIORITY_DELTA, so it
					// sorts just below the target. For example, a target at 5 gives the moved
					// network 4.
					to_priority = String.valueOf(Integer.parseInt(to_priority) - PRIORITY_DELTA);
					Bundle mBundle = new Bundle();
					mBundle.putString(KEY_NETWORKNID, from_ne.get(KEY_NETWORKNID));
					mBundle.putString(KEY_NETWORKNAME, from_ne.get(KEY_NETWORKNAME));
					mBundle.putString(KEY_PRIORITY, to_priority);
					if (updateNetworkConfig(mBundle)) {
						from_ne.put(KEY_PRIORITY, to_priority);
					}
				}
			}

			arraylist.set(from, from_ne);
			adapter.notifyDataSetChanged();
			// The edits above only touch the in-memory maps. Reloading and re-sorting shows the
			// priorities as the system now reports them.
			getConfiguredNetwork();
		}
		@Override
		public void remove(int which) {
		}
	};

	/**
	 * onReceive method for the BroadcastReceiver, reloads the networks once WiFi is enabled
	 *
	 * @see BroadcastReceiver
	 */
	BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// When the extra is missing, the state defaults to WIFI_STATE_UNKNOWN. That value
			// falls into the default branch and is ignored.
			int extraWiFiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,WifiManager.WIFI_STATE_UNKNOWN);
			switch (extraWiFiState) {
				// Only the fully enabled state triggers a reload. The enabling, disabling and
				// disabled states are skipped.
				case WifiManager.WIFI_STATE_ENABLED:
					getConfiguredNetwork();
					break;
				default:
					break;
			}
		}
	};

	/**
	 * getConfiguredNetwork() calls WifiManager to get the list of networks. A loop iterates through the list of configured networks and takes some
	 * actions with them.
	 *
	 * @see WifiConfiguration
	 */
	private void getConfiguredNetwork() {
		// clear and refresh the arrayList content
		arraylist.clear();
		// The list is cleared and the view told about it before reloading, so the adapter never
		// shows stale entries.
		adapter.notifyDataSetChanged();

		listConfiguredNetworks = wifiMan.getConfiguredNetworks();
		if (WPM_FAKE_DATA) {
			// Mocked networks take the place of the configured ones, so a drop saves nothing
			listConfiguredNetworks = new ArrayList<WifiConfiguration>();
			MockWiFiData mockWiFiData = new MockWiFiData();
			for (int i = 0; i < WPM_FAKE_NETWORK_COUNT; i++) {
				arraylist.add(mockWiFiData.generateItem());
			}
		}

		for (WifiConfiguration configuration : listConfiguredNetworks) {
			//get the configured wifi networks into a hashmap and then into and array list
			HashMap<String, String> config_map = new HashMap<String, String>();
			config_map.put(KEY_NETWORKNID, String.valueOf(configuration.networkId));
			// This strips one leading and one trailing double quote. For example, "\"home\""
			// becomes home, and an SSID without quotes is left unchanged.
			config_map.put(KEY_NETWORKNAME, configuration.SSID.replaceAll("^\"|\"$", ""));
			config_map.put(KEY_PRIORITY, String.valueOf(configuration.priority));
			config_map.put(KEY_STATUS, String.valueOf(configuration.status));
			if (isDebuggable) {
				// KEY_SHOWPRIORITY is set only on debuggable builds. Otherwise the key is absent
				// from the map.
				config_map.put(KEY_SHOWPRIORITY, "true");
			}
			arraylist.add(config_map);
			adapter.notifyDataSetChanged();
		}
		// Use Collection to sort the array list of hashmap based on defined criteria.
		// One of this {"PRIORITY","NETWORKNAME"}
		Collections.sort(arraylist, new WiFiManagerComparator(KEY_PRIORITY));
	}

	/**
	 * MockWiFiData class to generate random data for test and debugging.<br>
	 * The method generateItem() will create a map containing: <br>
	 * <ul>
	 * <li>NETWORKNID
	 * <li>NETWORKNAME
	 * <li>PRIORITY
	 * <li>STATUS
	 * </ul>
	 */
	public class MockWiFiData {

		static final String chars = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		Random rnd = new Random();
		int min = 5;
		int max = 7;

		public HashMap<String, String> generateItem() {
			HashMap<String, String> config_map = new HashMap<String, String>();
			config_map.put(KEY_NETWORKNID, String.valueOf(randomInt(0, 20)));
			config_map.put(KEY_NETWORKNAME, getFakeSSID());
			config_map.put(KEY_PRIORITY, String.valueOf(randomInt(30, 90)));
			// STATUS is always ENABLED for generated items. Only the id, name and priority vary.
			config_map.put(KEY_STATUS, String.valueOf(WifiConfiguration.Status.ENABLED));

			return config_map;
		}

		/**
		 * Generate a random char [chars] string
		 *
		 * @param len number of characters to include into the string
		 */
		public String randomString(int len) {
			StringBuilder sb = new StringBuilder(len);
			for (int i = 0; i < len; i++) {
				// Each character is drawn uniformly from the 36 characters in chars.
				sb.append(chars.charAt(rnd.nextInt(chars.length())));
			}
			return sb.toString();
		}

		/**
		 * generates pseudo random integers.
		 * */
		public int randomInt(int min, int max) {
			// The range is inclusive at both ends. For example, randomInt(30, 90) returns 30 to
			// 90. If max is less than min, the bound given to nextInt is not positive and it
			// throws IllegalArgumentException.
			return rnd.nextInt((max - min) + 1) + min;
		}

		/**
		 * Generate a random fake SSID
		 */
		public String getFakeSSID() {
			// min and max give a random part of 5 to 7 characters, for example "wifi-" plus 6
			// characters.
			return "wifi-"+randomString(randomInt(min, max));
		}
	}

	/**
	 * WiFiManagerComparator Class to implement a comparator for the ArrayList of network maps
	 *
	 * @see Comparator
	 */
	public class WiFiManagerComparator implements Comparator<HashMap<String,String>> {
		String mFilter;
		public WiFiManagerComparator(String filter){
			mFilter = filter;
		}
		@Override
		public int compare(final HashMap<String, String> lhs, final HashMap<String, String> rhs) {
			// contains() is used, so any filter string that includes the PRIORITY key selects this
			// branch. mFilter must not be null.
			if (mFilter.contains(KEY_PRIORITY)){
				// Inverted comparison to have a descending sorting
				return Double.valueOf(rhs.get(KEY_PRIORITY)).compareTo(Double.valueOf(lhs.get(KEY_PRIORITY)));
			}
			else if (mFilter.contains(KEY_NETWORKNAME)) {
				// Both maps need a NETWORKNAME value here; a null left-hand name throws
				// NullPointerException.
				return lhs.get(KEY_NETWORKNAME).compareToIgnoreCase(rhs.get(KEY_NETWORKNAME));
			}
			else {
				// Only the PRIORITY and NETWORKNAME filters are implemented
				return 0;
			}
		}
	}

	/**
	 * UI warning prompt for WiFi being disabled and give the user the ability to enable it and act with the network
	 *
	 * @see AlertDialog
	 */
	private void displayAlert() {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
		alertBuilder.setTitle(getString(R.string.app_name));
		alertBuilder.setMessage(getString(R.string.enable_wifi));

		alertBuilder.setPositiveButton(getString(R.string.yes_turn_on),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// If clicked, turn on the WiFi and refresh the network
						// list
						dialog.cancel();
						if (wifiMan.setWifiEnabled(true)) {
							// Register Broadcast Receiver
							IntentFilter intentFilter = new IntentFilter();
							intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
							// The receiver is registered only when setWifiEnabled(true) reports
							// success. The list then reloads when the state change arrives.
							registerReceiver(wifiStateReceiver, intentFilter);
							isWiFiReceiverRegistered = true;
						}
					}

				});

		alertBuilder.setNegativeButton(getString(R.string.no_do_nothing),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// If clicked, only warn the user
						dialog.cancel();
						Toast.makeText(mContext, getString(R.string.warning), Toast.LENGTH_LONG).show();
					}
				});
		// Show the alert
		AlertDialog alertDialog = alertBuilder.create();
		alertDialog.show();
	}

	/**
	 * Save network in accordance with parameters provided into mBundle
	 *
	 * @see Bundle
	 */
	private boolean updateNetworkConfig(Bundle mBundle) {
		boolean resultPriority = false;
		for (WifiConfiguration configuration : listConfiguredNetworks) {
			// Networks are matched by networkId against listConfiguredNetworks from the last
			// getConfiguredNetwork() call, so that method must have run first. NETWORKNID must
			// hold an integer string, otherwise parseInt throws NumberFormatException.
			if ( configuration.networkId == Integer.parseInt(mBundle.getString(KEY_NETWORKNID))) {
				if (isDebuggable) {
					Log.d(TAG,"Network ID " + configuration.networkId + " has priority " + configuration.priority);
				}
				configuration.priority = Integer.parseInt(mBundle.getString(KEY_PRIORITY));
				// The network is updated first, then saved, so that the new priority persists.
				// The result is true only when both updateNetwork() and saveConfiguration() succeed.
				if (wifiMan.updateNetwork(configuration) == configuration.networkId) {
					if (isDebuggable) {
						Log.d(TAG,"Network ID " + configuration.networkId + " priority has been updated to " + configuration.priority);
					}
					if (wifiMan.saveConfiguration()) {
						// priority has been saved successfully
						resultPriority = true;
						if (isDebuggable) {
							Log.d(TAG,"Network ID " + configuration.networkId + " priority has been changed to " + configuration.priority);
						}
					}
				}
				else {
					if (isDebuggable) {
						Log.d(TAG, "ERROR: Network ID " + configuration.networkId + " priority has NOT been updated to " + configuration.priority);
					}
				}
			}
		}
		// This stays false when no configured network has the given networkId.
		return resultPriority;
	}

	/**
	 * Shows a prompt with extra actions for the network being long pressed on
	 *
	 * @param position the position of that network in {@link #arraylist}
	 * @see AlertDialog
	 */
	private void actionDialog(final int position) {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
		alertBuilder.setTitle(getString(R.string.app_name));
		String[] actions = {"Enable","Disable"};

		alertBuilder.setItems(actions, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (isDebuggable) {
					Toast.makeText(mContext, String.valueOf(which), Toast.LENGTH_LONG).show();
				}
				int networkId = Integer.parseInt(arraylist.get(position).get(KEY_NETWORKNID));
				if (which == 0) {
					wifiMan.enableNetwork(networkId, false);
				} else {
					wifiMan.disableNetwork(networkId);
				}
				dialog.dismiss();
				getConfiguredNetwork();
			}
		});
		// Show the prompt
		AlertDialog alertDialog = alertBuilder.create();
		alertDialog.show();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.wpm, menu);
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		switch (id) {
		case R.id.action_refresh:
			// On Android 6.0 (M) and later, a refresh only shows the warning and never reloads the list.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				if (!wifiMan.isWifiEnabled()) {
					displayAlert();
				} else {
					// Update the list by drawing the list again
					Toast.makeText(mContext, getText(R.string.reload), Toast.LENGTH_SHORT).show();
					getConfiguredNetwork();
				}
			} else {
				displayAndroid6Warning();
			}
			break;
		}
		return true;
	}
}
