/*
 * Moves the inherited calendar back seven days, so table suffixes carry that date.
 */
package com.velrotia.jpa.impl.session;

import java.util.Calendar;

public class Before7daySessionCustomizer extends TodaySessionCustomizer {
	public Before7daySessionCustomizer() {
		this.calendar.add(Calendar.DAY_OF_MONTH, -7);
	}
}
