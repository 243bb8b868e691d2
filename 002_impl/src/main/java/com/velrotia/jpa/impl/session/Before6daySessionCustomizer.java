/*
 * Moves the inherited calendar back six days, so table suffixes carry that date.
 */
package com.velrotia.jpa.impl.session;

import java.util.Calendar;

public class Before6daySessionCustomizer extends TodaySessionCustomizer {
	public Before6daySessionCustomizer() {
		this.calendar.add(Calendar.DAY_OF_MONTH, -6);
	}
}
