package com.velrotia.jpa.impl;

import com.velrotia.jpa.TableSuffixCreator;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class OneDayTableSuffixCreatorImpl implements TableSuffixCreator {

	/**
	 * A single formatter is shared by all instances of this class, so it is used only under its
	 * own lock.
	 */
	private static final SimpleDateFormat sdf = new SimpleDateFormat(
			"_yyyyMMdd");

	@Override
	public String getTableSuffix() {

		Calendar cal = Calendar.getInstance();

		// The suffix names the day two days before now in the default time zone, formatted as
		// "_yyyyMMdd".
		cal.add(Calendar.DATE, -2);

		synchronized (sdf) {
			return sdf.format(cal.getTime());
		}

	}

}
