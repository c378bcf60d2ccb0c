/*
 * Runs one command line as a child process and returns its standard output followed by its error
 * output, under a "#### CMD: <cmd> ####" header line. It also holds the subcommand names that
 * callers append after "rtwpriv <ifname> " before passing the full string to runCmd. runCmd blocks
 * until the process ends, so callers off the UI thread use it for long commands.
 */
package com.tordalia.mptool;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class RtwprivCmdParser {
	/**
	 * Log tag for the exceptions caught in runCmd.
	 */
	private final static String TAG = "SettingsFragment";
	
	/**
	 * Same text that callers write literally as the prefix of every command line.
	 */
	public final static String CMD_NAME = "rtwpriv";

	// mp tool command strings
	public final static String REG_MACBB_READ = "read_reg"; //for mac/bb
	public final static String REG_MACBB_WRITE = "write_reg"; //for mac/bb
	public final static String REG_RF_READ = "read_rf";
	public final static String REG_RF_WRITE = "write_rf";
	public final static String EFUSE_READ = "efuse_get";
	public final static String EFUSE_WRITE = "efuse_set";
	public final static String EFUSE_SUB_READ = "rmap";
	public final static String EFUSE_SUB_WRITE = "wmap";
	public final static String EFUSE_SUB_READ_MAP = "realmap";
	public final static String EFUSE_SUB_READ_RAW = "realraw";
	public final static String MP_START = "mp_start";
	public final static String MP_QUERY_PKT_CNT = "mp_query";
	public final static String MP_RESET_PKT_CNT = "mp_reset_stats";
	public final static String MP_DEVICE_ID = "mp_device_id";
	public final static String TX_MODE = "mp_ctx";
	public final static String TX_PWR_INDEX = "mp_txpower";
	public final static String TX_GET_PWR_INDEX = "mp_get_txpower";
	public final static String TX_DATA_RATE = "mp_rate";
	public final static String TX_PWR_TRACK = "mp_pwrtrk";
	public final static String TX_ANTENNA = "mp_ant_tx";
	public final static String MP_BW = "mp_bandwidth";
	public final static String MP_CHANNEL = "mp_channel";
	public final static String MP_SET_PREAMBLE = "mp_set_preamble";
	public final static String SETTINGS_SET_H2C_CMD = "mp_set_h2c_cmd";
	public final static String SETTINGS_BT_MP = "mp_setbt";
	public final static String SETTINGS_READ_THER = "mp_ther";
	public final static String SETTINGS_READ_TSSI = "mp_tssi";
	
	public final static String RX_MODE = "mp_arx";
	public final static String RX_ANTENNA = "mp_ant_rx";
	
	// PSD
	public static final String PSD_GET_DATA = "mp_psd";
	
	// run command
	// cmd: input command string
	// return value is either output data or error message
	public static String runCmd(String cmd) {
		// Replaced on every path below, so the caller gets a header-framed string whether the
		// command succeeds or one of the caught exceptions occurs.
		String output = "";
		Process proc = null;
		
		try {
			// exec(String) splits cmd on whitespace and runs it directly, with no shell, so pipes,
			// redirects and quotes in cmd are passed as plain arguments.
			proc = Runtime.getRuntime().exec(cmd);
			
			BufferedReader stdout = new BufferedReader(new InputStreamReader(proc.getInputStream()));
			String str_stdout = "";
            String line = null;
            // Standard output is read to its end before the error stream is read, and each line
            // gets its newline back because readLine strips it.
            while((line = stdout.readLine()) != null) {
                str_stdout += (line+"\n");
            }
            
            BufferedReader stderr = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
            String str_stderr = "";
            while((line = stderr.readLine()) != null) {
                str_stderr += (line+"\n");
            }
            
            // Error text comes after normal output, and a fixed placeholder stands in when both
            // streams were empty.
            output = str_stdout + str_stderr;
            if (output.length() == 0) {
            	output = "No response message!\n";
            }
            // For cmd "rtwpriv <if> mp_start" and output "ok\n", the result is "#### CMD: rtwpriv
            // <if> mp_start ####\nok\n\n".
            output = "#### CMD: " + cmd + " ####\n" + output + "\n";
            
            stdout.close(); stderr.close();
			proc.waitFor();
		} catch(IOException e) {
			Log.e(TAG, e.getMessage(), e);
			// The exception message takes the place of the output under the same header, so
			// callers can concatenate results the same way on failure.
			output = "#### CMD: " + cmd + " ####\n" + e.getMessage() + "\n";
		} catch (InterruptedException e) {
			Log.e(TAG, e.getMessage(), e);
			output = "#### CMD: " + cmd + " ####\n" + e.getMessage() + "\n";
		} catch (SecurityException e) {
			Log.e(TAG, e.getMessage(), e);
			output = "#### CMD: " + cmd + " ####\n" + e.getMessage() + "\n";
		} finally {
			if (proc != null) {
                // Runs in finally so the process is destroyed even when reading or waiting throws.
                proc.destroy();
            }
		}
		return output;
	}
	
	
}
