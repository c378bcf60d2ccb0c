package com.tordalia.mptool;

import android.app.Activity;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.math.BigInteger;
import java.util.ArrayList;

/**
 * Reads and writes EFUSE through "rtwpriv" shell commands. The commands run on a worker thread,
 * and the text they return is shown through mHandler.
 */
public class EfuseRWFragment extends Fragment {
	
	private SharedPreferences mPref;
	private View mSettingView;
	private ProgressDialog mPgrsDialog = null;
	
	// Store all the commands to be executed in this list; execution of the commands is done one by one
	private ArrayList<String> mExecCmdList = new ArrayList<String>();
	
	// Input field types
	private static final int OFFSET_FIELD = 0;
	private static final int VALUE_FIELD = 1;
	private static final int LENGTH_FIELD = 2;
	
	/** Process the result after the command is executed */
	final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			TextView result_tv = (TextView)mSettingView.findViewById(R.id.tv_efuserw_result);
			String output = msg.getData().getString("result");
			result_tv.setMovementMethod(new ScrollingMovementMethod());
			result_tv.setText(output);
			
			mPgrsDialog.dismiss();
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mSettingView = inflater.inflate(R.layout.efuse_rw, container, false);
		// The same preference file is used by the other screens. The interface name read by the
		// buttons comes from it.
		mPref = getActivity().getSharedPreferences(ArticleActivity.PREF_FILE_NAME, Activity.MODE_PRIVATE);
		
