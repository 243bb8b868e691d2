/*
 * Moves the inherited calendar back five days, so table suffixes carry that date.
 */
package com.velrotia.jpa.impl.session;

import java.util.Calendar;

public class Before5daySessionCustomizer extends TodaySessionCustomizer {
	public Before5daySessionCustomizer() {
		this.calendar.add(Calendar.DAY_OF_MONTH, -5);
	}
}
