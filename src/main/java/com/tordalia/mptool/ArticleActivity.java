/*
 * Hosts one tool screen per launch, picked by the "artIndex" extra, and holds the preference keys
 * and lookup tables that the screens share. onCreate stores the Wi-Fi manager in a static field,
 * which checkWiFi later reads, so onCreate must run in the process before any screen calls
 * checkWiFi. The static checks show a warning dialog and return false at once, without waiting for
 * the user. getWiFiDisplayName finds the Wi-Fi interface by matching the connection's MAC address
 * against each entry under /sys/class/net.
 */
package com.tordalia.mptool;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Screens are added into android.R.id.content, the activity's root view, so this activity inflates
 * no layout of its own.
 */
public class ArticleActivity extends FragmentActivity {
	/** Preference file name */
	public static final String PREF_FILE_NAME = "mp_settings";
	/**
	 * Fragments read this key, trim it, and check it with checkIfName before putting it into
	 * rtwpriv commands.
	 */
	public static final String PREF_SET_IFNAME_FIELD = "ifname";
	
	// TX and PSD fields
	public static final String PREF_TX_CHANNEL_FIELD = "tx_channel";
	public static final String PREF_RX_CHANNEL_FIELD = "rx_channel";
	public static final String PREF_PSD_CHANNEL_FIELD = "psd_channel";
	
	public static final String PREF_TX_BANDWIDTH_FIELD = "tx_bandwidth";
	public static final String PREF_RX_BANDWIDTH_FIELD = "rx_bandwidth";
	public static final String PREF_PSD_BANDWIDTH_FIELD = "psd_bandwidth";
	
	public static final String PREF_TX_PKTCOUNT_FIELD = "tx_pktcount";
	public static final String PREF_TX_PWRTRACK_FIELD = "tx_pwrtrack";
	public static final String PREF_PSD_PTS_FIELD = "psd_pts";
	
	public static final String PREF_TX_ANTA_FIELD = "tx_ant_a";
	public static final String PREF_TX_ANTB_FIELD = "tx_ant_b";
	public static final String PREF_TX_ANTC_FIELD = "tx_ant_c";
	public static final String PREF_TX_ANTD_FIELD = "tx_ant_d";
	
	public static final String PREF_TX_MODE_FIELD = "tx_mode";
	public static final String PREF_TX_DATARATE_FIELD = "tx_datarate";
	public static final String PREF_TX_PREAMBLE_FIELD = "tx_preamble";
	
	public static final String PREF_RX_ANTA_FIELD = "rx_ant_a";
	public static final String PREF_RX_ANTB_FIELD = "rx_ant_b";
	public static final String PREF_RX_ANTC_FIELD = "rx_ant_c";
	public static final String PREF_RX_ANTD_FIELD = "rx_ant_d";
	
	// Register R/W fields
	public static final String PREF_REG_OFFSET_FIELD = "reg_offset";
	public static final String PREF_REG_VALUE_FIELD = "reg_value";
	public static final String PREF_REG_LENGTH_FIELD = "reg_length";
	public static final String PREF_REG_RFPATH_FIELD = "reg_rfpath";
	
	// EFUSE R/W fields
	public static final String PREF_EFUSE_OFFSET_FIELD = "efuse_offset";
	public static final String PREF_EFUSE_VALUE_FIELD = "efuse_value";
	public static final String PREF_EFUSE_LENGTH_FIELD = "efuse_length";
	
	/**
	 * This field is static, so every instance of the activity shares it, and each onCreate sets it
	 * again.
	 */
	public static WifiManager mWifiMgr = null;
	public static boolean mWifiEnabled = false;
	public static int MAX_TIMEOUT_COUNT = 30;
	
	/**
	 * Index i holds channel i+1, so the 14 entries cover channels 1 to 14. Frequencies rise by 5
	 * MHz from 2412, except channel 14, which is at 2484.
	 */
	public static final String[] mChannelList = {
		"1 - 2412 MHz - 2G", // channels 1-14 (2GHz)
		"2 - 2417 MHz - 2G",
		"3 - 2422 MHz - 2G",
		"4 - 2427 MHz - 2G",
		"5 - 2432 MHz - 2G",
		"6 - 2437 MHz - 2G",
		"7 - 2442 MHz - 2G",
		"8 - 2447 MHz - 2G",
		"9 - 2452 MHz - 2G",
		"10 - 2457 MHz - 2G",
		"11 - 2462 MHz - 2G",
		"12 - 2467 MHz - 2G",
		"13 - 2472 MHz - 2G",
		"14 - 2484 MHz - 2G",
	};
	
	/**
	 * Index 0 is 20 MHz and index 1 is 40 MHz.
	 */
	public static final String[] mBandwidthList = {
		"20 MHz", "40 MHz"
	};
	
	/**
	 * This is the screen id taken from the launching Intent; onCreate uses it only to pick the
	 * fragment.
	 */
	private int mArtIndex;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent i = getIntent();
		// The launching Intent must carry extras, or getExtras() returns null and this throws. A
		// missing key falls back to the TX screen.
		mArtIndex = i.getExtras().getInt("artIndex", HeadlinesFragment.MP_TX);
		
		// Get WiFi manager
		mWifiMgr = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		
		// Only MP_TX to MP_GET_PSD pick a specific screen. Every other value, including negative
		// ones, opens the general settings.
		switch(mArtIndex) {
		case HeadlinesFragment.MP_TX: // TX parameters
			TxFragment tx = new TxFragment();
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, tx).commit();
			break;
			
