package com.velrotia.jpa.impl.osgi;

import com.velrotia.jpa.impl.EclipseLinkEntityManagerWrapperImpl;

import org.eclipse.persistence.jpa.PersistenceProvider;

public class OSGiEclipseLinkEntityManagerWrapperImpl extends
		EclipseLinkEntityManagerWrapperImpl {
	private static final long serialVersionUID = -4628689010371882077L;
	
	/**
	 * Uses the EclipseLink OSGi provider in place of the one the parent class otherwise sets.
	 */
	public OSGiEclipseLinkEntityManagerWrapperImpl() {
		this.provider = new PersistenceProvider();
	}
}
