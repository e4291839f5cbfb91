/*
 * Runs a drone flight-and-video screen. Video frames from the DroneSdk singleton are drawn into a
 * ThreeDView. Rudder touches, device tilt and three trim seek bars become channel and trim values
 * on a PacketBuilder, and while control is on a 50 ms timer sends the built packet to the SDK.
 * Button clicks go through one onClick switch, which flips mode flags and calls helpers that bring
 * the views and channel array in line with them. The lifecycle fixes the order: onCreate builds
 * state, then views, then the SDK; onResume connects and restarts streaming; onPause stops
 * recording, gyroscope and streaming; onStop saves the fixed-height flag.
 */
package alranix.ufo;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import com.brookstone.hdwifidrone.R;

import alranix.ufo.sdk.DroneSdk;
import ufo.module.control.DefaultPacketBuilder;
import ufo.module.control.PacketBuilder;
import ufo.module.sensor.TiltController;
import ufo.module.sensor.ViewUtil;
import ufo.module.view.CFHSeekBar;
import ufo.module.view.CFRudderGD;
import ufo.module.view.CFVSeekBar;
import ufo.module.view.RudderView;
import ufo.module.view.ThreeDView;
import ufo.module.view.TimeFormat;

public class VideoActivity extends AppCompatActivity implements View.OnClickListener, DroneSdk.DroneSdkListener, TiltController.TiltListener, RudderView.RudderCallback
{
    /**
     * Shows the background bitmap set in bindViews and then each video frame passed to onFrame.
     */
    ThreeDView glView;
    ImageView recordButton, speedButton, gyroButton, fixedButton, lockButton, ctrlButton, downButton;
    TextView recordTimeText;

    DroneSdk droneSdk;
    /**
     * Seconds shown while recording; toggleRecording resets it to 0 and recordTimerTask increments
     * it before each display.
     */
    int recordSeconds;
    /**
     * Static, so it outlives one activity instance; onFrame may set it to 1, and onResume and
     * onSnapshotResult pass it to the SDK.
     */
    static int snapshotMode;

    RudderView leftRudder, rightRudder;
    CFHSeekBar leftSeekBar, rightSeekBar;
    CFVSeekBar portraitSeekBar;
    /**
     * Last accepted progress of each seek bar, used by onProgressChanged to limit jumps; all start
     * at 10.
     */
    int leftSeekValue, rightSeekValue, portraitSeekValue;

    boolean fixedHeight;
    boolean locked;
    boolean gyroEnabled;
    /**
     * Gates startStreaming, every timer tick and tilt input.
     */
    boolean controlEnabled;

    /**
     * Holds channels, trims and speedLevel; the UI thread writes it and the Timer thread builds
     * packets from it.
     */
    PacketBuilder control;
    /**
     * Non-null only while streaming; startTimer and stopTimer treat null as not running.
     */
    Timer telemetryTimer;

    /**
     * Created on first use in applyGyroscope.
     */
    TiltController gyro;

    /**
     * Start of the current one-second frame-counting window in onFrame.
     */
    long lastFrameTime = 0;
    int frameCount = 0;

    /**
     * Writes asynchronously with apply; isFixedHeight reads the same key from the same
     * preferences.
     */
    public static void saveFixedHeight(Context context, boolean on)
    {
        openConfig(context).edit().putBoolean("FIXED_HEIGHT", on).apply();
    }

    /**
     * Presses the channel at once; after time ms the runnable on handler restores the image,
     * re-enables the view and releases the channel.
     */
    private void flashImage(final ImageView v, final int imageResId, int time, final int channel)
    {
        control.pressButton(channel);
        handler.postDelayed(new Runnable() {

            @Override
            public void run()
            {
                if(v != null) {
                    v.setImageResource(imageResId);
                    v.setEnabled(true);
                }
                control.releaseButton(channel);
            }
        }, time);
    }

    public static boolean isFixedHeight(Context context)
    {
        return openConfig(context).getBoolean("FIXED_HEIGHT", false);
    }

    /**
     * Maps trim progress to a trim value: 10 gives 64, matching the initial trims in initState; 0
     * gives 44 and 20 gives 84.
     */
    private int toChannel(int value)
    {
        return 44 + value*2;
    }
    private static SharedPreferences openConfig(Context context)
    {
        return context.getSharedPreferences("CONFIG", Context.MODE_PRIVATE);
    }

