/*
 * Drives the RX screen through a user's clicks and checks both the command output it shows and the
 * files the device keeps per interface. Start sends its settings in a fixed order, the counters
 * rise while RX runs, and stop and reset write back to the device. Choices survive reopening, and
 * 40 MHz holds the channel between 3 and 11.
 */
package com.tordalia.mptool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The RX screen, menu row 1. */
public class RxFragmentTest extends ScreenTestBase {
	@Override
	int row() {
		return 1;
	}

	@Test
	public void startCountsThenStopResetAndChoicesComeBack() throws Exception {
		check(R.id.cb_rx_ant_a, true);
		check(R.id.cb_rx_ant_b, true);
		select(R.id.sp_rx_channel, 5);

		String output = run(R.id.tb_rx_start_stop, R.id.tv_rx_result);
		// Spinner positions are channel minus one, so position 5 sends mp_channel 6. Each header
		// must be found after the previous one. A missing header gives -1, which fails because at
		// starts at -1.
		String[] sent = { "mp_start", "mp_ant_rx ab", "mp_bandwidth 40M=0,shortGI=0", "mp_channel 6", "mp_arx start" };
		int at = -1;
		for (String cmd : sent) {
			int next = output.indexOf("#### CMD: rtwpriv lo " + cmd + " ####");
			assertTrue(cmd + " in order in:\n" + output, next > at);
			at = next;
		}
		// the counters are parsed from "Rx OK:<n>, CRC error:<m> " while RX runs
		MpToolHost.waitFor(() -> Integer.parseInt(text(R.id.tv_rx_crc_txt)) > 0);
		assertTrue(Integer.parseInt(text(R.id.tv_rx_ok_txt)) > 0);

		// A second click on the same toggle stops RX, and the device's arx file then reads stop.
		assertTrue(run(R.id.tb_rx_start_stop, R.id.tv_rx_result).contains("rtwpriv lo mp_arx stop"));
		assertEquals("stop", device("arx"));
		view(R.id.btn_rx_cnt_reset).performClick();
		assertEquals("0", text(R.id.tv_rx_ok_txt));
		assertEquals("0", device("rx_ok"));

		reopen();
		assertTrue(isChecked(R.id.cb_rx_ant_a) && isChecked(R.id.cb_rx_ant_b));
		assertEquals(5, selected(R.id.sp_rx_channel));
	}

	@Test
	public void startWithoutAntennaWarnsAndSendsNothing() throws Exception {
		assertEquals(string(R.string.rx_ant_not_found), refused(R.id.tb_rx_start_stop));
		assertFalse(isChecked(R.id.tb_rx_start_stop));
		assertNull(device("arx"));
	}

	@Test
	public void fortyMegahertzKeepsChannelsThreeToEleven() {
		// Picking 40 MHz pulls the channel up to position 2 (channel 3). Position 13 (channel 14)
		// is pulled down to 10 (channel 11).
		select(R.id.sp_rx_bw, 1);
		assertEquals(2, selected(R.id.sp_rx_channel));
		select(R.id.sp_rx_channel, 13);
		assertEquals(10, selected(R.id.sp_rx_channel));
	}

	@Test
	public void leavingWhileReceivingStopsRx() throws Exception {
		check(R.id.cb_rx_ant_a, true);
		run(R.id.tb_rx_start_stop, R.id.tv_rx_result);
		assertEquals("start", device("arx"));
		// Goes through pause, stop and destroy as leaving does. Screen is then nulled so leave()
		// does not destroy it a second time.
		screen.pause().stop().destroy();
		screen = null;
		assertEquals("stop", device("arx"));
	}
}
