/*
 * Moves the inherited calendar back four days, so table suffixes carry that date.
 */
package com.velrotia.jpa.impl.session;

import java.util.Calendar;

public class Before4daySessionCustomizer extends TodaySessionCustomizer {
	public Before4daySessionCustomizer() {
		this.calendar.add(Calendar.DAY_OF_MONTH, -4);
	}
}
