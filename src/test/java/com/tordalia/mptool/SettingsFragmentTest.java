/*
 * Drives the Wi-Fi and BT settings screen and checks its toasts, toggles and shown values against
 * what the device files hold. waitForToast polls until the latest toast shows the given string,
 * which is how each on/off click is known to have finished.
 */
package com.tordalia.mptool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The Wi-Fi and BT settings screen, menu row 5. */
public class SettingsFragmentTest extends ScreenTestBase {
	@Override
	int row() {
		return 5;
	}

	private void waitForToast(int id) {
		String expected = string(id);
		MpToolHost.waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void wifiOffClearsInterfaceAndOnStartsMpAgain() throws Exception {
		assertEquals("lo", text(R.id.tv_settings_ifname_txt));
		assertEquals(MpToolHost.interfaceMac("lo"), text(R.id.tv_settings_mac_txt));

		view(R.id.tb_settings_wifi_onoff).performClick();
		waitForToast(R.string.toast_wifi_disabled);
		assertEquals("", text(R.id.tv_settings_ifname_txt));
		assertEquals("", text(R.id.tv_settings_mac_txt));

		// Resetting clears whatever earlier steps wrote, so an on read from mp_start at the end
		// can only come from turning Wi-Fi back on.
		MpToolHost.resetDevice();
		view(R.id.tb_settings_wifi_onoff).performClick();
		waitForToast(R.string.toast_wifi_enabled);
		assertEquals("lo", text(R.id.tv_settings_ifname_txt));
		assertEquals(MpToolHost.interfaceMac("lo"), text(R.id.tv_settings_mac_txt));
		assertEquals("on", device("mp_start"));
	}

	@Test
	public void btOnKeepsToggleOnlyWhenTheDeviceRepliesOne() throws Exception {
		view(R.id.tb_settings_bt_onoff).performClick();
		waitForToast(R.string.settings_bt_on_success);
		assertTrue(isChecked(R.id.tb_settings_bt_onoff));
		assertEquals(SettingsFragment.MP_BT_START, device("h2c"));

		// Unchecked directly, so the next click turns it on again. After the device replies 0, the
		// screen must put the toggle back off.
		check(R.id.tb_settings_bt_onoff, false);
		// out of MP mode the device replies 0
		MpToolHost.resetDevice();
		view(R.id.tb_settings_bt_onoff).performClick();
		waitForToast(R.string.settings_bt_on_failed);
		assertFalse(isChecked(R.id.tb_settings_bt_onoff));
	}

	@Test
	public void thermalValueIsShownInHex() {
		String reply = RtwprivCmdParser.runCmd("rtwpriv lo mp_ther");
		// The number after mp_ther: (8 characters) is decimal, and the screen must show it as two
		// upper-case hex digits. For example, 45 is shown as 2D.
		int celsius = Integer.parseInt(reply.substring(reply.indexOf("mp_ther:") + 8).trim());
		String hex = String.format("%02X", celsius);
		assertTrue(run(R.id.btn_settings_read_ther, R.id.tv_settings_result).endsWith("mp_ther: " + hex));
		assertFalse(view(R.id.btn_settings_read_tssi).isEnabled());
	}

	@Test
	public void leavingWithBtOnTurnsBtOff() throws Exception {
		view(R.id.tb_settings_bt_onoff).performClick();
		waitForToast(R.string.settings_bt_on_success);
		screen.pause().stop().destroy();
		screen = null;
		assertEquals(SettingsFragment.MP_BT_STOP, device("h2c"));
	}
}
