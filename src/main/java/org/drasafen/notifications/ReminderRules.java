/*
 * Parses strict yyyy-MM-dd strings into checked year, month and day triples and uses them to test
 * whether one date is an anniversary of another; birthday reminders are suppressed by a valid
 * death date on or before today.
 */
package org.drasafen.notifications;

public final class ReminderRules {
	private ReminderRules() {}

	public static int[] date(final String value) {
		if (value == null || !value.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")) return null;
		final int year = Integer.parseInt(value.substring(0, 4));
		final int month = Integer.parseInt(value.substring(5, 7));
		final int day = Integer.parseInt(value.substring(8, 10));
		// Checking the month first keeps days[month - 1] in range; for example, 2023-02-29 then
		// fails because February has 28 days that year.
		if (year < 1 || month < 1 || month > 12) return null;
		final int[] days = {31, leap(year) ? 29 : 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
		return day < 1 || day > days[month - 1] ? null : new int[] {year, month, day};
	}

	private static boolean leap(final int year) {
		return year % 4 == 0 && (year % 100 != 0 || year % 400 == 0);
	}

	public static boolean annual(final String source, final String target, final boolean allowSameYear) {
		final int[] first = date(source);
		final int[] next = date(target);
		if (first == null || next == null || first[0] > next[0] || (!allowSameYear && first[0] == next[0])) return false;
		// A February 29 date falls on February 28 in non-leap years
		final int day = first[1] == 2 && first[2] == 29 && !leap(next[0]) ? 28 : first[2];
		return first[1] == next[1] && day == next[2];
	}

	public static boolean birthday(final String birth, final String death, final String today) {
		// Same-year matches are allowed, so a birth dated today also counts.
		if (!annual(birth, today, true)) return false;
		// An unparsable death date blocks the reminder. A death date later than today still
		// permits it.
		return death == null || death.isEmpty() || (date(death) != null && death.compareTo(today) > 0);
	}
}
