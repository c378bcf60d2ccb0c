/*
 * Puts the app under Robolectric for the tests and the launcher. It reads real MAC addresses from
 * the host, sets one as the Wi-Fi MAC, clears the device's saved state, starts the app and clicks
 * menu rows. Because the app's worker threads post their results to the main looper, every wait
 * goes through waitFor, which idles that looper until the condition holds.
 */
package com.tordalia.mptool;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

/**
 * The host's part of a run under Robolectric: the device's Wi-Fi MAC, the app's start, a user's
 * click on the menu, and the main looper idled while the app's worker threads run.
 */
final class MpToolHost {
	/** Where stubs/rtwpriv keeps the device's state. */
	static final File DEVICE_STATE = new File(System.getenv().getOrDefault("RTWPRIV_STATE",
			System.getProperty("java.io.tmpdir") + "/rtwpriv-state"));

	/**
	 * Only static helpers, so no instance is made.
	 */
	private MpToolHost() {
	}

	/** The MAC address of one of this machine's network interfaces. */
	static String interfaceMac(String ifname) throws Exception {
		// Reads Linux sysfs, so it needs a Linux host and fails if the interface does not exist
		// there.
		return new String(Files.readAllBytes(Paths.get("/sys/class/net", ifname, "address"))).trim();
	}

	/** Gives the device's Wi-Fi this MAC address. */
	static void setWifiMac(String mac) {
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setMacAddress(mac);
		shadowOf(wifi).setConnectionInfo(info);
	}

	/** Forgets every register, setting and counter the device stand-in holds. */
	static void resetDevice() throws Exception {
		if (DEVICE_STATE.exists()) {
			// Reverse order puts every path before its parent, for example "s/lo/mp_start" before
			// "s/lo", so each folder is already empty when it is deleted.
			Files.walk(DEVICE_STATE.toPath()).sorted((a, b) -> b.compareTo(a)).forEach(p -> p.toFile().delete());
		}
	}

	/** Launches the app and waits until its start sequence has ended with a toast. */
	static ActivityController<RtkMpToolActivity> start() {
		ActivityController<RtkMpToolActivity> main = Robolectric.buildActivity(RtkMpToolActivity.class).setup();
		// The start counts as over once a toast exists and the latest dialog is no longer showing.
		waitFor(() -> ShadowToast.getLatestToast() != null && !ShadowDialog.getLatestDialog().isShowing());
		return main;
	}

	/** Clicks menu row n as a user would; returns the screen the app asked for, or null. */
	static ActivityController<ArticleActivity> openScreen(RtkMpToolActivity main, int row) {
		ListView menu = (ListView) main.findViewById(android.R.id.list);
		menu.performItemClick(menu.getAdapter().getView(row, null, menu), row, row);
		// Null when the click started no activity, for example when the app refused the screen and
		// only showed a toast.
		Intent next = shadowOf(main).getNextStartedActivity();
		if (next == null) {
			return null;
		}
		// setup() drives the new activity through create, start and resume.
		return Robolectric.buildActivity(ArticleActivity.class, next).setup();
	}

	/** Runs the main looper until the condition holds, for at most 30 s. */
	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for the app");
			}
			// Runs the work that worker threads have posted to the main looper, then sleeps 20 ms
			// so they can make progress.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		// One final idle runs anything posted after the condition became true, so waitFor(() ->
		// true) is a single idle.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
