/*
 * Moves the inherited calendar back two days, so table suffixes carry that date.
 */
package com.velrotia.jpa.impl.session;

import java.util.Calendar;

public class Before2daySessionCustomizer extends TodaySessionCustomizer {
	public Before2daySessionCustomizer() {
		this.calendar.add(Calendar.DAY_OF_MONTH, -2);
	}
}
