/*
 * Keeps the EntityManagerWrapper given through the setter in a protected field for subclasses; the
 * field is null until then.
 */
package com.velrotia.jpa.impl;

import com.velrotia.jpa.EntityManagerWrapper;
import com.velrotia.jpa.JpaIndexCreator;

public abstract class JpaIndexCreatorImpl implements JpaIndexCreator {

	protected EntityManagerWrapper emw = null;

	@Override
	public void setEntityManagerWrapper(EntityManagerWrapper emw) {
		this.emw = emw;
	}

}
