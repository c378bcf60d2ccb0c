package com.tordalia.mptool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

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
		assertTrue(run(R.id.btn_efuserw_write, R.id.tv_efuserw_result).contains("rtwpriv lo efuse_set wmap,10,A1B2C3"));

		// the length is typed in hex and sent in decimal
		type(R.id.et_efuserw_length_txt, "0C");
		String read = run(R.id.btn_efuserw_read, R.id.tv_efuserw_result);
		assertTrue(read, read.contains("rtwpriv lo efuse_get rmap,10,12 ####\nefuse_get: A1 B2 C3 FF FF"));

		assertTrue(run(R.id.btn_efuserw_read_map, R.id.tv_efuserw_result).contains("0x010\tA1 B2 C3 FF"));
		assertTrue(run(R.id.btn_efuserw_read_raw, R.id.tv_efuserw_result).contains("0x010\tA1 B2 C3 FF"));
	}

	@Test
	public void emptyAndNonHexFieldsWarn() {
		assertEquals(string(R.string.efuserw_offset_not_found), refused(R.id.btn_efuserw_read));
		type(R.id.et_efuserw_offset_txt, "10");
		assertEquals(string(R.string.efuserw_length_not_found), refused(R.id.btn_efuserw_read));
		type(R.id.et_efuserw_length_txt, "4h");
		assertEquals(string(R.string.efuserw_length_invalid_hex), refused(R.id.btn_efuserw_read));
		assertEquals(string(R.string.efuserw_value_not_found), refused(R.id.btn_efuserw_write));
		type(R.id.et_efuserw_value_txt, "A1-B2");
		assertEquals(string(R.string.efuserw_value_invalid_hex), refused(R.id.btn_efuserw_write));
		type(R.id.et_efuserw_offset_txt, "x1");
		assertEquals(string(R.string.efuserw_offset_invalid_hex), refused(R.id.btn_efuserw_write));
	}
}
