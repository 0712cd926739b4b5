/*
 * Runs DrasaFenPaymentActivity under Robolectric and replays the script named by the calls
 * property, one line at a time. A line is either an Android event (a link, a permission answer, a
 * broadcast, a firing alarm, a dismissed notification, a resume) or a plugin method call whose
 * arguments are JSON values. Before the activity starts, copyStories can seed story folders. After
 * the activity starts and after every line, settle waits for background work with awaitWork and
 * prints the notifications and the alarm only when they changed. awaitWork, shown and alarms are
 * public static so the plugin tests reuse them.
 */
package org.drasafen;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import devicekeystore.AndroidKeyStoreProvider;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.stream.Stream;

import org.drasafen.links.DrasaFenPaymentActivity;
import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.UsedByGodot;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The start: plays Godot's and Android's part around the plug-ins and nothing more. Run it as
 * {@code mvn -q test -Dtest=GodotHostExample -Dcalls=FILE [-Dstories=DIR]}; see the README for
 * the lines FILE may hold.
 */
@RunWith(RobolectricTestRunner.class)
public class GodotHostExample {
	private Application app;
	private ActivityController<DrasaFenPaymentActivity> controller;
	/**
	 * The request answered last; a second permission line with no newer request fails instead of
	 * answering it again.
	 */
	private ShadowActivity.PermissionsRequest answered;
	/**
	 * The notification and alarm text printed last; both start empty, so the first settle always
	 * prints them.
	 */
	private String notifications = "", alarm = "";

