/*
 * Creates and tracks EntityManagerWrapper instances. They can be built from the factory's own unit
 * name and connection map, from a given unit name and map, or from a unit name, date, class loader
 * and DataSource. Lookups go by unit name and date, date alone, or no key.
 * addEntityManagerWrapper, delEntityManagerWrapper and closeAll manage the held wrappers.
 * getPerfSuffix turns a Date into a table-name suffix string.
 */
package com.velrotia.jpa;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

import javax.sql.DataSource;

public interface EntityManagerWrapperFactory extends Serializable{
	
	String getPerfSuffix(Date date);
	Map<String, Object> getConnMap();
	void setConnMap(Map<String, Object> connMap);
	String getPersistUnitName();
	EntityManagerWrapper createEntityManagerWrapper();
	EntityManagerWrapper createEntityManagerWrapper(String unitName, Map<String, Object> connMap);
	EntityManagerWrapper createEntityManagerWrapper(String unitName, Date date, ClassLoader classLoader, DataSource dataSource);
	/**
	 * Looks up a cached wrapper by unit name and day.
	 */
	EntityManagerWrapper getEntityManagerWrapper(String unitName, Date date);
	EntityManagerWrapper getEntityManagerWrapper( Date date);
	EntityManagerWrapper getEntityManagerWrapper();
	void closeAll();
	void addEntityManagerWrapper(EntityManagerWrapper entityManagerWrapper);
	EntityManagerWrapper delEntityManagerWrapper(
            EntityManagerWrapper entityManagerWrapper);

}
