/*
 * Tests ReminderRules on its own. date reads a strict yyyy-MM-dd only when the date exists and
 * returns year, month and day. annual matches the same day in a later year, or the same year when
 * its last argument allows it, and 29 February falls on 28 February in years without that day.
 * birthday stops once a death date up to today exists or cannot be read.
 */
package org.drasafen.notifications;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ReminderRulesTest {
	@Test
	public void datesMustExistOnTheCalendar() {
		assertArrayEquals(new int[] {2024, 2, 29}, ReminderRules.date("2024-02-29"));
		assertArrayEquals(new int[] {2000, 12, 31}, ReminderRules.date("2000-12-31"));
		// 1900 is not a leap year; year 0, month 13, day 0, 31 April and a one-digit month are all
		// refused, and null gives null.
		for (String bad : new String[] {"2023-02-29", "1900-02-29", "0000-01-01", "2020-13-01", "2020-00-10",
				"2020-04-31", "2020-04-00", "2020-4-01", null})
			assertNull(bad, ReminderRules.date(bad));
	}

	@Test
	public void anniversariesFallOnTheSameDayOfLaterYears() {
		assertTrue(ReminderRules.annual("1976-06-12", "2026-06-12", false));
		assertFalse(ReminderRules.annual("1976-06-12", "2026-06-13", false));
		assertFalse(ReminderRules.annual("2026-06-12", "2026-06-12", false));
		// The last argument lets the date's own year count, but a date after today still does not
		// match.
		assertTrue(ReminderRules.annual("2026-06-12", "2026-06-12", true));
		assertFalse(ReminderRules.annual("2027-06-12", "2026-06-12", true));
		assertTrue(ReminderRules.annual("2000-02-29", "2026-02-28", false));
		assertFalse(ReminderRules.annual("2000-02-29", "2028-02-28", false));
		assertTrue(ReminderRules.annual("2000-02-29", "2028-02-29", false));
	}

	@Test
	public void aDeathDateUpToTodayEndsBirthdays() {
		assertTrue(ReminderRules.birthday("1952-06-12", null, "2026-06-12"));
		assertFalse(ReminderRules.birthday("1952-06-12", "2026-06-12", "2026-06-12"));
		assertTrue(ReminderRules.birthday("1952-06-12", "2030-01-01", "2026-06-12"));
		// An unreadable death date ends birthdays just as a past one does.
		assertFalse(ReminderRules.birthday("1952-06-12", "someday", "2026-06-12"));
		assertFalse(ReminderRules.birthday("1952-06-11", null, "2026-06-12"));
	}
}