		// Initialize all EditText fields with the values shown in the previous session
		initEditViews(mSettingView);
		initEfuseButtons(mSettingView);
		initMapRawButtons(mSettingView);
		return mSettingView;
	}
	
	@Override
	public void onDestroy() {
		// A command may still be running; its result then finds the dialog already closed.
		if(mPgrsDialog != null) {
			mPgrsDialog.dismiss();
		}
		super.onDestroy();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		SharedPreferences.Editor editor = mPref.edit();
		
		// No dialogs are shown while pausing. An empty or non-hex field is saved as "", so invalid
		// text is not restored next time. Each call also rewrites its field with the cleaned text.
		String offset = checkInput(OFFSET_FIELD, false);
		editor.putString(ArticleActivity.PREF_EFUSE_OFFSET_FIELD, offset);
		String length = checkInput(LENGTH_FIELD, false);
		editor.putString(ArticleActivity.PREF_EFUSE_LENGTH_FIELD, length);
		String value = checkInput(VALUE_FIELD, false);
		editor.putString(ArticleActivity.PREF_EFUSE_VALUE_FIELD, value);
		
		editor.commit();
	}
	
	/** Initialize all EditText fields with the values shown in the previous session */
	private void initEditViews(View setting_view) {
		String offset;
		EditText offset_et;
		offset = mPref.getString(ArticleActivity.PREF_EFUSE_OFFSET_FIELD, "");
		offset_et = (EditText)setting_view.findViewById(R.id.et_efuserw_offset_txt);
		offset_et.setText(offset);
		
		String length;
		EditText length_et;
		length = mPref.getString(ArticleActivity.PREF_EFUSE_LENGTH_FIELD, "");
		length_et = (EditText)setting_view.findViewById(R.id.et_efuserw_length_txt);
		length_et.setText(length);
		
		String value;
		EditText value_et;
		value = mPref.getString(ArticleActivity.PREF_EFUSE_VALUE_FIELD, "");
		value_et = (EditText)setting_view.findViewById(R.id.et_efuserw_value_txt);
		value_et.setText(value);
	}
	
	/** Initialize the EFUSE's buttons */
	private void initEfuseButtons(View setting_view) {
		Button read_btn = (Button)setting_view.findViewById(R.id.btn_efuserw_read);
		// Set up the listener for this button
		read_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String ifname = mPref.getString(ArticleActivity.PREF_SET_IFNAME_FIELD, "").trim();
				// Checkpoint: ifname should not be blank
				if(ArticleActivity.checkIfName(ifname, mSettingView)==true) {
					if(ArticleActivity.checkWiFi(mSettingView)==true) {
						// Checkpoint: offset should not be blank
						String offset = checkInput(OFFSET_FIELD, true);
						if(offset.length() != 0) {
							// Checkpoint: length should not be blank
							String length = checkInput(LENGTH_FIELD, true);
							if(length.length() != 0) {
								// The length is entered in hex but passed to rtwpriv in decimal,
								// for example "1A" becomes 26, however many digits it has. Offset
								// and value are passed as the hex text entered.
								BigInteger dec_len = new BigInteger(length, 16);
								mExecCmdList.clear();
								String cmd = "rtwpriv " + ifname + " efuse_get rmap," + offset + "," + dec_len;
								mExecCmdList.add(cmd);
								StartProcessing();
							}
						}
					}
				}
			}
		});
		
		Button write_btn = (Button)setting_view.findViewById(R.id.btn_efuserw_write);
		// Set up the listener for this button
		write_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String ifname = mPref.getString(ArticleActivity.PREF_SET_IFNAME_FIELD, "").trim();
				// Checkpoint: ifname should not be blank
				if(ArticleActivity.checkIfName(ifname, mSettingView)==true) {
					if(ArticleActivity.checkWiFi(mSettingView)==true) {
						// Checkpoint: offset should not be blank
						String offset = checkInput(OFFSET_FIELD, true);
						if(offset.length() != 0) {
							// Checkpoint: value should not be blank
							String value = checkInput(VALUE_FIELD, true);
							if(value.length() != 0) {
								mExecCmdList.clear();
								String cmd = "rtwpriv " + ifname + " efuse_set wmap," + offset + "," + value;
								mExecCmdList.add(cmd);
								StartProcessing();
							}
						}
					}
				}
			}
		});
	}
	
	/** Initialize the Read Map and Read Raw buttons */
	private void initMapRawButtons(View setting_view) {
		Button read_map_btn = (Button)setting_view.findViewById(R.id.btn_efuserw_read_map);
		// Set up the listener for this button
		read_map_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String ifname = mPref.getString(ArticleActivity.PREF_SET_IFNAME_FIELD, "").trim();
				// Checkpoint: ifname should not be blank
				if(ArticleActivity.checkIfName(ifname, mSettingView)==true) {
					if(ArticleActivity.checkWiFi(mSettingView)==true) {
						mExecCmdList.clear();
						String cmd = "rtwpriv " + ifname + " efuse_get realmap";
						mExecCmdList.add(cmd);
						StartProcessing();
					}
				}
			}
		});
		
		Button read_raw_btn = (Button)setting_view.findViewById(R.id.btn_efuserw_read_raw);
		// Set up the listener for this button
		read_raw_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String ifname = mPref.getString(ArticleActivity.PREF_SET_IFNAME_FIELD, "").trim();
				// Checkpoint: ifname should not be blank
				if(ArticleActivity.checkIfName(ifname, mSettingView)==true) {
					if(ArticleActivity.checkWiFi(mSettingView)==true) {
						mExecCmdList.clear();
						String cmd = "rtwpriv " + ifname + " efuse_get realraw";
						mExecCmdList.add(cmd);
						StartProcessing();
					}
				}
			}
		});
	}
	
	/** Check that the given field holds a non-empty hex value; returns "" otherwise */
	public String checkInput(int field_type, boolean showDialog) {
		String input;
		int input_id;
		int not_found_id;
		int hex_id;
		
		// Any type other than VALUE_FIELD or LENGTH_FIELD is treated as the offset field.
		switch(field_type) {
		case VALUE_FIELD:
			input_id = R.id.et_efuserw_value_txt;
			not_found_id = R.string.efuserw_value_not_found;
			hex_id = R.string.efuserw_value_invalid_hex;
			break;
			
		case LENGTH_FIELD:
			input_id = R.id.et_efuserw_length_txt;
			not_found_id = R.string.efuserw_length_not_found;
			hex_id = R.string.efuserw_length_invalid_hex;
			break;
			
		default:
			// OFFSET_FIELD
			input_id = R.id.et_efuserw_offset_txt;
			not_found_id = R.string.efuserw_offset_not_found;
			hex_id = R.string.efuserw_offset_invalid_hex;
		}
		
		EditText input_et = (EditText)mSettingView.findViewById(input_id);
		// Only a leading "0x" or "0X" is removed. For example " 0x1F " becomes "1F", and "10x2"
		// stays as typed. The cleaned text is written back to the field.
		input = input_et.getText().toString().trim().replaceFirst("^0[xX]", "");
		input_et.setText(input);
		
		if(input.length() == 0) {
			if(showDialog==true) {
				AlertDialog.Builder builder = new AlertDialog.Builder(mSettingView.getContext());
		        builder.setTitle(R.string.dialog_title_warning);
		        builder.setMessage(not_found_id);
		        DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() { 
		        	//Nothing
		    		public void onClick(DialogInterface dialog, int which) { }
		        };
		        
		    	builder.setNeutralButton(R.string.ok_button, OkClick);
		    	builder.show();
			}
			input = "";
		}
		else {
			// At least one hex digit is required. There is no upper limit on the number of digits.
			boolean match = input.matches("^[0-9A-Fa-f]+$");
			if(match==false) {
				if(showDialog==true) {
					AlertDialog.Builder builder = new AlertDialog.Builder(mSettingView.getContext());
			        builder.setTitle(R.string.dialog_title_warning);
			        builder.setMessage(hex_id);
			        DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() { 
			        	//Nothing
			    		public void onClick(DialogInterface dialog, int which) { }
			        };
			        
			    	builder.setNeutralButton(R.string.ok_button, OkClick);
			    	builder.show();
				}
				input = "";
			}
		}
		return input;
	}
	
	/** Start processing the data and send the data to the Thread */
	public void StartProcessing() {
		// One dialog is created lazily and reused on later runs. A new worker thread is started on
		// every call.
		if(mPgrsDialog == null) {
			mPgrsDialog = ProgressDialog.show(mSettingView.getContext(), mSettingView.getContext().getString(R.string.dialog_processing_title),
					mSettingView.getContext().getString(R.string.dialog_processing_content));
		}
		else {
			mPgrsDialog.show();
		}
		
        // Exec the command in a thread
		new Thread(new ProgressThread(mHandler)).start();
	}
	
	// The subthread to run shell command
	private class ProgressThread implements Runnable {
		Handler mHdlr;
		
		// constructor; initialize the Handler
		ProgressThread(Handler h) {
			mHdlr = h;
		}

		public void run() {
			synchronized (this) {
				String output = "";
				long start_ms = SystemClock.elapsedRealtime();
				try {
					for(int i=0; i<mExecCmdList.size(); ++i) {
						// The outputs are joined in list order with no separator.
						output += RtwprivCmdParser.runCmd(mExecCmdList.get(i));
					}
					
					// The dialog stays up for at least one second from the start of the run. For
					// example, after commands that took 40 ms the thread sleeps 960 ms.
					long ms = SystemClock.elapsedRealtime() - start_ms;
					if(ms < 1000) {
						try {
							Thread.sleep(1000-ms);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					
					Message msg = mHdlr.obtainMessage();
					Bundle b = new Bundle();
					b.putString("result", output);
					msg.setData(b);
					mHdlr.sendMessage(msg);
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
		
}
