/*
 * Receive-test screen: restores antenna, channel and bandwidth choices from the "mp_settings"
 * preferences and saves them again on pause. Switching the toggle on fills mExecCmdList with the
 * rtwpriv commands mp_start, antenna, bandwidth, channel and mp_arx start, then runs them in order
 * on a ProgressThread behind a progress dialog. It also starts a CounterThread that resets and
 * then polls the packet counters. Both threads post Bundles to mHandler, which shows command
 * output or the OK/CRC counts on the UI thread. The volatile mCntRun flag ends the polling, and
 * switching the toggle off runs mp_arx stop.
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;

public class RxFragment extends Fragment {
	/**
	 * Root of the inflated layout; every helper, the handler and both worker threads look up
	 * widgets through it.
	 */
	private View mSettingView;
	private SharedPreferences mPref;

	private ProgressDialog mPgrsDialog = null;
	/**
	 * Filled on the UI thread just before StartProcessing and read by the ProgressThread that call
	 * starts; it is cleared at the next toggle click.
	 */
	private ArrayList<String> mExecCmdList = new ArrayList<String>();
	/**
	 * Volatile so that CounterThread, running on its own thread, sees the false written by the UI
	 * thread.
	 */
	private volatile boolean mCntRun = false;
    
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		mSettingView = inflater.inflate(R.layout.rx, container, false);
		// The same preferences file also holds "ifname", which every command is built from; the
		// init methods below read from mPref, so it must be set first.
		mPref = this.getActivity().getSharedPreferences("mp_settings", Context.MODE_PRIVATE);

		initCheckBoxs(mSettingView);
		initChannelSpinner(mSettingView);
		initBandwidthSpinner(mSettingView);
		initStartRxToggleButton(mSettingView);
		initResetButton(mSettingView);
		
		return mSettingView;
	}
	
	@Override 
	public void onPause() {
		super.onPause();
		// Stores antenna boxes and spinner positions under the keys the init methods read back;
		// positions are saved as indexes, not channel or bandwidth values.
		SharedPreferences.Editor editor = mPref.edit();
		boolean checked = false;
		CheckBox antA_cb = (CheckBox)mSettingView.findViewById(R.id.cb_rx_ant_a);
		checked = antA_cb.isChecked();
		editor.putBoolean("rx_ant_a", checked);
		CheckBox antB_cb = (CheckBox)mSettingView.findViewById(R.id.cb_rx_ant_b);
		checked = antB_cb.isChecked();
		editor.putBoolean("rx_ant_b", checked);
		CheckBox antC_cb = (CheckBox)mSettingView.findViewById(R.id.cb_rx_ant_c);
		checked = antC_cb.isChecked();
		editor.putBoolean("rx_ant_c", checked);
		CheckBox antD_cb = (CheckBox)mSettingView.findViewById(R.id.cb_rx_ant_d);
		checked = antD_cb.isChecked();
		editor.putBoolean("rx_ant_d", checked);
		
		final Spinner channel_sp = (Spinner) mSettingView.findViewById(R.id.sp_rx_channel);
		int pos = channel_sp.getSelectedItemPosition();
		editor.putInt("rx_channel", pos);
		final Spinner bw_sp = (Spinner) mSettingView.findViewById(R.id.sp_rx_bw);
		pos = bw_sp.getSelectedItemPosition();
		editor.putInt("rx_bandwidth", pos);
		editor.commit();
	}
	
    @Override
    public void onDestroy() {    	
    	// Stops the CounterThread loop after its current poll. A command still running finds
    	// the dialog already closed.
    	mCntRun = false;
    	if(mPgrsDialog != null)
    		mPgrsDialog.dismiss();
    	// If the toggle is still checked, reception was started and never stopped, so mp_arx stop
    	// is sent here on the UI thread, blocking until it returns.
    	String ifname = mPref.getString("ifname", "").trim();

    	if(ifname.length() > 0) {
    		ToggleButton rx_btn = (ToggleButton) mSettingView.findViewById(R.id.tb_rx_start_stop);
    		if(rx_btn.isChecked()) {
	    		String prefix = "rtwpriv " + ifname + " ";
	    		String cmd = prefix + RtwprivCmdParser.RX_MODE + " stop";
	    		
				RtwprivCmdParser.runCmd(cmd);
    		}
    	}
		
    	super.onDestroy();   	
	}

    private void initCheckBoxs(View setting_view) {
		boolean antA = mPref.getBoolean("rx_ant_a", false);
		CheckBox antA_cb = (CheckBox) setting_view.findViewById(R.id.cb_rx_ant_a);
		antA_cb.setChecked(antA);
		
		boolean antB = mPref.getBoolean("rx_ant_b", false);
		CheckBox antB_cb = (CheckBox) setting_view.findViewById(R.id.cb_rx_ant_b);
		antB_cb.setChecked(antB);
		
		boolean antC = mPref.getBoolean("rx_ant_c", false);
		CheckBox antC_cb = (CheckBox) setting_view.findViewById(R.id.cb_rx_ant_c);
		antC_cb.setChecked(antC);
		// C and D are always disabled here and setCompState only touches A and B, so C and D keep
		// their stored state and are still added by checkAnts.
		antC_cb.setEnabled(false);
		
		boolean antD = mPref.getBoolean("rx_ant_d", false);
		CheckBox antD_cb = (CheckBox) setting_view.findViewById(R.id.cb_rx_ant_d);
		antD_cb.setChecked(antD);
		antD_cb.setEnabled(false);
    }

	private void initChannelSpinner(View setting_view) {
		final Spinner channel_sp = (Spinner) setting_view.findViewById(R.id.sp_rx_channel);
		ArrayAdapter<String> channel_adapter = new ArrayAdapter<String>(this.getActivity().getBaseContext(), 
				android.R.layout.simple_spinner_item, ArticleActivity.mChannelList);
		channel_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		channel_sp.setAdapter(channel_adapter);
		// Stored index; position p selects channel p + 1 when the command is built.
		int channel_num = mPref.getInt("rx_channel", 0);
		channel_sp.setSelection(channel_num);
		channel_sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				final Spinner bw_sp = (Spinner) mSettingView.findViewById(R.id.sp_rx_bw);
				// With bandwidth position 1 (sent as 40M=1), channel positions are held to 2..10,
				// that is channels 3 to 11. For example, picking position 0 jumps to 2, which
				// fires this listener again, and it stops because 2 is in range.
				if(bw_sp.getSelectedItemPosition() == 1 && position < 2) {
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
		final Spinner bw_sp = (Spinner) setting_view.findViewById(R.id.sp_rx_bw);
		ArrayAdapter<String> bw_adapter = new ArrayAdapter<String>(this.getActivity().getBaseContext(), 
				android.R.layout.simple_spinner_item, ArticleActivity.mBandwidthList);
		bw_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		bw_sp.setAdapter(bw_adapter);
		int bw_num = mPref.getInt("rx_bandwidth", 0);
		bw_sp.setSelection(bw_num);
		bw_sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				// Same 2..10 clamp applied from the other side, when the bandwidth is switched to
				// position 1 while a channel outside that range is selected.
				if(position == 1) {
					final Spinner channel_sp = (Spinner) mSettingView.findViewById(R.id.sp_rx_channel);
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

	private void initStartRxToggleButton(View setting_view) {
		final ToggleButton rx_btn = (ToggleButton) setting_view.findViewById(R.id.tb_rx_start_stop);
    	rx_btn.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			String ifname = mPref.getString("ifname", "").trim();
    			
    			// The click has already flipped the toggle, so a failed check flips it back to
    			// keep the button matching the real receive state.
    			if(!ArticleActivity.checkIfName(ifname, mSettingView))
    				rx_btn.setChecked(rx_btn.isChecked()?false:true);
    			else if(!ArticleActivity.checkWiFi(mSettingView))
    				rx_btn.setChecked(rx_btn.isChecked()?false:true);
        		else {
        			String prefix = "rtwpriv " + ifname + " ";
        			if(!rx_btn.isChecked()) {
        				mExecCmdList.clear();
        				
        				String cmd = prefix + RtwprivCmdParser.RX_MODE + " stop";
        				mExecCmdList.add(cmd);

        				// Stop path: controls are re-enabled, and mCntRun = false ends
        				// CounterThread after its current poll before the stop command runs.
        				setCompState(true);
        				
        	    		mCntRun = false;
        	    		StartProcessing();
        			}
        			else {
        				// checkAnts shows its own warning and returns "" when no box is checked;
        				// the toggle is then flipped back and nothing runs.
        				String ants = checkAnts();
	    				if(ants.length() == 0) {
	    					rx_btn.setChecked(rx_btn.isChecked()?false:true);
	    				} else {	    						
		    				mExecCmdList.clear();
		    				String cmd = prefix + RtwprivCmdParser.MP_START;
		    				mExecCmdList.add(cmd);
		    				
		    				cmd = prefix + RtwprivCmdParser.RX_ANTENNA + " " + ants;
		    				mExecCmdList.add(cmd);
	    			
			    			final Spinner bw_sp = (Spinner) mSettingView.findViewById(R.id.sp_rx_bw);
			    			int bw = bw_sp.getSelectedItemPosition();
							// The spinner position goes straight into the argument, e.g. position
							// 1 gives "rtwpriv <if> mp_bandwidth 40M=1,shortGI=0".
							cmd = prefix + RtwprivCmdParser.MP_BW + " 40M=" + bw + ",shortGI=0";
							mExecCmdList.add(cmd);
							
			    			final Spinner channel_sp = (Spinner) mSettingView.findViewById(R.id.sp_rx_channel);
			    			// Position 5 gives "mp_channel 6".
			    			int channel = channel_sp.getSelectedItemPosition() + 1;
							cmd = prefix + RtwprivCmdParser.MP_CHANNEL + " " + channel;
							mExecCmdList.add(cmd);
							
							// Receive start is last in the list; ProgressThread runs the entries
							// one after another in list order.
							cmd = prefix + RtwprivCmdParser.RX_MODE + " start";
							mExecCmdList.add(cmd);
							
				    		setCompState(false);
				    		
			    	        StartProcessing();

				    		// Set before the thread starts, because CounterThread leaves its loop
				    		// as soon as it sees false after a poll; it runs alongside the
				    		// ProgressThread.
				    		mCntRun = true;
							new Thread(new CounterThread(mHandler)).start();
	    				}	
        			}
        		}
    		}
    	});
    }

	private void initResetButton(View setting_view) {
		Button reset_btn = (Button) setting_view.findViewById(R.id.btn_rx_cnt_reset);
    	reset_btn.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
				String ifname = mPref.getString("ifname", "").trim();

				if(ArticleActivity.checkIfName(ifname, mSettingView) && ArticleActivity.checkWiFi(mSettingView)) {
					// The reset runs on the UI thread. When the toggle is off no CounterThread is
					// polling, so the displayed counts are zeroed here; otherwise the next poll
					// shows them.
					String cmd = "rtwpriv " + ifname + " " + RtwprivCmdParser.MP_RESET_PKT_CNT;
					RtwprivCmdParser.runCmd(cmd);
					ToggleButton rx_btn = (ToggleButton) mSettingView.findViewById(R.id.tb_rx_start_stop);
					if(!rx_btn.isChecked()) {
						TextView ok_tv = (TextView) mSettingView.findViewById(R.id.tv_rx_ok_txt);
						ok_tv.setText("0");
						TextView crc_tv = (TextView) mSettingView.findViewById(R.id.tv_rx_crc_txt);
						crc_tv.setText("0");
					}
				}
    		}	
    	});    	
    }

    /**
     * Locks or unlocks antenna A/B and both spinners while receiving so the settings cannot change
     * under a running test.
     */
    private void setCompState(boolean enabled) {
		CheckBox antA_cb = (CheckBox) mSettingView.findViewById(R.id.cb_rx_ant_a);
    	antA_cb.setEnabled(enabled);
		CheckBox antB_cb = (CheckBox) mSettingView.findViewById(R.id.cb_rx_ant_b);
    	antB_cb.setEnabled(enabled);
    	final Spinner channel_sp = (Spinner) mSettingView.findViewById(R.id.sp_rx_channel);
    	channel_sp.setEnabled(enabled);
    	final Spinner bw_sp = (Spinner) mSettingView.findViewById(R.id.sp_rx_bw);
    	bw_sp.setEnabled(enabled);
    }
    
    /**
     * Letters are added in a, b, c, d order; with A and B checked the result is "ab", used as the
     * mp_ant_rx argument.
     */
    public String checkAnts() {
    	String ants = "";
    	
    	CheckBox antA_cb = (CheckBox) mSettingView.findViewById(R.id.cb_rx_ant_a);
    	ants += antA_cb.isChecked()?"a":"";
    	CheckBox antB_cb = (CheckBox) mSettingView.findViewById(R.id.cb_rx_ant_b);
    	ants += antB_cb.isChecked()?"b":"";
    	CheckBox antC_cb = (CheckBox) mSettingView.findViewById(R.id.cb_rx_ant_c);
    	ants += antC_cb.isChecked()?"c":"";
    	CheckBox antD_cb = (CheckBox) mSettingView.findViewById(R.id.cb_rx_ant_d);
    	ants += antD_cb.isChecked()?"d":"";
    	
    	if(ants.length() == 0) { //ant not found!
			AlertDialog.Builder builder = new AlertDialog.Builder(mSettingView.getContext());
			builder.setTitle(R.string.dialog_title_warning);
			builder.setMessage(R.string.rx_ant_not_found);
			DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {}
			};
			builder.setNeutralButton(R.string.ok_button, OkClick);
			builder.show();
    	}

    	return ants;
    }

    /**
     * The dialog is created on the first call and reshown afterwards; each call starts a new
     * ProgressThread over the current mExecCmdList.
     */
    public void StartProcessing() {
        if (mPgrsDialog == null) {
            mPgrsDialog = ProgressDialog.show(mSettingView.getContext(), 
            		mSettingView.getContext().getString(R.string.dialog_processing_title), 
            		mSettingView.getContext().getString(R.string.dialog_processing_content));
        } else {
            mPgrsDialog.show();
        }

        new Thread(new ProgressThread(mHandler)).start();
    }
    
	/**
	 * Built with the no-argument constructor, so messages are handled on the Looper of the thread
	 * that creates the fragment, where widget updates are allowed.
	 */
	final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The Bundle key tells the two senders apart: "result" comes from ProgressThread and
			// closes the dialog, and "mp_query_result" comes from CounterThread as "ok,crc".
			String output = msg.getData().getString("result");
			if (output != null) {
				TextView result_tv = (TextView) mSettingView.findViewById(R.id.tv_rx_result);
				result_tv.setMovementMethod(new ScrollingMovementMethod());
				result_tv.setText(output);
				mPgrsDialog.dismiss();
			}
			else {
				output = msg.getData().getString("mp_query_result"); 
				if (output != null) {
					String str[] = output.split(",");
					// Text without a comma is ignored, and the previous counts stay on screen.
					if(str.length >= 2) {
						TextView rxok_tv = (TextView) mSettingView.findViewById(R.id.tv_rx_ok_txt);
						rxok_tv.setText(str[0]);
						TextView rxcrc_tv = (TextView) mSettingView.findViewById(R.id.tv_rx_crc_txt);
						rxcrc_tv.setText(str[1]);
					}
				}			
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
			synchronized (this) {
				String output = "";
		    	long TIME_FRAME = 1000;
		    	long start_ms = SystemClock.elapsedRealtime();
		    	try {
			    	// Each command's header-framed output is appended, so the result view shows
			    	// every command and its reply in order.
			    	for(int i = 0; i < mExecCmdList.size(); i++) {
			    		String cmd = mExecCmdList.get(i);
			    		output += RtwprivCmdParser.runCmd(cmd);
			    	}
			    	
		            // The sleep is 1000 ms minus the time the commands took.
		            long frameTime = SystemClock.elapsedRealtime() - start_ms;
		            // If the commands took 300 ms, the thread sleeps 700 ms; past 1000 ms it does
		            // not sleep, so the dialog stays up for at least about one second.
		            if (frameTime < TIME_FRAME) {
		            	try {
		            		Thread.sleep(TIME_FRAME - frameTime);
		                } catch (InterruptedException e) {
		                	e.printStackTrace();
		                }
		            }
				    
					// send message with bundle the string resource of result of command execution
					Message msg = mHndlr.obtainMessage();
					Bundle b = new Bundle();
					b.putString("result", output);
					msg.setData(b);
					mHndlr.sendMessage(msg);
		    	}catch(Exception e) {
		    		e.printStackTrace();
		    	}
			}
		}
    }

	private class CounterThread implements Runnable {
		Handler mHndlr;
		CounterThread(Handler h) {
			mHndlr = h;
		}

		@Override
		public void run() {
			synchronized(this) {
				String ifname = mPref.getString("ifname", "").trim();

				// Only the interface name is checked; if it fails, the thread ends without
				// resetting or polling.
				if(ArticleActivity.checkIfName(ifname, mSettingView)) {
					// reset RX OK/CRC counter
					RtwprivCmdParser.runCmd("rtwpriv " + ifname + " " + RtwprivCmdParser.MP_RESET_PKT_CNT);
					
					while(true) {
						try {
					    	String output = RtwprivCmdParser.runCmd("rtwpriv " + ifname + " " + RtwprivCmdParser.MP_QUERY_PKT_CNT);
					    	String rx_ok = "0", rx_crc = "0";
					    	int pos, posEnd;
					    	// 6 is the length of "Rx OK:", so a missing marker gives -1 + 6 = 5,
					    	// which the pos > 5 test rejects. For "Rx OK:120, CRC error:3 " this
					    	// yields "120" and then "3"; a field that cannot be found stays "0".
					    	pos = output.indexOf("Rx OK:") + 6;
					    	posEnd = output.indexOf(", CRC", pos);
					    	if(pos > 5 && posEnd > -1 && posEnd > pos)
					    		rx_ok = output.substring(pos, posEnd);
					    	// 10 is the length of "CRC error:"; the value ends at the next space,
					    	// and without a later space it stays "0".
					    	pos = output.indexOf("CRC error:") + 10;
					    	posEnd = output.indexOf(" ", pos);
					    	if(pos > 9 && posEnd > -1 && posEnd > pos)
					    		rx_crc = output.substring(pos, posEnd);
	
					    	output = rx_ok + "," + rx_crc;
							Message msg = mHndlr.obtainMessage();
							Bundle b = new Bundle();
							b.putString("mp_query_result", output);
							msg.setData(b);
							mHndlr.sendMessage(msg);
	
							// About 100 ms between polls, plus the time each query command takes.
							Thread.sleep(100);
						}catch(Exception e) {
							e.printStackTrace();
						}
						
						// Checked after every pass, including one that threw, so the loop ends
						// within one poll after mCntRun becomes false.
						if(!mCntRun)
							break;
					}
				}
			}
		}
	}
}
