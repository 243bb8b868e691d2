/*
 * Makes the session read database nulls for String attributes as the empty string, and holds the
 * format and calendar that subclasses use.
 */
package com.velrotia.jpa.impl.session;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.eclipse.persistence.config.SessionCustomizer;
import org.eclipse.persistence.sessions.Session;

public class StringSessionCustomizer implements SessionCustomizer {
	/**
	 * Produces an underscore followed by four year, two month and two day digits.
	 */
	protected final SimpleDateFormat sdf = new SimpleDateFormat("_yyyyMMdd");
	protected final Calendar calendar = Calendar.getInstance();

	@Override
	public void customize(Session session) throws Exception {
		session.getLogin().setDefaultNullValue(String.class, ""); //$NON-NLS-1$
	}
}