    /**
     * Multiplication runs before division, so integer math keeps precision: at speed level 1 with
     * width 100, x 50 gives 128 + 3000/100 = 158 on channel 1 and y 50 gives 98 on channel 2.
     */
    private void updateRudderAxes(int x, int y, int width)
    {
        control.channels[1] = (128 + speedScale() * x/width);
        control.channels[2] = (128 - speedScale() * y/width);

        control.updateChannel(1);
        control.updateChannel(2);
    }

    private int speedScale()
    {
        // Speed level 1 gives 60, 2 gives 80, and any other value gives the full 128 swing around
        // the centre of 128.
        return control.speedLevel == 1 ? 60 : control.speedLevel == 2 ? 80 : 128;
    }

    /**
     * Lock appears only in free mode and down only in fixed mode; the fixed button is disabled
     * while controls are shown, so fixed mode can only change with control off.
     */
    private void setControlsVisible(boolean show)
    {
        int ctrl = show ? View.VISIBLE : View.GONE;
        lockButton.setVisibility(show && !fixedHeight ? View.VISIBLE : View.GONE);
        downButton.setVisibility(show && fixedHeight ? View.VISIBLE : View.GONE);
        fixedButton.setEnabled(!show);
        ctrlButton.setImageResource(show ? R.drawable.btn_on : R.drawable.btn_off);
        leftRudder.setVisibility(ctrl);
        rightRudder.setVisibility(ctrl);
        leftSeekBar.setVisibility(ctrl);
        rightSeekBar.setVisibility(ctrl);
        portraitSeekBar.setVisibility(ctrl);
        if(show) {
            if(fixedHeight) {
                // In fixed mode channel 3 is zeroed before the left rudder enters fixed mode.
                control.channels[3] = 0;
                leftRudder.enterFixedMode();
            }
            else {
                if(locked) leftRudder.lock();
                else leftRudder.unlock();
            }
        }
    }
    /**
     * Leaves gyroEnabled untouched; callers clear it when needed.
     */
    private void stopGyroscope()
    {
        gyro.stop();
        ViewUtil.setButtonImage(gyroButton, R.drawable.btn_gyroscope);
        rightRudder.setRudderType(RudderView.RudderType.RIGHT_RUDDER);
    }

    /**
     * If already recording, stops; otherwise, only when the SDK allows it, resets the counter and
     * starts the one-second display at once.
     */
    private void toggleRecording()
    {
        if(droneSdk.isRecording()) {
            stopRecording();
        }
        else if(droneSdk.canRecord()) {
            recordSeconds = 0;
            recordButton.setImageResource(R.drawable.btn_record_sel);
            handler.postDelayed(recordTimerTask, 0);
        }
    }

    /**
     * Also called from onPause whatever the recording state.
     */
    private void stopRecording()
    {
        droneSdk.stopRecord();
        recordButton.setImageResource(R.drawable.btn_record);
        handler.removeCallbacks(recordTimerTask);
        recordTimeText.setText("");
    }

    private void switchSpeedType() {
        // The speed click has already incremented speedLevel; any value other than 2 or 3 resets
        // to 1, so clicks cycle 1, 2, 3, 1.
        if(control.speedLevel == 2) {
            ViewUtil.setButtonImage(speedButton, R.drawable.speed_middle);
        }
        else if(control.speedLevel == 3) {
            ViewUtil.setButtonImage(speedButton, R.drawable.speed_max);
        }
        else {
            control.speedLevel = 1;
            ViewUtil.setButtonImage(speedButton, R.drawable.speed_min);
        }
    }

    /**
     * Switches the right rudder to the gravity type so onRudderMoved ignores its touches and tilt
     * alone drives channels 1 and 2.
     */
    private void applyGyroscope() {
        if(gyroEnabled) {
            if(gyro == null) gyro = new TiltController(this, this);
            gyro.start(SensorManager.SENSOR_DELAY_GAME);
            ViewUtil.setButtonImage(gyroButton, R.drawable.btn_gyroscope_sel);
            rightRudder.setRudderType(RudderView.RudderType.RIGHT_RUDDER_GRAVITY);
        }
        else stopGyroscope();
    }

    private void applyFixedMode() {
        if(fixedHeight) {
            // Same value bindViews sets when fixed mode is restored from preferences.
            control.channels[0] = 15;
            leftRudder.enterFixedMode();
        }
        else {
            control.channels[0] = 0;
            leftRudder.exitFixedMode();
        }
        ViewUtil.setButtonImage(fixedButton, fixedHeight ? R.drawable.btn_fixed_sel : R.drawable.btn_fixed);
    }

