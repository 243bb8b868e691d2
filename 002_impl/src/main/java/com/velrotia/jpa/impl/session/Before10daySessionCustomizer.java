/*
 * Moves the inherited calendar back ten days, so table suffixes carry that date.
 */
package com.velrotia.jpa.impl.session;

import java.util.Calendar;

public class Before10daySessionCustomizer extends TodaySessionCustomizer {
	public Before10daySessionCustomizer() {
		this.calendar.add(Calendar.DAY_OF_MONTH, -10);
	}
}
