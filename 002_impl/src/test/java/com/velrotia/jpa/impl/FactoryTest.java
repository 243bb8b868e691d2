/*
 * Tests for the factory that creates one wrapper per persistence unit and day. Each test gets a
 * fresh factory for unit "test", filled with the connection settings from Db, and every wrapper is
 * closed after the test. The date handed to createEntityManagerWrapper picks the session
 * customizer and the table suffix. Rows are checked with native count queries on the per-run id,
 * so leftovers from other runs do not change the counts.
 */
package com.velrotia.jpa.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

import javax.persistence.EntityManagerFactory;

import org.eclipse.persistence.config.PersistenceUnitProperties;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.osgi.service.component.ComponentContext;
import org.postgresql.ds.PGSimpleDataSource;

import com.velrotia.jpa.AddTableSuffix;
import com.velrotia.jpa.EntityManagerWrapper;
import com.velrotia.jpa.JpaIndexCreator;
import com.velrotia.jpa.impl.session.Before3daySessionCustomizer;
import com.velrotia.jpa.impl.session.TodaySessionCustomizer;

class FactoryTest {

	/**
	 * Class loader handed to every wrapper these tests create.
	 */
	private final ClassLoader loader = getClass().getClassLoader();

	private EclipseLinkEntityManagerWrapperFactoryImpl factory;

	@BeforeEach
	void open() {
		factory = new EclipseLinkEntityManagerWrapperFactoryImpl();
		factory.setPersistUnitName("test");
		// Copies the Db settings, so the system-property overrides apply and DDL generation drops
		// and recreates the tables.
		factory.getConnMap().putAll(Db.conn());
	}

	@AfterEach
	void close() {
		// The first test shows that closeAll both unregisters the wrappers and closes their
		// factories, so no wrapper outlives its test.
		factory.closeAll();
	}

