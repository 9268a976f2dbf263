/*
 * The host of the app here, in place of Android's activity manager under Robolectric: it starts a
 * fresh process (the app's static state cleared, a device with Google's services package), runs
 * AsyncTasks as they are executed, starts the screens that a screen asks for, and hands a
 * finished screen's result back to the one that asked for it. Used by AppStart and the tests.
 */
package ch.aldeto.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class Host {
	/**
	 * caller and request_code say where a result goes back; stopped keeps a screen from being
	 * paused or stopped twice.
	 */
	private static class Screen {
		ActivityController<? extends Activity> controller;
		Screen caller;
		int request_code;
		boolean stopped;
	}

	private final List<Screen> stack = new ArrayList<Screen>();

	/**
	 * Statics outlive a single test in this JVM, so each Host resets them as a fresh process
	 * would.
	 */
	public Host() throws Exception {
		setStatic(HeartbeatActivity.class, "start_counter", 0);
		setStatic(HeartbeatActivity.class, "heartbeat_ok", false);
		setStatic(ActBase.class, "WRONG_CREDENTIALS", false);
		// A task's background work runs at once on the thread that calls execute; what it posts to
		// the main looper runs when settle idles it.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The push registration looks for this package, so without it no register request goes
		// out.
		PackageInfo gsf = new PackageInfo();
		gsf.packageName = "com.google.android.gsf";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gsf);
	}

	private static void setStatic(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Starts the screen of this intent on top, as a launcher or a notification would. */
	public Activity launch(Intent intent) throws Exception {
		// Request code -1 means no result is handed back; settle delivers results only for codes
		// of 0 and above.
		push(intent, null, -1);
		settle();
		return top();
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
	}

	/** Lets time pass on the main thread, then follows what the screens did. */
	public void idleFor(long ms) throws Exception {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		settle();
	}

	public void back() throws Exception {
		top().onBackPressed();
		settle();
	}

	public void click(int id) throws Exception {
		top().findViewById(id).performClick();
		settle();
	}

	/** The app goes to the background for a while, then its top screen comes back. */
	public void background(long ms) throws Exception {
		ActivityController<? extends Activity> c = stack.get(stack.size() - 1).controller;
		c.pause().stop();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		c.restart().resume();
		settle();
	}

	private void push(Intent intent, Screen caller, int request_code) throws Exception {
		@SuppressWarnings("unchecked")
		Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		Screen s = new Screen();
		s.caller = caller;
		s.request_code = request_code;
		stack.add(s);
		s.controller = Robolectric.buildActivity(c, copy(intent)).setup();
	}

	/** Intents cross between screens as parcels, so a screen never shares the objects of another. */
	private static Intent copy(Intent intent) {
		Parcel p = Parcel.obtain();
		try {
			intent.writeToParcel(p, 0);
			p.setDataPosition(0);
			return Intent.CREATOR.createFromParcel(p);
		} finally {
			p.recycle();
		}
	}

	/** Runs the main thread until no screen is started or finished any more. */
	public void settle() throws Exception {
		// 100 rounds bound the loop, so screens that keep starting or finishing each other fail
		// with an exception instead of hanging.
		for (int round = 0; round < 100; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			// Only the top screen's started activities are followed, one per round.
			ShadowActivity.IntentForResult started = stack.isEmpty() ? null : shadowOf(top()).getNextStartedActivityForResult();
			if (started != null) {
				Screen caller = stack.get(stack.size() - 1);
				// As on a device, the caller is paused before the new screen is created and
				// stopped only after it is up.
				if (!caller.stopped) {
					caller.controller.pause();
				}
				push(started.intent, caller, started.requestCode);
				if (!caller.stopped) {
					caller.controller.stop();
					caller.stopped = true;
				}
				continue;
			}
			Screen done = null;
			// The last finishing screen in the stack is taken, so a chain of finishing screens
			// unwinds from the top.
			for (Screen s : stack) {
				if (s.controller.get().isFinishing()) {
					done = s;
				}
			}
			if (done == null) {
				return;
			}
			boolean was_top = done == stack.get(stack.size() - 1);
			stack.remove(done);
			if (!done.stopped) {
				done.controller.pause().stop();
			}
			done.controller.destroy();
			// No result goes to a caller that has already left the stack.
			if (done.caller != null && done.request_code >= 0 && stack.contains(done.caller)) {
				ShadowActivity result = shadowOf(done.controller.get());
				// The result intent is copied like any other intent; a screen that set none hands
				// back null data.
				Intent data = result.getResultIntent() == null ? null : copy(result.getResultIntent());
				shadowOf(done.caller.controller.get()).callOnActivityResult(done.request_code, result.getResultCode(), data);
			}
			Screen below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
			// Only the screen that comes to the top is restarted; one that is finishing itself is
			// removed in a later round instead.
			if (was_top && below != null && below.stopped && !below.controller.get().isFinishing()) {
				below.controller.restart().resume();
				below.stopped = false;
			}
		}
		throw new IllegalStateException("The screens do not settle");
	}

	/** The screen's list: its tests or a test's results, null on a screen with neither. */
	public static ListView list(Activity a) {
		// lst_tests wins when a screen has both lists.
		ListView list = (ListView) a.findViewById(R.id.lst_tests);
		return list != null ? list : (ListView) a.findViewById(R.id.lst_results);
	}

	/** The screen's name and the texts of each row of its list. */
	public static String describe(Activity a) {
		StringBuilder sb = new StringBuilder(a.getClass().getSimpleName());
		ListView list = list(a);
		ListAdapter adapter = list == null ? null : list.getAdapter();
		// Each row is built fresh with no view to reuse, so nothing of an earlier row is carried
		// over.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			sb.append("\n  ").append(texts(adapter.getView(i, null, list)));
		}
		return sb.toString();
	}

	public static String texts(View v) {
		if (v instanceof TextView) {
			// Hidden texts give "" and empty parts are skipped, so "1", a hidden text and
			// "Kettlor" give "1 | Kettlor" with no doubled separator.
			return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText().toString() : "";
		}
		StringBuilder sb = new StringBuilder();
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				String t = texts(((ViewGroup) v).getChildAt(i));
				if (t.length() > 0) {
					sb.append(sb.length() > 0 ? " | " : "").append(t);
				}
			}
		}
		return sb.toString();
	}
}
