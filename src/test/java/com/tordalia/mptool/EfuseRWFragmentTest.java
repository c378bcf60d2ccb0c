/*
 * Tests the eFuse screen through its text fields and buttons. They check the commands it sends,
 * the bytes that come back in the read, map and raw views, and the order of its input warnings.
 * The last test leaves the screen while a command is still running.
 */
package com.tordalia.mptool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The eFuse read/write screen, menu row 3. */
public class EfuseRWFragmentTest extends ScreenTestBase {
	@Override
	int row() {
		return 3;
	}

	@Test
	public void writtenBytesReadBackAndShowInMapAndRaw() {
		type(R.id.et_efuserw_offset_txt, "0x10");
		type(R.id.et_efuserw_value_txt, "A1B2C3");
		// The offset typed as "0x10" is sent as "10", without its 0x prefix.
		assertTrue(run(R.id.btn_efuserw_write, R.id.tv_efuserw_result).contains("rtwpriv lo efuse_set wmap,10,A1B2C3"));

		// the length is typed in hex and sent in decimal
		type(R.id.et_efuserw_length_txt, "0C");
		String read = run(R.id.btn_efuserw_read, R.id.tv_efuserw_result);
		// Only three bytes were written, so the fourth and fifth of the twelve read back as FF.
		assertTrue(read, read.contains("rtwpriv lo efuse_get rmap,10,12 ####\nefuse_get: A1 B2 C3 FF FF"));

		// The map and raw views show the written bytes on the same row, at offset 0x010.
		assertTrue(run(R.id.btn_efuserw_read_map, R.id.tv_efuserw_result).contains("0x010\tA1 B2 C3 FF"));
		assertTrue(run(R.id.btn_efuserw_read_raw, R.id.tv_efuserw_result).contains("0x010\tA1 B2 C3 FF"));

		// a length past eight hex digits is sent as it is, in decimal
		type(R.id.et_efuserw_length_txt, "100000000");
		assertTrue(run(R.id.btn_efuserw_read, R.id.tv_efuserw_result).contains("efuse_get rmap,10,4294967296 ####"));
	}

	@Test
	public void emptyAndNonHexFieldsWarn() {
		assertEquals(string(R.string.efuserw_offset_not_found), refused(R.id.btn_efuserw_read));
		type(R.id.et_efuserw_offset_txt, "10");
		// The offset is checked before the length, so each missing field gives its own warning in
		// that order.
		assertEquals(string(R.string.efuserw_length_not_found), refused(R.id.btn_efuserw_read));
		type(R.id.et_efuserw_length_txt, "4h");
		assertEquals(string(R.string.efuserw_length_invalid_hex), refused(R.id.btn_efuserw_read));
		// The invalid length "4h" is still typed, yet a write warns about the value, so writing
		// does not check the length.
		assertEquals(string(R.string.efuserw_value_not_found), refused(R.id.btn_efuserw_write));
		type(R.id.et_efuserw_value_txt, "A1-B2");
		assertEquals(string(R.string.efuserw_value_invalid_hex), refused(R.id.btn_efuserw_write));
		type(R.id.et_efuserw_offset_txt, "x1");
		// The value "A1-B2" is invalid too, but the offset warning comes first.
		assertEquals(string(R.string.efuserw_offset_invalid_hex), refused(R.id.btn_efuserw_write));
		// only a leading 0x is taken off
		type(R.id.et_efuserw_offset_txt, "10");
		type(R.id.et_efuserw_value_txt, "10x2");
		assertEquals(string(R.string.efuserw_value_invalid_hex), refused(R.id.btn_efuserw_write));
	}

	@Test
	public void leavingWhileACommandRunsClosesItsDialog() throws Exception {
		view(R.id.btn_efuserw_read_map).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		// Tears the screen down before the worker thread has reported.
		screen.pause().stop().destroy();
		screen = null;
		assertFalse(progress.isShowing());
		// the command's result arrives after the screen has gone
		Thread.sleep(1500);
		// Lets the main looper handle the late result; the test passes if that raises nothing.
		MpToolHost.waitFor(() -> true);
	}
}
