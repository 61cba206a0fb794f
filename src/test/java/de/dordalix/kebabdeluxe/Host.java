/*
 * Drives the game from the test side under Robolectric, where the game's state lives in static
 * fields shared by every run. The constructor first restores those statics and then builds the
 * Activity. start and surface fire the surface callbacks. input turns words into keys, softkey
 * events, taps, size changes, lifecycle calls or dialog answers. settle polls the game thread
 * until its event queue has stayed empty over three frames. texts and savePicture read the stage
 * and the back buffer through reflection on private fields, and stop must end every run so its
 * loop thread does not outlive it.
 */
package de.dordalix.kebabdeluxe;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The host's part of a run under Robolectric: builds the Activity, hands the game its surface,
 * feeds it keys, softkeys and taps, and waits for its loop. Used by Play and by the tests.
 */
final class Host {
	/**
	 * Kept so the pause and resume words can drive the Activity, and so Play can end it.
	 */
	final ActivityController<KebabDeluxe> controller;
	final KebabDeluxe activity;
	/**
	 * The content frame's first child is cast to GameView, so the cast fails if the Activity's
	 * first child is any other view.
	 */
	final GameView view;
	/**
	 * Null until the first surface call, which is the only one that fires surfaceCreated; later
	 * calls just emit a size change.
	 */
	private ShadowSurfaceView.FakeSurfaceHolder holder;

	/** The game's static fields as a new process has them, restored before each start. */
	private static Map<Field, Object> freshStatics;

	Host() {
		// Runs before buildActivity, so the Activity and view are created over statics as a first
		// run left them.
		freshStatics();
		controller = Robolectric.buildActivity(KebabDeluxe.class).setup();
		activity = controller.get();
		view = (GameView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	private static void freshStatics() {
		boolean first = freshStatics == null;
		if (first) {
			freshStatics = new HashMap<>();
		}
		try {
			// The package folder is found through GameView.class's resource URL, which new
			// File(URI) accepts only for a file: URL; anything else ends in the
			// IllegalStateException below.
			File folder = new File(Host.class.getClassLoader().getResource("de/dordalix/kebabdeluxe/GameView.class").toURI()).getParentFile();
			// Every class file in the folder, nested ones included as Outer$Inner, is loaded with
			// initialisation on, so its static initialiser runs here.
			for (String file : folder.list()) {
				Class<?> type = Class.forName("de.dordalix.kebabdeluxe." + file.replace(".class", ""), true, Host.class.getClassLoader());
				for (Field field : type.getDeclaredFields()) {
					int modifiers = field.getModifiers();
					// Final fields cannot be set back and synthetic ones are left alone, so only
					// plain mutable statics are recorded and restored.
					if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && !field.isSynthetic()) {
						field.setAccessible(true);
						// Only the first Host records values; every later one restores them. Field
						// objects from separate lookups match as keys because Field equality
						// compares class, name and type.
						if (first) {
							freshStatics.put(field, field.get(null));
						}
						Object value = freshStatics.get(field);
						// A Vector is restored as a new copy, so what one run adds to or removes
						// from it never reaches the recorded one; any other value, arrays and
						// objects included, is set back as the very reference recorded.
						field.set(null, value instanceof Vector ? new Vector<>((Vector<?>) value) : value);
					}
				}
			}
		} catch (Exception e) {
			// Any failure to find, load or access a class makes the Host unusable, so it stops
			// construction.
			throw new IllegalStateException(e);
		}
	}

	/** Starts the game: the surface is created and sized 320x480, then the loop settles. */
	Host start() {
		// Every run starts at this size; a WxH word resizes later.
		surface(320, 480);
		return settle();
	}

	/** The surface callbacks: created once, then changed to the given size. */
	Host surface(int width, int height) {
		if (holder == null) {
			holder = ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
			for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
				callback.surfaceCreated(holder);
			}
		}
		// Sent on every call, even when the size is unchanged.
		holder.emitSurfaceChanged(0, width, height);
		return settle();
	}

