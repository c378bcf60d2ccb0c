/*
 * Drives a settings screen for a wireless adapter: switching Wi-Fi on and off, switching BT
 * through an rtwpriv h2c command, and reading TSSI and thermal values. Click listeners either fill
 * the shared command list and start ProgressThread, or set mState and start WiFiThread. Both
 * runnables report back only by posting Bundles to mHandler, which updates views and closes
 * dialogs on the UI thread. WiFiThread stores the interface name under "ifname" in the
 * "mp_settings" preferences; the handler, onDestroy and initIfnameTextView read it back.
 * onCreateView must run first, since every listener and the handler use mSettingView and mPref.
 */
package com.tordalia.mptool;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.List;

public class SettingsFragment extends Fragment {

	/**
	 * Argument for mp_set_h2c_cmd; mHandler treats any command output containing this exact text
	 * as a BT switch reply.
	 */
	public static final String MP_BT_START = "600100000000";
	public static final String MP_BT_STOP = "600000000000";

	/**
	 * Created by the first StartProcessing call and then reused; mHandler dismisses it when a
	 * "result" message arrives.
	 */
	private ProgressDialog mPgrsDialog = null;
	private SharedPreferences mPref;
	private View mSettingView;
	/**
	 * Commands for the next ProgressThread run; each click clears and refills it on the UI thread,
	 * and the worker thread reads it.
	 */
	private ArrayList<String> mExecCmdList = new ArrayList<String>();
	/**
	 * One dialog shared by enabling and disabling; later clicks only change its text and show it
	 * again.
	 */
	private ProgressDialog mWiFiDialog = null;
	/**
	 * Direction read by WiFiThread: true waits for enabled, false for disabled. It is set just
	 * before each thread starts.
	 */
	private boolean mState = false;

