/*
 * Tests the DrasaFenNotifications plugin inside the activity. It covers the settings JSON and its
 * error messages, which folder may hold stories, the permission flow, posting today's reminders,
 * and the daily alarm and its rescheduling. Each test writes a story whose birth, death and
 * wedding dates fall on today's month and day, so all three reminders are due now. Reminders are
 * tagged by kind and id, and after every action settle waits through GodotHostExample.awaitWork
 * before notifications and alarms are checked.
 */
package org.drasafen.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

import org.drasafen.GodotHostExample;
import org.drasafen.links.DrasaFenPaymentActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class DrasaFenNotificationsTest {
	/**
	 * Used both as the story folder's name and as its project_id; the two must match for a story
	 * to count.
	 */
	private static final String ID = "f0b6f1f2-5b7a-4c1e-9d3a-2f4e8c9a1b10";
	/**
	 * The expected notifications by tag, in the "title / text" form that shown() builds.
	 */
	private static final Map<String, String> ALL_THREE = Map.of(
			"drasafen:birthdays:p1", "День рождения: Иван / История «Ивановы»",
			"drasafen:deaths:p2", "Годовщина памяти: Мария / История «Ивановы»",
			"drasafen:weddings:e1", "Годовщина свадьбы / Иван и Мария · История «Ивановы»");
	private Application app;
	private ActivityController<DrasaFenPaymentActivity> controller;
	private DrasaFenNotifications plugin;
	private String monthDay;

	@Before
	public void startGame() {
		app = RuntimeEnvironment.getApplication();
		controller = Robolectric.buildActivity(DrasaFenPaymentActivity.class).setup();
		plugin = (DrasaFenNotifications) controller.get().getGodot().getPlugins().get("DrasaFenNotifications");
		Calendar now = Calendar.getInstance();
		// Calendar months start at 0, so 1 is added; month index 5 and day 5 give "06-05".
		monthDay = String.format(Locale.ROOT, "%02d-%02d", now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH));
	}

	private void settle() throws Exception {
		GodotHostExample.awaitWork(controller.get().getGodot());
	}

	private void allow() {
		shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
	}

	/**
	 * E.g. (true, false, true, 7, 30) gives
	 * {"birthdays":true,"weddings":false,"deaths":true,"hour":7,"minute":30}.
	 */
	private static String settings(boolean birthdays, boolean weddings, boolean deaths, int hour, int minute) {
		return String.format(Locale.ROOT, "{\"birthdays\":%b,\"weddings\":%b,\"deaths\":%b,\"hour\":%d,\"minute\":%d}",
				birthdays, weddings, deaths, hour, minute);
	}

	/** A story whose birth, death and wedding fall on today's date, under projects/ or another folder. */
	private void story(String path, String projectId, String husband) throws Exception {
		File folder = new File(app.getFilesDir(), path);
		assertTrue(folder.mkdirs());
		// p1 born today and alive gives a birthday, p2 who died today gives a memorial, and
		// marriage e1 of p1 and p2 gives a wedding anniversary.
		Files.writeString(new File(folder, "project.json").toPath(), "{\"schema_version\":1,\"project_id\":\"" + projectId
				+ "\",\"project_name\":\"Ивановы\",\"persons\":[{\"person_id\":\"p1\",\"name\":\"" + husband
				+ "\",\"birth_date\":\"1952-" + monthDay + "\",\"death_date\":null},{\"person_id\":\"p2\",\"name\":\"Мария\","
				+ "\"birth_date\":\"1956-03-01\",\"death_date\":\"2000-" + monthDay + "\"}],\"events\":[{\"event_id\":\"e1\","
				+ "\"event_type\":\"marriage\",\"event_date\":\"1976-" + monthDay + "\",\"participants\":[\"p1\",\"p2\"]}]}");
	}

	private Map<String, String> shown() {
		return GodotHostExample.shown(app);
	}

	private ShadowAlarmManager alarms() {
		return GodotHostExample.alarms(app);
	}

	@Test
	public void settingsAreSavedAndBadInputGetsTheCodesMessages() throws Exception {
		// With nothing saved, the defaults are all kinds off at 10:00.
		assertEquals(settings(false, false, false, 10, 0), plugin.getNotificationSettings());
		// An empty answer means the settings were saved; 7.0 is accepted as hour 7.
		assertEquals("", plugin.saveNotificationSettings(settings(true, false, true, 7, 30).replace("7", "7.0")));
		assertEquals(settings(true, false, true, 7, 30), plugin.getNotificationSettings());
		// Quoted booleans get the general message, while missing keys or a fractional hour get the
		// notification one; hour 24 is out of range.
		assertEquals("Неверные настройки.", plugin.saveNotificationSettings(settings(false, false, false, 8, 0)
				.replace("false", "\"false\"")));
		assertEquals("Неверные настройки уведомлений.", plugin.saveNotificationSettings("{\"birthdays\":true,\"hour\":8,\"minute\":0}"));
		assertEquals("Неверные настройки уведомлений.", plugin.saveNotificationSettings(settings(true, true, true, 8, 0)
				.replace("8", "8.5")));
		assertEquals("Неверное время.", plugin.saveNotificationSettings(settings(true, true, true, 24, 0)));
		// Refused saves keep the last good settings.
		assertEquals(settings(true, false, true, 7, 30), plugin.getNotificationSettings());
		settle();
	}

	@Test
	public void theStoriesFolderMustLieInsideTheFilesDir() throws Exception {
		allow();
		story("projects/" + ID, ID, "Иван");
		assertTrue(new File(app.getFilesDir(), "archive").mkdir());
		plugin.saveNotificationSettings(settings(true, true, true, 0, 0));
		// The files directory itself is accepted, but files-archive only shares its prefix and is
		// refused, so the stories under projects still count.
		plugin.configureNotifications(app.getFilesDir().getPath());
		plugin.configureNotifications(app.getFilesDir().getPath() + "-archive");
		settle();
		assertEquals(ALL_THREE, shown());
		// A subfolder with no stories is accepted and removes the reminders already posted.
		plugin.configureNotifications(app.getFilesDir().getPath() + "/archive");
		settle();
		assertEquals(Map.of(), shown());
	}

	@Test
	public void permissionIsAskedOnceThenTheSettingsScreenOpens() throws Exception {
		story("projects/" + ID, ID, "Иван");
		// Without the permission, saving settings posts nothing and asks for the permission
		// instead.
		assertFalse(plugin.notificationsAllowed());
		plugin.saveNotificationSettings(settings(true, true, true, 0, 0));
		settle();
		assertEquals(Map.of(), shown());
		ShadowActivity activity = shadowOf(controller.get());
		ShadowActivity.PermissionsRequest request = activity.getLastRequestedPermission();
		assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);

		allow();
		PrintStream console = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// The permission_changed signal appears on standard output here, so output is captured
		// around the callback and restored in finally.
		System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
		try {
			controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
					new int[] {PackageManager.PERMISSION_GRANTED});
		} finally {
			System.setOut(console);
		}
		assertEquals("signal DrasaFenNotifications.permission_changed", printed.toString(StandardCharsets.UTF_8).trim());
		settle();
		assertTrue(plugin.notificationsAllowed());
		assertEquals(ALL_THREE, shown());

		// Revoking and draining the started activities makes the next one read be the screen that
		// requestNotificationPermission opens.
		shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
		while (activity.getNextStartedActivity() != null) continue;
		plugin.requestNotificationPermission();
		Intent screen = activity.getNextStartedActivity();
		assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, screen.getAction());
		assertEquals(app.getPackageName(), screen.getStringExtra(Settings.EXTRA_APP_PACKAGE));
		// After the first request, asking again opens the app's notification settings instead; no
		// new permission request is made.
		assertEquals(request, activity.getLastRequestedPermission());
	}

	@Test
	public void todaysRemindersArePostedOnceAndTheAlarmIsSetForTomorrow() throws Exception {
		allow();
		story("projects/" + ID, ID, "Иван");
		assertEquals("", plugin.saveNotificationSettings(settings(true, true, true, 0, 0)));
		settle();
		assertEquals(ALL_THREE, shown());
		// At time 00:00, today's moment has passed, so the alarm is set for tomorrow at midnight.
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.set(Calendar.HOUR_OF_DAY, 0);
		tomorrow.set(Calendar.MINUTE, 0);
		tomorrow.set(Calendar.SECOND, 0);
		tomorrow.set(Calendar.MILLISECOND, 0);
		tomorrow.add(Calendar.DAY_OF_YEAR, 1);
		assertEquals(tomorrow.getTimeInMillis(), alarms().peekNextScheduledAlarm().triggerAtTime);

		app.getSystemService(NotificationManager.class).cancel("drasafen:birthdays:p1", 1);
		// Removing the alarm means the resume below must set it again.
		alarms().getNextScheduledAlarm();
		controller.pause().resume();
		settle();
		// The resume set the alarm again but did not repost the birthday the user dismissed.
		assertEquals(tomorrow.getTimeInMillis(), alarms().peekNextScheduledAlarm().triggerAtTime);
		assertEquals(Map.of("drasafen:deaths:p2", ALL_THREE.get("drasafen:deaths:p2"),
				"drasafen:weddings:e1", ALL_THREE.get("drasafen:weddings:e1")), shown());
		// Turning weddings off removes the wedding reminder at once.
		plugin.saveNotificationSettings(settings(true, false, true, 0, 0));
		settle();
		assertEquals(Map.of("drasafen:deaths:p2", ALL_THREE.get("drasafen:deaths:p2")), shown());
	}

	@Test
	public void theFiringAlarmPostsTheDaysRemindersAndSetsTheNextAlarm() throws Exception {
		// Without the permission, saving sets the alarm but posts nothing.
		story("projects/" + ID, ID, "Иван");
		plugin.saveNotificationSettings(settings(true, true, true, 0, 0));
		settle();
		assertEquals(Map.of(), shown());
		allow();
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
		// The alarm fires before its time here, so the next midnight is still tomorrow and the new
		// alarm has the same trigger time.
		alarm.operation.send();
		settle();
		assertEquals(ALL_THREE, shown());
		assertEquals(alarm.triggerAtTime, alarms().peekNextScheduledAlarm().triggerAtTime);
	}

	@Test
	public void bootUpdateAndClockChangesReschedule() throws Exception {
		plugin.saveNotificationSettings(settings(false, true, false, 0, 0));
		settle();
		// getNextScheduledAlarm removes the alarm, so each later check proves that the previous
		// broadcast set it again.
		for (String action : new String[] {Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED,
				Intent.ACTION_TIME_CHANGED, Intent.ACTION_TIMEZONE_CHANGED, Intent.ACTION_DATE_CHANGED,
				Intent.ACTION_USER_UNLOCKED}) {
			assertNotNull(action, alarms().getNextScheduledAlarm());
			app.sendBroadcast(new Intent(action));
			settle();
		}
		assertNotNull(alarms().getNextScheduledAlarm());
		// An unrelated action sets no alarm, so the one removed above stays gone.
		new DrasaFenNotifications.RestoreReceiver().onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
		settle();
		assertNull(alarms().peekNextScheduledAlarm());
	}

	@Test
	public void malformedAndForeignStoriesAreSkipped() throws Exception {
		allow();
		// The quote and bracket in the name break the story's JSON; the second folder's name
		// differs from its project_id; only the third story gives reminders.
		story("projects/00000000-0000-4000-8000-000000000000", "00000000-0000-4000-8000-000000000000", "Иван\"]");
		story("projects/10000000-0000-4000-8000-000000000000", ID, "Пётр");
		story("projects/" + ID, ID, "Иван");
		plugin.saveNotificationSettings(settings(true, true, true, 0, 0));
		settle();
		assertEquals(ALL_THREE, shown());
	}
}
