/*
 * Moves the inherited calendar back three days, so table suffixes carry that date.
 */
package com.velrotia.jpa.impl.session;

import java.util.Calendar;

public class Before3daySessionCustomizer extends TodaySessionCustomizer {
	public Before3daySessionCustomizer() {
		this.calendar.add(Calendar.DAY_OF_MONTH, -3);
	}
}
