/*
 * Each test runs openScreen first and leave last. Every helper looks its view up on the current
 * screen, so helpers only work between those two calls. reopen swaps screen for a new one opened
 * from the same main activity. device() reads, under the interface name saved in preferences, the
 * files the commands wrote, so tests can check effects beyond what the screen shows.
 */
package com.tordalia.mptool;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

/**
 * Starts the app on a fresh device, opens one screen from the menu as a user would, and gives the
 * tests a user's hands on that screen; destroys both activities afterwards.
 */
@RunWith(RobolectricTestRunner.class)
abstract class ScreenTestBase {
	ActivityController<RtkMpToolActivity> main;
	ActivityController<ArticleActivity> screen;

	/** The menu row of the screen under test. */
	abstract int row();

	@Before
	public void openScreen() throws Exception {
		// The device is reset before anything starts, so no state from an earlier test carries
		// over. The MAC is set to lo's, which the settings test expects beside the name lo.
		MpToolHost.resetDevice();
		MpToolHost.setWifiMac(MpToolHost.interfaceMac("lo"));
		main = MpToolHost.start();
		screen = MpToolHost.openScreen(main.get(), row());
	}

	@After
	public void leave() {
		// A test that left the screen itself sets screen to null, so it is not destroyed twice.
		if (screen != null) {
			screen.destroy();
		}
		main.destroy();
	}

	/** Leaves the screen and opens it again from the menu. */
	void reopen() {
		screen.pause().stop().destroy();
		screen = MpToolHost.openScreen(main.get(), row());
	}

	View view(int id) {
		return screen.get().findViewById(id);
	}

	String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	void type(int id, String text) {
		((TextView) view(id)).setText(text);
	}

	void check(int id, boolean checked) {
		((CompoundButton) view(id)).setChecked(checked);
	}

	boolean isChecked(int id) {
		return ((CompoundButton) view(id)).isChecked();
	}

	void select(int id, int position) {
		((Spinner) view(id)).setSelection(position);
		MpToolHost.waitFor(() -> true);
	}

	int selected(int id) {
		return ((Spinner) view(id)).getSelectedItemPosition();
	}

	/** Clicks a control that runs commands and returns the output shown once they have run. */
	String run(int controlId, int resultId) {
		// The result is cleared first; otherwise the wait below would end at once on the previous
		// output. The wait ends as soon as any text shows.
		type(resultId, "");
		view(controlId).performClick();
		MpToolHost.waitFor(() -> text(resultId).length() > 0);
		return text(resultId);
	}

	/** Clicks a control that must refuse; returns the warning it showed. */
	String refused(int controlId) {
		view(controlId).performClick();
		MpToolHost.waitFor(() -> true);
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("mp_settings", Context.MODE_PRIVATE);
	}

	/** A setting the device stand-in holds for the saved interface, or null if it was never set. */
	String device(String name) throws Exception {
		// For ifname lo and name arx the path is DEVICE_STATE/lo/arx. The content is trimmed, so a
		// trailing newline is dropped. The bytes are decoded with the platform default charset.
		File file = new File(MpToolHost.DEVICE_STATE, prefs().getString("ifname", "") + "/" + name);
		return file.exists() ? new String(Files.readAllBytes(file.toPath())).trim() : null;
	}
}