	/**
	 * Moves back by calendar days and keeps the time of day: called at 10:00 with 3, it gives
	 * 10:00 three days earlier.
	 */
	static Date daysAgo(int days) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, -days);
		return cal.getTime();
	}

	/** Ids are new on each run, so rows left by an earlier run or day count for nothing. */
	private final long id = System.currentTimeMillis();

	/**
	 * With the flag true, the statement names real tables such as jpa_item. Calls without the flag
	 * use entity names. A count always yields one row, so get(0) is safe to read.
	 */
	private long rows(EntityManagerWrapper emw, String table) {
		return emw.query(null, Long.class, 0, 0, true, "select count(*) from " + table + " where id = ?1", id)
				.get(0);
	}

	@Test
	void createsAndRegistersPerDayWrappers() {
		Date today = new Date();
		// Passes a blank unit name. The next assertions show that it falls back to the factory's
		// unit "test".
		EntityManagerWrapper emw = factory.createEntityManagerWrapper(" ", today, loader, null);
		assertNotNull(emw.getEntityManagerFactory());
		assertEquals("test", emw.getPersistUnitName());
		assertEquals(TodaySessionCustomizer.class.getName(),
				emw.getConnPropMap().get(PersistenceUnitProperties.SESSION_CUSTOMIZER));
		assertEquals(emw.getSessionName(), emw.getConnPropMap().get(PersistenceUnitProperties.SESSION_NAME));
		// Lookups by unit and date, by date alone and with no argument all return the same
		// registered wrapper. Another day gives null.
		assertSame(emw, factory.getEntityManagerWrapper("test", today));
		assertSame(emw, factory.getEntityManagerWrapper(today));
		assertSame(emw, factory.getEntityManagerWrapper());
		assertNull(factory.getEntityManagerWrapper(daysAgo(1)));

		// del returns the wrapper it removed, and add registers that wrapper again.
		assertSame(emw, factory.delEntityManagerWrapper(emw));
		assertNull(factory.getEntityManagerWrapper());
		factory.addEntityManagerWrapper(emw);
		assertSame(emw, factory.getEntityManagerWrapper());
		EntityManagerFactory emf = emw.getEntityManagerFactory();
		factory.closeAll();
		assertNull(factory.getEntityManagerWrapper());
		assertFalse(emf.isOpen());

		// The suffix is an underscore followed by the year, month and day, with no separators.
		assertEquals(new SimpleDateFormat("_yyyyMMdd").format(today), factory.getPerfSuffix(today));
		// The no-argument create gives a wrapper with no factory and does not register it.
		assertNull(factory.createEntityManagerWrapper().getEntityManagerFactory());
		assertNull(factory.getEntityManagerWrapper());
	}

	@Test
	void usesGivenDataSource() {
		PGSimpleDataSource ds = new PGSimpleDataSource();
		// The URL is removed from the map, so the wrapper can only connect through ds. Only the
		// URL and user are copied onto ds.
		ds.setUrl((String) factory.getConnMap().remove(PersistenceUnitProperties.JDBC_URL));
		ds.setUser((String) factory.getConnMap().get(PersistenceUnitProperties.JDBC_USER));
		EntityManagerWrapper emw = factory.createEntityManagerWrapper("test", new Date(), loader, ds);
		emw.persist(new Item(1L, "one"));
		assertEquals("one", emw.find(Item.class, 1L).name);
	}

	@Test
	void customizerSuffixesMarkedTablesWithTheDay() {
		EntityManagerWrapper emw = factory.createEntityManagerWrapper("test", new Date(), loader, null);
		// On a suffixed day a null text reads back as "". The eleven-days test shows it stays null
		// in the plain table.
		emw.persist(new Sample(id, null));
		emw.persist(new Item(id, null));
		assertEquals("", emw.find(Sample.class, id).text);
		// Sample is marked, so its row lands in jpa_sample plus today's suffix. Item is not marked
		// and stays in jpa_item.
		assertEquals(1L, rows(emw, "jpa_sample" + factory.getPerfSuffix(new Date())));
		assertEquals(1L, rows(emw, "jpa_item"));
	}

	@Test
	void customizerFollowsCalendarDaysNotElapsedHours() {
		Calendar cal = Calendar.getInstance();
		cal.setTime(daysAgo(3));
		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MINUTE, 59);
		Date late = cal.getTime();
		EntityManagerWrapper emw = factory.createEntityManagerWrapper("test", late, loader, null);
		assertEquals(Before3daySessionCustomizer.class.getName(),
				emw.getConnPropMap().get(PersistenceUnitProperties.SESSION_CUSTOMIZER));
		emw.persist(new Sample(id, "late"));
		assertEquals(1L, rows(emw, "jpa_sample" + factory.getPerfSuffix(late)));
	}

	@Test
	void dateOlderThanTenDaysKeepsPlainTable() {
		// Eleven days back, Sample gets no suffix and a null text stays null.
		EntityManagerWrapper emw = factory.createEntityManagerWrapper("test", daysAgo(11), loader, null);
		emw.persist(new Sample(id, null));
		assertNull(emw.find(Sample.class, id).text);
		assertEquals(1L, rows(emw, "jpa_sample"));
	}

	@Test
	void oneDaySuffixCreatorNamesTwoDaysAgo() throws Exception {
		// The creator named by Sample's annotation yields the suffix of two days ago, not today.
		AddTableSuffix suffix = Sample.class.getAnnotation(AddTableSuffix.class);
		assertEquals(factory.getPerfSuffix(daysAgo(2)),
				suffix.creatorFactory().newInstance().getTableSuffix());
	}

	@Test
	void activateCopiesComponentPropertiesAndBindsIndexCreator() {
		// The key 42 is not a String. The size check below shows that activate keeps only String
		// keys and replaces the earlier Db entries.
		Hashtable<Object, Object> props = new Hashtable<Object, Object>();
		props.put(PersistenceUnitProperties.DDL_GENERATION, PersistenceUnitProperties.CREATE_ONLY);
		props.put(42, "not a string key");
		// The proxy answers every ComponentContext method with props, so the properties call
		// returns this table.
		ComponentContext ctxt = (ComponentContext) Proxy.newProxyInstance(loader,
				new Class<?>[] { ComponentContext.class }, (proxy, method, args) -> props);
		factory.activate(ctxt);
		assertEquals(1, factory.getConnMap().size());
		assertEquals(PersistenceUnitProperties.CREATE_ONLY,
				factory.getConnMap().get(PersistenceUnitProperties.DDL_GENERATION));

		JpaIndexCreator creator = new PostgresJpaIndexCreatorImpl();
		factory.setJpaIndexCreator(creator);
		// Unsetting a different instance is ignored. Only the creator that is bound clears the
		// field.
		factory.unsetJpaIndexCreator(new PostgresJpaIndexCreatorImpl());
		assertSame(creator, factory.getJpaIndexCreator());
		factory.unsetJpaIndexCreator(creator);
		assertNull(factory.getJpaIndexCreator());
	}
}
