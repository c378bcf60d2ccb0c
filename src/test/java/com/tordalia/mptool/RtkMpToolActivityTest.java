/*
 * Tests the start screen and its menu. The tests cover a start on lo's MAC that saves the
 * interface, starts MP mode and opens screens; a start on an unknown MAC that refuses every test
 * screen but settings; and leaving while the start sequence still runs. Each test begins with
 * empty device state, so any state file it finds was made during that test.
 */
package com.tordalia.mptool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The start and the menu. */
@RunWith(RobolectricTestRunner.class)
public class RtkMpToolActivityTest {
	@Before
	public void freshDevice() throws Exception {
		MpToolHost.resetDevice();
	}

	@Test
	public void startSavesInterfaceStartsMpAndMenuOpensScreens() throws Exception {
		MpToolHost.setWifiMac(MpToolHost.interfaceMac("lo"));
		ActivityController<RtkMpToolActivity> main = MpToolHost.start();
		Context app = RuntimeEnvironment.getApplication();

		assertEquals(app.getString(R.string.toast_wifi_enabled), ShadowToast.getTextOfLatestToast());
		String ifname = app.getSharedPreferences("mp_settings", Context.MODE_PRIVATE).getString("ifname", "");
		// The saved name is compared by its MAC rather than by name, so any interface sharing lo's
		// address passes.
		assertEquals(MpToolHost.interfaceMac("lo"), MpToolHost.interfaceMac(ifname));
		// The mp_start file in the interface's state folder shows that the start sequence reached
		// the device.
		assertTrue(new File(MpToolHost.DEVICE_STATE, ifname + "/mp_start").exists());

		ListView menu = (ListView) main.get().findViewById(android.R.id.list);
		assertEquals(6, menu.getAdapter().getCount());
		assertEquals("Start TX", ((TextView) menu.getAdapter().getView(0, null, menu)).getText().toString());

		ActivityController<ArticleActivity> screen = MpToolHost.openScreen(main.get(), 3);
		// The clicked row number reaches the new screen as its "artIndex" extra.
		assertEquals(3, screen.getIntent().getIntExtra("artIndex", -1));
		assertNotNull(screen.get().findViewById(R.id.btn_efuserw_read_map));
		screen.destroy();

		// leaving the app turns Wi-Fi off
		main.destroy();
		assertFalse(((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled());
	}

	@Test
	public void startWithoutWifiInterfaceRefusesTestScreens() {
		// No host interface has this MAC, so the start finds no Wi-Fi interface.
		MpToolHost.setWifiMac("fe:ed:0f:00:00:01");
		ActivityController<RtkMpToolActivity> main = MpToolHost.start();
		String failed = RuntimeEnvironment.getApplication().getString(R.string.wifi_enable_failed);
		assertEquals(failed, ShadowToast.getTextOfLatestToast());

		// Rows 0 to 4 are test screens and each is refused with the same toast; row 5, settings,
		// still opens.
		for (int row = 0; row < 5; row++) {
			ShadowToast.reset();
			assertNull(MpToolHost.openScreen(main.get(), row));
			assertEquals(failed, ShadowToast.getTextOfLatestToast());
		}
		ActivityController<ArticleActivity> settings = MpToolHost.openScreen(main.get(), 5);
		assertNotNull(settings.get().findViewById(R.id.tb_settings_wifi_onoff));
		settings.destroy();
		main.destroy();
	}

	@Test
	public void leavingDuringStartClosesItsDialogAndStopsTheSequence() throws Exception {
		MpToolHost.setWifiMac(MpToolHost.interfaceMac("lo"));
		// Built without MpToolHost.start, so the destroy comes while the start sequence is still
		// running.
		ActivityController<RtkMpToolActivity> main = Robolectric.buildActivity(RtkMpToolActivity.class).setup();
		main.destroy();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// mp_start would come about 4 s after the start
		Thread.sleep(5000);
		MpToolHost.waitFor(() -> true);
		// No mp_start file after the wait shows that the sequence stopped when the app was left.
		assertFalse(new File(MpToolHost.DEVICE_STATE, "lo/mp_start").exists());
	}
}
