/*
 * Entity with no suffix mark, stored in exampledevice. The example merges the same id on both
 * days, so the table ends with one row.
 */
package com.velrotia.jpa.example;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Not marked: every day's wrapper shares its table.
 */
@Entity
@Table(name = "exampledevice")
public class Device implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	public Long id;

	public String name;

	@Override
	public String toString() {
		return "Device[" + id + ", " + name + "]";
	}
}
