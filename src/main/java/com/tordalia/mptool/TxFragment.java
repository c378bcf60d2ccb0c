/*
 * Builds the TX test page from the saved choices and lets the user start and stop a transmission
 * with one toggle. Each control is restored from SharedPreferences in onCreateView and written
 * back in onPause. The channel and bandwidth listeners keep the channel inside the 40 MHz range. A
 * click on the toggle fills mExecCmdList on the main thread and shows a progress dialog. A
 * ProgressThread then runs the list in order and hands the joined output to mHandler, which shows
 * it and closes the dialog; onDestroy closes that dialog and stops a running transmission.
 */
package com.tordalia.mptool;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;

/**
 * TX test page. It turns the antenna, channel, bandwidth, rate, preamble, mode and power tracking
 * choices into a list of rtwpriv commands, and stops transmitting when switched off.
 */
public class TxFragment extends Fragment {
	/**
	 * Root of the inflated layout; every view lookup goes through it, so nothing here works before
	 * onCreateView has run.
	 */
	private View mSettingView;
	/**
	 * Holds both the saved control state and the interface name that goes into every command.
	 */
	private SharedPreferences mPref;

	/**
	 * Stays null until the first StartProcessing call, then the same dialog is shown again for
	 * later runs.
	 */
	private ProgressDialog mPgrsDialog = null;
	/**
	 * Filled on the main thread and read by the worker thread, so it is cleared and refilled only
	 * just before StartProcessing.
	 */
	private ArrayList<String> mExecCmdList = new ArrayList<String>();

	// TX mode spinner; position 0 sends packets and carries the packet count
	private static final String[] mModeList = { "Packet TX", "Continuous TX", "Single Carrier TX", "Single Tone TX" };
	/**
	 * Matched to mModeList by index; the chosen value goes after the TX_MODE command.
	 */
	private static final String[] mModeValueList = { "pkt", "background", "background,sc", "background,stone" };
	private static final int PACKET_MODE = 0;

	// data rate spinner; matches mRateValueList by index (500 kb/s units, 128+n for MCSn)
	private static final String[] mRateList = { "1 Mb/s (CCK)", "2 Mb/s (CCK)", "5.5 Mb/s (CCK)", "11 Mb/s (CCK)",
			"6 Mb/s (OFDM)", "9 Mb/s (OFDM)", "12 Mb/s (OFDM)", "18 Mb/s (OFDM)", "24 Mb/s (OFDM)", "36 Mb/s (OFDM)",
			"48 Mb/s (OFDM)", "54 Mb/s (OFDM)", "MCS0", "MCS1", "MCS2", "MCS3", "MCS4", "MCS5", "MCS6", "MCS7",
			"MCS8", "MCS9", "MCS10", "MCS11", "MCS12", "MCS13", "MCS14", "MCS15" };
	/**
	 * Example: position 4, "6 Mb/s (OFDM)", sends 12; position 12, "MCS0", sends 128.
	 */
	private static final int[] mRateValueList = { 2, 4, 11, 22, 12, 18, 24, 36, 48, 72, 96, 108,
			128, 129, 130, 131, 132, 133, 134, 135, 136, 137, 138, 139, 140, 141, 142, 143 };

	// preamble spinner; the position is sent
	private static final String[] mPreambleList = { "Long preamble", "Short preamble" };

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		mSettingView = inflater.inflate(R.layout.tx, container, false);
		// Preferences must be loaded before the init calls below, because each of them reads its
		// saved value from mPref.
		mPref = this.getActivity().getSharedPreferences(ArticleActivity.PREF_FILE_NAME, Context.MODE_PRIVATE);

		initCheckBoxs(mSettingView);
		initChannelSpinner(mSettingView);
		initBandwidthSpinner(mSettingView);
		initSpinner(mSettingView, R.id.sp_tx_mode, mModeList, ArticleActivity.PREF_TX_MODE_FIELD);
		initSpinner(mSettingView, R.id.sp_tx_rate, mRateList, ArticleActivity.PREF_TX_DATARATE_FIELD);
		initSpinner(mSettingView, R.id.sp_tx_preamble, mPreambleList, ArticleActivity.PREF_TX_PREAMBLE_FIELD);
		EditText count_et = (EditText) mSettingView.findViewById(R.id.et_tx_pktcount_txt);
		// The count is kept as text, so an empty field is restored as empty rather than as 0.
		count_et.setText(mPref.getString(ArticleActivity.PREF_TX_PKTCOUNT_FIELD, ""));
		initStartTxToggleButton(mSettingView);