	/**
	 * Dispatches on the Bundle key, checked in this order: "result" from ProgressThread, then
	 * "wifi_enable_result" ("ok", "mp" or anything else), then "wifi_disable_result".
	 */
	final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			String output = msg.getData().getString("result");
			if (output != null) {
				TextView result_tv = (TextView) mSettingView
						.findViewById(R.id.tv_settings_result);
				result_tv.setMovementMethod(new ScrollingMovementMethod());
				result_tv.setText(output);
				mPgrsDialog.dismiss();

				// A BT reply is recognised by MP_BT_START followed by "mp_set_h2c_cmd:", which is
				// 15 characters long. For "... mp_set_h2c_cmd: 1" the substring after it trims to
				// "1", which counts as success.
				int cmd_pos = output.indexOf(MP_BT_START);
				if (cmd_pos >= 0) {
					cmd_pos = output.indexOf("mp_set_h2c_cmd:", cmd_pos);
					if (cmd_pos >= 0) {
						String result = output.substring(cmd_pos + 15,
								output.length()).trim();
						ToggleButton bt_tb = (ToggleButton) mSettingView
								.findViewById(R.id.tb_settings_bt_onoff);
						// The toggle already shows the requested state, so its checked state tells
						// which success text fits.
						if (result.equalsIgnoreCase("1")) {
							if (bt_tb.isChecked()) {
								Toast.makeText(mSettingView.getContext(),
										R.string.settings_bt_on_success,
										Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(mSettingView.getContext(),
										R.string.settings_bt_off_success,
										Toast.LENGTH_SHORT).show();
							}
						} else {
							// Any reply other than "1" is a failure, so the toggle is flipped back
							// to the state before the click.
							if (bt_tb.isChecked()) {
								bt_tb.setChecked(false);
								Toast.makeText(mSettingView.getContext(),
										R.string.settings_bt_on_failed,
										Toast.LENGTH_LONG).show();
							} else {
								bt_tb.setChecked(true);
								Toast.makeText(mSettingView.getContext(),
										R.string.settings_bt_off_failed,
										Toast.LENGTH_LONG).show();
							}
						}
					}
				}
			} else {
				output = msg.getData().getString("wifi_enable_result");
				if (output != null) {
					// "ok" is the last enable message, sent after MP start. WiFiThread committed
					// "ifname" before sending "mp", so the name read here is the new one.
					if (output.contentEquals("ok")) {
						mWiFiDialog.dismiss();
						ArticleActivity.mWifiMgr = (WifiManager) mSettingView
								.getContext().getApplicationContext().getSystemService(
										Context.WIFI_SERVICE);

						// init UI
						String ifname = mPref.getString("ifname", "");
						TextView ifname_tv = (TextView) mSettingView
								.findViewById(R.id.tv_settings_ifname_txt);
						ifname_tv.setText(ifname);
						TextView mac_tv = (TextView) mSettingView
								.findViewById(R.id.tv_settings_mac_txt);
						mac_tv.setText(ArticleActivity.mWifiMgr
								.getConnectionInfo().getMacAddress());
						Toast.makeText(mSettingView.getContext(),
								R.string.toast_wifi_enabled, Toast.LENGTH_SHORT)
								.show();
					} else if (output.contentEquals("mp")) {
						// "mp" is an intermediate step: the dialog stays open and only its text
						// changes.
						mWiFiDialog.setMessage(mSettingView.getContext()
								.getString(R.string.toast_mp_starting));
					} else {
						// Any other value, which WiFiThread sends as "fail", closes the dialog and
						// unchecks the toggle.
						mWiFiDialog.dismiss();
						ToggleButton nic_tb = (ToggleButton) mSettingView
								.findViewById(R.id.tb_settings_wifi_onoff);
						nic_tb.setChecked(false);
						Toast.makeText(mSettingView.getContext(),
								R.string.wifi_enable_failed, Toast.LENGTH_SHORT)
								.show();
					}
				} else {
					output = msg.getData().getString("wifi_disable_result");
					if (output != null) {
						// The dialog is closed for both outcomes; only the view updates differ.
						mWiFiDialog.dismiss();
						if (output.contentEquals("ok")) {
							TextView tv = (TextView) mSettingView
									.findViewById(R.id.tv_settings_ifname_txt);
							tv.setText("");
							tv = (TextView) mSettingView
									.findViewById(R.id.tv_settings_mac_txt);
							tv.setText("");
							Toast.makeText(mSettingView.getContext(),
									R.string.toast_wifi_disabled,
									Toast.LENGTH_SHORT).show();
						} else {
							// Wi-Fi did not reach the disabled state, so the toggle is set back to
							// on.
							ToggleButton nic_tb = (ToggleButton) mSettingView
									.findViewById(R.id.tb_settings_wifi_onoff);
							nic_tb.setChecked(true);
							Toast.makeText(mSettingView.getContext(),
									R.string.wifi_disable_failed,
									Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		mSettingView = inflater.inflate(R.layout.settings, container, false);
		// The same preference file WiFiThread writes "ifname" to.
		mPref = getActivity().getSharedPreferences("mp_settings",
				Context.MODE_PRIVATE);
		// mPref must be assigned before this call, which reads "ifname" from it.
		initIfnameTextView(mSettingView);
		initToggleButtons(mSettingView);
		initButtons(mSettingView);

		return mSettingView;
	}

	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// A command or a Wi-Fi switch may still be running; its result then finds the dialog
		// already closed.
		if (mPgrsDialog != null)
			mPgrsDialog.dismiss();
		if (mWiFiDialog != null)
			mWiFiDialog.dismiss();
		// BT stop is sent only when a stored interface name exists and the BT toggle is checked.
		// runCmd is called directly here, on the thread running onDestroy.
		String ifname = mPref.getString("ifname", "").trim();
		if (ifname.length() > 0) {

			ToggleButton bt_btn = (ToggleButton) mSettingView
					.findViewById(R.id.tb_settings_bt_onoff);
			if (bt_btn.isChecked()) {
				// Disable BT when app exit
				RtwprivCmdParser.runCmd("rtwpriv " + ifname + " "
						+ "mp_set_h2c_cmd" + " " + MP_BT_STOP);
			}
		}
		super.onDestroy();
	}

	private void initIfnameTextView(View setting_view) {
		String ifname = mPref.getString("ifname", "");
		TextView ifname_tv = (TextView) setting_view
				.findViewById(R.id.tv_settings_ifname_txt);
		ifname_tv.setText(ifname);
		TextView mac_tv = (TextView) setting_view
				.findViewById(R.id.tv_settings_mac_txt);
		// Dereferences the static ArticleActivity.mWifiMgr, so that field must already be set when
		// the view is created.
		mac_tv.setText(ArticleActivity.mWifiMgr.getConnectionInfo()
				.getMacAddress());
	}

	private void initToggleButtons(View setting_view) {
		// enable/disable adapter
		final ToggleButton nic_tb = (ToggleButton) setting_view
				.findViewById(R.id.tb_settings_wifi_onoff);
		// The initial toggle state mirrors whether Wi-Fi is currently enabled.
		nic_tb.setChecked(ArticleActivity.mWifiMgr.isWifiEnabled());
		nic_tb.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A ToggleButton flips its checked state before the click listener runs, so this
				// is the state the user just chose.
				if (nic_tb.isChecked()) {
					ArticleActivity.mWifiMgr.setWifiEnabled(true);
					if (mWiFiDialog == null)
						mWiFiDialog = ProgressDialog.show(mSettingView
								.getContext(), mSettingView.getContext()
								.getString(R.string.dialog_processing_title),
								mSettingView.getContext().getString(
										R.string.toast_wifi_enabling));
					else {
						mWiFiDialog.setMessage(mSettingView.getContext()
								.getString(R.string.toast_wifi_enabling));
						mWiFiDialog.show();
					}
					// Set before the thread starts, so WiFiThread reads the direction of this
					// click.
					mState = true;
					new Thread(new WiFiThread(mHandler)).start();
				} else {
					ArticleActivity.mWifiMgr.setWifiEnabled(false);
					if (mWiFiDialog == null)
						mWiFiDialog = ProgressDialog.show(mSettingView
								.getContext(), mSettingView.getContext()
								.getString(R.string.dialog_processing_title),
								mSettingView.getContext().getString(
										R.string.toast_wifi_disabling));
					else {
						mWiFiDialog.setMessage(mSettingView.getContext()
								.getString(R.string.toast_wifi_disabling));
						mWiFiDialog.show();
					}
					mState = false;
					new Thread(new WiFiThread(mHandler)).start();
				}
			}
		});

		// enable/disable BT
		final ToggleButton bt_tb = (ToggleButton) setting_view
				.findViewById(R.id.tb_settings_bt_onoff);
		bt_tb.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				TextView input_tv = (TextView) mSettingView
						.findViewById(R.id.tv_settings_ifname_txt);
				// The name comes from the text view, not from preferences, so commands use
				// whatever the screen currently shows.
				String ifname = input_tv.getText().toString().trim();
				if (ArticleActivity.checkIfName(ifname, mSettingView)
						&& ArticleActivity.checkWiFi(mSettingView)) {
					String cmd = "", prefix = "rtwpriv " + ifname + " ";
					// Cleared so that exactly one command, start or stop, is run.
					mExecCmdList.clear();
					if (bt_tb.isChecked()) {
						cmd = prefix + "mp_set_h2c_cmd"
								+ " " + MP_BT_START;
						mExecCmdList.add(cmd);
					} else {
						cmd = prefix + "mp_set_h2c_cmd"
								+ " " + MP_BT_STOP;
						mExecCmdList.add(cmd);
					}
					StartProcessing();
				}
			}
		});
	}

	private void initButtons(View setting_view) {
		// read TSSI
		Button rf_btn = (Button) setting_view
				.findViewById(R.id.btn_settings_read_tssi);
		rf_btn.setEnabled(false);
		rf_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				TextView input_tv = (TextView) mSettingView
						.findViewById(R.id.tv_settings_ifname_txt);
				String ifname = input_tv.getText().toString().trim();
				if (ArticleActivity.checkIfName(ifname, mSettingView)
						&& ArticleActivity.checkWiFi(mSettingView)) {
					mExecCmdList.clear();
					// With ifname "wlan0" this builds "rtwpriv wlan0 mp_tssi".
					String cmd = "rtwpriv " + ifname + " " + "mp_tssi";
					mExecCmdList.add(cmd);
					StartProcessing();
				}
			}
		});

		// read thermal value
		Button ther_btn = (Button) setting_view
				.findViewById(R.id.btn_settings_read_ther);
		ther_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				TextView input_tv = (TextView) mSettingView
						.findViewById(R.id.tv_settings_ifname_txt);
				String ifname = input_tv.getText().toString().trim();
				if (ArticleActivity.checkIfName(ifname, mSettingView)
						&& ArticleActivity.checkWiFi(mSettingView)) {
					mExecCmdList.clear();
					// mp_ther output is rewritten as hex by ProgressThread before it reaches the
					// handler.
					String cmd = "rtwpriv " + ifname + " " + "mp_ther";
					mExecCmdList.add(cmd);
					StartProcessing();
				}
			}
		});
	}

	/**
	 * Shows the progress dialog and starts one ProgressThread, which runs whatever mExecCmdList
	 * holds when it reads it.
	 */
	public void StartProcessing() {
		if (mPgrsDialog == null)
			mPgrsDialog = ProgressDialog.show(mSettingView.getContext(),
					mSettingView.getContext().getString(
							R.string.dialog_processing_title), mSettingView
							.getContext().getString(
									R.string.dialog_processing_content));
		else
			mPgrsDialog.show();
		new Thread(new ProgressThread(mHandler)).start();
	}

	/**
	 * Runs the queued commands off the UI thread, concatenates their outputs in list order, and
	 * posts the text under "result".
	 */
	private class ProgressThread implements Runnable {
		Handler mHdlr;

		ProgressThread(Handler h) {
			mHdlr = h;
		}

		public void run() {
			// Locks only this runnable, and each start creates a new one.
			synchronized (this) {
				String output = "";
				long start_ms = SystemClock.elapsedRealtime();
				try {
					for (int i = 0; i < mExecCmdList.size(); i++)
						output += RtwprivCmdParser.runCmd(mExecCmdList.get(i));

					// format the mp_ther result as hex
					int start;
					// Everything after "mp_ther:" is treated as one decimal number. A non-numeric
					// value throws, and the output is then sent as it came.
					start = output.indexOf("mp_ther:");
					if (start != -1) {
						// 8 is the length of "mp_ther:". For "mp_ther: 42" the value 42 becomes
						// "2A", giving "mp_ther: 2A"; a value of 5 becomes "05". Text before the
						// marker is kept unchanged.
						start += 8;
						String newStr = output.substring(0, start);
						String retValue = output.substring(start).trim();
						int value = Integer.parseInt(retValue);
						String hex = Integer.toHexString(value).toUpperCase();
						if (hex.length() == 1)
							hex = "0" + hex;
						newStr += " " + hex;
						output = newStr;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				// keep the progress dialog up for at least 1 s
				long dur =
						SystemClock.elapsedRealtime() - start_ms;
				// If the commands took 300 ms, the thread sleeps another 700 ms.
				if (dur < 1000) {
					try {
						Thread.sleep(1000 - dur);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				// The message is sent even after an exception, carrying whatever output was
				// gathered up to that point.
				Message msg = mHdlr.obtainMessage();
				Bundle b = new Bundle();
				b.putString("result", output);
				msg.setData(b);
				mHdlr.sendMessage(msg);
			}
		}
	};

	/**
	 * Waits for the Wi-Fi state chosen by mState and reports progress to the handler; enabling
	 * also finds the interface name, stores it and starts MP mode.
	 */
	private class WiFiThread implements Runnable {
		Handler mWiFiHdlr;

		WiFiThread(Handler h) {
			mWiFiHdlr = h;
		}

		public void run() {
			synchronized (this) {
				if (mState) {
					int timeout_count = 0;
					// Polls once per second and gives up after ArticleActivity.MAX_TIMEOUT_COUNT
					// tries.
					while (ArticleActivity.mWifiMgr.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						if (++timeout_count == ArticleActivity.MAX_TIMEOUT_COUNT)
							break;
					}
					// The state is read again after the loop, so reaching the limit and a late
					// success are told apart here.
					if (ArticleActivity.mWifiMgr.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
						Message msg = mWiFiHdlr.obtainMessage();
						Bundle b = new Bundle();
						b.putString("wifi_enable_result", "fail");
						msg.setData(b);
						mWiFiHdlr.sendMessage(msg);
						ArticleActivity.mWifiEnabled = false;
						return;
					} else {
						// disable all configured wifi networks
						List<WifiConfiguration> wifiConfigList = ArticleActivity.mWifiMgr
								.getConfiguredNetworks();
						// Each configured network is disabled before MP mode is started.
						for (int i = 0; i < wifiConfigList.size(); i++)
							ArticleActivity.mWifiMgr
									.disableNetwork(wifiConfigList.get(i).networkId);
						String ifname = "";
						// wait for the preparation of ifname
						for (int i = 0; i < 3; i++) {
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							ifname = ArticleActivity
									.getWiFiDisplayName(ArticleActivity.mWifiMgr);
							if (ifname.length() > 0)
								break;
						}
						if (ifname.length() == 0) {
							Message msg = mWiFiHdlr.obtainMessage();
							Bundle b = new Bundle();
							b.putString("wifi_enable_result", "fail");
							msg.setData(b);
							mWiFiHdlr.sendMessage(msg);
							ArticleActivity.mWifiEnabled = false;
							return;
						}
						// commit() writes synchronously, so the name is stored before the "mp"
						// message reaches the handler.
						SharedPreferences.Editor editor = mPref.edit();
						editor.putString("ifname", ifname);
						editor.commit();

						Message msg = mWiFiHdlr.obtainMessage();
						Bundle b = new Bundle();
						// After this the dialog text changes; the thread then waits 3 s, runs
						// mp_start and waits 5 s before sending "ok", about 8 s in total.
						b.putString("wifi_enable_result", "mp");
						msg.setData(b);
						mWiFiHdlr.sendMessage(msg);

						try {
							Thread.sleep(3000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

						// start MP mode
						RtwprivCmdParser.runCmd("rtwpriv " + ifname
								+ " " + "mp_start");

						try {
							Thread.sleep(5000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

						msg = mWiFiHdlr.obtainMessage();
						b = new Bundle();
						b.putString("wifi_enable_result", "ok");
						msg.setData(b);
						mWiFiHdlr.sendMessage(msg);
						ArticleActivity.mWifiEnabled = true;
					}
				} else {
					int timeout_count = 0;
					// Same polling as enabling. A failure here leaves ArticleActivity.mWifiEnabled
					// unchanged.
					while (ArticleActivity.mWifiMgr.getWifiState() != WifiManager.WIFI_STATE_DISABLED) {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						if (++timeout_count == ArticleActivity.MAX_TIMEOUT_COUNT)
							break;
					}
					if (ArticleActivity.mWifiMgr.getWifiState() != WifiManager.WIFI_STATE_DISABLED) {
						Message msg = mWiFiHdlr.obtainMessage();
						Bundle b = new Bundle();
						b.putString("wifi_disable_result", "fail");
						msg.setData(b);
						mWiFiHdlr.sendMessage(msg);
						return;
					} else {
						Message msg = mWiFiHdlr.obtainMessage();
						Bundle b = new Bundle();
						b.putString("wifi_disable_result", "ok");
						msg.setData(b);
						mWiFiHdlr.sendMessage(msg);
						ArticleActivity.mWifiEnabled = false;
						return;
					}
				}
			}
		}
	};
}
