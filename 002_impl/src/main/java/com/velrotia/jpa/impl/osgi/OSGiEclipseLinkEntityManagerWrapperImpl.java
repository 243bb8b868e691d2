package com.velrotia.jpa.impl.osgi;

import com.velrotia.jpa.impl.EclipseLinkEntityManagerWrapperImpl;

import org.eclipse.persistence.jpa.PersistenceProvider;

public class OSGiEclipseLinkEntityManagerWrapperImpl extends
		EclipseLinkEntityManagerWrapperImpl {
	private static final long serialVersionUID = -4628689010371882077L;
	
	/**
	 * Sets EclipseLink's PersistenceProvider, the same provider class the parent class sets.
	 */
	public OSGiEclipseLinkEntityManagerWrapperImpl() {
		this.provider = new PersistenceProvider();
	}
}
