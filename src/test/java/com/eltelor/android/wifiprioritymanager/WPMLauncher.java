/*
 * Serves both as a launcher and as the helper set that WPMConfiguredNetworkTest imports. launch
 * seeds the shadow WifiManager, starts the activity and prints its rows and dialogs; the static
 * helpers seed networks and read the list back the way the adapter draws it.
 */
package com.eltelor.android.wifiprioritymanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as Android does, with Robolectric as its host, and prints what the screen shows.
 * The networks come as SSID:priority pairs in -Dnetworks; with none, WiFi stays off.
 * <br>mvn -q test -Dtest=WPMLauncher -Dnetworks="home:5 office:9 cafe:1"
 */
@RunWith(RobolectricTestRunner.class)
public class WPMLauncher {

	@Test
	public void launch() {
		// With no property, or only spaces, WiFi is turned off, so the activity starts with its
		// enable-WiFi alert.
		String networks = System.getProperty("networks", "").trim();
		if (networks.isEmpty()) {
			wifiManager().setWifiEnabled(false);
		} else {
			// Pairs split on runs of commas or whitespace, so "home:5, office:9" also works; a
			// pair without a colon or without an integer priority makes the run throw.
			for (String pair : networks.split("[,\\s]+")) {
				String[] ssidPriority = pair.split(":");
				addNetwork(ssidPriority[0], Integer.parseInt(ssidPriority[1]));
			}
		}
		WPMConfiguredNetwork activity = Robolectric.buildActivity(WPMConfiguredNetwork.class).setup().get();
		for (String row : rows(activity)) {
			System.out.println(row);
		}
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			AlertDialog alert = (AlertDialog) dialog;
			// Prints every dialog shown, with its title in brackets and then its message.
			System.out.println("[" + shadowOf(alert).getTitle() + "] " + shadowOf(alert).getMessage());
		}
	}

	static WifiManager wifiManager() {
		return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
	}

	/** Configures a network with a quoted SSID, as Android gives it, and returns its id */
	static int addNetwork(String ssid, int priority) {
		WifiConfiguration configuration = new WifiConfiguration();
		// Quotes go around the SSID as Android reports configured networks; the activity shows the
		// name without them.
		configuration.SSID = "\"" + ssid + "\"";
		configuration.priority = priority;
		return wifiManager().addNetwork(configuration);
	}

	/** The list's rows in order, as the adapter draws them: the texts that show, joined by " | " */
	static List<String> rows(WPMConfiguredNetwork activity) {
		List<String> rows = new ArrayList<String>();
		// getView with no convertView inflates a fresh row for every position, so rows off the
		// screen are read too, and every row matches the current data.
		for (int position = 0; position < activity.lv.getAdapter().getCount(); position++) {
			View row = activity.lv.getAdapter().getView(position, null, activity.lv);
			String text = ((TextView) row.findViewById(R.id.network_name)).getText() + " | "
					+ ((TextView) row.findViewById(R.id.network_status)).getText();
			TextView priority = row.findViewById(R.id.network_priority);
			// The priority column is added only when visible, as in a debuggable app: for example
			// "high | Connected | 9".
			rows.add(priority.getVisibility() == View.VISIBLE ? text + " | " + priority.getText() : text);
		}
		return rows;
	}
}
