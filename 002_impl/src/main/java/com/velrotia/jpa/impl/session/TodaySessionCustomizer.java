/*
 * Runs the parent's String null setup first, then goes through every registered descriptor and
 * gives annotated entities a dated table name.
 */
package com.velrotia.jpa.impl.session;

import com.velrotia.jpa.AddTableSuffix;

import org.eclipse.persistence.descriptors.ClassDescriptor;
import org.eclipse.persistence.sessions.Session;

/**
 * Appends the date suffix of {@code calendar} to the table names of
 * entities annotated with {@link AddTableSuffix}.
 */
public class TodaySessionCustomizer extends StringSessionCustomizer {
	@Override
	public void customize(Session session) throws Exception {
		super.customize(session);
		for (ClassDescriptor classDescriptor : session.getDescriptors().values()) {
			Class<?> clazz = classDescriptor.getJavaClass();
			AddTableSuffix tabSuffix = clazz.getAnnotation(AddTableSuffix.class);
			if (tabSuffix == null) {
				continue;
			}
			try {
				// The date comes from the calendar as it stood at construction, not at this call,
				// so ORDERS becomes ORDERS_ plus eight date digits.
				StringBuilder tbn = new StringBuilder(String.valueOf(classDescriptor.getTableName()));
				tbn.append(this.sdf.format(this.calendar.getTime()));
				classDescriptor.setTableName(tbn.toString());
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
}