	/**
	 * Input words: up, down, left, right, fire (centre), enter, 7 and 8 (the softkeys), x,y (a
	 * tap), WxH (the surface changes size), pause and resume (the Activity), name=TEXT (typed into
	 * the dialog shown, then Ok). The loop settles after each.
	 */
	Host input(String... words) {
		for (String word : words) {
			switch (word) {
			case "up": key(KeyEvent.KEYCODE_DPAD_UP); break;
			case "down": key(KeyEvent.KEYCODE_DPAD_DOWN); break;
			case "left": key(KeyEvent.KEYCODE_DPAD_LEFT); break;
			case "right": key(KeyEvent.KEYCODE_DPAD_RIGHT); break;
			case "fire": key(KeyEvent.KEYCODE_DPAD_CENTER); break;
			case "enter": key(KeyEvent.KEYCODE_ENTER); break;
			// These bypass the view: the word's number becomes the Event code directly, so "8"
			// queues new Event((short) 8).
			case "7": case "8": GameView.postEvent(new Event(Short.parseShort(word))); break;
			case "pause": controller.pause(); break;
			case "resume": controller.resume(); break;
			default:
				if (word.startsWith("name=")) {
					// Drops the five characters of "name=", so "name=Ann" types Ann.
					name(word.substring(5));
					break;
				}
				// "240x320" matches; "120,258" does not, so it falls to the tap below.
				if (word.matches("\\d+x\\d+")) {
					String[] size = word.split("x");
					surface(Integer.parseInt(size[0]), Integer.parseInt(size[1]));
					break;
				}
				// Any other word is read as x,y; an unknown word such as jump throws
				// NumberFormatException in parseInt.
				String[] xy = word.split(",");
				tap(Integer.parseInt(xy[0]), Integer.parseInt(xy[1]));
			}
			// A size word settles twice, since surface settles on its own too.
			settle();
		}
		return this;
	}

	private void key(int code) {
		// Down then up, delivered on the test thread straight to the view, not through the
		// Activity.
		view.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
		view.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
	}