		return mSettingView;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Spinners are saved by position, so the restored selections depend on the lists keeping
		// their order.
		SharedPreferences.Editor editor = mPref.edit();
		editor.putBoolean(ArticleActivity.PREF_TX_ANTA_FIELD, ((CheckBox) mSettingView.findViewById(R.id.cb_tx_ant_a)).isChecked());
		editor.putBoolean(ArticleActivity.PREF_TX_ANTB_FIELD, ((CheckBox) mSettingView.findViewById(R.id.cb_tx_ant_b)).isChecked());
		editor.putBoolean(ArticleActivity.PREF_TX_ANTC_FIELD, ((CheckBox) mSettingView.findViewById(R.id.cb_tx_ant_c)).isChecked());
		editor.putBoolean(ArticleActivity.PREF_TX_ANTD_FIELD, ((CheckBox) mSettingView.findViewById(R.id.cb_tx_ant_d)).isChecked());
		editor.putBoolean(ArticleActivity.PREF_TX_PWRTRACK_FIELD, ((CheckBox) mSettingView.findViewById(R.id.cb_tx_pwrtrack)).isChecked());

		editor.putInt(ArticleActivity.PREF_TX_CHANNEL_FIELD, ((Spinner) mSettingView.findViewById(R.id.sp_tx_channel)).getSelectedItemPosition());
		editor.putInt(ArticleActivity.PREF_TX_BANDWIDTH_FIELD, ((Spinner) mSettingView.findViewById(R.id.sp_tx_bw)).getSelectedItemPosition());
		editor.putInt(ArticleActivity.PREF_TX_MODE_FIELD, ((Spinner) mSettingView.findViewById(R.id.sp_tx_mode)).getSelectedItemPosition());
		editor.putInt(ArticleActivity.PREF_TX_DATARATE_FIELD, ((Spinner) mSettingView.findViewById(R.id.sp_tx_rate)).getSelectedItemPosition());
		editor.putInt(ArticleActivity.PREF_TX_PREAMBLE_FIELD, ((Spinner) mSettingView.findViewById(R.id.sp_tx_preamble)).getSelectedItemPosition());