		case HeadlinesFragment.MP_RX: // RX parameters
			RxFragment rx = new RxFragment();
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, rx).commit();
			break;
			
		case HeadlinesFragment.MP_REG_RW: // Register R/W
			RegRWFragment reg_rw = new RegRWFragment();
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, reg_rw).commit();
			break;
			
		case HeadlinesFragment.MP_EFUSE_RW: // EFUSE R/W
			EfuseRWFragment efuse_rw = new EfuseRWFragment();
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, efuse_rw).commit();
			break;
		
		case HeadlinesFragment.MP_GET_PSD: // PSD
			// Only the PSD screen asks for landscape; every other screen keeps the default
			// orientation.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			
			GetPSDFragment get_psd = new GetPSDFragment();
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, get_psd).commit();
			break;
			
		default: // General settings
			SettingsFragment settings = new SettingsFragment();
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, settings).commit();
		}
	}
	
	// Check if the interface name for Rtwpriv is valid
	public static boolean checkIfName(String ifname, View setting_view)  {
		boolean isCorrect = true;
		// Only an empty string fails this check, so a name made of spaces passes unless the caller
		// trims it first, as the EFUSE screen does.
		if(ifname.length() == 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(setting_view.getContext());
	        builder.setTitle(R.string.dialog_title_warning);
	        builder.setMessage(R.string.article_ifname_not_found);
	        DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() { 
	        	//Do nothing
	    		@Override
	    		public void onClick(DialogInterface dialog, int which) { }
	        };
	        
	    	builder.setNeutralButton(R.string.ok_button, OkClick);
	    	// show() does not block, so the method returns false while the dialog is still on
	    	// screen.
	    	builder.show();
	    	isCorrect = false;
		}
		return isCorrect;
	}
	
	// Check if Wi-Fi interface is enabled
	public static boolean checkWiFi(View setting_view) {
		boolean isWiFiEnabled = true;
		// This dereferences the static manager, which is null until onCreate has run.
		if(mWifiMgr.isWifiEnabled()==false) {
			AlertDialog.Builder builder = new AlertDialog.Builder(setting_view.getContext());
	        builder.setTitle(R.string.dialog_title_warning);
	        builder.setMessage(R.string.dialog_wifi_disabled);
	        DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() { 
	    		public void onClick(DialogInterface dialog, int which) {
	    			//Do nothing
	    		}
	        };
	        
	    	builder.setNeutralButton(R.string.ok_button, OkClick);
	    	builder.show();
	    	isWiFiEnabled = false;
		}
		else {
			isWiFiEnabled = true;
		}
		return isWiFiEnabled;
	}
	
	// Get the display name of the Wi-Fi interface
	public static String getWiFiDisplayName(WifiManager wifi_mgr) {
		// The connection's MAC address is the key for finding the interface, because
		// /sys/class/net lists interfaces by name only.
		String wifi_mac = wifi_mgr.getConnectionInfo().getMacAddress();
		String output = "";
		
		List<String> ifNameList = new ArrayList<String>();
		Process proc = null;
		
		try {
			// The first pass collects the name of every entry in /sys/class/net. Each exception is
			// swallowed, so a failure leaves the list partial or empty, and the result is then "".
			proc = Runtime.getRuntime().exec("ls /sys/class/net/");
			BufferedReader stdout = new BufferedReader(new InputStreamReader(proc.getInputStream()));
			String if_name;
			while ((if_name = stdout.readLine()) != null) {
				if(if_name.length() > 0) {
					ifNameList.add(if_name);
				}
			}
			stdout.close();
			// The output is read to the end before waitFor, so the process never blocks on a full
			// pipe.
			proc.waitFor();
		} catch (IOException e) {
		}
		catch (InterruptedException e) {
		}
		catch(SecurityException e) {
		}
		finally {
			// The process is destroyed in finally, so it ends on both success and failure.
			if(proc != null) {
				proc.destroy();
			}
		}
		
		// The loop does not stop after a match, because the inner break only ends the read loop.
		// If two interfaces report the Wi-Fi MAC, the later one in the list wins.
		for(int i=0; i<ifNameList.size(); ++i) {
			Process if_proc = null;
			try {
				if_proc = Runtime.getRuntime().exec("cat /sys/class/net/" + ifNameList.get(i) + "/address");
				BufferedReader if_stdout = new BufferedReader(new InputStreamReader(if_proc.getInputStream()));
				
				String mac_addr;
				while ((mac_addr = if_stdout.readLine()) != null) {
					// Without the trim, the line ending would make the comparison fail.
					mac_addr = mac_addr.trim(); // Remove the carriage return character
					// The comparison ignores case, so an address in upper-case hex still matches
					// the same address in lower case.
					if(wifi_mac.equalsIgnoreCase(mac_addr)) {
						output = ifNameList.get(i);
						break;
					}
				}
				if_stdout.close();
				if_proc.waitFor();
			} catch (IOException e) {
			}
			catch (InterruptedException e) {
			}
			catch(SecurityException e) {
			}
			finally {
				if(if_proc != null) {
					if_proc.destroy();
				}
			}
		}
		
		// This is "" when no interface's address matches, or when listing or reading failed.
		return output;
	}

}
