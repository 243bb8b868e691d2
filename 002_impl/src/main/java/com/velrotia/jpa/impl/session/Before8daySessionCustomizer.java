/*
 * Moves the inherited calendar back eight days, so table suffixes carry that date.
 */
package com.velrotia.jpa.impl.session;

import java.util.Calendar;

public class Before8daySessionCustomizer extends TodaySessionCustomizer {
	public Before8daySessionCustomizer() {
		this.calendar.add(Calendar.DAY_OF_MONTH, -8);
	}
}
