/*
 * Drives the panda app under Robolectric as a phone would. setUp clears a static speaker helper
 * and installs a microphone whose loudness micLevel sets. It then builds MainActivity through its
 * lifecycle and pulls out the Engine and its PaintView by reflection. Most tests step frames by
 * calling animate_2 themselves, so frame counts are exact. Sounds are checked on the shadowed
 * SoundPool, recording by whether the engine holds a recorder, and hear fires the recorder's
 * periodic notification by hand, one buffer per call.
 */
package net.jallatix.panda.all;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;
import static org.robolectric.util.ReflectionHelpers.getStaticField;
import static org.robolectric.util.ReflectionHelpers.setField;
import static org.robolectric.util.ReflectionHelpers.setStaticField;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.SoundPool;
import android.os.Looper;
import android.os.PowerManager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.adwhirl.AdWhirlLayout;

import com.dorrovik.bee.lib.CBAudioRecorder;
import com.dorrovik.bee.lib.CBPlayback;
import com.dorrovik.bee.lib.SoundMan;
import com.dorrovik.bee.lib.SpeakerHelper;

import java.lang.reflect.Method;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import net.jallatix.panda.all.g2d.Animation;
import net.jallatix.panda.all.g2d.PaintView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSoundPool;

/** Starts MainActivity as the phone does and drives the panda's frames as ViewThread does. */
@RunWith(RobolectricTestRunner.class)
public class PandaTest {
	// Engine's states
	static final int STATIC = 1, START = 4, TALK = 6, IDLE = 10, SLEEPING = 20, BONEHIT = 30, BONEDOWN = 31,
			LISTEN = 50, ACTION = 100;

	ActivityController<MainActivity> controller;
	MainActivity activity;
	Engine engine;
	PaintView view;

