/*
 * At launch, turns WiFi off and back on, finds the interface name and stores it under "ifname" in
 * the "mp_settings" preferences. It then runs the mp_start command, all on a ProgressThread while
 * a progress dialog is shown. The thread reports each stage to handler under the bundle keys
 * "wifi_disable_result" and "wifi_enable_result", and the handler changes the dialog text or shows
 * a toast. The static ArticleActivity.mWifiEnabled flag is set true only when the whole sequence
 * succeeds, and it decides which headline entries onHeadlineSelected opens in ArticleActivity.
 */
package com.tordalia.mptool;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import java.util.List;

public class RtkMpToolActivity extends FragmentActivity implements HeadlinesFragment.OnHeadlineSelectedListener {
	HeadlinesFragment mHeadlinesFragment;
	/**
	 * The last opened entry, saved in onSaveInstanceState under "artIndex", the same key put into
	 * the intent extra.
	 */
	int mArtIndex = 0;

	// processing dialog
	private ProgressDialog mPgrsDialog = null;
	private ProgressThread mPgrsThread = null;

	// wifi manager
	private WifiManager mWifiMgr = null;

	// updates the processing dialog and shows wifi status notifications
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Each message carries exactly one of the two keys, so the disable result is tested
			// first and the enable result only when it is absent. "ok" after disabling and "mp"
			// after enabling only change the dialog text; the thread does the dismissing.
			String output = msg.getData().getString("wifi_disable_result");
			if (output != null) {
				if (output.contentEquals("ok")) {
					mPgrsDialog.setMessage(getApplicationContext().getString(R.string.toast_wifi_enabling));
				} else {
					// show notification
					Toast toast = Toast.makeText(getApplicationContext(), R.string.wifi_enable_failed, Toast.LENGTH_LONG);
					toast.show();
				}
			} else {
				output = msg.getData().getString("wifi_enable_result");
				if (output != null) {
					if (output.contentEquals("ok")) {
						// show notification
						Toast toast = Toast.makeText(getApplicationContext(), R.string.toast_wifi_enabled, Toast.LENGTH_LONG);
						toast.show();
					} else if (output.contentEquals("mp")) {
						mPgrsDialog.setMessage(getApplicationContext().getString(R.string.toast_mp_starting));
					} else {
						// show notification
						Toast toast = Toast.makeText(getApplicationContext(), R.string.wifi_enable_failed, Toast.LENGTH_LONG);
						toast.show();
					}
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_layout);

		// disable wifi initially
		mWifiMgr = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		// The dialog is shown before the thread starts. Every exit path of the thread dismisses
		// it, and onDestroy does when it stops the thread.
		mPgrsDialog = ProgressDialog.show(RtkMpToolActivity.this, this.getString(R.string.dialog_processing_title), this.getString(R.string.toast_wifi_disabling));
		mPgrsThread = new ProgressThread(handler);
		mPgrsThread.start();

		// findFragmentById needs the layout to declare the headlines fragment. The activity then
		// registers itself to receive selections.
		mHeadlinesFragment = (HeadlinesFragment) getSupportFragmentManager().findFragmentById(R.id.headlines);

		mHeadlinesFragment.setOnHeadlineSelectedListener(this);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onDestroy() {
		// The start sequence is stopped and its dialog closed; WiFi is turned off again.
		mPgrsThread.interrupt();
		mPgrsDialog.dismiss();
		mWifiMgr.setWifiEnabled(false);
		super.onDestroy();
	}

	public void onHeadlineSelected(int index) {
		// Entries below MP_SETTINGS need the WiFi/MP sequence to have finished. Higher entries
		// open regardless.
		if (ArticleActivity.mWifiEnabled == false && index < HeadlinesFragment.MP_SETTINGS) {
			// show notification
			Toast toast = Toast.makeText(getApplicationContext(), R.string.wifi_enable_failed, Toast.LENGTH_LONG);
			toast.show();
		} else {
			// The index is remembered only when an article actually opens.
			mArtIndex = index;

			// start article activity
			Intent i = new Intent(this, ArticleActivity.class);
			i.putExtra("artIndex", index);
			startActivity(i);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// save article index
		outState.putInt("artIndex", mArtIndex);

		super.onSaveInstanceState(outState);
	}

	private class ProgressThread extends Thread {
		Handler mHandler;

		ProgressThread(Handler h) {
			mHandler = h;
		}

		/**
		 * Each wait loop polls once a second. An interrupt, as sent by onDestroy, ends the thread
		 * at any sleep without posting a message or dismissing the dialog itself.
		 */
		public void run() {
			// variable
			int timeout_count = 0;

			// turn off wifi first
			mWifiMgr.setWifiEnabled(false);
			while (mWifiMgr.getWifiState() != WifiManager.WIFI_STATE_DISABLED) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					return;
				}

				timeout_count++;
				// The count is checked after each sleep, so a wait lasts about MAX_TIMEOUT_COUNT
				// seconds before the state is tested once more below.
				if (timeout_count == ArticleActivity.MAX_TIMEOUT_COUNT)
					break;
			}

			// fail to disable wifi
			if (mWifiMgr.getWifiState() != WifiManager.WIFI_STATE_DISABLED) {
				// show notification
				Message msg = mHandler.obtainMessage();
				Bundle b = new Bundle();
				b.putString("wifi_disable_result", "fail");
				msg.setData(b);
				mHandler.sendMessage(msg);

				mPgrsDialog.dismiss();
				return;
			}

			// notify to enable wifi
			Message msg1 = mHandler.obtainMessage();
			Bundle b1 = new Bundle();
			b1.putString("wifi_disable_result", "ok");
			msg1.setData(b1);
			mHandler.sendMessage(msg1);

			// reset timeout count
			ArticleActivity.mWifiEnabled = false;
			timeout_count = 0;

			// turn on wifi again
			mWifiMgr.setWifiEnabled(true);
			while (mWifiMgr.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					return;
				}

				timeout_count++;
				if (timeout_count == ArticleActivity.MAX_TIMEOUT_COUNT)
					break;
			}

			// check state
			if (mWifiMgr.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
				Message msg2 = mHandler.obtainMessage();
				Bundle b2 = new Bundle();
				b2.putString("wifi_enable_result", "fail");
				msg2.setData(b2);
				mHandler.sendMessage(msg2);

				ArticleActivity.mWifiEnabled = false;
				mPgrsDialog.dismiss();
				return;
			}

			// disconnect previous connection if any
			List<WifiConfiguration> wifiConfigList = mWifiMgr.getConfiguredNetworks();
			// Disabling each saved network leaves WiFi on but keeps it from joining any of them.
			for (int i = 0; i < wifiConfigList.size(); i++) {
				mWifiMgr.disableNetwork(wifiConfigList.get(i).networkId);
			}

			String ifname = "";
			// Up to three tries, one second apart, to get a non-empty interface name.
			for (int i = 0; i < 3; i++) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					return;
				}

