/*
 * Runs the app with its own drawing thread for ten seconds and only prints, asserting nothing.
 * After the surface callbacks start drawing, the loop polls every 20 ms under the view's monitor.
 * Each poll prints what changed since the last one: the panda's state, recording turning on or
 * off, and new audible playbacks of each raw sound. names supplies the printed names by
 * reflection.
 */
package net.jallatix.panda.all;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.media.SoundPool;
import android.view.SurfaceHolder;

import com.dorrovik.bee.lib.SoundMan;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import net.jallatix.panda.all.g2d.PaintView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSoundPool;

/**
 * The start (README): launches MainActivity on Robolectric as the phone does, gives the panda view
 * its surface, lets the app run about ten seconds and prints each change of the panda's state and
 * each sound played. Left out of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void run() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Engine engine = getField(activity, "mEngine");
		PaintView view = engine.getPView(activity);
		System.out.println("Panda started: " + activity.getString(R.string.app_name));

		SurfaceHolder holder = view.getHolder();
		for (SurfaceHolder.Callback callback : ((ShadowScreen.Screen) holder).getCallbacks()) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, 0, 240, 360);
		}

		// Engine's STATE_ constants name the states; an empty prefix takes every int of R.raw.
		Map<Integer, String> states = names(Engine.class, "STATE_"), sounds = names(R.raw.class, "");
		Map<Integer, Integer> heard = new HashMap<>();
		ShadowSoundPool pool = shadowOf((SoundPool) getField(SoundMan.getMan(), "mSP"));
		// Starts at 0, so the first poll prints the panda's state unless that state is 0.
		int state = 0;
		boolean recording = false;
		long start = System.currentTimeMillis();
		while (System.currentTimeMillis() - start < 10000) {
			String time = String.format("%5.1f s  ", (System.currentTimeMillis() - start) / 1000.0);
			synchronized (view) {
				if (view.getState() != state) {
					state = view.getState();
					System.out.println(time + "panda: " + states.get(state) + ", frame " + getField(view, "mCurrentFrame"));
				}
				if ((getField(engine, "mAR") != null) != recording) {
					recording = !recording;
					System.out.println(time + "recording: " + (recording ? "on" : "off"));
				}
				for (Map.Entry<Integer, String> sound : sounds.entrySet()) {
					// Audible playbacks so far; a rise since the last poll prints the sound once,
					// however many plays it covers.
					int count = (int) pool.getResourcePlaybacks(sound.getKey()).stream().filter(p -> p.leftVolume > 0).count();
					if (count > heard.getOrDefault(sound.getKey(), 0))
						System.out.println(time + "sound: " + sound.getValue());
					heard.put(sound.getKey(), count);
				}
			}
			Thread.sleep(20);
		}
		for (SurfaceHolder.Callback callback : ((ShadowScreen.Screen) holder).getCallbacks())
			callback.surfaceDestroyed(holder);
		System.out.println("Frames drawn: " + ((ShadowScreen.Screen) holder).posted);
	}

	private static Map<Integer, String> names(Class<?> type, String prefix) throws IllegalAccessException {
		Map<Integer, String> names = new HashMap<>();
		for (Field field : type.getDeclaredFields()) {
			// getInt(null) reads a static field, so matched fields must be static; when two share
			// a value, the one met later in getDeclaredFields order keeps the name.
			if (field.getType() == int.class && field.getName().startsWith(prefix)) {
				field.setAccessible(true);
				names.put(field.getInt(null), field.getName());
			}
		}
		return names;
	}
}
