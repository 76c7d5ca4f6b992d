/*
 * Device stand-in: the phone's part that Robolectric does not play by itself. It is not the app.
 * It keeps the activity stack as the activity manager would (starts what the app asks for,
 * delivers results, finishes), taps, types, presses MENU and BACK, and prints the screen.
 */
package device;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.text.method.PasswordTransformationMethod;
import android.view.InputDevice;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.elsanor.koukaamdroid.commonplayer.CameraSelection;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

public class Phone {

	private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
	private final Map<Activity, Integer> requestCodes = new HashMap<>();
	private Menu menu;
	private int toastsSeen;
	private final Map<Toast, Long> toastTimes = new HashMap<>();
	private Bitmap frame;

	/** Starts the app from the manifest's launcher intent in a new process, as the home screen does. */
	public Phone start() {
		newProcess();
		MediaDecoder.install();
		android.content.Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The touchscreen takes two fingers (pinch), as phones' screens do.
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH, true);
		// View animations run as the window is drawn (drawWindow), and end as on a device.
		ShadowView.setUseRealViewAnimations(true);
		toastsSeen = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().size();
		launch(launch, -1);
		settle(300);
		return this;
	}

	/** A new process starts with the app's static holders empty; Robolectric keeps them between tests. */
	private static void newProcess() {
		// Only the listed static fields are cleared, whereas a real new process starts with every
		// static field of the app at its initial value, so any other static state carries over
		// between tests.
		String[][] holders = { { "IPCorderList", "sessionManager", "preferencesDataHolder" }, { "IPCorderHome", "sdm", "connectionFailure", "connectionNotiffier" },
				{ "Koukaamdroid", "dbm" }, { "common.Messenger", "activity" } };
		try {
			for (String[] holder : holders)
				for (int i = 1; i < holder.length; i++) {
					Field field = Class.forName("com.elsanor.koukaamdroid." + holder[0]).getDeclaredField(holder[i]);
					field.setAccessible(true);
					field.set(null, null);
				}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The activity manager's part: starts an activity by its intent (as `am start` would). */
	public void startActivity(Intent intent) {
		launch(intent, -1);
		settle(300);
	}

	/** `am start` of an app activity; a camera index adds the players' camera selection extra, built as the app builds it. */
	public void startActivity(String activity, Integer camera) {
		Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), "com.elsanor.koukaamdroid." + activity);
		if (camera != null) {
			CameraSelection selection = new CameraSelection();
			selection.list.add(camera);
			intent.putExtra("camera_selection", selection);
		}
		startActivity(intent);
	}

	@SuppressWarnings("unchecked")
	private void launch(Intent intent, int requestCode) {
		try {
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			ActivityController<? extends Activity> top = stack.peek();
			if (top != null)
				top.pause();
			// Every start pushes a new activity, whereas the activity manager would honour the
			// intent's flags and the manifest's launch modes, such as single top or clear top.
			ActivityController<? extends Activity> next = Robolectric.buildActivity(type, intent);
			stack.push(next);
			requestCodes.put(next.get(), requestCode);
			next.setup();
			if (top != null)
				top.stop();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Lets about the given milliseconds pass, on the main looper's clock too, and follows the app's starts and finishes. */
	public void settle(long millis) {
		for (long waited = 0; ; waited += 20) {
			shadowOf(Looper.getMainLooper()).idle();
			for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts())
				toastTimes.putIfAbsent(toast, SystemClock.uptimeMillis());
			while (!stack.isEmpty()) {
				Activity top = stack.peek().get();
				ShadowActivity.IntentForResult started = shadowOf(top).getNextStartedActivityForResult();
				if (started != null)
					launch(started.intent, started.requestCode);
				else if (top.isFinishing())
					finishTop();
				else
					break;
				shadowOf(Looper.getMainLooper()).idle();
			}
			updateSurfaces();
			drawWindow();
			if (waited >= millis || stack.isEmpty())
				return;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	/** The display's part: only the foreground window's shown surfaces exist. */
	private void updateSurfaces() {
		for (Activity activity : activities())
			for (SurfaceView view : surfaces(activity.getWindow().getDecorView(), new ArrayList<SurfaceView>())) {
				RendererSurface.Holder holder = RendererSurface.of(view);
				if (holder == null)
					continue;
				if (activity == activity() && !activity.isFinishing() && view.isShown() && view.getWidth() > 0 && view.getHeight() > 0)
					holder.show(view.getWidth(), view.getHeight());
				else
					holder.hide();
			}
	}

	/** The display's part: the foreground window is redrawn when it changed, which also steps its view animations and scrolling. */
	private void drawWindow() {
		View decor = activity() == null ? null : activity().getWindow().getDecorView();
		if (decor == null || !decor.isDirty() || decor.getWidth() <= 0 || decor.getHeight() <= 0)
			return;
		if (frame == null || frame.getWidth() != decor.getWidth() || frame.getHeight() != decor.getHeight())
			frame = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		// A frame's drawing time is the display's clock, which the views' animations follow.
		ReflectionHelpers.setField(ReflectionHelpers.getField(decor, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
		decor.draw(new Canvas(frame));
	}

	private static List<SurfaceView> surfaces(View view, List<SurfaceView> found) {
		if (view instanceof SurfaceView)
			found.add((SurfaceView) view);
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			surfaces(((ViewGroup) view).getChildAt(i), found);
		return found;
	}

	private void finishTop() {
		ActivityController<? extends Activity> done = stack.pop();
		Activity activity = done.get();
		int requestCode = requestCodes.remove(activity);
		done.pause();
		ActivityController<? extends Activity> back = stack.peek();
		if (back != null) {
			back.restart();
			if (requestCode >= 0)
				shadowOf(back.get()).receiveResult(activity.getIntent(), shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
			back.resume();
		}
		done.stop();
		done.destroy();
	}

	public Activity activity() {
		return stack.isEmpty() ? null : stack.peek().get();
	}

	/** The screen turns: the foreground activity is recreated with its saved state, as a configuration change does. */
	public void rotate() {
		ActivityController<? extends Activity> top = stack.peek();
		Integer requestCode = requestCodes.remove(top.get());
		android.content.res.Configuration config = new android.content.res.Configuration(top.get().getResources().getConfiguration());
		// Only the orientation flips, whereas a real rotation also swaps the screen's width and
		// height in the configuration; here they stay as they were.
		config.orientation = config.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE
				? android.content.res.Configuration.ORIENTATION_PORTRAIT : android.content.res.Configuration.ORIENTATION_LANDSCAPE;
		// The new activity's window is shown, as the window manager does after the recreation.
		top.configurationChange(config).visible();
		requestCodes.put(top.get(), requestCode);
		settle(300);
	}

	/** The dialog on top of the foreground activity, or null. Another activity's windows are not in sight (a finished one's are gone). */
	public Dialog dialog() {
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int i = dialogs.size() - 1; i >= 0; i--)
			if (dialogs.get(i).isShowing() && owner(dialogs.get(i).getContext()) == activity())
				return dialogs.get(i);
		return null;
	}

	private Activity owner(android.content.Context context) {
		while (!(context instanceof Activity) && context instanceof android.content.ContextWrapper)
			context = ((android.content.ContextWrapper) context).getBaseContext();
		return context instanceof Activity ? (Activity) context : activity();
	}

	private View root() {
		Dialog dialog = dialog();
		if (dialog != null)
			return dialog.getWindow().getDecorView();
		Activity activity = activity();
		return activity == null ? null : activity.getWindow().getDecorView();
	}

	/** The app's resource id of that id name, or 0. */
	private static int id(String idName) {
		return RuntimeEnvironment.getApplication().getResources().getIdentifier(idName, "id", RuntimeEnvironment.getApplication().getPackageName());
	}

	/** The shown view with that id name in the showing dialog, else in the foreground activity. */
	public View find(String idName) {
		View root = root();
		int id = id(idName);
		if (id == 0)
			id = RuntimeEnvironment.getApplication().getResources().getIdentifier(idName, "id", "android");
		View view = root == null || id == 0 ? null : root.findViewById(id);
		if (view == null)
			throw new IllegalArgumentException("no view " + idName + " on this screen");
		return view;
	}

	/** A finger tap on the view's centre: touch down and up on its window. */
	public void click(String idName) {
		View view = find(idName);
		if (!view.isShown())
			throw new IllegalArgumentException(idName + " is not shown");
		tap(view);
		settle(300);
	}

	/** A tap on the child at that position of a group, as a RadioGroup's buttons that have no ids. */
	public void click(String idName, int child) {
		tap(((ViewGroup) find(idName)).getChildAt(child));
		settle(300);
	}

	/** A tap on the view with that id inside a list row (a row's check box or button). */
	public void click(String listId, int position, String idName) {
		AdapterView<?> list = (AdapterView<?>) find(listId);
		tap(list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(id(idName)));
		settle(300);
	}

	void tap(View view) {
		// A finger first scrolls a view that lies outside its scrolling parent into sight.
		view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
		shadowOf(Looper.getMainLooper()).idle();
		long now = SystemClock.uptimeMillis();
		send(view, now, now, MotionEvent.ACTION_DOWN, view.getWidth() / 2, view.getHeight() / 2);
		send(view, now, now + 50, MotionEvent.ACTION_UP, view.getWidth() / 2, view.getHeight() / 2);
	}

	/** A finger tap at (x, y) in the view: touch down and up through its window. */
	public void touch(String idName, int x, int y) {
		View view = find(idName);
		long now = SystemClock.uptimeMillis();
		send(view, now, now, MotionEvent.ACTION_DOWN, x, y);
		send(view, now, now + 50, MotionEvent.ACTION_UP, x, y);
		settle(300);
	}

	/** Two taps at (x, y) within the double-tap timeout. */
	public void doubleTap(String idName, int x, int y) {
		View view = find(idName);
		long now = SystemClock.uptimeMillis();
		send(view, now, now, MotionEvent.ACTION_DOWN, x, y);
		send(view, now, now + 40, MotionEvent.ACTION_UP, x, y);
		send(view, now + 120, now + 120, MotionEvent.ACTION_DOWN, x, y);
		send(view, now + 120, now + 160, MotionEvent.ACTION_UP, x, y);
		settle(300);
	}

	/** A finger drawn from (x1, y1) to (x2, y2) in the view: down, several moves, up. */
	public void drag(String idName, int x1, int y1, int x2, int y2) {
		View view = find(idName);
		long now = SystemClock.uptimeMillis();
		send(view, now, now, MotionEvent.ACTION_DOWN, x1, y1);
		for (int i = 1; i <= 8; i++)
			send(view, now, now + 20 * i, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 8, y1 + (y2 - y1) * i / 8);
		send(view, now, now + 200, MotionEvent.ACTION_UP, x2, y2);
		settle(300);
	}

	/** Two fingers about (x, y) in the view, side by side, spread from `from` to `to` pixels apart (pinch zoom). */
	public void pinch(String idName, int x, int y, int from, int to) {
		View view = find(idName);
		long now = SystemClock.uptimeMillis();
		send(view, now, now, MotionEvent.ACTION_DOWN, x - from / 2, y);
		send(view, now, now + 20, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - from / 2, y, x + from / 2, y);
		for (int i = 1; i <= 8; i++) {
			int half = (from + (to - from) * i / 8) / 2;
			send(view, now, now + 20 + 20 * i, MotionEvent.ACTION_MOVE, x - half, y, x + half, y);
		}
		send(view, now, now + 200, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - to / 2, y, x + to / 2, y);
		send(view, now, now + 220, MotionEvent.ACTION_UP, x - to / 2, y);
		settle(300);
	}

	/** One touch event of one or two pointers (x, y pairs in the view), dispatched through its window. */
	private static void send(View view, long downTime, long time, int action, int... xy) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xy.length / 2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
		for (int i = 0; i < properties.length; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = at[0] + xy[2 * i];
			coords[i].y = at[1] + xy[2 * i + 1];
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		MotionEvent event = MotionEvent.obtain(downTime, time, action, properties.length, properties, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
		view.getRootView().dispatchTouchEvent(event);
		event.recycle();
	}

	/**
	 * The whole text is set in one step, so text watchers see one change and no key events arrive,
	 * unlike typing character by character on a keyboard.
	 */
	public void type(String idName, String text) {
		((EditText) find(idName)).setText(text);
		settle(100);
	}

	/** Picks a list row, or a spinner's entry. */
	public void item(String idName, int position) {
		AdapterView<?> list = (AdapterView<?>) find(idName);
		// A spinner's entry is set directly with setSelection, without its dropdown opening or any
		// touch events, whereas a user picks it from the dropdown.
		if (list instanceof ListView) {
			View row = list.getChildAt(position - list.getFirstVisiblePosition());
			list.performItemClick(row, position, list.getAdapter().getItemId(position));
		} else
			list.setSelection(position);
		settle(300);
	}

	/** A long press on a list row: opens its context menu. */
	public void longPress(String idName, int position) {
		AdapterView<?> list = (AdapterView<?>) find(idName);
		// The long click fires at once, without touch events or the long-press timeout that a
		// finger held on a real screen goes through.
		list.getChildAt(position - list.getFirstVisiblePosition()).performLongClick();
		settle(300);
	}

	/** The MENU key: the app's options menu, or what the app does with it instead. */
	public void menu() {
		Activity activity = activity();
		RoboMenu options = new RoboMenu(activity);
		// Each MENU press builds a fresh menu and calls onCreateOptionsMenu again, whereas Android
		// creates the options menu once and only calls onPrepareOptionsMenu on later presses.
		menu = activity.onCreateOptionsMenu(options) && activity.onPrepareOptionsMenu(options) ? options : null;
		settle(300);
	}

	/** Picks an item of the open options menu, or of the showing context menu. */
	public void pick(String idName) {
		int id = id(idName);
		MenuItem item = menu == null ? null : menu.findItem(id);
		menu = null;
		if (item != null)
			activity().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
		else
			tapMenuRow(idName, id);
		settle(300);
	}

	/** The context menu shows as a dialog whose rows are the menu's items. */
	private void tapMenuRow(String idName, int id) {
		Dialog dialog = dialog();
		ListView rows = dialog == null ? null : findList(dialog.getWindow().getDecorView());
		for (int i = 0; rows != null && i < rows.getCount(); i++)
			if (rows.getItemAtPosition(i) instanceof MenuItem && ((MenuItem) rows.getItemAtPosition(i)).getItemId() == id) {
				rows.performItemClick(rows.getChildAt(i - rows.getFirstVisiblePosition()), i, rows.getItemIdAtPosition(i));
				return;
			}
		throw new IllegalArgumentException("no menu item " + idName);
	}

	private static ListView findList(View view) {
		if (view instanceof ListView)
			return (ListView) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			ListView list = findList(((ViewGroup) view).getChildAt(i));
			if (list != null)
				return list;
		}
		return null;
	}

	/**
	 * BACK goes straight to onBackPressed, so dispatchKeyEvent, onKeyDown and onKeyUp never see
	 * KEYCODE_BACK, unlike the device's key.
	 */
	public void back() {
		Dialog dialog = dialog();
		if (dialog != null)
			dialog.onBackPressed();
		else if (activity() != null)
			activity().onBackPressed();
		menu = null;
		settle(300);
	}

	/** Writes a PNG of the foreground window with its dialog. */
	public void shot(String file) throws Exception {
		View decor = activity().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.BLACK);
		for (SurfaceView view : surfaces(decor, new ArrayList<SurfaceView>())) {
			RendererSurface.Holder holder = RendererSurface.of(view);
			Bitmap picture = holder == null ? null : holder.picture();
			int[] at = new int[2];
			view.getLocationInWindow(at);
			if (picture != null && view.isShown())
				canvas.drawBitmap(picture, at[0], at[1], null);
		}
		// The window's own background would hide the surfaces below it.
		Drawable background = decor.getBackground();
		decor.setBackground(null);
		decor.draw(canvas);
		decor.setBackground(background);
		Dialog dialog = dialog();
		if (dialog != null) {
			View dialogDecor = dialog.getWindow().getDecorView();
			canvas.save();
			// The dialog is drawn centred and without the dim that Android draws behind a dialog
			// by default.
			canvas.translate((decor.getWidth() - dialogDecor.getWidth()) / 2f, (decor.getHeight() - dialogDecor.getHeight()) / 2f);
			dialogDecor.draw(canvas);
			canvas.restore();
		}
		drawToast(canvas);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** The system draws a toast for 2 s (3.5 s if long) near the bottom: the latest one still up. */
	private void drawToast(Canvas canvas) {
		List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
		Toast toast = toasts.isEmpty() ? null : toasts.get(toasts.size() - 1);
		Long shown = toast == null ? null : toastTimes.get(toast);
		if (shown == null || SystemClock.uptimeMillis() - shown >= (toast.getDuration() == Toast.LENGTH_LONG ? 3500 : 2000))
			return;
		float dp = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density;
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(14 * dp);
		String text = toastText(toast);
		float width = paint.measureText(text), x = (canvas.getWidth() - width) / 2, y = canvas.getHeight() - 64 * dp;
		// A toast is drawn as a fixed grey box with its text only, so a toast's custom view never
		// shows in the PNG.
		paint.setColor(0xE0404040);
		canvas.drawRoundRect(new RectF(x - 16 * dp, y - 24 * dp, x + width + 16 * dp, y + 12 * dp), 18 * dp, 18 * dp, paint);
		paint.setColor(0xFFFFFFFF);
		canvas.drawText(text, x, y, paint);
	}

	/** The screen as text: foreground activity, dialog, shown views with their id names, menu and new toasts. */
	public String screen() {
		StringBuilder out = new StringBuilder();
		Activity activity = activity();
		out.append("== ").append(activity == null ? "(app closed)" : activity.getClass().getSimpleName()).append('\n');
		if (activity != null) {
			describe(activity.getWindow().getDecorView(), out, "  ");
			Dialog dialog = dialog();
			if (dialog != null) {
				out.append("-- dialog\n");
				describe(dialog.getWindow().getDecorView(), out, "  ");
			}
		}
		if (menu != null) {
			out.append("-- menu\n");
			for (int i = 0; i < menu.size(); i++)
				out.append("  ").append(name(menu.getItem(i).getItemId())).append(": ").append(menu.getItem(i).getTitle()).append('\n');
		}
		List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
		for (; toastsSeen < toasts.size(); toastsSeen++)
			out.append("toast: ").append(toastText(toasts.get(toastsSeen))).append('\n');
		return out.toString();
	}

	private static String toastText(Toast toast) {
		try {
			Object shadow = Shadow.extract(toast);
			Field text = shadow.getClass().getDeclaredField("text");
			text.setAccessible(true);
			return String.valueOf(text.get(shadow));
		} catch (ReflectiveOperationException e) {
			return "?";
		}
	}

	private static String name(int id) {
		if (id == View.NO_ID)
			return null;
		try {
			return RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id);
		} catch (RuntimeException e) {
			return null;
		}
	}

	private void describe(View view, StringBuilder out, String indent) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		String line = line(view);
		if (line != null)
			out.append(indent).append(line).append('\n');
		if (view instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) view;
			for (int i = 0; i < list.getChildCount(); i++) {
				StringBuilder row = new StringBuilder();
				rowText(list.getChildAt(i), row);
				out.append(indent).append("  [").append(list.getFirstVisiblePosition() + i).append("]").append(row).append('\n');
			}
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				describe(group.getChildAt(i), out, indent);
		}
	}

	private static String line(View view) {
		String id = name(view.getId());
		StringBuilder line = new StringBuilder();
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (((TextView) view).getTransformationMethod() instanceof PasswordTransformationMethod)
				text = text.toString().replaceAll(".", "\u2022");
			if (id == null && text.length() == 0)
				return null;
			line.append(id == null ? "" : id + " ").append('"').append(text).append('"');
		} else if (view instanceof ImageView && id != null) {
			Drawable drawable = ((ImageView) view).getDrawable();
			line.append(id).append(" image").append(drawable != null && drawable.getLevel() != 0 ? " level " + drawable.getLevel() : "");
		} else if (view instanceof AdapterView && id != null) {
			line.append(id).append(" list (").append(((AdapterView<?>) view).getCount()).append(" rows)");
		} else
			return null;
		if (view instanceof Checkable)
			line.append(((Checkable) view).isChecked() ? " [x]" : " [ ]");
		if (!view.isEnabled())
			line.append(" (disabled)");
		return line.toString();
	}

	private static void rowText(View view, StringBuilder row) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			row.append(" \"").append(((TextView) view).getText()).append('"');
		if (view instanceof Checkable)
			row.append(((Checkable) view).isChecked() ? " [x]" : " [ ]");
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				rowText(((ViewGroup) view).getChildAt(i), row);
	}

	/**
	 * The app's process ends: every open activity is paused, stopped and destroyed, top first. Robolectric keeps
	 * the app's threads and timers alive after a test, and this ends their work as a process's end would.
	 */
	public void close() {
		for (boolean top = true; !stack.isEmpty(); top = false) {
			ActivityController<? extends Activity> done = stack.pop();
			if (top)
				done.pause().stop();
			done.destroy();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The mobile data connection comes up: the telephony service tells every listener of data-connection state; returns how many listened. */
	public int dataConnected() {
		android.telephony.TelephonyManager telephony = RuntimeEnvironment.getApplication().getSystemService(android.telephony.TelephonyManager.class);
		int told = 0;
		try {
			java.lang.reflect.Method listeners = org.robolectric.shadows.ShadowTelephonyManager.class.getDeclaredMethod("getListenersForFlags", int.class);
			listeners.setAccessible(true);
			// Only the listeners are told; TelephonyManager's own data state is left as it was,
			// whereas on a device it would report the connection too.
			for (Object listener : (Iterable<?>) listeners.invoke(shadowOf(telephony), android.telephony.PhoneStateListener.LISTEN_DATA_CONNECTION_STATE)) {
				((android.telephony.PhoneStateListener) listener).onDataConnectionStateChanged(android.telephony.TelephonyManager.DATA_CONNECTED);
				told++;
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		settle(300);
		return told;
	}

	/** The activities from the bottom up, for the stand-ins that need them. */
	public List<Activity> activities() {
		List<Activity> list = new ArrayList<>();
		for (ActivityController<? extends Activity> c : stack)
			list.add(0, c.get());
		return list;
	}
}