	@Test
	public void run() throws Exception {
		AndroidKeyStoreProvider.install();
		app = RuntimeEnvironment.getApplication();
		// Stories are copied before the activity is built, so anything the plugins read at start
		// already finds them.
		if (System.getProperty("stories") != null) copyStories(Paths.get(System.getProperty("stories")));
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// setup() takes the activity through create, start and resume, so its plugins exist before
		// their names are printed.
		controller = Robolectric.buildActivity(DrasaFenPaymentActivity.class, launch).setup();
		System.out.println("started " + launch.getComponent().getShortClassName() + " with plugins "
				+ String.join(", ", godot().getPlugins().keySet()));
		settle();
		for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")), StandardCharsets.UTF_8)) {
			if (line.isBlank() || line.startsWith("#")) continue;
			System.out.println("> " + line);
			try {
				step(line.trim());
			} catch (Exception error) {
				// Reflection wraps a plugin's exception in InvocationTargetException, so the cause
				// is printed; a failing line does not stop the rest of the file.
				Throwable cause = error.getCause() != null ? error.getCause() : error;
				System.out.println("  cannot run: " + cause);
			}
			// Settling after every line makes each printout show only what that line changed.
			settle();
		}
	}

	/** Story folders go where the game saves them; $TODAY in them becomes today's MM-dd. */
	private void copyStories(Path source) throws Exception {
		Path target = app.getFilesDir().toPath().resolve("projects");
		String today = new SimpleDateFormat("MM-dd", Locale.ROOT).format(new Date());
		try (Stream<Path> files = Files.walk(source)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				Path copy = target.resolve(source.relativize(file).toString());
				// Files.walk lists a directory before its contents, so the folder exists before
				// its files are written; files are copied as text with $TODAY replaced.
				if (Files.isDirectory(file)) Files.createDirectories(copy);
				else Files.writeString(copy, Files.readString(file).replace("$TODAY", today));
			}
		}
	}

	private Godot godot() {
		return controller.get().getGodot();
	}

	private void step(String line) throws Exception {
		// The limit of 3 keeps JSON arguments whole even when they contain spaces, e.g. Plugin
		// method 1 "a b" splits into Plugin, method and 1 "a b".
		String[] words = line.split("\\s+", 3);
		// Event words are checked first; any other first word is taken as a plugin name.
		switch (words[0]) {
			case "link" -> controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(words[1])));
			case "permission" -> answerPermission("granted".equals(words[1]));
			case "broadcast" -> app.sendBroadcast(new Intent(words[1]));
			case "alarm" -> {
				// getNextScheduledAlarm also removes the alarm from the shadow, so firing consumes
				// it and only the plugin can set the next one.
				ShadowAlarmManager.ScheduledAlarm next = alarms(app).getNextScheduledAlarm();
				if (next == null) throw new IllegalStateException("no alarm is set");
				next.operation.send();
			}
			case "dismiss" -> {
				NotificationManager manager = app.getSystemService(NotificationManager.class);
				// Notifications are matched by tag alone; the first with that tag is cancelled
				// together with its own id.
				StatusBarNotification shown = Arrays.stream(manager.getActiveNotifications())
						.filter(notice -> words[1].equals(notice.getTag())).findFirst()
						.orElseThrow(() -> new IllegalStateException("no notification " + words[1]));
				manager.cancel(shown.getTag(), shown.getId());
			}
			// Takes the activity back through pause and stop and forward to resume, as when the
			// user returns to the game.
			case "resume" -> controller.pause().stop().restart().start().resume();
			default -> call(words);
		}
	}

	/** The user answers the last permission request, or the settings screen opened instead. */
	private void answerPermission(boolean granted) {
		// The permission state changes before any result is delivered, so a callback that checks
		// the permission sees the new answer.
		if (granted) shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		else shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
		ShadowActivity activity = shadowOf(controller.get());
		// If the plugin opened some screen other than the permission request, such as the
		// notification settings, the permission change above is the whole answer.
		Intent screen = activity.getNextStartedActivity();
		if (screen != null && !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(screen.getAction())) {
			System.out.println("  answered on the screen " + screen.getAction());
			return;
		}
		ShadowActivity.PermissionsRequest request = activity.getLastRequestedPermission();
		// Compared by identity: the same request object means nothing new was asked since the last
		// answer.
		if (request == null || request == answered) throw new IllegalStateException("no permission request is open");
		answered = request;
		int[] results = new int[request.requestedPermissions.length];
		// Every requested permission gets the same answer.
		Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
		controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
	}

	/** A game script's call of a plugin method, with the arguments given as JSON values. */
	private void call(String[] words) throws Exception {
		GodotPlugin plugin = godot().getPlugins().get(words[0]);
		if (plugin == null || words.length < 2) throw new IllegalArgumentException("no plugin or method in: " + words[0]);
		List<Object> values = new ArrayList<>();
		// The text after the method name is read as a series of JSON values, e.g. 3 "x" true gives
		// 3, "x" and true; no text gives no arguments.
		JSONTokener tokens = new JSONTokener(words.length > 2 ? words[2].trim() : "");
		while (tokens.more()) values.add(tokens.nextValue());
		// Methods are matched by name and argument count only, not by parameter types; the first
		// match is invoked.
		for (Method method : plugin.getClass().getMethods()) {
			if (!method.isAnnotationPresent(UsedByGodot.class) || !method.getName().equals(words[1])
					|| method.getParameterCount() != values.size()) continue;
			Object[] arguments = new Object[values.size()];
			for (int i = 0; i < arguments.length; i++) arguments[i] = argument(values.get(i), method.getParameterTypes()[i]);
			Object result = method.invoke(plugin, arguments);
			// invoke returns null for a void method, so "(done)" is printed for it instead.
			System.out.println("  = " + (method.getReturnType() == void.class ? "(done)" : result));
			return;
		}
		throw new IllegalArgumentException("no @UsedByGodot method " + words[1] + " taking " + values.size() + " arguments");
	}

	private Object argument(Object value, Class<?> type) {
		// $FILES in any string becomes the app's files directory, so scripts can name paths inside
		// it.
		if (value instanceof String) value = ((String) value).replace("$FILES", app.getFilesDir().getPath());
		// A byte[] parameter must be given as a JSON string; its UTF-8 bytes are passed.
		if (type == byte[].class) return ((String) value).getBytes(StandardCharsets.UTF_8);
		if (type == String.class) return value.toString();
		// JSON numbers may parse as Integer, Long or Double, so intValue is taken; 7.9 becomes 7.
		if (type == int.class) return ((Number) value).intValue();
		// Other types get the parsed JSON value as it is, such as a Boolean or JSONObject.
		return value;
	}

	/**
	 * Delivers what waits on the main thread, then waits for the plugins' workers and the
	 * receivers' threads to end the work they were given.
	 */
	public static void awaitWork(Godot godot) throws Exception {
		// Idling first lets posted main-thread tasks hand their work to the executors before those
		// are drained.
		shadowOf(Looper.getMainLooper()).idle();
		for (GodotPlugin plugin : godot.getPlugins().values())
			for (Field field : plugin.getClass().getDeclaredFields())
				if (ExecutorService.class.isAssignableFrom(field.getType())) {
					field.setAccessible(true);
					ExecutorService worker = (ExecutorService) field.get(plugin);
					// On a single worker thread, waiting for an empty task submitted last returns
					// once all earlier tasks are done; a shut-down executor would reject the task,
					// so it is skipped.
					if (!worker.isShutdown()) worker.submit(() -> {}).get();
				}
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread.getName().equals("DrasaFenDates")) thread.join();
		// A second idle delivers what the workers and threads posted back to the main thread.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The app's posted notifications, each tag with its "title / text". */
	public static Map<String, String> shown(Context context) {
		// The TreeMap keeps tags in sorted order, so printouts and map comparisons do not depend
		// on posting order.
		Map<String, String> shown = new TreeMap<>();
		for (StatusBarNotification notice : context.getSystemService(NotificationManager.class).getActiveNotifications())
			shown.put(notice.getTag(), notice.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
					+ notice.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT));
		return shown;
	}

	public static ShadowAlarmManager alarms(Context context) {
		return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
	}

	/** Waits for the work a line started, then prints the notifications and the alarm where they changed. */
	private void settle() throws Exception {
		awaitWork(godot());
		StringBuilder shown = new StringBuilder();
		shown(app).forEach((tag, text) -> shown.append(shown.length() == 0 ? "" : "\n").append("  notification ")
				.append(tag).append(": ").append(text));
		String now = shown.length() == 0 ? "  notifications: none" : shown.toString();
		if (!now.equals(notifications)) System.out.println(notifications = now);
		// peek leaves the alarm scheduled, unlike the alarm step, which removes it.
		ShadowAlarmManager.ScheduledAlarm next = alarms(app).peekNextScheduledAlarm();
		// Formatted in the default time zone; ROOT only fixes the digits and layout.
		now = "  alarm: " + (next == null ? "none"
				: new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(new Date(next.triggerAtTime)));
		if (!now.equals(alarm)) System.out.println(alarm = now);
	}
}
