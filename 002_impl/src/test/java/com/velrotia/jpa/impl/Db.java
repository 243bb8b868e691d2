package com.velrotia.jpa.impl;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.persistence.config.PersistenceUnitProperties;

/**
 * Connection settings of the tests: -Djavax.persistence.jdbc.url, .user and .password override
 * the defaults.
 */
final class Db {

	static Map<String, Object> conn() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put(PersistenceUnitProperties.JDBC_URL, System.getProperty(
				PersistenceUnitProperties.JDBC_URL, "jdbc:postgresql://127.0.0.1:5432/test"));
		map.put(PersistenceUnitProperties.JDBC_USER,
				System.getProperty(PersistenceUnitProperties.JDBC_USER, "postgres"));
		map.put(PersistenceUnitProperties.JDBC_PASSWORD,
				System.getProperty(PersistenceUnitProperties.JDBC_PASSWORD, ""));
		// Every unit opened with these settings drops and recreates its mapped tables.
		map.put(PersistenceUnitProperties.DDL_GENERATION,
				PersistenceUnitProperties.DROP_AND_CREATE);
		return map;
	}

	/** A wrapper as the factory hands it out, on this class loader. */
	static EntityManagerWrapperImpl wrapper(String unit) {
		EntityManagerWrapperImpl rtnVal = (EntityManagerWrapperImpl) new EclipseLinkEntityManagerWrapperFactoryImpl()
				.createEntityManagerWrapper(unit, conn());
		// Points the wrapper at the test class loader, where the test units and entity classes
		// live.
		rtnVal.setClassLoader(Db.class.getClassLoader());
		return rtnVal;
	}
}
