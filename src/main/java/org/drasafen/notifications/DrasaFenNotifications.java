/*
 * Runs a Godot Android plugin that schedules a daily alarm and posts local reminders for
 * birthdays, death anniversaries and marriage anniversaries found in project.json files under
 * app-private storage. Settings live in SharedPreferences: Godot-facing methods commit them and
 * then queue reconcile on a single-thread worker. The alarm and system broadcasts run the same
 * reconcile on a short-lived background thread. Reconcile re-arms the alarm, collects today's
 * reminders, cancels tagged notifications that no longer apply, and posts each reminder at most
 * once per date through a per-day "sent_" ledger. Every reconcile run holds the static LOCK, so
 * worker and receiver threads never interleave their preference writes.
 */
package org.drasafen.notifications;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.SignalInfo;
import org.godotengine.godot.plugin.UsedByGodot;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DrasaFenNotifications extends GodotPlugin {
	private static final String PREFS = "drasafen_notifications";
	private static final String ACTION = "org.drasafen.NOTIFY_DATES";
	private static final String CHANNEL = "drasafen_dates";
	private static final String[] CATEGORIES = {"birthdays", "weddings", "deaths"};
	/**
	 * Static, so plugin calls and receiver threads in the same process share one monitor even
	 * though the receivers have no plugin instance.
	 */
	private static final Object LOCK = new Object();
	/**
	 * One thread, so queued reschedule requests run one after another in submission order.
	 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor();

	public DrasaFenNotifications(Godot godot) { super(godot); }
	@Override public String getPluginName() { return "DrasaFenNotifications"; }
	@Override public Set<SignalInfo> getPluginSignals() {
		return Collections.singleton(new SignalInfo("permission_changed"));
	}

	private Context app() { return getActivity().getApplicationContext(); }
	private static SharedPreferences prefs(Context c) { return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE); }
	private static NotificationManager manager(Context c) {
		return (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
	}
	/**
	 * Categories default to false, so a fresh install counts as disabled and reconcile schedules
	 * nothing.
	 */
	private static boolean enabled(SharedPreferences p) {
		for (String key : CATEGORIES) if (p.getBoolean(key, false)) return true;
		return false;
	}
	/**
	 * Three gates must all pass: the runtime permission on API 33+, the app-level switch, and the
	 * channel not being muted. A channel that does not exist yet, or any device below API 26,
	 * passes the last gate.
	 */
	private static boolean allowed(Context c) {
		if (Build.VERSION.SDK_INT >= 33
				&& c.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
			return false;
		if (!manager(c).areNotificationsEnabled()) return false;
		NotificationChannel channel = Build.VERSION.SDK_INT >= 26
				? manager(c).getNotificationChannel(CHANNEL) : null;
		return channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
	}

	@UsedByGodot public boolean notificationsAllowed() { return allowed(app()); }

	/**
	 * Reports stored values, falling back to 10:00 with every category off. put with these fixed
	 * keys and values is not expected to fail, so a JSONException is rethrown rather than
	 * reported.
	 */
	@UsedByGodot public String getNotificationSettings() {
		JSONObject result = new JSONObject();
		SharedPreferences p = prefs(app());
		try {
			for (String key : CATEGORIES) result.put(key, p.getBoolean(key, false));
			result.put("hour", p.getInt("hour", 10)).put("minute", p.getInt("minute", 0));
		} catch (JSONException unreachable) {
			throw new IllegalStateException(unreachable);
		}
		return result.toString();
	}

	/**
	 * Returns "" on success, otherwise a user-facing message. Any category that is missing or not
	 * a JSON boolean is rejected before anything is written. A missing hour or minute, or
	 * unparsable JSON, ends in the catch-all message.
	 */
	@UsedByGodot public String saveNotificationSettings(String json) {
		try {
			JSONObject input = new JSONObject(json);
			for (String key : CATEGORIES)
				if (!(input.get(key) instanceof Boolean))
					return "Неверные настройки.";
			int hour = exactInt(input.get("hour")), minute = exactInt(input.get("minute"));
			if (hour < 0 || hour > 23 || minute < 0 || minute > 59) return "Неверное время.";
			boolean requested;
			synchronized (LOCK) {
				SharedPreferences p = prefs(app());
				SharedPreferences.Editor e = p.edit();
				boolean newlyOn = false;
				for (String key : CATEGORIES) {
					boolean value = input.getBoolean(key);
					// Old values are read before commit, so this is true only for an off-to-on
					// change. For example, birthdays stored false and sent true sets it; re-saving
					// an already enabled category does not.
					newlyOn |= value && !p.getBoolean(key, false);
					e.putBoolean(key, value);
				}
				// commit is synchronous, so the reconcile queued below is guaranteed to read the
				// new values.
				if (!e.putInt("hour", hour).putInt("minute", minute).commit())
					return "Не удалось сохранить настройки.";
				requested = newlyOn;
			}
			// Runs after LOCK is released; the prompt itself is posted to the UI thread.
			if (requested && !allowed(app())) requestNotificationPermission();
			rescheduleNotifications();
			return "";
		} catch (Exception ignored) { return "Неверные настройки уведомлений."; }
	}

	/**
	 * JSON numbers may arrive as Integer, Long or Double. 10.0 becomes 10, while 10.5, NaN or 3e10
	 * throw and are reported as invalid settings.
	 */
	private static int exactInt(Object value) {
		if (!(value instanceof Number)) throw new IllegalArgumentException();
		double number = ((Number) value).doubleValue();
		if (Double.isNaN(number) || Double.isInfinite(number) || number != Math.floor(number)
				|| number < Integer.MIN_VALUE || number > Integer.MAX_VALUE)
			throw new IllegalArgumentException();
		return (int) number;
	}

	/**
	 * Canonicalizing resolves ".." and symlinks before the check. The appended separator rejects
	 * the files directory itself and any sibling whose name merely starts with the same text. The
	 * alarm is not rescheduled when the commit fails.
	 */
	@UsedByGodot public void configureNotifications(String rootPath) {
		try {
			String canonical = new File(rootPath).getCanonicalPath();
			String internal = app().getFilesDir().getCanonicalPath();
			if (!canonical.startsWith(internal + File.separator))
				throw new SecurityException("Not app-private storage");
			synchronized (LOCK) {
				if (!prefs(app()).edit().putString("root", canonical).commit()) return;
			}
			rescheduleNotifications();
		} catch (IOException | SecurityException error) {
			Log.e("DrasaFenDates", "Invalid history directory", error);
		}
	}

	/**
	 * The system dialog is shown only on API 33+ while the permission is missing, and only if it
	 * was never asked or Android still offers a rationale. Every other blocked case opens the
	 * app's notification settings, including a muted channel or the app-level switch being off.
	 */
	@UsedByGodot public void requestNotificationPermission() {
		getActivity().runOnUiThread(() -> {
			Activity activity = getActivity();
			if (allowed(app())) return;
			SharedPreferences p = prefs(app());
			if (Build.VERSION.SDK_INT >= 33
					&& activity.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
							!= PackageManager.PERMISSION_GRANTED
					&& (!p.getBoolean("permission_asked", false)
							|| activity.shouldShowRequestPermissionRationale(
									android.Manifest.permission.POST_NOTIFICATIONS))) {
				// Recorded before asking. After a later denial with no rationale, the branch above
				// falls through to the settings screen instead of a dialog the system would
				// suppress.
				p.edit().putBoolean("permission_asked", true).apply();
				activity.requestPermissions(
						new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 7341);
			} else {
				activity.startActivity(new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
						.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, app().getPackageName()));
			}
		});
	}

	/**
	 * The application context is taken on the calling thread. After onMainDestroy shuts the worker
	 * down, execute throws and the request is dropped.
	 */
	@UsedByGodot public void rescheduleNotifications() {
		Context context = app();
		try { worker.execute(() -> safeReconcile(context)); }
		catch (RejectedExecutionException ignored) {} // Worker already shut down.
	}

	/**
	 * 7341 is the request code passed to requestPermissions, so other plugins' results are
	 * ignored.
	 */
	@Override public void onMainRequestPermissionsResult(int id, String[] names, int[] results) {
		if (id == 7341) { rescheduleNotifications(); emitSignal("permission_changed"); }
	}

	@Override public void onMainResume() { rescheduleNotifications(); }
	@Override public void onMainDestroy() { worker.shutdown(); }

	/**
	 * Holding LOCK across the whole run keeps the ledger read, check and commit atomic between
	 * threads. Failures are logged and never reach the caller.
	 */
	private static void safeReconcile(Context context) {
		synchronized (LOCK) {
			try { reconcile(context); }
			catch (Exception error) { Log.e("DrasaFenDates", "Could not update reminders", error); }
		}
	}

	/**
	 * The same request code, component and action give the same PendingIntent identity, so cancel
	 * in reconcile removes whichever alarm an earlier run set.
	 */
	private static PendingIntent alarmIntent(Context context) {
		return PendingIntent.getBroadcast(context, 7341,
				new Intent(context, ReminderReceiver.class).setAction(ACTION),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	private static void reconcile(Context context) throws Exception {
		SharedPreferences p = prefs(context);
		AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pending = alarmIntent(context);
		// Cancelled first, so at most one reminder alarm is pending after any run.
		alarms.cancel(pending);
		// With every category off, all tagged notifications are removed and next_alarm is reset to
		// 0.
		if (!enabled(p)) {
			cancelObsolete(context, Collections.emptySet());
			p.edit().putLong("next_alarm", 0).apply();
			return;
		}

		Calendar now = Calendar.getInstance();
		Calendar slot = (Calendar) now.clone();
		slot.set(Calendar.HOUR_OF_DAY, p.getInt("hour", 10));
		slot.set(Calendar.MINUTE, p.getInt("minute", 0));
		slot.set(Calendar.SECOND, 0);
		slot.set(Calendar.MILLISECOND, 0);
		// At or after the slot, today's reminders are due and the alarm moves to tomorrow. With
		// 10:00 set, a 09:30 run arms today 10:00 and posts nothing; a 10:00:05 run posts now and
		// arms tomorrow 10:00.
		boolean sendToday = now.getTimeInMillis() >= slot.getTimeInMillis();
		if (sendToday) slot.add(Calendar.DAY_OF_YEAR, 1);
		// Armed even when notifications are blocked, so a later run re-checks.
		// setAndAllowWhileIdle may fire late while the device dozes.
		alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, slot.getTimeInMillis(), pending);
		p.edit().putLong("next_alarm", slot.getTimeInMillis()).apply();
		if (!allowed(context)) return;

		ensureChannel(context);
		String today = String.format(Locale.ROOT, "%04d-%02d-%02d",
				now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH));
		Map<String, Reminder> current = collect(context, today);
		// Runs before the slot check, so reminders that no longer match today are removed on any
		// run, including early-morning ones.
		cancelObsolete(context, current.keySet());
		if (!sendToday) return;

		// Copied, because the set returned by getStringSet must not be modified.
		Set<String> delivered = new HashSet<>(p.getStringSet("sent_" + today, Collections.emptySet()));
		Set<String> visible = new HashSet<>();
		for (StatusBarNotification notice : manager(context).getActiveNotifications())
			if (notice.getTag() != null) visible.add(notice.getTag());
		for (Reminder item : current.values()) {
			// Already sent today and dismissed by the user: do not show it again.
			if (delivered.contains(item.key) && !visible.contains(item.key)) continue;
			// A new key is recorded before posting. If the commit fails the post is skipped, so a
			// failed write cannot lead to repeated alerts on later runs.
			if (!delivered.contains(item.key)) {
				delivered.add(item.key);
				boolean recorded = p.edit().putStringSet("sent_" + today,
						new HashSet<>(delivered)).commit();
				if (!recorded) continue;
			}
			// A still-visible reminder is re-posted under the same tag and id 1, which replaces
			// it; setOnlyAlertOnce keeps the replacement silent.
			manager(context).notify(item.key, 1, notification(context, item));
		}
		pruneLedger(p, now);
	}

	/**
	 * Recreating a channel with an existing id only updates its name and description, and leaves
	 * the importance the user chose.
	 */
	private static void ensureChannel(Context context) {
		if (Build.VERSION.SDK_INT < 26) return;
		NotificationChannel channel = new NotificationChannel(CHANNEL, "Памятные даты",
				NotificationManager.IMPORTANCE_DEFAULT);
		channel.setDescription("Дни рождения, годовщины свадьбы и смерти из историй DrasaFen");
		manager(context).createNotificationChannel(channel);
	}

	/**
	 * Tapping opens the app's launcher activity. Without a launch intent the notification has no
	 * tap action. Request code 7342 keeps this PendingIntent apart from the alarm's.
	 */
	private static Notification notification(Context context, Reminder item) {
		PackageManager packages = context.getPackageManager();
		Intent open = packages.getLaunchIntentForPackage(context.getPackageName());
		PendingIntent pending = open == null ? null : PendingIntent.getActivity(context, 7342, open,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		Notification.Builder builder = Build.VERSION.SDK_INT >= 26
				? new Notification.Builder(context, CHANNEL) : new Notification.Builder(context);
		return builder.setSmallIcon(android.R.drawable.ic_menu_my_calendar)
				.setContentTitle(item.title).setContentText(item.text)
				.setStyle(new Notification.BigTextStyle().bigText(item.text))
				.setContentIntent(pending).setAutoCancel(true).setOnlyAlertOnce(true)
				.setVisibility(Notification.VISIBILITY_PRIVATE).setCategory(Notification.CATEGORY_REMINDER)
				.build();
	}

	/**
	 * An empty keep set cancels every notification carrying the tag prefix.
	 */
	private static void cancelObsolete(Context context, Set<String> keep) {
		for (StatusBarNotification notice : manager(context).getActiveNotifications()) {
			String tag = notice.getTag();
			// Only notifications carrying this plugin's "drasafen:" tag prefix are touched.
			if (tag != null && tag.startsWith("drasafen:") && !keep.contains(tag))
				manager(context).cancel(tag, notice.getId());
		}
	}

	/**
	 * Drops ledger days older than 400 days. Zero-padded year-month-day strings sort lexically in
	 * date order, so a plain compareTo against the cutoff is enough.
	 */
	private static void pruneLedger(SharedPreferences p, Calendar now) {
		Calendar oldest = (Calendar) now.clone();
		oldest.add(Calendar.DAY_OF_YEAR, -400);
		String cutoff = String.format(Locale.ROOT, "%04d-%02d-%02d", oldest.get(Calendar.YEAR),
				oldest.get(Calendar.MONTH) + 1, oldest.get(Calendar.DAY_OF_MONTH));
		SharedPreferences.Editor editor = p.edit();
		for (String key : p.getAll().keySet())
			if (key.startsWith("sent_") && key.substring(5).compareTo(cutoff) < 0)
				editor.remove(key);
		editor.apply();
	}

	/**
	 * The containment check repeats here because the stored root, or its default files/projects,
	 * is resolved again on each run. Only folders named in UUID form are read, in name order, and
	 * only when schema_version is 1 and project_id equals the folder name. A read or JSON error
	 * skips just that story.
	 */
	private static Map<String, Reminder> collect(Context c, String today) throws Exception {
		SharedPreferences p = prefs(c);
		String configured = p.getString("root", new File(c.getFilesDir(), "projects").getPath());
		File root = new File(configured);
		if (!root.getCanonicalPath().startsWith(c.getFilesDir().getCanonicalPath() + File.separator))
			return Collections.emptyMap();
		File[] entries = root.listFiles();
		LinkedHashMap<String, Reminder> output = new LinkedHashMap<>();
		if (entries == null) return output;
		Arrays.sort(entries, Comparator.comparing(File::getName));
		for (File folder : entries) {
			if (!folder.isDirectory() || !folder.getName().matches(
					"[0-9a-fA-F]{8}(?:-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}")) continue;
			File document = new File(folder, "project.json");
			try {
				JSONObject story = new JSONObject(read(document));
				if (story.optInt("schema_version", 0) != 1
						|| !folder.getName().equals(story.optString("project_id"))) continue;
				String projectName = "История «" + story.getString("project_name") + "»";
				JSONArray people = story.getJSONArray("persons");
				HashMap<String, String> names = new HashMap<>();
				for (int i = 0; i < people.length(); i++) {
					JSONObject person = people.getJSONObject(i);
					String id = person.getString("person_id"), name = person.getString("name");
					names.put(id, name);
					// Both an explicit JSON null and a missing field give null.
					String death = person.isNull("death_date") ? null : person.optString("death_date", null);
					// birth_date is read with getString, so a person without one makes the whole
					// story be skipped as malformed.
					if (p.getBoolean("birthdays", false)
							&& ReminderRules.birthday(person.getString("birth_date"), death, today))
						put(output, new Reminder("birthdays:" + id,
								"День рождения: " + name, projectName));
					if (p.getBoolean("deaths", false) && ReminderRules.annual(death, today, false))
						put(output, new Reminder("deaths:" + id,
								"Годовщина памяти: " + name, projectName));
				}
				if (p.getBoolean("weddings", false)) {
					// events is required only while weddings are enabled.
					JSONArray events = story.getJSONArray("events");
					for (int i = 0; i < events.length(); i++) {
						JSONObject event = events.getJSONObject(i);
						if (!"marriage".equals(event.optString("event_type"))
								|| !ReminderRules.annual(event.optString("event_date"), today, false))
							continue;
						JSONArray rows = event.getJSONArray("participants");
						ArrayList<String> couple = new ArrayList<>();
						// Needs at least two participants, every one of them a person_id defined
						// in this same story; otherwise the event is skipped.
						boolean complete = rows.length() >= 2;
						for (int j = 0; j < rows.length(); j++) {
							String name = names.get(rows.getString(j));
							if (name == null) complete = false;
							else couple.add(name);
						}
						if (complete) put(output, new Reminder("weddings:" + event.getString("event_id"),
								"Годовщина свадьбы", TextUtils.join(" и ", couple) + " · " + projectName));
					}
				}
			} catch (IOException | JSONException error) { // Unreadable or malformed story file.
				Log.w("DrasaFenDates", "Skipped unreadable story: " + folder.getName());
			}
		}
		return output;
	}

	/**
	 * The first reminder for a key wins. Because folders are sorted, a person id repeated across
	 * stories is announced only from the earliest folder name.
	 */
	private static void put(Map<String, Reminder> map, Reminder reminder) {
		if (!map.containsKey(reminder.key)) map.put(reminder.key, reminder);
	}

	private static String read(File file) throws IOException {
		// Files above 32 MiB are refused before any bytes are read.
		if (file.length() > 32L * 1024 * 1024) throw new IOException("Oversized story");
		try (InputStream input = new FileInputStream(file); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
			byte[] buffer = new byte[8192];
			for (int count; (count = input.read(buffer)) != -1; ) output.write(buffer, 0, count);
			return new String(output.toByteArray(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * Re-runs reconcile after boot, package update, unlock, or a clock, date or timezone change.
	 * Alarms do not survive a reboot, and wall-clock changes move the slot.
	 */
	public static final class RestoreReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Arrays.asList(Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED,
					Intent.ACTION_TIME_CHANGED, Intent.ACTION_TIMEZONE_CHANGED,
					Intent.ACTION_DATE_CHANGED, Intent.ACTION_USER_UNLOCKED).contains(action))
				receive(context, goAsync());
		}
	}

	public static final class ReminderReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			// Only the action set on alarmIntent triggers work here.
			if (ACTION.equals(intent.getAction())) receive(context, goAsync());
		}
	}

	/**
	 * goAsync keeps the broadcast alive until finish, which the finally block always calls. A
	 * plain thread is used because the receivers have no plugin instance or worker.
	 */
	private static void receive(Context context, final BroadcastReceiver.PendingResult result) {
		new Thread(() -> { try { safeReconcile(context.getApplicationContext()); } finally { result.finish(); } }, "DrasaFenDates").start();
	}

	/**
	 * The "drasafen:" prefix is the one cancelObsolete filters on, and the key doubles as the
	 * notification tag and the ledger entry.
	 */
	private static final class Reminder {
		final String key, title, text;
		Reminder(String category, String title, String text) {
			key = "drasafen:" + category; this.title = title; this.text = text;
		}
	}
}
