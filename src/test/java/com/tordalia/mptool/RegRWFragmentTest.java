/*
 * Tests the register screen: MAC/BB and RF writes with their read-back in hex, and the warnings
 * for bad offsets and values. Every refused case must also leave the device's register state
 * untouched.
 */
package com.tordalia.mptool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The register read/write screen, menu row 2. */
public class RegRWFragmentTest extends ScreenTestBase {
	@Override
	int row() {
		return 2;
	}

	@Test
	public void writtenRegistersReadBackInHex() {
		// Length position 1 with "1a2b" is expected to send the value unchanged, apart from its 0x
		// prefix.
		select(R.id.sp_regrw_length, 1);
		type(R.id.et_regrw_offset_txt, "0x50");
		type(R.id.et_regrw_value_txt, "0x1a2b");
		assertTrue(run(R.id.btn_regrw_macbb_write, R.id.tv_regrw_result).contains("rtwpriv lo write_reg w,50,1a2b"));
		// After the write, the offset field shows "50" without the 0x it was typed with.
		assertEquals("50", text(R.id.et_regrw_offset_txt));
		// Values are written in lower case but read back in upper case.
		assertTrue(run(R.id.btn_regrw_macbb_read, R.id.tv_regrw_result).endsWith("read_reg: 1A2B"));

		select(R.id.sp_regrw_rfpath, 1);
		type(R.id.et_regrw_offset_txt, "33");
		type(R.id.et_regrw_value_txt, "5");
		// RF path position 1 appears as the first argument of write_rf.
		assertTrue(run(R.id.btn_regrw_rf_write, R.id.tv_regrw_result).contains("rtwpriv lo write_rf 1,33,5"));
		// one hex digit is padded to two
		assertTrue(run(R.id.btn_regrw_rf_read, R.id.tv_regrw_result).endsWith("read_rf: 05"));

		// four bytes with the top bit set
		select(R.id.sp_regrw_length, 2);
		type(R.id.et_regrw_offset_txt, "54");
		type(R.id.et_regrw_value_txt, "8000000A");
		run(R.id.btn_regrw_macbb_write, R.id.tv_regrw_result);
		// All eight digits come back unchanged, so the top bit does not turn the value negative.
		assertTrue(run(R.id.btn_regrw_macbb_read, R.id.tv_regrw_result).endsWith("read_reg: 8000000A"));
	}

	@Test
	public void emptyOffsetAndNonHexValueWarnAndSendNothing() throws Exception {
		assertEquals(string(R.string.regrw_offset_not_found), refused(R.id.btn_regrw_macbb_read));
		type(R.id.et_regrw_offset_txt, "60");
		type(R.id.et_regrw_value_txt, "12g4");
		// With a valid offset, the invalid value stops the RF write.
		assertEquals(string(R.string.regrw_value_invalid_hex), refused(R.id.btn_regrw_rf_write));
		type(R.id.et_regrw_offset_txt, "6z");
		assertEquals(string(R.string.regrw_offset_invalid_hex), refused(R.id.btn_regrw_macbb_write));
		// only a leading 0x is taken off
		type(R.id.et_regrw_offset_txt, "60");
		type(R.id.et_regrw_value_txt, "10x2");
		assertEquals(string(R.string.regrw_value_invalid_hex), refused(R.id.btn_regrw_macbb_write));
		// Offset 0x60 is 96 in decimal; the missing keys show that none of the refused clicks
		// reached the device.
		assertNull(device("rf/0-96"));
		assertNull(device("reg/96"));
	}
}
