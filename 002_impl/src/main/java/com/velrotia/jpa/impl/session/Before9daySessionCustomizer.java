/*
 * Moves the inherited calendar back nine days, so table suffixes carry that date.
 */
package com.velrotia.jpa.impl.session;

import java.util.Calendar;

public class Before9daySessionCustomizer extends TodaySessionCustomizer {
	public Before9daySessionCustomizer() {
		this.calendar.add(Calendar.DAY_OF_MONTH, -9);
	}
}
