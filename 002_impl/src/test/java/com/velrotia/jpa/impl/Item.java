/*
 * Plain entity with no suffix mark, so every wrapper stores it in jpa_item. The tests use it for
 * reads, writes, queries and paging.
 */
package com.velrotia.jpa.impl;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "jpa_item")
public class Item implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	public Long id;

	public String name;

	public Item() {
	}

	public Item(Long id, String name) {
		this.id = id;
		this.name = name;
	}
}
