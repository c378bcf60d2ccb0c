/*
 * Shows a power spectral density chart for a wireless interface. The user picks a channel, a
 * bandwidth and a point count on spinners. Switching the toggle on builds bandwidth and channel
 * commands, which a background ProgressThread runs behind a progress dialog. When that thread
 * reports to mHandler, the handler starts a DrawThread that repeatedly runs mp_psd commands and
 * posts their joined output back, where it is converted to dB and drawn on a line chart. The
 * volatile mRun flag is shared by the UI and polling threads and ends the loop, and spinner
 * positions are saved on pause and restored on creation.
 */
package com.tordalia.mptool;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.ArrayList;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class GetPSDFragment extends Fragment{
	protected static final String TAG = "GetPSDFragment";
	private View mSettingView;
	/**
	 * Point counts offered in the spinner. The position held in mPts indexes this array both for
	 * the chart title and for the pts= argument of the polling command.
	 */
	public static final String[] mPtsList = { "128", "256", "512", "1024" };
	/**
	 * Holds a spinner position, not a point count: 0..3 selects the mPtsList entry and the switch
	 * branch in DrawThread.
	 */
	private int mPts = 0;
	/**
	 * Holds a bandwidth spinner position. The listeners and the handler treat 1 as 40 MHz and 0 as
	 * 20 MHz, and the position itself is sent as the 40M= value.
	 */
	private int mBW = 0;
	/**
	 * One-based channel number sent to mp_channel, taken as the spinner position plus one when
	 * polling starts.
	 */
	private int mChannel = 1;
	private SharedPreferences mPref;
	private ProgressDialog mPgrsDialog = null;
	/**
	 * Setup commands that are cleared and refilled on each toggle-on, then read by ProgressThread
	 * on its own thread.
	 */
	private ArrayList<String> mExecCmdList = new ArrayList<String>();
	private volatile boolean mRun = false;

	private GraphicalView mChartView;
	private XYSeries mCurrentSeries;
	private XYSeriesRenderer mCurrentRenderer;
	private XYMultipleSeriesDataset mDataset = new XYMultipleSeriesDataset();
	private XYMultipleSeriesRenderer mRenderer = new XYMultipleSeriesRenderer();

	/**
	 * Preferences must be loaded before the spinner setup, which reads saved positions from them.
	 * The inflated view is kept because the listeners and onPause look up widgets through it.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mSettingView = inflater.inflate(R.layout.psd, container, false);
		mPref = getActivity().getSharedPreferences("mp_settings", Context.MODE_PRIVATE);
		initChannelSpinner(mSettingView);
		initBandwidthSpinner(mSettingView);
		initPtsSpinner(mSettingView);
		initToggleButtons(mSettingView);
		initGraphicalView(mSettingView);
		return mSettingView;
	}
	
	@Override
	public void onPause(){
		super.onPause();
		// Positions are saved rather than values, so the restore in the init methods depends on
		// the lists keeping their order.
		Editor editor = mPref.edit();
		Spinner channel_sp = (Spinner) mSettingView.findViewById(R.id.sp_psd_channel);
		int channel = channel_sp.getSelectedItemPosition();
		editor.putInt("psd_channel", channel);
		
		Spinner bw_sp = (Spinner) mSettingView.findViewById(R.id.sp_psd_bw);
		int bw = bw_sp.getSelectedItemPosition();
		editor.putInt("psd_bandwidth", bw);
		
		Spinner pts_sp = (Spinner) mSettingView.findViewById(R.id.sp_psd_pts);
		int pts = pts_sp.getSelectedItemPosition();
		editor.putInt("psd_pts", pts);
		
		editor.commit();
	}

	@Override
	public void onDestroy() {
		// The polling loop checks mRun only after each round, so it ends after at most one more
		// read. A setup still running finds the dialog closed and starts no polling.
		mRun = false;
		if (mPgrsDialog != null)
			mPgrsDialog.dismiss();
		super.onDestroy();
	}

	/**
	 * Fills the channel spinner from ArticleActivity.mChannelList and restores the saved position.
	 * While the bandwidth spinner is on position 1, the listener clamps the channel to positions
	 * 2..10; for example, picking position 12 under 40 MHz calls setSelection(10).
	 */
	private void initChannelSpinner(View setting_view) {
		final Spinner channel_sp = (Spinner) setting_view.findViewById(R.id.sp_psd_channel);
		ArrayAdapter<String> channel_adapter = new ArrayAdapter<String>(getActivity().getBaseContext(),
				android.R.layout.simple_spinner_item,
				ArticleActivity.mChannelList);
		channel_adapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		channel_sp.setAdapter(channel_adapter);
		int channel_num = mPref.getInt("psd_channel", 0);
		channel_sp.setSelection(channel_num);
		channel_sp.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView,
					View selectedItemView, int position, long id) {
				Spinner bw_sp = (Spinner) mSettingView.findViewById(R.id.sp_psd_bw);

				// In 40 MHz mode only channel indices 2..10 are allowed
				if (bw_sp.getSelectedItemPosition() == 1
						&& position < 2) {
					channel_sp.setSelection(2);
				} else if (bw_sp.getSelectedItemPosition() == 1
						&& position > 10) {
					channel_sp.setSelection(10);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});
	}

	/**
	 * When the bandwidth moves to position 1, the listener moves the channel into positions 2..10.
	 * This is the same range the channel listener enforces, so the pair stays consistent whichever
	 * spinner changes last.
	 */
	private void initBandwidthSpinner(View setting_view) {
		Spinner bw_sp = (Spinner) setting_view.findViewById(R.id.sp_psd_bw);
		ArrayAdapter<String> bw_adapter = new ArrayAdapter<String>(getActivity().getBaseContext(),
				android.R.layout.simple_spinner_item,
				ArticleActivity.mBandwidthList);
		bw_adapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		bw_sp.setAdapter(bw_adapter);
		int bw_num = mPref.getInt("psd_bandwidth",0);
		bw_sp.setSelection(bw_num);
		bw_sp.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView,
					View selectedItemView, int position, long id) {
				if (position == 1) {
					Spinner channel_sp = (Spinner) mSettingView.findViewById(R.id.sp_psd_channel);

					if (channel_sp.getSelectedItemPosition() > 10) {
						channel_sp.setSelection(10);
					} else if (channel_sp.getSelectedItemPosition() < 2) {
						channel_sp.setSelection(2);
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});
	}

	/**
	 * mPts follows the selection here and is also re-read on toggle-on. DrawThread reads it every
	 * round, so a change made while polling applies from the next round.
	 */
	private void initPtsSpinner(View setting_view) {
		Spinner pts_sp = (Spinner) setting_view.findViewById(R.id.sp_psd_pts);
		ArrayAdapter<String> pts_adapter = new ArrayAdapter<String>(getActivity().getBaseContext(),
				android.R.layout.simple_spinner_item, mPtsList);
		pts_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		pts_sp.setAdapter(pts_adapter);
		int pts_num = mPref.getInt("psd_pts", 0);
		pts_sp.setSelection(pts_num);
		pts_sp.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView,
					View selectedItemView, int position, long id) {
				mPts = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});
	}

	/**
	 * Turning the toggle off only clears mRun and re-enables the spinners; the running DrawThread
	 * sees this at its next loop check.
	 */
	private void initToggleButtons(View setting_view) {
		final ToggleButton psd_tb = (ToggleButton) setting_view.findViewById(R.id.tb_psd_fig_onoff);
		psd_tb.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!psd_tb.isChecked()) {
					mRun = false;
					setCompState(true);
					return;
				} else {
					String ifname = mPref.getString(
							"ifname", "").trim();
					if (!ArticleActivity.checkIfName(ifname, mSettingView)) {
						// isChecked is true here, so this sets the toggle back to off and it does
						// not show a run that never started.
						psd_tb.setChecked(psd_tb.isChecked() ? false : true);
						return;
					}

					if (!ArticleActivity.checkWiFi(mSettingView)) {
						psd_tb.setChecked(psd_tb.isChecked() ? false : true);
						return;
					}

					Spinner pts_sp = (Spinner) mSettingView
							.findViewById(R.id.sp_psd_pts);
					mPts = pts_sp.getSelectedItemPosition();
					String cmd;
					// Both commands share this prefix. For example, ifname wlan0 with bandwidth
					// position 1 and channel position 5 gives "rtwpriv wlan0 mp_bandwidth
					// 40M=1,shortGI=0" and then "rtwpriv wlan0 mp_channel 6".
					String prefix = "rtwpriv " + ifname + " ";
					mExecCmdList.clear();

					Spinner bw_sp = (Spinner) mSettingView
							.findViewById(R.id.sp_psd_bw);
					mBW = bw_sp.getSelectedItemPosition();
					cmd = prefix + "mp_bandwidth";
					cmd += " 40M=" + mBW + ",shortGI=0";
					mExecCmdList.add(cmd);

					Spinner channel_sp = (Spinner) mSettingView
							.findViewById(R.id.sp_psd_channel);
					mChannel = channel_sp.getSelectedItemPosition()
							+ 1;
					cmd = prefix + "mp_channel"
							+ " " + mChannel;
					mExecCmdList.add(cmd);

					// Channel and bandwidth are locked because the setup commands have already
					// applied them; the point-count spinner stays enabled.
					setCompState(false);

					StartProcessing();
				}
			}
		});
	}

	/**
	 * Sets fixed styling and a default range of -20..20 by 0..80, which the handler replaces on
	 * every redraw. mChartView is built over mDataset and mRenderer, so later series changes
	 * appear after a repaint.
	 */
	private void initGraphicalView(View setting_view) {
		mRenderer.setApplyBackgroundColor(true);
		mRenderer.setBackgroundColor(Color.argb(100, 50, 50, 50));
		mRenderer.setAxisTitleTextSize(16);
		mRenderer.setChartTitleTextSize(20);
		mRenderer.setLabelsTextSize(15);
		mRenderer.setMargins(new int[] { 20, 20, 15, 20 });
		mRenderer.setPointSize(10);
		mRenderer.setZoomButtonsVisible(true);
		mRenderer.setChartTitle("PSD Dist.");
		mRenderer.setXTitle("Bandwidth");
		mRenderer.setYTitle("");
		mRenderer.setXAxisMin(-20);
		mRenderer.setXAxisMax(20);
		mRenderer.setYAxisMin(0);
		mRenderer.setYAxisMax(80);

		mChartView = ChartFactory.getLineChartView(getActivity(), mDataset,
				mRenderer);
		LinearLayout layout = (LinearLayout) setting_view.findViewById(R.id.chart);
		layout.addView(mChartView);
		
	}
	
	/**
	 * Only the channel and bandwidth spinners change state; the point-count spinner and the toggle
	 * are left as they are.
	 */
	private void setCompState(boolean enabled) {
		Spinner channel_sp = (Spinner) mSettingView.findViewById(R.id.sp_psd_channel);
		channel_sp.setEnabled(enabled);
		
		Spinner bw_sp = (Spinner) mSettingView.findViewById(R.id.sp_psd_bw);
		bw_sp.setEnabled(enabled);
	}

	/**
	 * The dialog is created once and shown again on later starts; mHandler dismisses it when
	 * ProgressThread reports.
	 */
	public void StartProcessing() {
		if(mPgrsDialog==null){
			mPgrsDialog = ProgressDialog.show(mSettingView.getContext(),
				mSettingView.getContext().getString(R.string.dialog_processing_title),
				mSettingView.getContext().getString(R.string.dialog_processing_content));
		}else{
			mPgrsDialog.show();
		}
		
		new Thread(new ProgressThread(mHandler)).start();
	}

	/**
	 * Created with the constructing thread's looper, it dispatches on the bundle key: "result"
	 * ends setup and starts polling, "mp_query_failed" shows a toast, and "mp_query_result"
	 * redraws the chart. Both worker threads post here, so all dataset and renderer changes happen
	 * on this one thread.
	 */
	final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String output = msg.getData().getString("result");
			if(output != null){
				mPgrsDialog.dismiss();
				// Polling is enabled only once the setup commands have returned, and only while
				// the screen is still there.
				if (!isAdded())
					return;
				mRun = true;
				new Thread(new DrawThread(mHandler)).start();
			} else {
				// DrawThread clears mRun when it posts this, so polling ends with this message.
				if (msg.getData().getString("mp_query_failed") != null) {
					Toast.makeText(mSettingView.getContext(),
							R.string.psd_no_data, Toast.LENGTH_LONG)
						.show();
					return;
				}

				output = msg.getData().getString("mp_query_result");
				if (output != null) {
					try {
						double yMax = 0, XMin, XMax, XUnit;
						// The previous series and renderer are swapped out, so the chart holds a
						// single series at a time.
						if (mCurrentSeries != null) {
							mDataset.removeSeries(mCurrentSeries);
						}

						String[] fft = output.split(" ");

						if (mBW == 0) {
							XMax = 20;
							XMin = -10;
						} else {
							XMax = 40;
							XMin = -20;
						}
						
						// XUnit divides XMax by the token count minus one, and the loop stops
						// before the last token. For example, 5 tokens under 20 MHz give XUnit 5
						// and x values -10, -5, 0 and 5.
						XUnit = XMax / (fft.length - 1);
						XYSeries series = new XYSeries("PSD Data");

						// Hex magnitudes are converted to dB
						for (int i = 0; i < fft.length - 1; i++) {
							// Tokens that are not pure hex are skipped but still advance i, which
							// leaves a gap in x. Zero is skipped because its log would be negative
							// infinity.
							if (fft[i].matches("^[0-9A-Fa-f]+$")) {
								// A hex value above the int range throws here; the catch below
								// then stops polling.
								int temp = Integer.parseInt(fft[i], 16);
								if (temp != 0) {
									// For example, hex 64 is 100, which gives 20 × 2 = 40 dB. yMax
									// keeps the largest value to size the y axis.
									double yValue = 20*(Math.log(temp) / Math.log(10));
									if (yValue > yMax)
										yMax = yValue;
									series.add((i * XUnit) + XMin, yValue);
								}
							}
						}

						mCurrentSeries = series;
						mDataset.addSeries(mCurrentSeries);

						if (mCurrentRenderer != null) {
							mRenderer.removeSeriesRenderer(mCurrentRenderer);
						}
						
						XYSeriesRenderer r = new XYSeriesRenderer();
						r.setColor(Color.BLUE);
						r.setPointStyle(PointStyle.POINT);
						r.setFillPoints(true);

						mCurrentRenderer = r;
						mRenderer.addSeriesRenderer(mCurrentRenderer);

						mRenderer.setChartTitle(new StringBuilder(
								"PSD Dist.").append(" (")
							.append("CH").append(": ")
							.append(mChannel).append(", ")
							.append("BW").append(": ")
							.append(mBW == 0 ? "20 MHz"
									: "40 MHz")
							.append(" , ").append("PTS")
							.append(": ").append(mPtsList[mPts]).append(")")
							.toString());

						// The axis is set to ±10 or ±20 regardless of the x values computed above.
						// yMax + 5 leaves headroom above the peak.
						mRenderer
								.setXAxisMin(mBW == 0 ? -10
										: -20);
						mRenderer
								.setXAxisMax(mBW == 0 ? 10
										: 20);
						mRenderer.setYAxisMin(0);
						mRenderer.setYAxisMax(yMax + 5);

						mChartView.repaint();
					} catch (Exception e) {
						// Any parse or chart error stops polling after DrawThread's current round,
						// and the user gets no message.
						Log.e(TAG, e.getMessage(), e);
						mRun = false;
					}
				}
			}
		}
	};

	/**
	 * Runs the queued setup commands in order, joins their output and posts it under "result" to
	 * the handler.
	 */
	private class ProgressThread implements Runnable {
		Handler mHdlr;

		ProgressThread(Handler h) {
			mHdlr = h;
		}
		public void run() {
			synchronized (this) {
				String output = "";
				long start_ms = SystemClock.elapsedRealtime();
				// An exception from one command skips the commands after it, but the message is
				// still sent.
				try{
					for(int i = 0; i < mExecCmdList.size(); i++)
					{
						// output starts as "", so the string sent below is never null and the
						// handler always treats setup as finished, whatever the commands printed
						// or threw.
						output += RtwprivCmdParser.runCmd(mExecCmdList.get(i));
					}
				}catch (Exception e){
					e.printStackTrace();
				}

				// the sleep keeps the progress dialog up for at least a second from the start
				long t = SystemClock.elapsedRealtime() - start_ms;
				if (t < 1000) {
					try {
						Thread.sleep(1000-t);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				Message m = mHdlr.obtainMessage();
				Bundle b = new Bundle();
				b.putString("result", output);
				m.setData(b);
				mHdlr.sendMessage(m);
			}
		}
	}

	/**
	 * Polls the spectrum every half second while mRun is set. Each good round is posted under
	 * "mp_query_result", and three bad rounds in a row are posted as a failure. The do-while runs
	 * at least one round even if mRun is already false.
	 */
	private class DrawThread implements Runnable {
		Handler mHdlr;

		DrawThread(Handler h) {
			mHdlr = h;
		}

		public void run() {
			synchronized (this) {
				String ifname = mPref.getString("ifname", "").trim();
				// If the name check fails, this returns without posting anything, so neither a
				// chart nor a toast follows.
				if (!ArticleActivity.checkIfName(ifname, mSettingView)) return;
				// Consecutive failed reads; kept across polling rounds
				int status = 0;
				do {
					try {
						String output, temp = "";
						String cmd; 
						ArrayList<String> outList = new ArrayList<String>();
						// Each point count reads its window in chunks: positions 0 and 1 use one
						// request, position 2 uses two and position 3 uses four. Every chunk is
						// 256 wide except the 128-wide chunk for position 0, which the default
						// branch covers.
						switch (mPts) {
						default:
							cmd = "rtwpriv " + ifname + " " + "mp_psd"
									+ " pts=" + mPtsList[mPts] + ",start=64,stop=192";
							temp = RtwprivCmdParser.runCmd(cmd);
							outList.add(temp);
							break;
						case 1:
							cmd = "rtwpriv " + ifname + " " + "mp_psd"
									+ " pts=" + mPtsList[mPts] + ",start=128,stop=384";
							temp = RtwprivCmdParser.runCmd(cmd);
							outList.add(temp);
							break;
						case 2:
							cmd = "rtwpriv " + ifname + " " + "mp_psd"
									+ " pts=" + mPtsList[mPts] + ",start=256,stop=512";
							temp = RtwprivCmdParser.runCmd(cmd);
							outList.add(temp);
							cmd = "rtwpriv " + ifname + " " + "mp_psd"
									+ " pts=" + mPtsList[mPts] + ",start=512,stop=768";
							temp = RtwprivCmdParser.runCmd(cmd);
							outList.add(temp);
							break;
						case 3:
							cmd = "rtwpriv " + ifname + " " + "mp_psd"
									+ " pts=" + mPtsList[mPts] + ",start=512,stop=768";
							temp = RtwprivCmdParser.runCmd(cmd);
							outList.add(temp);
							cmd = "rtwpriv " + ifname + " " + "mp_psd"
									+ " pts=" + mPtsList[mPts] + ",start=768,stop=1024";
							temp = RtwprivCmdParser.runCmd(cmd);
							outList.add(temp);
							cmd = "rtwpriv " + ifname + " " + "mp_psd"
									+ " pts=" + mPtsList[mPts] + ",start=1024,stop=1280";
							temp = RtwprivCmdParser.runCmd(cmd);
							outList.add(temp);
							cmd = "rtwpriv " + ifname + " " + "mp_psd"
									+ " pts=" + mPtsList[mPts] + ",start=1280,stop=1536";
							temp = RtwprivCmdParser.runCmd(cmd);
							outList.add(temp);
							break;
						}
						
						output = "";
						for(int i = 0; i < outList.size(); i++){
							String temp_out = outList.get(i);
							// indexOf returns -1 when the marker is missing, which makes temp_idx
							// 6, so the test uses <= 6. The text after the marker is appended with
							// a trailing space.
							int temp_idx = temp_out.indexOf("mp_psd:") + 7;
							if (temp_idx <= 6
									|| temp_idx > temp_out.length()) {
								// A bad chunk drops the rest of this round; the count is reset
								// once the last chunk parsed, so a round is posted only when
								// every chunk parsed.
								status++;
								break;
							}
							output += temp_out.substring(temp_idx,	temp_out.length()) + " ";
							if (i == outList.size() - 1)
								status = 0;
						}
	
						// A count of 1 or 2 posts nothing and retries after the sleep. At 3 the
						// failure is posted and mRun is cleared.
						if (status == 0) {
							Message m = mHdlr.obtainMessage();
							Bundle b = new Bundle();
							b.putString("mp_query_result", output);
							m.setData(b);
							mHdlr.sendMessage(m);
						} else if (status>=3) {
							Message m = mHdlr.obtainMessage();
							Bundle b = new Bundle();
							b.putString("mp_query_failed", "failed");
							m.setData(b);
							mHdlr.sendMessage(m);
							
							mRun = false;
						}

						// An interrupt during the sleep goes to the catch, and the loop then goes
						// on to its mRun check.
						Thread.sleep(500);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} while (mRun);
			}
		}
	}
}
