/*
 * Lets the user read and write device registers by sending text commands, with hex offset and
 * value boxes and with length and RF path spinners. These inputs are restored from the
 * "mp_settings" preferences when the view is built and saved back in onPause. Each of the four
 * buttons checks its inputs with checkInput, puts one command into mExecCmdList and calls
 * StartProcessing. StartProcessing shows a progress dialog and runs the list on a worker thread.
 * The worker rewrites read results from decimal to hex and posts the text to mHandler, which shows
 * it and dismisses the dialog.
 */
package com.tordalia.mptool;

import android.app.AlertDialog;
import android.app.ProgressDialog;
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

public class RegRWFragment extends Fragment {

	// field type
	private static final int OFFSET_FIELD = 0;
	/**
	 * checkInput compares only against OFFSET_FIELD, so VALUE_FIELD, or any other number, selects
	 * the value box and the value warnings.
	 */
	private static final int VALUE_FIELD = 1;

	// shared preference
	private SharedPreferences mPref;
	/**
	 * Set in onCreateView. The handler, click listeners, checkInput and both spinner getters find
	 * their widgets through it, so none of them may run before onCreateView.
	 */
	private View mSettingView = null;

	// processing dialog
	private ProgressDialog mPgrsDialog = null;
	/**
	 * Commands for the next run. Each button clears it and adds one command before
	 * StartProcessing, and the worker thread walks it in order, joining each command's output.
	 */
	private ArrayList<String> mExecCmdList = new ArrayList<String>();

