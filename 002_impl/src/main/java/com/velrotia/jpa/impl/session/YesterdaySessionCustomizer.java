/*
 * Moves the inherited calendar back one day, so table suffixes carry that date.
 */
package com.velrotia.jpa.impl.session;

import java.util.Calendar;

public class YesterdaySessionCustomizer extends TodaySessionCustomizer {
	public YesterdaySessionCustomizer() {
		this.calendar.add(Calendar.DAY_OF_MONTH, -1);
	}
}
