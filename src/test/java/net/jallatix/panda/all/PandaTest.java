package net.jallatix.panda.all;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;
import static org.robolectric.util.ReflectionHelpers.setField;
import static org.robolectric.util.ReflectionHelpers.setStaticField;

import android.media.SoundPool;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.adwhirl.AdWhirlLayout;

import com.dorrovik.bee.lib.SoundMan;
import com.dorrovik.bee.lib.SpeakerHelper;

import net.jallatix.panda.all.g2d.PaintView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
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
		setStaticField(SpeakerHelper.class, "mThis", null);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		engine = getField(activity, "mEngine");
		view = engine.getPView(activity);
	}

	@After
	public void tearDown() {
		ShadowAudioRecord.clearSource();
	}

	/** Lets the start-up animation run to its end: the panda stands idle, recording. */
	void started() {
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
			return pool.getResourcePlaybacks(raw).stream().anyMatch(p -> p.leftVolume > 0);
		}
	}

	/** Advances to just before the key frame, where the sound is still silent, then through it. */
	void assertSoundAt(int frame, int raw) {
		int done = getField(view, "mCurrentFrame");
		frames(frame - done);
		assertFalse(played(raw));
		frames(1);
		assertTrue(played(raw));
	}

	/** A touch at a point of EventMapper's 240x360 reference layout; returns whether it was taken. */
	boolean touch(int action, float x, float y) {
		android.view.Display d = activity.getWindowManager().getDefaultDisplay();
		return view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x * d.getWidth() / 240f, y * d.getHeight() / 360f, 0));
	}

	void click(int id) {
		activity.findViewById(id).performClick();
	}

	/** Runs the main looper until the condition holds, as the phone does while background work ends. */
	void idleUntil(java.util.function.BooleanSupplier condition) {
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
		assertSoundAt(7, R.raw.gxfc);
		frames(31);
		assertEquals(START, view.getState());
		started();
	}

	@Test
	public void adBannerLandsInAdsView() {
		LinearLayout ads = activity.findViewById(R.id.AdsView);
		assertEquals(1, ads.getChildCount());
		assertTrue(ads.getChildAt(0) instanceof AdWhirlLayout);
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, ads.getChildAt(0).getLayoutParams().width);
	}
}
