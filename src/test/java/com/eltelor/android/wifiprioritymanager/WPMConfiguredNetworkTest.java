/*
 * Runs WPMConfiguredNetwork under Robolectric against the shadow WifiManager, seeding networks
 * through WPMLauncher's helpers. Results are read back as row strings, shadow priorities, dialogs
 * and toasts. The helpers drive the UI as a finger would: touch events go to the window's decor
 * view, and the main looper is stepped after each event so that posted work runs. Each test builds
 * its own activity through start(), which keeps the controller for pause and resume.
 */
package com.eltelor.android.wifiprioritymanager;

import static com.eltelor.android.wifiprioritymanager.WPMLauncher.addNetwork;
import static com.eltelor.android.wifiprioritymanager.WPMLauncher.rows;
import static com.eltelor.android.wifiprioritymanager.WPMLauncher.wifiManager;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class WPMConfiguredNetworkTest {

	/**
	 * Title of the warning that android6Warnings counts; on API 23 and up the tests expect one
	 * more of it at each resume and at each refresh.
	 */
	private static final String ANDROID6_TITLE = "Attention please";

	private ActivityController<WPMConfiguredNetwork> controller;

	/** Keeps, as a device does, only the priorities given to updateNetwork() before saveConfiguration() */
	@Implements(WifiManager.class)
	public static class ShadowSavingWifiManager extends ShadowWifiManager {
		/**
		 * Maps a network id to the last priority passed to updateNetwork. It is never cleared, so
		 * saveConfiguration saves every update made so far, not only the latest one.
		 */
		final HashMap<Integer, Integer> updated = new HashMap<Integer, Integer>();
		final HashMap<Integer, Integer> saved = new HashMap<Integer, Integer>();

		@Implementation
		@Override
		protected int updateNetwork(WifiConfiguration config) {
			updated.put(config.networkId, config.priority);
			return super.updateNetwork(config);
		}

		@Implementation
		@Override
		protected boolean saveConfiguration() {
			saved.putAll(updated);
			return super.saveConfiguration();
		}
	}

	private WPMConfiguredNetwork start() {
		// setup() runs create, start and resume and makes the activity visible, so the list is
		// drawn and can be touched; the controller stays for a later pause() and resume().
		controller = Robolectric.buildActivity(WPMConfiguredNetwork.class).setup();
		return controller.get();
	}

	private static int priority(int networkId) {
		return shadowOf(wifiManager()).getWifiConfiguration(networkId).priority;
	}

	private static int android6Warnings() {
		int count = 0;
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// Every dialog shown during the test counts, not only open ones, so the number grows
			// by one each time the warning appears.
			count += ANDROID6_TITLE.equals(shadowOf((AlertDialog) dialog).getTitle()) ? 1 : 0;
		}
		return count;
	}

	/** Steps the clock until the main looper has nothing due, at most a second */
	private static void settle() {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// Sixty steps of 16 ms, about a frame each, bound the wait at 960 ms of Robolectric's
		// clock; SystemClock.sleep advances that clock instead of blocking, which lets delayed
		// messages fall due.
		for (int frame = 0; frame < 60 && !looper.isIdle(); frame++) {
			SystemClock.sleep(16);
			looper.runOneTask();
		}
		// One more frame, then anything that fell due during the last step runs, even when the
		// loop stopped at its limit.
		SystemClock.sleep(16);
		looper.idleIfPaused();
	}

	private static void touch(View decor, long downTime, int action, float x, float y) {
		// All events of one gesture share downTime, which ties a move or up to its down; the event
		// time is the current fake time.
		MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
		decor.dispatchTouchEvent(event);
		event.recycle();
		// Settling after each event lets its handlers, and whatever they post, run before the next
		// event arrives.
		settle();
	}

	/** Drags the row at from by its handle onto the row at to, with touch events on the window */
	private static void drag(WPMConfiguredNetwork activity, int from, int to) {
		View handle = activity.lv.getChildAt(from).findViewById(R.id.drag_handle);
		int[] location = new int[2];
		handle.getLocationInWindow(location);
		// Aims at the centre of the handle so the drag starts on it.
		float x = location[0] + handle.getWidth() / 2f;
		float y = location[1] + handle.getHeight() / 2f;
		// Assumes every row is as tall as row 0: with 100 px rows, dragging from 2 to 1 gives -100
		// px, one row upward.
		float distance = (to - from) * activity.lv.getChildAt(0).getHeight();
		View decor = activity.getWindow().getDecorView();
		long downTime = SystemClock.uptimeMillis();
		touch(decor, downTime, MotionEvent.ACTION_DOWN, x, y);
		// Ten moves of a tenth each, -10 px per step in that example, so the list sees a gradual
		// drag rather than one jump.
		for (int step = 1; step <= 10; step++) {
			touch(decor, downTime, MotionEvent.ACTION_MOVE, x, y + distance * step / 10);
		}
		touch(decor, downTime, MotionEvent.ACTION_UP, x, y + distance);
	}

	/** Presses the name of the row at position for a second, with touch events on the window */
	private static void longPress(WPMConfiguredNetwork activity, int position) {
		View name = activity.lv.getChildAt(position).findViewById(R.id.network_name);
		int[] location = new int[2];
		name.getLocationInWindow(location);
		View decor = activity.getWindow().getDecorView();
		long downTime = SystemClock.uptimeMillis();
		// One pixel inside the top-left corner so the touch lands within the name view.
		touch(decor, downTime, MotionEvent.ACTION_DOWN, location[0] + 1, location[1] + 1);
		// Holding the press for a full second of looper time passes the long-press timeout before
		// the up event arrives.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		touch(decor, downTime, MotionEvent.ACTION_UP, location[0] + 1, location[1] + 1);
	}

	@Test
	public void launchListsNetworksByPriorityWithoutQuotes() {
		// Added out of priority order, so the list must sort them highest first; the quotes that
		// addNetwork puts around each SSID must not show.
		addNetwork("low", 1);
		addNetwork("high", 9);
		addNetwork("middle", 5);
		int flags = RuntimeEnvironment.getApplication().getApplicationInfo().flags;
		WPMConfiguredNetwork activity = start();
		// Starting must leave the application's flags as they were.
		assertEquals(flags, RuntimeEnvironment.getApplication().getApplicationInfo().flags);
		assertEquals(Arrays.asList("high | Connected", "middle | Connected", "low | Connected"), rows(activity));
		assertNotNull(activity.findViewById(R.id.adView));
	}

	@Test
	@Config(shadows = ShadowSavingWifiManager.class)
	public void dragUpTakesTargetPriorityPlusOne() {
		addNetwork("high", 9);
		addNetwork("middle", 5);
		int low = addNetwork("low", 1);
		WPMConfiguredNetwork activity = start();
		drag(activity, 2, 1);
		// Dragging low onto middle, priority 5, gives it 5 + 1 = 6, above middle and still below
		// high at 9.
		assertEquals(6, priority(low));
		// The shadow's saved map proves that the new priority reached saveConfiguration, not only
		// updateNetwork.
		assertEquals(Integer.valueOf(6), ((ShadowSavingWifiManager) Shadow.extract(wifiManager())).saved.get(low));
		assertEquals(Arrays.asList("high | Connected", "low | Connected", "middle | Connected"), rows(activity));
	}

	@Test
	public void dragDownTakesTargetPriorityMinusOne() {
		int high = addNetwork("high", 9);
		addNetwork("middle", 5);
		addNetwork("low", 1);
		WPMConfiguredNetwork activity = start();
		drag(activity, 0, 1);
		// Dragging high onto middle, priority 5, gives it 5 - 1 = 4.
		assertEquals(4, priority(high));
		assertEquals(Arrays.asList("middle | Connected", "high | Connected", "low | Connected"), rows(activity));
	}

	@Test
	public void dragDownOntoPriorityOneMovesBothAboveZero() {
		int high = addNetwork("high", 9);
		int low = addNetwork("low", 1);
		WPMConfiguredNetwork activity = start();
		drag(activity, 0, 1);
		// 1 - 1 would give 0, so instead the dragged network takes 1 and the target rises to 2,
		// which keeps both above zero and in the new order.
		assertEquals(1, priority(high));
		assertEquals(2, priority(low));
		assertEquals(Arrays.asList("low | Connected", "high | Connected"), rows(activity));
	}

	@Test
	public void wifiOffAlertYesTurnsWifiOnAndLoadsWhenEnabled() {
		addNetwork("home", 3);
		wifiManager().setWifiEnabled(false);
		WPMConfiguredNetwork activity = start();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.enable_wifi), shadowOf(alert).getMessage());
		assertTrue(rows(activity).isEmpty());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertTrue(wifiManager().isWifiEnabled());
		// ENABLING is not enough: the list stays empty until an ENABLED broadcast arrives.
		activity.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLING));
		settle();
		assertTrue(rows(activity).isEmpty());
		activity.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
		settle();
		assertEquals(Arrays.asList("home | Connected"), rows(activity));
		controller.pause();
		// After the pause, no receiver may remain registered with the application.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
	}

	@Test
	public void wifiOffAlertNoWarnsAndPausesWithoutReceiver() {
		wifiManager().setWifiEnabled(false);
		WPMConfiguredNetwork activity = start();
		// No leaves WiFi off and shows the warning toast; the pause that follows must not fail,
		// though no receiver was registered.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		settle();
		assertFalse(wifiManager().isWifiEnabled());
		assertEquals(activity.getString(R.string.warning), ShadowToast.getTextOfLatestToast());
		controller.pause();
	}

	@Test
	public void refreshBelowApi23ReloadsOrAlerts() {
		// SDK_INT is static final, so ReflectionHelpers sets it to 22; at that level no Android 6
		// warning may appear.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
		WPMConfiguredNetwork activity = start();
		assertEquals(0, android6Warnings());
		addNetwork("home", 3);
		// The network added after start shows only once refresh reloads the list, as the reload
		// toast confirms.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh));
		assertEquals(activity.getString(R.string.reload), ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("home | Connected"), rows(activity));
		wifiManager().setWifiEnabled(false);
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh));
		assertEquals(activity.getString(R.string.enable_wifi), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void refreshFromApi23ShowsAndroid6Warning() {
		WPMConfiguredNetwork activity = start();
		addNetwork("home", 3);
		shadowOf(activity).clickMenuItem(R.id.action_refresh);
		// One warning comes from the first resume and one from the refresh; the list stays empty,
		// so refresh does not reload on API 23 and up.
		assertEquals(2, android6Warnings());
		assertTrue(rows(activity).isEmpty());
	}

	@Test
	public void android6WarningOnEachResume() {
		start();
		assertEquals(1, android6Warnings());
		controller.pause().resume();
		assertEquals(2, android6Warnings());
	}

	@Test
	public void debuggableShowsPrioritiesAndToastsIdOnLongPress() {
		// Set before start, so the activity sees a debuggable app: each row then ends with its
		// priority, and a long press toasts the network id.
		RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		addNetwork("low", 1);
		int high = addNetwork("high", 9);
		WPMConfiguredNetwork activity = start();
		assertEquals(Arrays.asList("high | Connected | 9", "low | Connected | 1"), rows(activity));
		longPress(activity, 0);
		assertEquals(String.valueOf(high), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void longPressPromptEnablesOrDisablesThatNetwork() {
		int other = addNetwork("other", 9);
		int home = addNetwork("home", 3);
		// With false as the second argument, enabling one network does not disable the others, so
		// both start enabled.
		wifiManager().enableNetwork(other, false);
		wifiManager().enableNetwork(home, false);
		WPMConfiguredNetwork activity = start();
		// Row 1 is home, since its priority 3 sorts below other's 9.
		longPress(activity, 1);
		ShadowAlertDialog prompt = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(Arrays.asList("Enable", "Disable"), Arrays.asList(prompt.getItems()));
		// Item 1 is Disable; it must turn off only the pressed network.
		prompt.clickOnItem(1);
		settle();
		assertFalse(shadowOf(wifiManager()).isNetworkEnabled(home));
		assertTrue(shadowOf(wifiManager()).isNetworkEnabled(other));
		longPress(activity, 1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertTrue(shadowOf(wifiManager()).isNetworkEnabled(home));
	}

	@Test
	public void comparatorSortsByNameOrLeavesOrderForUnknownFilter() {
		WPMConfiguredNetwork activity = start();
		HashMap<String, String> alpha = new HashMap<String, String>();
		alpha.put(WPMConfiguredNetwork.KEY_NETWORKNAME, "alpha");
		HashMap<String, String> beta = new HashMap<String, String>();
		beta.put(WPMConfiguredNetwork.KEY_NETWORKNAME, "Beta");
		// "alpha" sorts before "Beta", which a plain case-sensitive compare would reverse because
		// 'B' comes before 'a', so names compare without regard to case.
		assertTrue(activity.new WiFiManagerComparator(WPMConfiguredNetwork.KEY_NETWORKNAME).compare(alpha, beta) < 0);
		// A key the comparator does not sort by gives 0, leaving the order as it was.
		assertEquals(0, activity.new WiFiManagerComparator(WPMConfiguredNetwork.KEY_STATUS).compare(beta, alpha));
	}

	@Test
	public void mockDataFollowsItsRules() {
		WPMConfiguredNetwork.MockWiFiData mock = start().new MockWiFiData();
		// Fifty items sample the generator; all bounds are inclusive: ids 0 to 20, priorities 30
		// to 90, names of wifi- plus five to seven digits or capitals, and status always "2".
		for (int i = 0; i < 50; i++) {
			HashMap<String, String> item = mock.generateItem();
			int id = Integer.parseInt(item.get(WPMConfiguredNetwork.KEY_NETWORKNID));
			int priority = Integer.parseInt(item.get(WPMConfiguredNetwork.KEY_PRIORITY));
			assertTrue(id >= 0 && id <= 20);
			assertTrue(item.get(WPMConfiguredNetwork.KEY_NETWORKNAME).matches("wifi-[0-9A-Z]{5,7}"));
			assertTrue(priority >= 30 && priority <= 90);
			assertEquals("2", item.get(WPMConfiguredNetwork.KEY_STATUS));
		}
	}
}
