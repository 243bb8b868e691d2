package com.velrotia.jpa.impl;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Listed by no unit: the "jar" unit finds it in the jar that the test packs under its root.
 */
@Entity
@Table(name = "jpa_jar_item")
public class JarItem implements Serializable {

	/**
	 * Persisted and found by id only, so it holds no other fields.
	 */
	private static final long serialVersionUID = 1L;

	@Id
	public Long id;
}