		EditText count_et = (EditText) mSettingView.findViewById(R.id.et_tx_pktcount_txt);
		editor.putString(ArticleActivity.PREF_TX_PKTCOUNT_FIELD, count_et.getText().toString().trim());
		editor.commit();
	}

	@Override
	public void onDestroy() {
		// A command still running finds the dialog already closed.
		if (mPgrsDialog != null) {
			mPgrsDialog.dismiss();
		}
		// An empty interface name means no command can be built, so nothing is stopped.
		String ifname = mPref.getString(ArticleActivity.PREF_SET_IFNAME_FIELD, "").trim();

		if(ifname.length() > 0) {
			ToggleButton tx_btn = (ToggleButton) mSettingView.findViewById(R.id.tb_tx_start_stop);
			// A checked toggle means transmission was started, so stop it in that case only.
			if(tx_btn.isChecked()) {
				// Runs on the main thread, after the dialog is gone, and its output is not shown.
				RtwprivCmdParser.runCmd("rtwpriv " + ifname + " " + RtwprivCmdParser.TX_MODE + " stop");
			}
		}

		super.onDestroy();
	}

	private void initCheckBoxs(View setting_view) {
		CheckBox antA_cb = (CheckBox) setting_view.findViewById(R.id.cb_tx_ant_a);
		// Unsaved boxes default to unchecked, so the first visit starts with no antenna selected.
		antA_cb.setChecked(mPref.getBoolean(ArticleActivity.PREF_TX_ANTA_FIELD, false));
		CheckBox antB_cb = (CheckBox) setting_view.findViewById(R.id.cb_tx_ant_b);
		antB_cb.setChecked(mPref.getBoolean(ArticleActivity.PREF_TX_ANTB_FIELD, false));
		// C and D cannot be changed, as on the RX page.
		CheckBox antC_cb = (CheckBox) setting_view.findViewById(R.id.cb_tx_ant_c);
		antC_cb.setChecked(mPref.getBoolean(ArticleActivity.PREF_TX_ANTC_FIELD, false));
		antC_cb.setEnabled(false);
		CheckBox antD_cb = (CheckBox) setting_view.findViewById(R.id.cb_tx_ant_d);
		antD_cb.setChecked(mPref.getBoolean(ArticleActivity.PREF_TX_ANTD_FIELD, false));
		antD_cb.setEnabled(false);

		CheckBox pwrtrack_cb = (CheckBox) setting_view.findViewById(R.id.cb_tx_pwrtrack);
		pwrtrack_cb.setChecked(mPref.getBoolean(ArticleActivity.PREF_TX_PWRTRACK_FIELD, false));
	}

	private void initSpinner(View setting_view, int sp_id, String[] items, String pref_field) {
		Spinner sp = (Spinner) setting_view.findViewById(sp_id);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.getActivity().getBaseContext(),
				android.R.layout.simple_spinner_item, items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp.setAdapter(adapter);
		// Position 0 is the default when nothing has been saved yet.
		sp.setSelection(mPref.getInt(pref_field, 0));
	}

	private void initChannelSpinner(View setting_view) {
		final Spinner channel_sp = (Spinner) setting_view.findViewById(R.id.sp_tx_channel);
		initSpinner(setting_view, R.id.sp_tx_channel, ArticleActivity.mChannelList, ArticleActivity.PREF_TX_CHANNEL_FIELD);
		channel_sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				// Bandwidth position 1 is the 40 MHz choice here, the same value that is later
				// sent as "40M=1".
				final Spinner bw_sp = (Spinner) mSettingView.findViewById(R.id.sp_tx_bw);
				// At 40 MHz only positions 2..10 (channels 3..11) are allowed, as on the RX page.
				if(bw_sp.getSelectedItemPosition() == 1 && position < 2) {
					// Example: picking position 0 at 40 MHz moves the selection to position 2,
					// which is later sent as channel 3.
					channel_sp.setSelection(2);
				}
				else if(bw_sp.getSelectedItemPosition() == 1 && position > 10) {
					channel_sp.setSelection(10);
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parentView) {}
		});
	}

	private void initBandwidthSpinner(View setting_view) {
		final Spinner bw_sp = (Spinner) setting_view.findViewById(R.id.sp_tx_bw);
		initSpinner(setting_view, R.id.sp_tx_bw, ArticleActivity.mBandwidthList, ArticleActivity.PREF_TX_BANDWIDTH_FIELD);
		bw_sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				// Together with the channel listener, this keeps the pair valid whichever of the
				// two the user changes last.
				if(position == 1) {
					final Spinner channel_sp = (Spinner) mSettingView.findViewById(R.id.sp_tx_channel);
					if(channel_sp.getSelectedItemPosition() > 10) {
						channel_sp.setSelection(10);
					}
					else if(channel_sp.getSelectedItemPosition() < 2) {
						channel_sp.setSelection(2);
					}
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parentView) {}
		});
	}

	private void initStartTxToggleButton(View setting_view) {
		final ToggleButton tx_btn = (ToggleButton) setting_view.findViewById(R.id.tb_tx_start_stop);
		tx_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Read on every click, so a new interface name saved elsewhere is used at the next
				// click.
				String ifname = mPref.getString(ArticleActivity.PREF_SET_IFNAME_FIELD, "").trim();

				// The click has already flipped the toggle; flipping it back undoes the click.
				if(!ArticleActivity.checkIfName(ifname, mSettingView))
					tx_btn.setChecked(!tx_btn.isChecked());
				else if(!ArticleActivity.checkWiFi(mSettingView))
					tx_btn.setChecked(!tx_btn.isChecked());
				else {
					String prefix = "rtwpriv " + ifname + " ";
					// The toggle is already off, so the user asked to stop; only the stop command
					// is sent, and the controls are unlocked.
					if(!tx_btn.isChecked()) {
						mExecCmdList.clear();
						mExecCmdList.add(prefix + RtwprivCmdParser.TX_MODE + " stop");
						setCompState(true);
						StartProcessing();
						return;
					}

					// checkAnts and checkPktCount have already shown their warning when they fail.
					String ants = checkAnts();
					final Spinner mode_sp = (Spinner) mSettingView.findViewById(R.id.sp_tx_mode);
					int mode = mode_sp.getSelectedItemPosition();
					// The warning flag is the antenna result, so a click with no antenna shows
					// only the antenna warning and not a second count warning.
					String count = checkPktCount(mode, ants.length() > 0);
					if(ants.length() == 0 || count == null) {
						tx_btn.setChecked(!tx_btn.isChecked());
						return;
					}

					mExecCmdList.clear();
					// The setup commands come first and TX_MODE comes last, so the transmission
					// starts only after antenna, bandwidth, channel, rate, preamble and power
					// tracking are set.
					mExecCmdList.add(prefix + RtwprivCmdParser.MP_START);
					mExecCmdList.add(prefix + RtwprivCmdParser.TX_ANTENNA + " " + ants);

					final Spinner bw_sp = (Spinner) mSettingView.findViewById(R.id.sp_tx_bw);
					// Example: bandwidth position 1 gives "40M=1,shortGI=0".
					mExecCmdList.add(prefix + RtwprivCmdParser.MP_BW + " 40M=" + bw_sp.getSelectedItemPosition() + ",shortGI=0");

					final Spinner channel_sp = (Spinner) mSettingView.findViewById(R.id.sp_tx_channel);
					// Spinner positions start at 0 and channels at 1, so position 5 sends channel
					// 6.
					mExecCmdList.add(prefix + RtwprivCmdParser.MP_CHANNEL + " " + (channel_sp.getSelectedItemPosition() + 1));

					final Spinner rate_sp = (Spinner) mSettingView.findViewById(R.id.sp_tx_rate);
					mExecCmdList.add(prefix + RtwprivCmdParser.TX_DATA_RATE + " " + mRateValueList[rate_sp.getSelectedItemPosition()]);

					final Spinner preamble_sp = (Spinner) mSettingView.findViewById(R.id.sp_tx_preamble);
					mExecCmdList.add(prefix + RtwprivCmdParser.MP_SET_PREAMBLE + " " + preamble_sp.getSelectedItemPosition());

					CheckBox pwrtrack_cb = (CheckBox) mSettingView.findViewById(R.id.cb_tx_pwrtrack);
					mExecCmdList.add(prefix + RtwprivCmdParser.TX_PWR_TRACK + (pwrtrack_cb.isChecked() ? " start" : " stop"));

					// For example, 100 packets give "mp_ctx count=100,pkt".
					String tx_mode = (mode == PACKET_MODE) ? "count=" + count + "," + mModeValueList[mode] : mModeValueList[mode];
					mExecCmdList.add(prefix + RtwprivCmdParser.TX_MODE + " " + tx_mode);

					// The controls stay locked while transmitting and are unlocked by the stop branch.
					setCompState(false);
					StartProcessing();
				}
			}
		});
	}

	private void setCompState(boolean enabled) {
		// Antennas C and D are left out, so they stay disabled as initCheckBoxs set them.
		int[] ids = { R.id.cb_tx_ant_a, R.id.cb_tx_ant_b, R.id.sp_tx_channel, R.id.sp_tx_bw, R.id.sp_tx_mode,
				R.id.sp_tx_rate, R.id.sp_tx_preamble, R.id.et_tx_pktcount_txt, R.id.cb_tx_pwrtrack };
		for(int id : ids) {
			mSettingView.findViewById(id).setEnabled(enabled);
		}
	}

	/**
	 * Returns the checked antennas as letters in the order a, b, c, d, for example "ab". An empty
	 * result also shows a warning dialog.
	 */
	public String checkAnts() {
		String ants = "";
		// Letters are added in a fixed order, so checking D and A gives "ad".
		ants += ((CheckBox) mSettingView.findViewById(R.id.cb_tx_ant_a)).isChecked() ? "a" : "";
		ants += ((CheckBox) mSettingView.findViewById(R.id.cb_tx_ant_b)).isChecked() ? "b" : "";
		ants += ((CheckBox) mSettingView.findViewById(R.id.cb_tx_ant_c)).isChecked() ? "c" : "";
		ants += ((CheckBox) mSettingView.findViewById(R.id.cb_tx_ant_d)).isChecked() ? "d" : "";

		if(ants.length() == 0) { //ant not found!
			showWarning(R.string.tx_ant_not_found);
		}
		return ants;
	}

	/**
	 * In packet mode, returns the packet count when it is decimal digits, else null after a
	 * warning (shown only when showDialog is set). Other modes need no count and get "".
	 */
	public String checkPktCount(int mode, boolean showDialog) {
		// Returning "" rather than null lets the caller treat non-packet modes as valid.
		if(mode != PACKET_MODE)
			return "";
		EditText count_et = (EditText) mSettingView.findViewById(R.id.et_tx_pktcount_txt);
		String count = count_et.getText().toString().trim();
		// The text has already been trimmed, so the whole string must be digits: "1e3", "-5" and
		// "" give null, while "007" is kept as "007".
		if(!count.matches("^[0-9]+$")) {
			if(showDialog)
				showWarning(R.string.tx_pktcount_invalid);
			return null;
		}
		return count;
	}

	private void showWarning(int message_id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mSettingView.getContext());
		builder.setTitle(R.string.dialog_title_warning);
		builder.setMessage(message_id);
		// The listener does nothing, so the OK button only closes the dialog.
		DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {}
		};
		builder.setNeutralButton(R.string.ok_button, OkClick);
		builder.show();
	}

	/**
	 * Reuses one dialog. The handler dismisses it when the "result" message arrives.
	 */
	public void StartProcessing() {
		// The first call creates and shows the dialog; later calls show the same one again.
		if (mPgrsDialog == null) {
			mPgrsDialog = ProgressDialog.show(mSettingView.getContext(),
					mSettingView.getContext().getString(R.string.dialog_processing_title),
					mSettingView.getContext().getString(R.string.dialog_processing_content));
		} else {
			mPgrsDialog.show();
		}

		// Each call starts a new worker that reads mExecCmdList as it is at that moment.
		new Thread(new ProgressThread(mHandler)).start();
	}

	/**
	 * Created together with the fragment, so its messages are handled on that thread's looper,
	 * where touching views is allowed.
	 */
	final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String output = msg.getData().getString("result");
			// Only messages carrying a "result" string update the page and close the dialog.
			if (output != null) {
				TextView result_tv = (TextView) mSettingView.findViewById(R.id.tv_tx_result);
				// The output can run past the view's height, so it is made scrollable.
				result_tv.setMovementMethod(new ScrollingMovementMethod());
				result_tv.setText(output);
				mPgrsDialog.dismiss();
			}
		}
	};

	private class ProgressThread implements Runnable {
		Handler mHndlr;

		ProgressThread(Handler h) {
			mHndlr = h;
		}

		@Override
		public void run() {
			// The lock is taken on this Runnable, a new object in every run, so two runs do not
			// wait for each other.
			synchronized (this) {
				String output = "";
				long start_ms = SystemClock.elapsedRealtime();
				try {
					// Runs the commands in list order and joins their outputs.
					for(int i = 0; i < mExecCmdList.size(); i++) {
						output += RtwprivCmdParser.runCmd(mExecCmdList.get(i));
					}

					// keep the progress dialog up for at least 1 s
					long frameTime = SystemClock.elapsedRealtime() - start_ms;
					if (frameTime < 1000) {
						try {
							Thread.sleep(1000 - frameTime);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

					Message msg = mHndlr.obtainMessage();
					Bundle b = new Bundle();
					b.putString("result", output);
					msg.setData(b);
					mHndlr.sendMessage(msg);
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
