/*
 * Streams live frames from a networked camera into a 720x480 bitmap, lets the user take photos or
 * record clips capped by a 30-second countdown, and drives the device's LED, password and battery
 * readout over short-lived TCP connections. onCreate builds the views and listeners, creates the
 * message handler, then verifyAndStartStreaming starts playback on a background thread that hands
 * frames to native code and starts a five-second battery poll. Work done off the UI thread reaches
 * the views through runOnUiThread or through MessageHandler codes. A capture appears as a preview
 * thumbnail: swipe left stores it in storage and the "Scope" table, swipe down discards it. onStop
 * tears streaming down and onRestart brings it back up.
 */
package com.vallalor.tti.tools.inspectionscope;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.vallalor.tti.ProjectActivity;
import com.vallalor.tti.ToolHistoryActivity;
import com.vallalor.tti.ZoomAnimationHelper;
import com.vallalor.tti.callback.LedLevelListener;
import com.vallalor.tti.custom.VallalorLedView;
import com.vallalor.tti.notes.NotesActivity;
import com.vallalor.tti.settings.AppSettings;
import com.vallalor.tti.utils.AppUtilities;
import com.vallalor.tti.utils.ProtocolDecoder;
import com.vallalor.tti.utils.touch.SwipeTouchListener;
import com.obrenia.phoneworks.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class InspectionScopeActivity extends ProjectActivity implements OnClickListener, LedLevelListener {

	private static final String LOG_TAG = "Inspection scope";
	/**
	 * Torch height passed to the LED view when the on/off button switches the LED on; the device
	 * itself is sent level 1 in that case.
	 */
	private static final int TORCH_VALUE = 70;
	private static final String IP_ADDRESS = "192.168.0.1";
	/**
	 * Every LED, password and battery command opens its own connection to this port on the stored
	 * host and closes it after one exchange.
	 */
	private static final int PORT = 8046; /* port for LED and battery checks */
	/* starts and stops of recordings run here one after another, in the order they were tapped */
	private static final ExecutorService RECORDER = Executors.newSingleThreadExecutor();

	/**
	 * Frame buffer shared with native playback. It is null before playback starts and after a
	 * reset, and the shutter does nothing while it is null.
	 */
	private Bitmap mBitmap;
	private Timer timer;
	private TimerTask timerTask;

	private Button mShutter;
	private ImageView mLedOnOff;
	ImageView capturePreview;
	private ImageView resetPwd, mHistory;
	private ImageView mBattery;
	ProgressDialog dialog;

	private VallalorLedView mLedTorch;
	private RadioButton mTypeVideo;
	boolean isVideoRecording;
	private ImageView imageView;
	/**
	 * Path of the clip being recorded, named after the start time in milliseconds inside the app
	 * directory.
	 */
	private String videoPath;
	private long startTime;
	protected OutputStream outputStream;
	CountDownTimer videoRecordingTimer;
	private long stopTime;
	Animation slideDownAnimation;
	private Bitmap capturedBitmap;

	private RadioGroup radioGroup;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_inspectionscope);
		initProjectView();
		initViews();
		registerListeners();
		// Must exist before verifyAndStartStreaming, because the playback thread it starts posts
		// message 10 to this handler.
		handler = new MessageHandler(this);
		verifyAndStartStreaming();
	}

	/**
	 * Runs on the RECORDER thread. stopTime is taken after the native stop returns, so the stored
	 * length covers the whole native call.
	 */
	private void stopVideoRecording() {
		stopRecording();
		stopTime = System.currentTimeMillis();
		// The countdown is made on the UI thread, so it is cancelled there; a stop tapped before it
		// was made finds none of this recording to cancel.
		runOnUiThread(() -> {
			if (videoRecordingTimer != null)
				videoRecordingTimer.cancel();
		});
	}

	private void startVideoRecording() {
		// The clip's name is its start time in milliseconds, so two clips started in the same
		// millisecond would get the same path.
		videoPath = AppUtilities.getAppDir(this).getAbsolutePath() + File.separator + System.currentTimeMillis() + ".mp4";
		startRecording(videoPath);
		startTime = System.currentTimeMillis();
		// Keeps the length at zero until the stop, so a save that happens before the stop records
		// 0.
		stopTime = startTime;
		startRecordTimer();
	}

	/**
	 * Sends a 7-byte frame: four fixed header bytes, then 1 and 0 for this command type, then the
	 * level. If the connection fails, openSocket returns null and nothing is sent.
	 */
	private void sendLedCommand(byte cmdValue) {
		try {
			Socket socket = openSocket();
			if (socket != null && socket.isConnected()) {
				byte[] cmdBytes = new byte[7];
				cmdBytes[0] = 0x53;
				cmdBytes[1] = 0x4D;
				cmdBytes[2] = 0x50;
				cmdBytes[3] = 0x48;
				cmdBytes[4] = 1;
				cmdBytes[5] = 0;
				cmdBytes[6] = cmdValue;
				OutputStream opStream = socket.getOutputStream();
				opStream.write(cmdBytes);
				opStream.flush();
				opStream.close();
				socket.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The frame is the same four header bytes, then 1 and 1, then the UTF-8 bytes of the password,
	 * with no length field. An 8-character ASCII password gives 6 + 8 = 14 bytes; non-ASCII
	 * characters add more than one byte each.
	 */
	private void sendPassword(String password) {
		try {
			Socket socket = openSocket();
			if (socket == null || !socket.isConnected()) {
				return;
			}
			byte[] passwordBytes = password.getBytes(StandardCharsets.UTF_8);
			byte[] cmdBytes = new byte[6 + passwordBytes.length];
			cmdBytes[0] = 0x53;
			cmdBytes[1] = 0x4D;
			cmdBytes[2] = 0x50;
			cmdBytes[3] = 0x48;
			cmdBytes[4] = 1;
			cmdBytes[5] = 1;
			System.arraycopy(passwordBytes, 0, cmdBytes, 6, passwordBytes.length);
			OutputStream outputStream = socket.getOutputStream();
			outputStream.write(cmdBytes);
			outputStream.flush();
			outputStream.close();
			socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs from the dialog's own OK listener, so a password under 8 characters only shows an error
	 * and keeps the dialog open for another try.
	 */
	private void validateAndSetPassword(EditText edittext, AlertDialog alert, View view) {
		String password = edittext.getText().toString();
		if (password.length() < 8) {
			edittext.setError(getString(R.string.enter_minimum_8_charecters));
		} else {
			setPassword(password);
			alert.dismiss();
		}
	}

	private void startVideoCountdown() {
		// A recording already stopped by the shutter gets no countdown.
		if (!isVideoRecording)
			return;
		mShutter.setSelected(true);
		// 30,000 ms with a tick each second. A tick at 29,400 ms shows 29, because the long
		// division drops the fraction before rounding.
		videoRecordingTimer = new CountDownTimer(30000, 1000) {
			public void onTick(long millisUntilFinished) {
				mShutter.setText(Integer.toString(Math.round(millisUntilFinished / 1000)));
			}

			public void onFinish() {
				mShutter.setText("");
				mShutter.setSelected(false);
				// When time runs out, the shutter click goes through the normal stop path in
				// onClick, since isVideoRecording is still true.
				mShutter.performClick();
			}
		}.start();
	}

	private void playStream() {
		playStreaming(mBitmap);
	}

	/**
	 * Runs on the thread started by verifyAndStartStreaming. The bitmap must be allocated before
	 * playStream hands it to native code on a further thread.
	 */
	private void startPlayback() {
		mBitmap = Bitmap.createBitmap(imageWidth, imageHeight,
				Bitmap.Config.ARGB_8888);
		setUrl(RTSP_URL);
		startStreaming();
		getBatteryLevels();

		// Message 10 dismisses the progress dialog; it is sent once the threads are started, not
		// once a frame has arrived.
		handler.sendEmptyMessage(10);
		isPlaying = true;
	}

	private void getBatteryLevels() {
		// Starts a new Timer on each playback start; stopBatteryTimer cancels it and its task on
		// reset and on stop.
		timer = new Timer();
		timerTask = new TimerTask() {

			private void closeSocket(Socket socket) {
				try {
					socket.getOutputStream().flush();
					socket.getOutputStream().close();
					socket.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void run() {
				Socket socket = null;
				InputStream reader = null;
				try {
					socket = openSocket();
					if (socket != null && socket.isConnected()) {
						byte[] cmdBytes = new byte[7];
						cmdBytes[0] = 0x53;
						cmdBytes[1] = 0x4D;
						cmdBytes[2] = 0x50;
						cmdBytes[3] = 0x48;
						cmdBytes[4] = 2;
						cmdBytes[5] = 0;
						cmdBytes[6] = 0;
						OutputStream opStream = socket.getOutputStream();
						opStream.write(cmdBytes);
						/*
						 * Read battery status from the stream
						 */
						byte[] buff = new byte[1024];
						reader = socket.getInputStream();
						while (reader.read(buff) != -1) {
							// The loop only ever reaches index 6 before breaking, so every read
							// posts exactly one update.
							for (int i = 0; i < buff.length; i++) {
								if (i == 6) {
									// The UI thread reads a copy, as the next read reuses the buffer.
									byte[] reply = buff.clone();
									runOnUiThread(() -> updateBattery(reply));
									break;
								}
							}
						}
					}
					closeSocket(socket);
				} catch (Exception e) {
					closeSocket(socket);
					e.printStackTrace();
				} finally {
					if (reader != null) {
						try {
							reader.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}

			// Maps the raw byte at index 6 to a status: 45 to 100 gives 0, 22 to 44 gives 1, 10 to
			// 21 gives 2, anything else gives 4. For example, 30 gives status 1, and that status,
			// not the raw value, is converted to a percentage.
			private void updateBattery(byte[] buff) {
				byte level = buff[6];
				int status = 4;
				if (level <= 100 && level >= 45)
					status = 0;
				else if (level <= 44 && level >= 22)
					status = 1;
				else if (level <= 21 && level >= 10)
					status = 2;
				else
					status = 4;
				float percentage = ProtocolDecoder.levelToPercent(status);
				setBattery(percentage);
			}

		};
		// Runs immediately and then every 5,000 ms, each time on the timer's own thread.
		timer.scheduleAtFixedRate(timerTask, 0, 5000);
	}

	/**
	 * The host comes from the "ipaddress" preference, falling back to the default constant.
	 * Returns null when the connection throws, and as a side effect stores the new socket's output
	 * stream in the outputStream field.
	 */
	private Socket openSocket() {
		Socket socket = null;
		try {
			socket = new Socket(getPreferences(Context.MODE_PRIVATE).getString("ipaddress", IP_ADDRESS), PORT);
			outputStream = socket.getOutputStream();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return socket;
	}

	private void reset() {
		if (isPlaying) {
			// Streaming is only torn down if it is running; it is then started again whatever its
			// earlier state.
			resetAndStopStreaming();
		}
		verifyAndStartStreaming();
	}

	private void resetAndStopStreaming() {
		// Clearing the flag lets back presses and other buttons work again after a teardown. The
		// native recording itself is not stopped here.
		if (mTypeVideo.isChecked() && isVideoRecording)
			isVideoRecording = false;
		stopBatteryTimer();
		// The native stop runs on its own thread so the UI thread does not wait for it.
		new Thread(() -> stopStreaming()).start();
		batteryLoop = false;
		if (batteryThread != null)
			batteryThread.interrupt();
		batteryThread = null;
		// Nulling the frame makes later shutter taps return early until playback allocates a new
		// one.
		mBitmap = null;
		isPlaying = false;
	}

	/**
	 * Converts the percent into pixels and calls to set the battery image
	 */
	private void setBattery(float percentage) {
		// An exact zero shows the red empty icon. Any other value is turned into right padding
		// through getSizeInPixels, which limits how far the white fill reaches.
		if (Float.compare(percentage, 0.0f) == 0) {
			mBattery.setBackgroundResource(R.drawable.battery_empty_red);
			mBattery.setImageResource(android.R.color.transparent);
		} else {
			mBattery.setBackgroundResource(R.drawable.battery_empty);
			mBattery.setImageResource(android.R.color.white);
			mBattery.setPadding(mBattery.getPaddingStart(),
					mBattery.getPaddingTop(), AppUtilities.getSizeInPixels(this, percentage),
					mBattery.getPaddingBottom());
		}
	}

	@SuppressLint("SetTextI18n")
	private void startRecordTimer() {

		// The countdown is a CountDownTimer, so it is created on the UI thread even though
		// recording starts on the RECORDER thread.
		runOnUiThread(() -> startVideoCountdown());

	}

	private void startStreaming() {
		new Thread(() -> playStream(), "playThread").start();
	}

	private void stopBatteryTimer() {
		if (timer != null) {
			timer.cancel();
		}
		if (timerTask != null) {
			timerTask.cancel();
		}
	}

	private void stopRecordTimer() {
		if (isVideoRecording)
			videoRecordingTimer.cancel();
	}

	private void updateUI() {
		// Message 0xFF makes the UI thread put the current frame bitmap into the camera ImageView.
		Message msg = handler.obtainMessage(0xFF);
		handler.sendMessage(msg);
	}

	private void verifyAndStartStreaming() {
		// Without a network connection, only a toast is shown and no dialog or thread is started.
		if (!AppUtilities.isNetworkConnected(this)) {
			showToast(R.string.please_check_network_connection);
			return;
		}
		RTSP_URL = "rtsp://" + getPreferences(Context.MODE_PRIVATE).getString("ipaddress", IP_ADDRESS);
		// Playback starts only when the URL contains the phone's gateway address as text, meaning
		// the stored camera host must match the network's gateway.
		if (RTSP_URL.contains(AppUtilities.getGatewayIp(this))) {
			// The dialog stays up until startPlayback sends message 10.
			dialog = ProgressDialog.show(this, "",
					getString(R.string.please_wait), true);
			new Thread(() -> startPlayback()).start();
		} else {
			showToast(R.string.unable_to_connect_camera);
		}
	}

	void enableRadioGroup(boolean enable) {
		// Disables or enables each child separately, since the enabled state of the group itself
		// does not reach its buttons.
		for (int i = 0; i < radioGroup.getChildCount(); i++) {
			radioGroup.getChildAt(i).setEnabled(enable);
		}
	}

	void initViews() {
		imageView = findViewById(R.id.ip_camera);
		mBattery = findViewById(R.id.battery_level);
		resetPwd = findViewById(R.id.reset_pwd);
		mHistory = findViewById(R.id.history);
		mLedTorch = findViewById(R.id.led_tourch);
		mLedOnOff = findViewById(R.id.led_on_off_button);
		findViewById(R.id.menu).setOnClickListener(this);
		findViewById(R.id.settngs_inspection_scope).setOnClickListener(this);
		findViewById(R.id.notes).setOnClickListener(this);
		mShutter = findViewById(R.id.scope_shutter);
		capturePreview = findViewById(R.id.thumbnail);
		mTypeVideo = findViewById(R.id.inspection_video);
		slideDownAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_down);
		Bitmap bMap = BitmapFactory.decodeResource(getResources(), R.drawable.ledtorch0p);
		// Converting px to dp, truncating, and converting back sizes the torch view from the
		// drawable's dimensions rounded to whole dp.
		int width = (int) AppUtilities.pxToDp(bMap.getWidth(), this);
		width = (int) AppUtilities.dpToPx(width, this);
		int height = (int) AppUtilities.pxToDp(bMap.getHeight(), this);
		height = (int) AppUtilities.dpToPx(height, this);
		mLedTorch.getLayoutParams().width = width;
		mLedTorch.getLayoutParams().height = height;
		// The tag holds the LED state: 1 means off and 0 means on. onClick and ledLevelChange both
		// read and flip it.
		mLedOnOff.setTag(1);
		mLedTorch.setLedOnOff(100f, 0);
	}

	@Override
	public void ledLevelChange(int level) {
		if (level == 0) {
			mLedOnOff.setBackgroundResource(R.drawable.ledpoweroff);
			mLedOnOff.setTag(1);
			mLedTorch.setLedOnOff(mLedTorch.getHeight(), 0);
			setLedLevels((byte) 0);
		} else {
			mLedOnOff.setBackgroundResource(R.drawable.ledpoweron);
			mLedOnOff.setTag(0);
			setLedLevels((byte) level);
		}
	}

	@Override
	public void onBackPressed() {
		if (isVideoRecording) {
			showToast(R.string.record_in_progress);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View v) {
		// While recording, only the LED button and the shutter are handled; every other tap is
		// ignored before it reaches the base class.
		if (v.getId() != R.id.led_on_off_button && isVideoRecording && v.getId() != R.id.scope_shutter)
			return;
		super.onClick(v);
		switch (v.getId()) {
		case R.id.history:
			Bundle bundle = new Bundle();
			bundle.putInt("KEY_HISTORY", 5);
			bundle.putInt("PROJECTNAME", projectId);
			startActivity(ToolHistoryActivity.class, bundle);
			break;
		case R.id.led_on_off_button:
			if (Integer.parseInt(mLedOnOff.getTag().toString()) == 0) {
				mLedOnOff.setBackgroundResource(R.drawable.ledpoweroff);
				mLedOnOff.setTag(1);
				mLedTorch.setLedOnOff(mLedTorch.getHeight(), 1);
				setLedLevels((byte) 0);
			} else {
				mLedOnOff.setBackgroundResource(R.drawable.ledpoweron);
				mLedOnOff.setTag(0);
				mLedTorch.setLedOnOff(TORCH_VALUE, 0);
				setLedLevels((byte) 1);
			}
			break;
		case R.id.menu:
			finish();
			break;
		case R.id.notes:
			Intent intent = new Intent(this, NotesActivity.class);
			intent.putExtra("project_name", projectName);
			intent.putExtra("projectId", projectId);
			startActivity(intent);
			break;
		case R.id.reset_pwd:
			showPasswordResetAlertDialog();
			break;
		case R.id.scope_shutter:
			switch (radioGroup.getCheckedRadioButtonId()) {
			case R.id.inspection_camera:
				if (mBitmap == null)
					return;
				// A mutable copy is kept so the watermark can later be drawn on it, and so later
				// frames do not change the capture.
				capturedBitmap = mBitmap.copy(Bitmap.Config.ARGB_8888, true);
				capturePreview.setImageBitmap(capturedBitmap);
				capturePreview.setVisibility(View.VISIBLE);
				showSwipeLeftToSaveTutorial("SCOPE_TUTORIAL");
				break;
			case R.id.inspection_video:
				if (mBitmap == null)
					return;
				if (isVideoRecording) {
					mShutter.setSelected(false);
					mShutter.setText("");
					// The native recording calls run off the UI thread, in the order of the taps. The
					// preview uses the frame that is current at the moment of the click.
					RECORDER.execute(() -> stopVideoRecording());
					if (videoPath != null) {
						lastVideoPath = videoPath;
						isVideo = true;
						capturePreview.setImageBitmap(mBitmap.copy(Bitmap.Config.ARGB_8888, true));
						capturePreview.setVisibility(View.VISIBLE);
						showSwipeLeftToSaveTutorial("SCOPE_TUTORIAL");
					}
				} else {
					RECORDER.execute(() -> startVideoRecording());
				}
				// Runs before the flag flips. Starting a recording passes false and disables the
				// mode buttons; stopping passes true and enables them again.
				enableRadioGroup(isVideoRecording);
				isVideoRecording = !isVideoRecording;
				break;
			default:
				break;
			}
			break;
		case R.id.settngs_inspection_scope:
			startActivity(InspectionScopeSettingsActivity.class);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Sends level 0 so the LED is switched off when the screen is destroyed.
		setLedLevels((byte) 0);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops an active recording through the shutter's normal path, so the clip is still
		// offered for saving.
		if (isVideoRecording)
			mShutter.performClick();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		verifyAndStartStreaming();
	}

	@Override
	protected void onResume() {
		super.onResume();
		View batteryLayout = findViewById(R.id.settings_battery_layout);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) batteryLayout.getLayoutParams();
		// BASIC mode hides the capture controls and moves the battery to the bottom. Passing 0 to
		// addRule removes that alignment rule, so each branch clears the rule the other one sets.
		if (AppSettings.getModeIS(this) == AppSettings.OperatingMode.BASIC) {
			findViewById(R.id.shutter_layout).setVisibility(View.GONE);
			viewSwitcher.setVisibility(View.GONE);
			findViewById(R.id.notes).setVisibility(View.GONE);
			mHistory.setVisibility(View.GONE);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);

			capturePreview.setEnabled(true);
			capturePreview.setVisibility(View.GONE);
		} else {
			findViewById(R.id.shutter_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.notes).setVisibility(View.VISIBLE);
			mHistory.setVisibility(View.VISIBLE);
			viewSwitcher.setVisibility(AppSettings.isHideProjectNameIS(this) ? View.INVISIBLE : View.VISIBLE);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
		}
		batteryLayout.setLayoutParams(params);
	}

	@Override
	protected void onStop() {
		super.onStop();
		resetAndStopStreaming();
	}

	@SuppressLint("ClickableViewAccessibility")
	void registerListeners() {
		mLedOnOff.setOnClickListener(this);
		resetPwd.setOnClickListener(this);
		mShutter.setOnClickListener(this);
		mHistory.setOnClickListener(this);
		// Looked up here, not in initViews, so registerListeners must run before any shutter tap
		// reads the selected mode.
		radioGroup = findViewById(R.id.scope_camera_video);
		capturePreview.setOnTouchListener(new SwipeTouchListener(this) {
			@Override
			public void onSwipeDown() {
				super.onSwipeDown();
				// For a clip, swiping down also deletes the recorded file; a photo exists only in
				// memory at this point.
				if (isVideo)
					new File(lastVideoPath).delete();
				isVideo = false;
				lastVideoPath = null;
				capturePreview.setEnabled(false);
				capturePreview.startAnimation(slideDownAnimation);
			}

			@Override
			public void onSwipeLeft(View v) {
				super.onSwipeLeft(v);
				capturePreview.setEnabled(false);
				capturePreview.startAnimation(AppUtilities.createMoveAnimation(capturePreview, mHistory, swipeToHistoryListener));
				String path = "";
				// A clip is already on disk, so only its path is stored. A photo is first written
				// as a JPEG and is copied to the gallery only when that setting is on.
				if (isVideo) {
					savePathToDataBase(lastVideoPath);
					isVideo = false;
					lastVideoPath = null;
				} else {
					path = savePictureToStorage(AppUtilities.getAppDir(InspectionScopeActivity.this).getAbsolutePath());
					savePathToDataBase(path);
					if (AppSettings.isSaveToPhotoAlbumIS(InspectionScopeActivity.this)) {
						AppUtilities.saveImageToGallery(InspectionScopeActivity.this, path);
					}
				}
			}
		});
		slideDownAnimation.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Turned back on only after the slide ends, so the preview can't take another
				// swipe while it is animating.
				capturePreview.setEnabled(true);
				capturePreview.setVisibility(View.GONE);
			}
		});
	}

	private final int imageWidth = 720;
	private final int imageHeight = 480;
	private final int mSecs = 0;
	String RTSP_URL = "rtsp://" + IP_ADDRESS;
	boolean isPlaying = false;
	private MessageHandler handler;
	boolean batteryLoop = false;
	Thread batteryThread = null;

	/**
	 * Carries the background threads' results to the UI thread: code 5 resets the stream, 10
	 * dismisses the progress dialog, and 0xFF shows the current frame.
	 */
	private static class MessageHandler extends Handler {
		private final InspectionScopeActivity activity;

		public MessageHandler(InspectionScopeActivity activity) {
			this.activity = activity;
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 5:
				activity.reset();
				break;
			case 10:
				if (activity.dialog != null) {
					activity.dialog.dismiss();
				}
				break;
			case 0xFF:
				activity.imageView.setImageBitmap(activity.mBitmap);
				break;
			}
		}
	}

	private native void setUrl(String url);

	private native void stopStreaming();

	private native void playStreaming(Bitmap bitmap);

	private native int startRecording(String file);

	private native void stopRecording();

	/**
	 * Tell the swipe handlers whether the preview holds a clip and where its file is. Both are set
	 * when a recording stops and cleared after a swipe.
	 */
	boolean isVideo = false;
	String lastVideoPath = "";
	AnimationListener swipeToHistoryListener = new AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {

		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// When the thumbnail reaches the history icon, it is hidden and re-enabled, and the
			// icon is zoomed to show the saved item.
			capturePreview.setEnabled(true);
			capturePreview.setVisibility(View.GONE);
			ZoomAnimationHelper.startZoomAnimation(InspectionScopeActivity.this, mHistory);
		}

	};

	/**
	 * Names the file after the current time in milliseconds and draws the text of textView on the
	 * captured bitmap before saving it as JPEG at quality 100. Returns an empty string if the file
	 * can't be opened.
	 */
	String savePictureToStorage(String appDir) {
		String photoPath = "";
		FileOutputStream fos = null;
		File dir = new File(appDir);
		if (!dir.exists())
			dir.mkdirs();
		File file = new File(dir, System.currentTimeMillis() + ".jpeg");
		try {
			fos = new FileOutputStream(file);
			AppUtilities.drawWatermark(this, capturedBitmap, textView.getText().toString());
			capturedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			photoPath = file.getAbsolutePath();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.flush();
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return photoPath;
	}

	void savePathToDataBase(String capturePath) {
		ContentValues values = new ContentValues();
		values.put("projectId", projectId);
		values.put("path", capturePath);
		long time = 0;
		// For a clip started at 1,000 ms and stopped at 31,000 ms, the stored length is 30,000.
		// Both times are reset to zero below, so a photo saved later stores 0.
		time = stopTime - startTime;
		values.put("length", time);
		values.put("timestamp", System.currentTimeMillis());
		mDBAdapter.insert("Scope", values, null);
		String log = "RecordLength: " + time;
		startTime = 0;
		stopTime = 0;
	}

	void setLedLevels(final byte level) {
		// Socket I/O may not run on Android's main thread, so each command gets its own
		// short-lived thread.
		new Thread(() -> sendLedCommand(level), "LedThread").start();
	}

	void setPassword(final String password) {
		new Thread(() -> sendPassword(password), "LedThread").start();
	}

	public void showPasswordResetAlertDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.reset_password);
		final EditText edittext = new EditText(this);
		builder.setView(edittext);
		builder.setPositiveButton(android.R.string.ok, (dialog, whichButton) -> {

		});
		builder.setNegativeButton(android.R.string.cancel, null);
		final AlertDialog alert = builder.create();
		alert.show();
		// Replaces the OK listener after show() so the dialog no longer closes on its own and can
		// stay open for a password that is too short.
		alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> validateAndSetPassword(edittext, alert, v));
	}

}
