/*
 * Entity marked for per-day suffixes, so a dated wrapper stores it in jpa_sample plus that day's
 * suffix. The date tests and the suffix-creator test rely on it.
 */
package com.velrotia.jpa.impl;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import com.velrotia.jpa.AddTableSuffix;

@Entity
@Table(name = "jpa_sample")
@AddTableSuffix(creatorFactory = OneDayTableSuffixCreatorImpl.class)
public class Sample implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	public Long id;

	public String text;

	public Sample() {
	}

	public Sample(Long id, String text) {
		this.id = id;
		this.text = text;
	}
}