	@Before
	public void setUp() {
		// Cleared so this test's activity does not reuse a speaker helper left by an earlier test.
		setStaticField(SpeakerHelper.class, "mThis", null);
		// The amplitude is read from micLevel at each read, so a test changes what the next buffer
		// holds by setting micLevel; at level 0 every sample is 0.
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				for (int i = 0; i < size; i++)
					data[offset + i] = (short) (micLevel * Math.sin(i * 0.06));
				return size;
			}
		});
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		engine = getField(activity, "mEngine");
		view = engine.getPView(activity);
	}

	/** The microphone's level: a tone of this amplitude, read at each of the device's notifications. */
	volatile int micLevel = 0;

	/** The device notifies the listener registered on the recorder's AudioRecord once per buffer. */
	void hear(int level, int buffers) {
		micLevel = level;
		// The engine's recorder, its AudioRecord and the listener registered on it are private, so
		// reflection reaches them.
		CBAudioRecorder recorder = getField(engine, "mAR");
		AudioRecord record = getField(recorder, "aRecorder");
		AudioRecord.OnRecordPositionUpdateListener device = getField(record, "mPositionListener");
		// Each call stands for one buffer the device has filled, read at the current micLevel.
		for (int i = 0; i < buffers; i++)
			device.onPeriodicNotification(record);
	}

	@After
	public void tearDown() {
		ShadowAudioRecord.clearSource();
	}

	/** Lets the start-up animation run to its end: the panda stands idle, recording. */
	void started() {
		// The start animation still runs after 39 frames, as startGreetsThenStandsIdleRecording
		// shows, and the 40th frame leaves it for IDLE.
		frames(40);
		assertEquals(IDLE, view.getState());
		assertTrue(recording());
	}

	void frames(int n) {
		for (int i = 0; i < n; i++)
			view.animate_2();
	}

	boolean recording() {
		return getField(engine, "mAR") != null;
	}

	/** True when the raw sound has played audibly (SoundMan.stop plays sitdown silently). */
	boolean played(int raw) {
		synchronized (view) {
			ShadowSoundPool pool = shadowOf((SoundPool) getField(SoundMan.getMan(), "mSP"));
			// A sound counts only if one of its playbacks has a left volume above zero, so a
			// silent play alone gives false.
			return pool.getResourcePlaybacks(raw).stream().anyMatch(p -> p.leftVolume > 0);
		}
	}

	/** Advances to just before the key frame, where the sound is still silent, then through it. */
	void assertSoundAt(int frame, int raw) {
		int done = getField(view, "mCurrentFrame");
		// mCurrentFrame is the frame already reached, so the argument is an index within the
		// current animation: with 0 done and frame 7, seven frames pass silent and the eighth
		// plays the sound; a frame already passed advances nothing before the check.
		frames(frame - done);
		assertFalse(played(raw));
		frames(1);
		assertTrue(played(raw));
	}

	/** A touch at a point of EventMapper's 240x360 reference layout; returns whether it was taken. */
	boolean touch(int action, float x, float y) {
		android.view.Display d = activity.getWindowManager().getDefaultDisplay();
		// Scales from the 240x360 layout to the display: on 480x800, (120, 140) lands at (240,
		// 311.1).
		return view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x * d.getWidth() / 240f, y * d.getHeight() / 360f, 0));
	}

	void click(int id) {
		activity.findViewById(id).performClick();
	}

	/** Runs the main looper until the condition holds, as the phone does while background work ends. */
	void idleUntil(java.util.function.BooleanSupplier condition) {
		// Bounded to ten seconds; the final assertion fails the test if the condition never held.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			try { Thread.sleep(10); } catch (InterruptedException e) { }
		}
		assertTrue(condition.getAsBoolean());
	}

	@Test
	public void startGreetsThenStandsIdleRecording() {
		assertEquals(START, view.getState());
		assertFalse(recording());
		// The greeting sounds on the eighth frame; 31 more keep START, 39 in all.
		assertSoundAt(7, R.raw.gxfc);
		frames(31);
		assertEquals(START, view.getState());
		started();
	}

	@Test
	@Config(qualifiers = "hdpi")
	public void adBannerLandsInAdsView() {
		LinearLayout ads = activity.findViewById(R.id.AdsView);
		assertEquals(1, ads.getChildCount());
		assertTrue(ads.getChildAt(0) instanceof AdWhirlLayout);
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, ads.getChildAt(0).getLayoutParams().width);
		assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, ads.getChildAt(0).getLayoutParams().height);
	}

	@Test
	public void viewThreadDrawsAndAdvancesEveryFrameOpens() throws Exception {
		// The holder is ShadowScreen's Screen, which hands out a canvas and counts posted frames;
		// calling its callbacks as the phone would lets ViewThread draw.
		ShadowScreen.Screen holder = (ShadowScreen.Screen) view.getHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, 0, 240, 360);
		}
		idleUntil(() -> holder.posted >= 5 && played(R.raw.gxfc));
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceDestroyed(holder);
		assertEquals(START, view.getState());
		// Frames advanced on the drawing thread here, not through frames(), so at least five have
		// passed.
		assertTrue((int) getField(view, "mCurrentFrame") >= 5);

		// The surface comes back, goes and comes back at once: drawing goes on.
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
			callback.surfaceDestroyed(holder);
			callback.surfaceCreated(holder);
		}
		// Three more posts after the quick destroy and re-create show that drawing resumed.
		int drawn = holder.posted;
		idleUntil(() -> holder.posted >= drawn + 3);
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceDestroyed(holder);

		// Calls each public static get_ factory of Animation, passing the activity when it takes a
		// parameter, and opens every frame's image from the assets; a missing file throws and
		// fails the test.
		for (Method factory : Animation.class.getMethods()) {
			if (!factory.getName().startsWith("get_")) continue;
			Animation a = (Animation) factory.invoke(null, factory.getParameterCount() == 0 ? new Object[0] : new Object[] { activity });
			for (int f = 0; f < a.getTotalFrames(); f++)
				activity.getAssets().open(a.getImagePath(f)).close();
		}
	}

	@Test
	public void eatPlaysItsSoundsThenIdlesRecording() {
		started();
		click(R.id.btnEat);
		assertEquals(ACTION, view.getState());
		assertFalse(recording());
		// The frame arguments are indices within the eat animation; after the hiccup, at 77
		// frames, 12 more keep ACTION and the next returns to IDLE with recording back on.
		assertSoundAt(23, R.raw.bamboo);
		assertSoundAt(42, R.raw.chow);
		assertSoundAt(76, R.raw.hiccup);
		frames(12);
		assertEquals(ACTION, view.getState());
		frames(1);
		assertEquals(IDLE, view.getState());
		assertTrue(recording());
	}

	@Test
	public void sleepSitsSnoozesUntilTouched() {
		started();
		click(R.id.btnSleep);
		// Sitdown plays at frame 9, 15 frames later the panda sleeps, and snooze plays on the
		// second frame of sleeping.
		assertSoundAt(9, R.raw.sitdown);
		frames(15);
		assertEquals(SLEEPING, view.getState());
		assertSoundAt(1, R.raw.snooze);
		frames(40);
		assertEquals(SLEEPING, view.getState());
		// A touch at (5, 5), which an idle panda ignores, wakes a sleeping one.
		assertTrue(touch(MotionEvent.ACTION_DOWN, 5, 5));
		assertEquals(ACTION, view.getState());
		frames(47);
		assertEquals(IDLE, view.getState());
		assertTrue(recording());
	}

	@Test
	public void boneHitsLiesOnOneFrameUntilAButtonGetsItUp() {
		started();
		click(R.id.btnBone);
		assertEquals(BONEHIT, view.getState());
		// Bone sounds come at frames 0, 20, 32 and 76, then 28 more frames end the hit.
		assertSoundAt(0, R.raw.bone1);
		assertSoundAt(20, R.raw.bone2);
		assertSoundAt(32, R.raw.bone3);
		assertSoundAt(76, R.raw.crow);
		frames(28);
		assertEquals(BONEDOWN, view.getState());
		// While down, the frame stays fixed on one image however many frames pass.
		frames(50);
		assertEquals(BONEDOWN, view.getState());
		Animation lying = getField(view, "mAnimation");
		assertEquals("bone/yun10104.png", lying.getImagePath((int) getField(view, "mCurrentFrame")));
		// The dance button gets the panda up with bone5, not the dance sound, and 23 frames later
		// it is idle.
		click(R.id.btnDance);
		assertEquals(ACTION, view.getState());
		assertSoundAt(23, R.raw.bone5);
		assertFalse(played(R.raw.dance));
		frames(23);
		assertEquals(IDLE, view.getState());
	}

	@Test
	public void touchesOnTheFaceAndFeetPlayTheirAnimation() {
		started();
		// Away from the face, or with a move or an up rather than a down, the touch is not taken
		// and nothing changes.
		assertFalse(touch(MotionEvent.ACTION_DOWN, 5, 5));
		assertFalse(touch(MotionEvent.ACTION_MOVE, 120, 140));
		assertFalse(touch(MotionEvent.ACTION_UP, 120, 140));
		assertEquals(IDLE, view.getState());
		assertTrue(recording());

		assertTrue(touch(MotionEvent.ACTION_DOWN, 120, 140));
		assertEquals(ACTION, view.getState());
		assertFalse(recording());
		assertSoundAt(4, R.raw.touchface);
		frames(28);
		assertEquals(IDLE, view.getState());

		assertTrue(touch(MotionEvent.ACTION_DOWN, 78, 317));
		assertSoundAt(1, R.raw.rfoot);
		assertTrue(touch(MotionEvent.ACTION_DOWN, 160, 318));
		assertSoundAt(1, R.raw.lfoot);
	}

	@Test
	public void idleSnoozesAtTheFortiethCycle() {
		started();
		// Every nextInt returns its bound minus one, which fixes the engine's random choices.
		setField(engine, "mRand", new Random() {
			@Override
			public int nextInt(int bound) {
				return bound - 1;
			}
		});
		// At 37 frames to a cycle, after 39 cycles (1443 frames) the panda is still idle and
		// silent; the 40th cycle ends in STATIC and snooze plays two frames later.
		frames(37 * 39);
		assertEquals(IDLE, view.getState());
		assertFalse(played(R.raw.snooze));
		frames(37);
		assertEquals(STATIC, view.getState());
		frames(2);
		assertTrue(played(R.raw.snooze));
	}

	@Test
	public void talkBackPlaysWhatWasHeardThenRecordsAgain() {
		started();
		AtomicInteger spoken = new AtomicInteger();
		// Counts 16-bit samples written to the speaker: each byte pair ShadowSpeaker passes on is
		// one.
		ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, data, format) -> spoken.addAndGet(data.length / 2);
		ShadowAudioTrack.addAudioDataListener(speaker);
		CBAudioRecorder recorder = getField(engine, "mAR");
		hear(0, 10);
		assertEquals(IDLE, view.getState());
		assertTrue(recorder.mData.isEmpty());

		hear(10000, 3);
		assertEquals(LISTEN, view.getState());
		// Five silent buffers in a row end the listening: four, then a loud one, then four more do
		// not, and a fifth does.
		hear(0, 4);
		assertEquals(LISTEN, view.getState());
		hear(10000, 1); // brief pauses in speech do not add up
		hear(0, 4);
		assertEquals(LISTEN, view.getState());
		hear(0, 1);
		assertEquals(TALK, view.getState());
		assertFalse(recording());
		// Playback runs apart from the test thread; running the main looper until IDLE lets it
		// finish.
		idleUntil(() -> view.getState() == IDLE);
		ShadowAudioTrack.removeAudioDataListener(speaker);
		assertTrue(recording());
		int heard = recorder.mData.stream().mapToInt(d -> d.length).sum();
		assertTrue(heard > 0);
		// Every sample kept was played exactly once: the counts match.
		assertEquals(heard, spoken.get());
	}

	@Test
	public void recorderHearsAgainAfterStopResetPrepareAndStart() {
		started();
		CBAudioRecorder recorder = getField(engine, "mAR");
		hear(10000, 1);
		recorder.stop();
		recorder.reset();
		recorder.prepare();
		recorder.start();
		assertEquals(CBAudioRecorder.State.RECORDING, recorder.getState());
		recorder.mData.clear();
		// After the restart, five silent buffers keep nothing and do not end the listening; a loud
		// buffer and then five silent ones turn the panda to TALK with data kept.
		hear(0, 5);
		assertEquals(LISTEN, view.getState());
		assertTrue(recorder.mData.isEmpty());
		hear(10000, 1);
		hear(0, 5);
		assertEquals(TALK, view.getState());
		assertFalse(recorder.mData.isEmpty());
	}

	@Test
	public void pauseGivesAllBackAndResumeStartsAgain() {
		started();
		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		// While running, a wake lock is held and the speakerphone is on; one loud buffer and five
		// silent ones start a playback.
		assertTrue(lock.isHeld());
		assertTrue(audio.isSpeakerphoneOn());
		hear(10000, 1);
		hear(0, 5);
		assertNotNull(getStaticField(CBPlayback.class, "mPB"));

		controller.pause();
		assertFalse(lock.isHeld());
		assertFalse(recording());
		assertNull(getStaticField(CBPlayback.class, "mPB"));
		assertFalse(audio.isSpeakerphoneOn());
		// Waits and runs pending main-looper tasks to check that nothing queued before the pause
		// turns recording back on.
		try { Thread.sleep(300); } catch (InterruptedException e) { }
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(recording());

		controller.resume();
		// Resume takes a new wake lock rather than the old one and restarts the start animation.
		assertNotSame(lock, ShadowPowerManager.getLatestWakeLock());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertTrue(audio.isSpeakerphoneOn());
		assertEquals(START, view.getState());
	}

	@Test
	public void tipRateOpensTheMarketPageAndLaterNothing() {
		click(R.id.btnTip);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent rate = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals("market://details?id=" + activity.getPackageName(), rate.getDataString());

		click(R.id.btnTip);
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void upgradeSearchesTheMarketForThePro() {
		RoboMenu menu = new RoboMenu(activity);
		assertTrue(activity.onCreateOptionsMenu(menu));
		assertNotNull(menu.findItem(R.id.menu_upgrade));
		assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_upgrade));
		Intent upgrade = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, upgrade.getAction());
		assertEquals("market://search?q=pname:net.jallatix.panda.pro", upgrade.getDataString());
	}
}