	// shows the command result and closes the processing dialog
	final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The "result" key matches the one ProgressThread puts in its bundle. mPgrsDialog is
			// set by StartProcessing before any worker starts, so it is not null when a result
			// arrives.
			TextView result_tv = (TextView) mSettingView.findViewById(R.id.tv_regrw_result);
			String output = msg.getData().getString("result");
			result_tv.setMovementMethod(new ScrollingMovementMethod());
			result_tv.setText(output);
			mPgrsDialog.dismiss();
		}
	};

	// length spinner
	private static final String[] mLengthList = { "1 Byte", "2 Bytes", "4 Bytes" };
	/**
	 * Parallel to mLengthList, so a spinner label maps to the token at the same index: "2 Bytes"
	 * gives "w". Both arrays must keep the same length and order.
	 */
	private static final String[] mLengthValueList = { "b", "w", "dw" };

	// rf path spinner
	private static final String[] mRfPathList = { "A", "B", "C", "D" };

	/**
	 * The widget initialisers read mPref, so the preference is fetched before initEditViews and
	 * the spinner setups run.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		mSettingView = inflater.inflate(R.layout.reg_rw, container, false);

		// preference
		mPref = getActivity().getSharedPreferences("mp_settings", android.content.Context.MODE_PRIVATE);

		// edittext
		initEditViews(mSettingView);

		// buttons
		initRfButtons(mSettingView);
		initMacBbButtons(mSettingView);

		// spinners
		initLengthSpinner(mSettingView);
		initRFPathSpinner(mSettingView);

		return mSettingView;
	}

	@Override
	public void onDestroy() {
		// A command may still be running; its result then finds the dialog already closed.
		if (mPgrsDialog != null) {
			mPgrsDialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();

		// save content into preference
		SharedPreferences.Editor editor = mPref.edit();

		String offset;
		// With showDialog false, no warning appears, but checkInput still strips a 0x prefix and
		// rewrites the box. An empty or non-hex entry is saved as an empty string.
		offset = checkInput(OFFSET_FIELD, false);
		editor.putString("reg_offset", offset);

		String value;
		value = checkInput(VALUE_FIELD, false);
		editor.putString("reg_value", value);

		Spinner length_sp = (Spinner) mSettingView.findViewById(R.id.sp_regrw_length);
		// Positions are stored, not labels, and the init spinner methods pass them back to
		// setSelection. Reordering mLengthList or mRfPathList therefore changes what a saved index
		// means.
		int length = length_sp.getSelectedItemPosition();
		editor.putInt("reg_length", length);

		Spinner rfpath_sp = (Spinner) mSettingView.findViewById(R.id.sp_regrw_rfpath);
		int rfpath = rfpath_sp.getSelectedItemPosition();
		editor.putInt("reg_rfpath", rfpath);

		// commit writes the preferences before onPause returns, unlike apply.
		editor.commit();
	}

	private void initEditViews(View setting_view) {
		// The empty default leaves the box blank on first start.
		String offset = mPref.getString("reg_offset", "");
		EditText offset_et = (EditText) setting_view.findViewById(R.id.et_regrw_offset_txt);
		offset_et.setText(offset);

		String value = mPref.getString("reg_value", "");
		EditText value_et = (EditText) setting_view.findViewById(R.id.et_regrw_value_txt);
		value_et.setText(value);
	}

	private void initRfButtons(View setting_view) {
		Button read_btn = (Button) setting_view.findViewById(R.id.btn_regrw_rf_read);
		read_btn.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// The "ifname" key is written by RtkMpToolActivity's start sequence. Trimming
				// keeps stray spaces out of the command.
				String ifname = mPref.getString("ifname", "").trim();

				// The click goes on only when checkIfName and then checkWiFi return true. The
				// offset check comes after both, so its warning dialog only appears once they
				// pass.
				if (ArticleActivity.checkIfName(ifname, mSettingView) == true) {
					// WiFi should be connected.
					if (ArticleActivity.checkWiFi(mSettingView) == true) {
						// check offset value
						String offset = checkInput(OFFSET_FIELD, true);

						// checkInput returns an empty string both for a missing entry and for a
						// non-hex one, so this single length test covers both cases.
						if (offset.length() != 0) {
							// parse rfpath field
							int rfpath_num = getRfPathFromSp();

							// construct command
							mExecCmdList.clear();
							// Example: interface wlan0, path B and offset 1A give "rtwpriv wlan0
							// read_rf 1,1A".
							String cmd = "rtwpriv " + ifname + " read_rf " + rfpath_num + "," + offset;
							mExecCmdList.add(cmd);
							// start processing
							StartProcessing();
						}
					}
				}
			}
		});

		Button write_btn = (Button) setting_view.findViewById(R.id.btn_regrw_rf_write);
		write_btn.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				String ifname = mPref.getString("ifname", "").trim();

				if (ArticleActivity.checkIfName(ifname, mSettingView) == true) {
					// WiFi should be connected.
					if (ArticleActivity.checkWiFi(mSettingView) == true) {
						// check offset value
						String offset = checkInput(OFFSET_FIELD, true);

						if (offset.length() != 0) {
							// check value
							String value = checkInput(VALUE_FIELD, true);

							// Both fields must be non-empty hex. When the offset fails, the value
							// box is never checked and shows no warning.
							if (value.length() != 0) {
								// parse rfpath field
								int rfpath_num = getRfPathFromSp();

								// construct command
								mExecCmdList.clear();
								// Example: path A, offset 33 and value 5 give "rtwpriv <ifname>
								// write_rf 0,33,5".
								String cmd = "rtwpriv " + ifname + " write_rf " + rfpath_num + "," + offset + "," + value;
								mExecCmdList.add(cmd);
								// start processing
								StartProcessing();
							}
						}
					}
				}
			}
		});
	}

	private void initMacBbButtons(View setting_view) {
		Button read_btn = (Button) setting_view.findViewById(R.id.btn_regrw_macbb_read);
		read_btn.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				String ifname = mPref.getString("ifname", "").trim();

				if (ArticleActivity.checkIfName(ifname, mSettingView) == true) {
					// WiFi should be connected.
					if (ArticleActivity.checkWiFi(mSettingView) == true) {
						// check offset value
						String offset = checkInput(OFFSET_FIELD, true);

						if (offset.length() != 0) {
							// parse length field
							String length_item = getLengthFromSp();

							// construct command
							mExecCmdList.clear();
							// Example: "2 Bytes" with offset 50 gives "rtwpriv <ifname> read_reg
							// w,50".
							String cmd = "rtwpriv " + ifname + " read_reg " + length_item + "," + offset;
							mExecCmdList.add(cmd);
							// start processing
							StartProcessing();
						}
					}
				}
			}
		});

		Button write_btn = (Button) setting_view.findViewById(R.id.btn_regrw_macbb_write);
		write_btn.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				String ifname = mPref.getString("ifname", "").trim();

				if (ArticleActivity.checkIfName(ifname, mSettingView) == true) {
					// WiFi should be connected.
					if (ArticleActivity.checkWiFi(mSettingView) == true) {
						// check offset value
						String offset = checkInput(OFFSET_FIELD, true);

						if (offset.length() != 0) {
							// check value
							String value = checkInput(VALUE_FIELD, true);

							if (value.length() != 0) {
								// parse length field
								String length_item = getLengthFromSp();

								// construct command
								mExecCmdList.clear();
								// The write uses the same length token as the read, followed by
								// offset and value, both as hex without 0x.
								String cmd = "rtwpriv " + ifname + " write_reg " + length_item + "," + offset + "," + value;
								mExecCmdList.add(cmd);
								// start processing
								StartProcessing();
							}
						}
					}
				}
			}
		});
	}

	private void initLengthSpinner(View setting_view) {
		Spinner length_sp = (Spinner) setting_view.findViewById(R.id.sp_regrw_length);
		ArrayAdapter<String> length_adapter = new ArrayAdapter<String>(getActivity().getBaseContext(), android.R.layout.simple_spinner_item, mLengthList);
		length_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		length_sp.setAdapter(length_adapter);

		// The default of 0 selects "1 Byte". A stored index is passed to setSelection unchanged.
		int length = mPref.getInt("reg_length", 0);
		length_sp.setSelection(length);
	}

	private void initRFPathSpinner(View setting_view) {
		Spinner rfpath_sp = (Spinner) setting_view.findViewById(R.id.sp_regrw_rfpath);
		ArrayAdapter<String> rfpath_adapter = new ArrayAdapter<String>(getActivity().getBaseContext(), android.R.layout.simple_spinner_item, mRfPathList);
		rfpath_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		rfpath_sp.setAdapter(rfpath_adapter);

		// The default of 0 selects path A.
		int rfpath = mPref.getInt("reg_rfpath", 0);
		rfpath_sp.setSelection(rfpath);
	}

	/**
	 * Normalises one hex field and returns it, or returns an empty string when the box is empty or
	 * not hex. The cleaned text is written back into the box in every case, and with showDialog
	 * true a warning naming the field is shown as well. Example: " 0x1a " becomes "1a" and is
	 * returned, while "0xZZ" leaves "ZZ" in the box and returns "".
	 */
	public String checkInput(int field_type, boolean showDialog) {
		// Only OFFSET_FIELD selects the offset box. Any other field_type reads the value box.
		EditText input_et = (EditText) mSettingView.findViewById((field_type == OFFSET_FIELD) ? R.id.et_regrw_offset_txt : R.id.et_regrw_value_txt);

		// parse input field
		String input = input_et.getText().toString().trim();
		// Only a prefix is removed: "0x1A" becomes "1A" and "10x2" stays as typed.
		input = input.replaceFirst("^0[xX]", ""); // remove "0x" or "0X" if
											// any.
		input_et.setText(input);

		if (input.length() == 0) {
			if (showDialog == true) {
				// no input, show warning dialog
				AlertDialog.Builder builder = new AlertDialog.Builder(mSettingView.getContext());
				builder.setTitle(R.string.dialog_title_warning);
				builder.setMessage((field_type == OFFSET_FIELD) ? R.string.regrw_offset_not_found : R.string.regrw_value_not_found);

				// The OK button only closes the dialog; this listener does nothing else.
				DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				};

				builder.setNeutralButton(R.string.ok_button, OkClick);
				builder.show();
			}

			input = "";
		} else {
			// check text format
			boolean isHex = input.matches("^[0-9A-Fa-f]+$"); // check if
																// hex
			if (isHex == false) {
				// invalid hex input, show warning dialog
				if (showDialog == true) {
					AlertDialog.Builder builder = new AlertDialog.Builder(mSettingView.getContext());
					builder.setTitle(R.string.dialog_title_warning);
					builder.setMessage((field_type == OFFSET_FIELD) ? R.string.regrw_offset_invalid_hex : R.string.regrw_value_invalid_hex);

					DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					};

					builder.setNeutralButton(R.string.ok_button, OkClick);
					builder.show();
				}

				input = "";
			}
		}

		return input;
	}

	/**
	 * Maps the selected label back to its index in mRfPathList by suffix match. That index is the
	 * path number put into the command, so A gives 0 and D gives 3. If no entry matches, 0 is
	 * returned.
	 */
	public int getRfPathFromSp() {
		// parse rfpath field
		Spinner rfpath_sp = (Spinner) mSettingView.findViewById(R.id.sp_regrw_rfpath);
		String rfpath_item = rfpath_sp.getSelectedItem().toString();
		int rfpath_num = 0;
		for (int i = 0; i < mRfPathList.length; i++) {
			if (mRfPathList[i].endsWith(rfpath_item)) {
				rfpath_num = i;
				break;
			}
		}

		return rfpath_num;
	}

	/**
	 * Turns the selected label into its command token through mLengthValueList: "4 Bytes" yields
	 * "dw". A label that matches nothing falls back to "b".
	 */
	public String getLengthFromSp() {
		// parse length field
		Spinner length_sp = (Spinner) mSettingView.findViewById(R.id.sp_regrw_length);
		String length_item = length_sp.getSelectedItem().toString();
		for (int i = 0; i < mLengthList.length; i++) {
			if (mLengthList[i].endsWith(length_item)) {
				return mLengthValueList[i];
			}
		}

		return mLengthValueList[0];
	}

	/**
	 * The dialog is created on first use and reused with show() afterwards, and the handler
	 * dismisses it when the worker posts. Each call starts a new worker thread that reads
	 * mExecCmdList.
	 */
	public void StartProcessing() {
		if (mPgrsDialog == null) {
			mPgrsDialog = ProgressDialog.show(mSettingView.getContext(), mSettingView.getContext().getString(R.string.dialog_processing_title), mSettingView.getContext()
					.getString(R.string.dialog_processing_content));
		} else {
			mPgrsDialog.show();
		}

		new Thread(new ProgressThread(mHandler)).start();
	}

	private class ProgressThread implements Runnable {
		Handler mHdlr;

		ProgressThread(Handler h) {
			mHdlr = h;
		}

		public void run() {
			synchronized (this) {
				String output = "";
				long start_ms = SystemClock.elapsedRealtime();

				try {
					// run the queued commands
					for (int i = 0; i < mExecCmdList.size(); i++) {
						// Outputs are joined with no separator, and each button queues a single
						// command.
						output += RtwprivCmdParser.runCmd(mExecCmdList.get(i));
					}

					// parse result

					int start_reg = output.indexOf("read_reg:");
					int start_rf = output.indexOf("read_rf:");
					if (start_reg != -1 || start_rf != -1) {
						// The prefix and any text before it are kept, and only the numbers after
						// it are rewritten. 9 and 8 are the lengths of "read_reg:" and "read_rf:",
						// and when both appear the read_reg position wins. Example: "read_reg: 26
						// 255" becomes "read_reg: 1A FF". Both -1 and 4294967295 become FFFFFFFF.
						int start = (start_reg != -1) ? (start_reg + 9) : (start_rf + 8);
						String newStr = output.substring(0, start);
						String retValue = output.substring(start);

						// The rest is read as space-separated decimal numbers, signed or unsigned
						// 32-bit. A non-decimal token throws, and the output is then sent as it came.
						String[] regValues = retValue.trim().split(" "); // parse
																			// return
																			// value
						for (int j = 0; j < regValues.length; j++) {
							// convert from decimal to hex
							String hex = Integer.toHexString((int) Long.parseLong(regValues[j])).toUpperCase();

							// Single digits are padded, so 5 shows as 05. Longer results are not,
							// so 256 shows as 100.
							if (hex.length() == 1) {
								hex = "0" + hex;
							}
							newStr += " " + hex;
						}

						output = newStr;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				// make progress bar run at least 1 second
				long elapsed_ms = SystemClock.elapsedRealtime() - start_ms;
				// If the commands took 300 ms, the worker sleeps 700 ms so the dialog stays up for
				// about a second.
				if (elapsed_ms < 1000) {
					long sleep_ms = 1000 - elapsed_ms;
					try {
						Thread.sleep(sleep_ms);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				// show test result
				Message msg = mHdlr.obtainMessage();
				// The result is posted whether or not parsing threw, carrying the raw output in
				// that case, so the handler still dismisses the dialog.
				Bundle b = new Bundle();
				b.putString("result", output);
				msg.setData(b);
				mHdlr.sendMessage(msg);
			}
		}
	}
}
