/*
 * Drives the TX screen through a user's clicks. Start must send its settings in a fixed order and
 * lock the channel choice until stop. Start must be refused without an antenna, or with a
 * non-decimal count in the counted mode. Choices must survive reopening, 40 MHz must keep channels
 * 3 to 11, and leaving mid-transmit must stop TX.
 */
package com.tordalia.mptool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The TX screen, menu row 0. */
public class TxFragmentTest extends ScreenTestBase {
	@Override
	int row() {
		return 0;
	}

	@Test
	public void startSendsSettingsInOrderThenStopStopsTx() throws Exception {
		check(R.id.cb_tx_ant_a, true);
		select(R.id.sp_tx_channel, 5);
		select(R.id.sp_tx_rate, 4);
		select(R.id.sp_tx_preamble, 1);
		type(R.id.et_tx_pktcount_txt, "100");
		check(R.id.cb_tx_pwrtrack, true);

		String output = run(R.id.tb_tx_start_stop, R.id.tv_tx_result);
		// With the choices above, channel position 5 sends mp_channel 6, rate position 4 sends
		// mp_rate 12, and count 100 sends count=100,pkt. Each header must be followed straight
		// away by its reply line, which starts with the command's first word and a colon (for
		// example mp_rate:). Each match must lie after the previous one.
		String[] sent = { "mp_start", "mp_ant_tx a", "mp_bandwidth 40M=0,shortGI=0", "mp_channel 6", "mp_rate 12",
				"mp_set_preamble 1", "mp_pwrtrk start", "mp_ctx count=100,pkt" };
		int at = -1;
		for (String cmd : sent) {
			int next = output.indexOf("#### CMD: rtwpriv lo " + cmd + " ####\n" + cmd.split(" ")[0] + ":");
			assertTrue(cmd + " in order in:\n" + output, next > at);
			at = next;
		}
		assertEquals("count=100,pkt", device("mp_ctx"));
		assertFalse(view(R.id.sp_tx_channel).isEnabled());

		assertTrue(run(R.id.tb_tx_start_stop, R.id.tv_tx_result).contains("rtwpriv lo mp_ctx stop"));
		assertEquals("stop", device("mp_ctx"));
		assertTrue(view(R.id.sp_tx_channel).isEnabled());
	}

	@Test
	public void startIsRefusedWithoutAntennaOrWithNonDecimalPacketCount() throws Exception {
		assertEquals(string(R.string.tx_ant_not_found), refused(R.id.tb_tx_start_stop));
		assertFalse(isChecked(R.id.tb_tx_start_stop));

		check(R.id.cb_tx_ant_b, true);
		type(R.id.et_tx_pktcount_txt, "12a");
		assertEquals(string(R.string.tx_pktcount_invalid), refused(R.id.tb_tx_start_stop));
		assertFalse(isChecked(R.id.tb_tx_start_stop));
		assertNull(device("mp_ctx"));

		// other modes need no packet count
		select(R.id.sp_tx_mode, 3);
		// The field still holds 12a here, so this start succeeding shows mode 3 skips the count
		// check.
		assertTrue(run(R.id.tb_tx_start_stop, R.id.tv_tx_result).contains("rtwpriv lo mp_ctx background,stone"));
	}

	@Test
	public void choicesComeBackAndFortyMegahertzKeepsChannelsThreeToEleven() {
		check(R.id.cb_tx_ant_b, true);
		select(R.id.sp_tx_channel, 12);
		// Position 12 (channel 13) drops to 10 (channel 11) when 40 MHz is picked. Position 0 then
		// rises to 2 (channel 3).
		select(R.id.sp_tx_bw, 1);
		assertEquals(10, selected(R.id.sp_tx_channel));
		select(R.id.sp_tx_channel, 0);
		assertEquals(2, selected(R.id.sp_tx_channel));
		select(R.id.sp_tx_mode, 1);
		select(R.id.sp_tx_rate, 27);
		type(R.id.et_tx_pktcount_txt, "500");

		reopen();
		assertTrue(isChecked(R.id.cb_tx_ant_b));
		assertFalse(isChecked(R.id.cb_tx_ant_a));
		assertEquals(2, selected(R.id.sp_tx_channel));
		assertEquals(1, selected(R.id.sp_tx_bw));
		assertEquals(1, selected(R.id.sp_tx_mode));
		assertEquals(27, selected(R.id.sp_tx_rate));
		assertEquals("500", text(R.id.et_tx_pktcount_txt));
	}

	@Test
	public void leavingWhileTransmittingStopsTx() throws Exception {
		check(R.id.cb_tx_ant_a, true);
		select(R.id.sp_tx_mode, 1);
		run(R.id.tb_tx_start_stop, R.id.tv_tx_result);
		assertEquals("background", device("mp_ctx"));
		screen.pause().stop().destroy();
		screen = null;
		assertEquals("stop", device("mp_ctx"));
	}
}
