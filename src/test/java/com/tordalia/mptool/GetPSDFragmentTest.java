/*
 * Tests the PSD screen, reading the chart's data through reflection on GetPSDFragment's private
 * fields. It checks the commands sent at switch-on, the first plotted series, a new series on each
 * later round, and that plotting stops after switch-off. It also covers leaving during setup and a
 * device that gives no PSD.
 */
package com.tordalia.mptool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/** The PSD screen, menu row 4. */
public class GetPSDFragmentTest extends ScreenTestBase {
	@Override
	int row() {
		return 4;
	}

	/** What the PSD screen handed to its chart. */
	private Object chart(String field) throws Exception {
		// The fields are private, so reflection reads them from the fragment placed in
		// android.R.id.content.
		Field f = GetPSDFragment.class.getDeclaredField(field);
		f.setAccessible(true);
		return f.get(screen.get().getSupportFragmentManager().findFragmentById(android.R.id.content));
	}

	private XYSeries plotted() throws Exception {
		XYMultipleSeriesDataset dataset = (XYMultipleSeriesDataset) chart("mDataset");
		// Null until the screen has added its first series.
		return dataset.getSeriesCount() == 0 ? null : dataset.getSeriesAt(0);
	}

	@Test
	public void switchingOnSetsUpAndPlotsEachRoundUntilSwitchedOff() throws Exception {
		// Channel position 5 and bandwidth position 1 are expected to reach the device as "6" and
		// "40M=1,shortGI=0".
		select(R.id.sp_psd_channel, 5);
		select(R.id.sp_psd_bw, 1);
		view(R.id.tb_psd_fig_onoff).performClick();
		MpToolHost.waitFor(() -> {
			try {
				return plotted() != null;
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		assertEquals("40M=1,shortGI=0", device("mp_bandwidth"));
		assertEquals("6", device("mp_channel"));
		XYMultipleSeriesRenderer renderer = (XYMultipleSeriesRenderer) chart("mRenderer");
		assertEquals("PSD Dist. (CH: 6, BW: 40 MHz , PTS: 128)", renderer.getChartTitle());
		XYSeries first = plotted();
		assertEquals(128, first.getItemCount());
		assertEquals(-20, first.getX(0), 1e-9);
		// the first magnitude the device gives, in dB
		String psd = RtwprivCmdParser.runCmd("rtwpriv lo mp_psd pts=128,start=64,stop=192");
		// Reads the first hex value after "mp_psd:"; the plot must show it as 20·log10, so a value
		// of 0x64 (100) would plot as 40.
		int magnitude = Integer.parseInt(psd.substring(psd.indexOf("mp_psd:") + 7).split(" ")[0], 16);
		assertEquals(20 * Math.log10(magnitude), first.getY(0), 1e-9);
		assertTrue(renderer.getYAxisMax() > 60);

		MpToolHost.waitFor(() -> {
			try {
				// A new series object shows that the next round replaced the plot instead of
				// changing it.
				return plotted() != first;
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		view(R.id.tb_psd_fig_onoff).performClick();
		// After switch-off the test waits about 1.9 s in all, and the same series must still be
		// plotted, so no further round ran.
		Thread.sleep(700);
		MpToolHost.waitFor(() -> true);
		XYSeries last = plotted();
		Thread.sleep(1200);
		MpToolHost.waitFor(() -> true);
		assertSame(last, plotted());
		assertTrue(view(R.id.sp_psd_channel).isEnabled());
	}

	@Test
	public void leavingDuringSetupClosesItsDialogAndStartsNoPolling() throws Exception {
		view(R.id.tb_psd_fig_onoff).performClick();
		// Taken before the teardown, so it can still be checked after the screen is gone.
		XYMultipleSeriesDataset dataset = (XYMultipleSeriesDataset) chart("mDataset");
		Dialog progress = ShadowDialog.getLatestDialog();
		screen.pause().stop().destroy();
		screen = null;
		assertFalse(progress.isShowing());
		// the setup ends after a second; no reading may follow it
		for (int i = 0; i < 3; i++) {
			Thread.sleep(1000);
			MpToolHost.waitFor(() -> true);
		}
		assertEquals(0, dataset.getSeriesCount());
	}

	@Test
	public void threeFailedReadsShowNoData() throws Exception {
		// the device has left MP mode, so it gives no PSD
		MpToolHost.resetDevice();
		view(R.id.tb_psd_fig_onoff).performClick();
		String noData = string(R.string.psd_no_data);
		MpToolHost.waitFor(() -> noData.equals(ShadowToast.getTextOfLatestToast()));
		// After the failed reads nothing has been plotted.
		assertNull(plotted());
	}
}