				ifname = ArticleActivity.getWiFiDisplayName(mWifiMgr);
				if (ifname.length() > 0) {
					break;
				}
			}

			if (ifname.length() == 0) {
				Message msg2 = mHandler.obtainMessage();
				Bundle b2 = new Bundle();
				b2.putString("wifi_enable_result", "fail");
				msg2.setData(b2);
				mHandler.sendMessage(msg2);

				ArticleActivity.mWifiEnabled = false;
				mPgrsDialog.dismiss();
				return;
			}

			// remember the interface name
			SharedPreferences pref = getApplicationContext().getSharedPreferences("mp_settings", android.content.Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			editor.putString("ifname", ifname);
			editor.commit();

			// notify that mp is starting
			Message msg2 = mHandler.obtainMessage();
			Bundle b2 = new Bundle();
			b2.putString("wifi_enable_result", "mp");
			msg2.setData(b2);
			mHandler.sendMessage(msg2);

			// sleep 3 second for starting mp
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				return;
			}
			// The value runCmd returns is not examined. Success is reported after the five-second
			// wait whatever it returned.
			RtwprivCmdParser.runCmd("rtwpriv " + ifname + " mp_start");

			// sleep 5 second for MP settings
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				return;
			}

			// notify to exit dialog
			Message msg3 = mHandler.obtainMessage();
			Bundle b3 = new Bundle();
			b3.putString("wifi_enable_result", "ok");
			msg3.setData(b3);
			mHandler.sendMessage(msg3);
			ArticleActivity.mWifiEnabled = true;

			mPgrsDialog.dismiss();
		}
	}
}