	/** Types the name into the dialog the game shows, if any, and presses Ok. */
	private static void name(String name) {
		// The latest dialog may be an old, dismissed one, hence the isShowing check; with none
		// showing the word does nothing.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			((EditText) shadowOf(dialog).getView()).setText(name);
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// the dialog hands the click to its listener through the main looper
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private void tap(int x, int y) {
		long now = SystemClock.uptimeMillis();
		// Down and up share one timestamp and spot with no move between, so the view sees a plain
		// tap.
		view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
	}

	/**
	 * Waits until the event queue has stayed empty while the loop began three more frames: a
	 * queued key message sets a flag that the next frame acts on, and what that frame queues is
	 * done by the one after.
	 */
	Host settle() {
		// eventQueue is static, hence the null owner; frameStart and gameThread belong to the
		// view.
		Vector<?> queue = (Vector<?>) get(null, GameView.class, "eventQueue");
		long stamp = (Long) get(view, GameView.class, "frameStart");
		Thread loop = (Thread) get(view, GameView.class, "gameThread");
		// gameThread must already be set, or isAlive throws NullPointerException. The wait ends
		// after at most 4000 polls of 5 ms, or as soon as the loop thread has died.
		for (int frames = 0, wait = 0; frames < 3 && wait < 4000 && loop.isAlive(); wait++) {
			sleep(5);
			long now = (Long) get(view, GameView.class, "frameStart");
			// A non-empty queue resets the count; a new stamp with an empty queue counts one.
			// Stamps 10, 10, 26, 42, 58 over an empty queue count 0, 0, 1, 2, 3 and stop. Several
			// frames between two polls count as one, so this waits at least three frames.
			frames = !queue.isEmpty() ? 0 : now != stamp ? frames + 1 : frames;
			stamp = now;
		}
		// Runs what is waiting on the main looper once the game thread is quiet.
		shadowOf(Looper.getMainLooper()).idle();
		return this;
	}

	/** The texts of every shown text widget on the stage, in stage order. */
	static List<String> texts() {
		List<String> texts = new ArrayList<>();
		// Starts with painted true, since the stage paints its own list; the identity map ends
		// cycles and keeps widgets that are equal by equals apart.
		collect(GameView.stage.widgets, texts, new IdentityHashMap<>(), true);
		return texts;
	}

	/** painted: the widgets reached are drawn by the stage or by the widget that holds them. */
	private static void collect(Object object, List<String> texts, IdentityHashMap<Object, Object> seen, boolean painted) {
		// put returns the earlier value, so a widget reached twice is counted once, where it is
		// first reached.
		if (object == null || seen.put(object, object) != null) {
			return;
		}
		// Only the stage paints its widgets, and TitleScreen its own: one off the stage shows nothing.
		if (object instanceof Widget && !painted && !GameView.stage.widgets.contains(object)) {
			return;
		}
		// A hidden widget shows nothing, but a blinking text counts while it blinks.
		if (object instanceof Widget && !((Widget) object).isVisible() && !(object instanceof TextBox && ((TextBox) object).blinking)) {
			return;
		}
		// Vectors and arrays pass painted on unchanged, so a list held by a TitleScreen keeps its
		// widgets painted.
		if (object instanceof Vector || object instanceof Object[]) {
			for (Object element : object instanceof Vector ? ((Vector<?>) object).toArray() : (Object[]) object) {
				collect(element, texts, seen, painted);
			}
		} else if (object instanceof TextBox || object instanceof PagedTextBox) {
			// Looked up on the object's own class, so a subclass without its own lines field fails
			// in getDeclaredField.
			Vector<?> lines = (Vector<?>) get(object, object.getClass(), "lines");
			int from = 0, to = lines.size();
			if (object instanceof PagedTextBox) {
				int perPage = (Integer) get(object, PagedTextBox.class, "linesPerPage");
				// Only the current page counts: with 4 lines per page, page 1 of 6 lines gives
				// from 4 and to 6; a page past the end clamps both to the size, giving "".
				from = Math.min(to, (Integer) get(object, PagedTextBox.class, "pageIndex") * perPage);
				to = Math.min(to, from + perPage);
			}
			// Wrapped lines are joined with spaces into one string, and an empty box adds "".
			texts.add(String.join(" ", lines.subList(from, to).toArray(new String[0])).trim());
		} else if (object instanceof Widget) {
			for (Class<?> type = object.getClass(); type != Object.class; type = type.getSuperclass()) {
				for (Field field : type.getDeclaredFields()) {
					if (!Modifier.isStatic(field.getModifiers()) && !field.getType().isPrimitive()) {
						// Every non-static object field up the class chain is searched, but
						// painted is true only under a TitleScreen, so other holders' widgets
						// count only when also on the stage.
						collect(get(object, type, field.getName()), texts, seen, object instanceof TitleScreen);
					}
				}
			}
		}
	}

	/** Writes the back buffer as a PNG once two copies a few ms apart agree. */
	void savePicture(String path) throws Exception {
		ScreenBuffer buffer = (ScreenBuffer) get(view, GameView.class, "backBuffer");
		Bitmap copy = buffer.bitmap.copy(Bitmap.Config.ARGB_8888, false);
		// Up to 50 tries 10 ms apart while the loop may still be drawing; if the copies never
		// agree, the last copy is written.
		for (int i = 0; i < 50; i++) {
			sleep(10);
			Bitmap again = buffer.bitmap.copy(Bitmap.Config.ARGB_8888, false);
			if (again.sameAs(copy)) {
				break;
			}
			copy = again;
		}
		try (FileOutputStream out = new FileOutputStream(path)) {
			copy.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** Ends the game loop and waits for its thread, so the next run starts afresh. */
	void stop() throws Exception {
		// Joins for at most 5 s; if the thread has not ended by then, stop returns anyway.
		view.requestStop();
		Thread thread = (Thread) get(view, GameView.class, "gameThread");
		if (thread != null) {
			thread.join(5000);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Object get(Object owner, Class<?> type, String name) {
		try {
			// Only fields declared on exactly this type are found, not inherited ones; checked
			// reflection failures become IllegalStateException, so callers declare nothing.
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// Keeps the interrupt flag; the sleep ends early, and settle's loop just polls again.
			Thread.currentThread().interrupt();
		}
	}
}