    private void startStreaming()
    {
        // Checks controlEnabled so onResume does not start streaming when control is off.
        if(controlEnabled) {
            startTimer();
            droneSdk.startControl();
        }
    }

    private void stopStreaming()
    {
        // Unconditional; with no timer running it only tells the SDK to stop control.
        stopTimer();
        droneSdk.stopControl();
    }

    private void closeSession()
    {
        // Control and recording stop before release, so the SDK is not released while active.
        if (droneSdk.isControlling()) droneSdk.stopControl();
        if (droneSdk.isRecording()) droneSdk.stopRecord();
        droneSdk.release();
        finish();
        System.gc();
    }

    /**
     * Must run before bindViews, which reads fixedHeight and writes control.channels.
     */
    private void initState()
    {
        fixedHeight  = isFixedHeight(this);
        leftSeekValue = portraitSeekValue = rightSeekValue = 10;
        control = new DefaultPacketBuilder();
        control.verticalTrim = control.rightTrim = control.leftTrim = 64;
    }

    private void initSdk()
    {
        droneSdk = DroneSdk.getInstance();
        droneSdk.setUser("sampleuser");
        droneSdk.setDate("20160109");
        droneSdk.setListener(this);
    }

    /**
     * Looks up every view and wires listeners; the rudders draw on top of the video surface.
     */
    private void bindViews()
    {
        glView = (ThreeDView) findViewById(R.id.gl_view);
        glView.setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bg_main));

        leftRudder = (CFRudderGD) findViewById(R.id.rd_left);
        leftRudder.setZOrderOnTop(true);
        leftRudder.setRudderCallback(this);

        rightRudder = (CFRudderGD) findViewById(R.id.rd_right);
        rightRudder.setRudderType(RudderView.RudderType.RIGHT_RUDDER);
        rightRudder.setZOrderOnTop(true);
        rightRudder.setRudderCallback(this);

        leftSeekBar = (CFHSeekBar) findViewById(R.id.sb_landscape_left);
        rightSeekBar = (CFHSeekBar) findViewById(R.id.sb_landscape_right);
        portraitSeekBar = (CFVSeekBar) findViewById(R.id.sb_portrait_right);
        leftSeekBar.setOnSeekBarChangeListener(seekListener);
        rightSeekBar.setOnSeekBarChangeListener(seekListener);
        portraitSeekBar.setOnSeekBarChangeListener(seekListener);

        recordButton = (ImageView) findViewById(R.id.iv_record);
        speedButton = (ImageView) findViewById(R.id.iv_speed);
        gyroButton = (ImageView) findViewById(R.id.iv_gyroscope);
        fixedButton = (ImageView) findViewById(R.id.iv_fixed);
        ctrlButton = (ImageView) findViewById(R.id.iv_ctrl);
        lockButton = (ImageView) findViewById(R.id.iv_lock);
        downButton = (ImageView) findViewById(R.id.iv_down);
        recordTimeText = (TextView) findViewById(R.id.tv_record_time);

        // Repeats the fixed branch of applyFixedMode without touching leftRudder.
        if(fixedHeight) {
            control.channels[0] = 15;
            ViewUtil.setButtonImage(fixedButton, R.drawable.btn_fixed_sel);
        }

        glView.setOnClickListener(this);
        recordButton.setOnClickListener(this);
        speedButton.setOnClickListener(this);
        fixedButton.setOnClickListener(this);
        gyroButton.setOnClickListener(this);
        ctrlButton.setOnClickListener(this);
        lockButton.setOnClickListener(this);
        downButton.setOnClickListener(this);

        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.iv_snapshot).setOnClickListener(this);
        findViewById(R.id.iv_rev).setOnClickListener(this);
    }

    /**
     * Runs on the Timer thread at a fixed rate: 50 ms after start, then every 50 ms. A tick starts
     * SDK control if it is not running and otherwise sends a fresh packet; the null check prevents
     * a second timer.
     */
    private void startTimer() {
        if(telemetryTimer == null) {
            telemetryTimer = new Timer();
            telemetryTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    if(controlEnabled) {
                        if(!droneSdk.isControlling()) droneSdk.startControl();
                        else droneSdk.sendPacket(control.buildPacket());
                    }
                }
            }, 50, 50);
        }
    }
    private void stopTimer() {
        if(telemetryTimer != null) telemetryTimer.cancel();
        telemetryTimer = null;
    }

    /**
     * One listener for all three bars, told apart by identity; the last branch handles the
     * portrait bar.
     */
    SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seek) {

        }

        @Override
        public void onStartTrackingTouch(SeekBar seek) {

        }

        // Created on first use; skipped while playing so repeated centre hits do not overlap.
        private void playSound() {
            if(centerSound == null) centerSound = MediaPlayer.create(VideoActivity.this, R.raw.center);
            if(!centerSound.isPlaying()) {
                ViewUtil.playSound(centerSound);
            }
        }

        @Override
        public void onProgressChanged(SeekBar seek, int value, boolean fromUser) {
            // Jumps of more than 2 are limited to one step per change
            int safeValue = 0;
            if(seek == leftSeekBar) {
                // Calling setProgress fires this listener again with the stepped value: from 10, a
                // jump to 15 becomes 11, which is then accepted and sets leftTrim to 66.
                if(value - leftSeekValue > 2) {
                    seek.setProgress(leftSeekValue + 1);
                }
                else if(value - leftSeekValue < -2) {
                    seek.setProgress(leftSeekValue - 1);
                }
                else {
                    leftSeekValue = seek.getProgress();
                    safeValue = leftSeekValue;
                    control.leftTrim = toChannel(leftSeekValue);
                }
            }
            else if(seek == rightSeekBar) {
                if(value - rightSeekValue > 2) {
                    seek.setProgress(rightSeekValue + 1);
                }
                else if(value - rightSeekValue < -2) {
                    seek.setProgress(rightSeekValue - 1);
                }
                else {
                    rightSeekValue = seek.getProgress();
                    safeValue = rightSeekValue;
                    control.rightTrim = toChannel(rightSeekValue);
                }
            }
            else {
                if(value - portraitSeekValue > 2) {
                    seek.setProgress(portraitSeekValue + 1);
                }
                else if(value - portraitSeekValue < -2) {
                    seek.setProgress(portraitSeekValue - 1);
                }
                else {
                    portraitSeekValue = seek.getProgress();
                    safeValue = portraitSeekValue;
                    control.verticalTrim = toChannel(portraitSeekValue);
                }
            }

            // safeValue stays 0 for a rejected jump, so the centre sound plays only when 10 is
            // accepted.
            if(safeValue == 10) playSound();
        }
    };

    @Override
    public void onTilt(int tiltX, int tiltY, int width) {
        // Tilt is ignored with control off. With it on, tilt moves the drawn right rudder and sets
        // channels 1 and 2 as a touch would.
        if(controlEnabled) {
            rightRudder.setTilt(tiltX, tiltY, width);
            updateRudderAxes(tiltX, tiltY, width);
        }
    }

    private void playShutterSound() {
        // Created on first use and reused for later shots.
        if(shutterSound == null) shutterSound = MediaPlayer.create(this, R.raw.shutter);
        ViewUtil.playSound(shutterSound);
    }

    @Override
    public void onFrame(Bitmap frame, int width, int height) {
        glView.setBitmap(frame);
        // Fewer than 15 frames of 720 height within a second releases the SDK and switches the mode
        if(System.currentTimeMillis() - lastFrameTime > 1000) {
            lastFrameTime = System.currentTimeMillis();
            // Counts frames per window. With 1 to 14 frames at height 720 the SDK is released and
            // the mode set to 1. Otherwise frameCount resets to 1, and the increment below makes
            // it 2.
            if(frameCount < 15 && frameCount > 0 && height == 720) {
                droneSdk.release();
                snapshotMode = 1;
            }
            else frameCount = 1;
        }
        frameCount++;
    }

    @Override
    public void onRudderMoved(RudderView rudderView, int x, int y, int width)
    {
        // Channel 3 always uses the full 128 scale, so y 0 gives 128 and y equal to width gives 0;
        // channel 4 uses speedScale like the right stick.
        if(rudderView.getRudderType() == RudderView.RudderType.LEFT_RUDDER) {
            control.channels[3] = 128 - 128*y/width;
            control.channels[4] = (128 + speedScale() * x/width);

            control.updateChannel(3);
            control.updateChannel(4);
        }
        else if(rudderView.getRudderType() == RudderView.RudderType.RIGHT_RUDDER) {
            updateRudderAxes(x, y, width);
        }
    }

    @Override
    public void onSnapshotResult(boolean succ) {
        if(succ) {
            // On success the stored snapshot mode is reapplied.
            droneSdk.setSnapshotMode(snapshotMode);
        }
        else {
            // A failed link retries the connection after two seconds, and delayedConnect
            // skips it if the activity is no longer resumed.
            handler.postDelayed(delayedConnect, 2000);
        }
    }

    @Override
    public void onClick(View v)
    {
        switch(v.getId()) {

            case R.id.iv_back:
                closeSession();
                break;

            case R.id.iv_ctrl:
                // The flag flips first, so setControlsVisible and the streaming choice both see
                // the new state.
                controlEnabled = !controlEnabled;
                setControlsVisible(controlEnabled);
                if(controlEnabled){
                    startStreaming();
                }
                else {
                    stopStreaming();
                }
                break;

            case R.id.iv_lock:
                locked = !locked;
                ViewUtil.setButtonImage(lockButton, locked ? R.drawable.btn_lock : R.drawable.btn_unlock);
                if(locked) leftRudder.lock();
                else leftRudder.unlock();

                break;

            case R.id.iv_down:
                // The selected image shows while channel 4 is held for 1000 ms; flashImage then
                // restores it and releases the channel.
                downButton.setImageResource(R.drawable.btn_landing_sel);
                flashImage(downButton, R.drawable.btn_landing, 1000, 4);
                break;

            case R.id.iv_rev:
                droneSdk.flip();
                break;

            case R.id.iv_speed:
                // Incremented before switchSpeedType, which wraps it back to 1.
                control.speedLevel++;
                switchSpeedType();
                break;

            case R.id.iv_gyroscope:
                gyroEnabled = !gyroEnabled;
                applyGyroscope();
                break;

            case R.id.iv_fixed:
                fixedHeight = !fixedHeight;
                applyFixedMode();
                break;
            case R.id.iv_snapshot:
                if(droneSdk.canSnapshot()) {
                    playShutterSound();
                }
                break;
            case R.id.iv_record:
                toggleRecording();
                break;
        }
    }

    private MediaPlayer shutterSound;
    private MediaPlayer centerSound;
    /**
     * Static and shared by recordTimerTask, flashImage and delayedConnect; stopRecording removes
     * only recordTimerTask.
     */
    static Handler handler = new Handler();
    /**
     * Increments before display, so the first text, posted with no delay, shows 1 second. It
     * reposts itself each second only while the SDK reports recording.
     */
    private final Runnable recordTimerTask = new Runnable() {

        @Override
        public void run()
        {
            recordTimeText.setText(TimeFormat.format(++recordSeconds));
            if(droneSdk.isRecording()) {
                handler.postDelayed(recordTimerTask, 1000);
            }
        }
    };

    private final Runnable delayedConnect = new Runnable() {

        @Override
        public void run() {
            if(resumed) {
                droneSdk.connect(VideoActivity.this);
            }
        }
    };

    /**
     * Keeps the screen on during flight; initState, bindViews and initSdk must run in this order.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_video);
        initState();
        bindViews();
        initSdk();
    }

    /**
     * False from the start of onPause until the end of onResume; delayedConnect checks it.
     */
    boolean resumed;
    @Override
    protected void onPause()
    {
        super.onPause();
        resumed = false;
        stopRecording();
        droneSdk.pause();
        // The gyroscope is stopped and its flag cleared, so after resume the user must enable it
        // again and onResume's gyro check finds it false.
        if(gyroEnabled) {
            stopGyroscope();
            gyroEnabled = false;
        }
        stopStreaming();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // A ready SDK only needs the snapshot mode reapplied; otherwise it connects again.
        if (droneSdk.isReady()) {
            droneSdk.setSnapshotMode(snapshotMode);
        } else {
            droneSdk.connect(this);
        }
        if (gyroEnabled) gyro.start(SensorManager.SENSOR_DELAY_GAME);
        startStreaming();
        resumed = true;
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Saves the flag here so a toggle made during the session is read back by initState next
        // time.
        saveFixedHeight(this, fixedHeight);
    }

    @Override
    protected void onDestroy()
    {
        // Releases only the players that were created.
        super.onDestroy();
        if(shutterSound != null) shutterSound.release();
        if(centerSound != null) centerSound.release();
    }
}
