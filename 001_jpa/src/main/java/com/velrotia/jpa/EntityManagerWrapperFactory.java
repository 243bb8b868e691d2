package com.velrotia.jpa;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

import javax.sql.DataSource;

/**
 * Builds and caches wrappers, one per time-based table suffix; Serializable like the wrappers it
 * holds.
 */
public interface EntityManagerWrapperFactory extends Serializable{
	
	/**
	 * Maps a point in time to the suffix used to pick the per-period table set.
	 */
	String getPerfSuffix(Date date);
	Map<String, Object> getConnMap();
	void setConnMap(Map<String, Object> connMap);
	String getPersistUnitName();
	EntityManagerWrapper createEntityManagerWrapper();
	EntityManagerWrapper createEntityManagerWrapper(String sessionName, Map<String, Object> connPropMap);
	/**
	 * Builds a wrapper directly on the given DataSource and class loader.
	 */
	EntityManagerWrapper createEntityManagerWrapper(String perfSuffix, Date desiredTime, ClassLoader classLoader, DataSource dataSource);
	/**
	 * Looks up a cached wrapper by suffix and time.
	 */
	EntityManagerWrapper getEntityManagerWrapper(String perfSuffix, Date desiredTime);
	EntityManagerWrapper getEntityManagerWrapper( Date desiredTime);
	EntityManagerWrapper getEntityManagerWrapper();
	/**
	 * Closes every registered wrapper.
	 */
	void closeAll();
	void addEntityManagerWrapper(EntityManagerWrapper entityManagerWrapper);
	/**
	 * Returns the removed wrapper.
	 */
	EntityManagerWrapper delEntityManagerWrapper(
            EntityManagerWrapper entityManagerWrapper);

}
