/*
 * Checks that building a wrapper runs the Postgres index creator over the listed tables. The test
 * creates bare tables with the expected column names, builds a factory with the creator, then
 * reads each index definition back from pg_indexes. The tables are dropped before and after each
 * test, so index names never clash between runs.
 */
package com.velrotia.jpa.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.velrotia.jpa.EntityManagerWrapper;

class IndexCreatorTest {

	/**
	 * One DROP TABLE IF EXISTS removes them all. conftest is included as a table that must get no
	 * index.
	 */
	private static final String TABLES = "perftest, activealarm, historyalarm, alarmcause, resdata, "
			+ "resmasterdata, resslavedata, ressoftware, resother, conftest";

	/**
	 * JUnit builds a new instance per test method by default, so each test gets its own wrapper.
	 */
	private final EntityManagerWrapper emw = Db.wrapper("test");

	@BeforeEach
	@AfterEach
	void dropTables() {
		emw.update(true, "DROP TABLE IF EXISTS " + TABLES);
	}

	/**
	 * Cuts the definition down to its column list. "CREATE INDEX perftest_index ON public.perftest
	 * USING btree (gathertime, uniqueid, clazztype)" becomes "(gathertime, uniqueid, clazztype)".
	 * The columns are lower case because Postgres folds unquoted names. It returns "none" when no
	 * index exists.
	 */
	private String columns(String index) {
		List<String> defs = emw.query(null, String.class, 0, 0, true,
				"select indexdef from pg_indexes where indexname = ?1", index);
		return defs.isEmpty() ? "none" : defs.get(0).replaceAll(".*USING btree ", "");
	}

	@Test
	void factoryIndexesNewTablesOfEachGroup() {
		String alarm = "(AlarmId int, AlarmOwnerId int, AlarmOwnerResType int, AlarmTypeId int, "
				+ "AlarmLevelId int, AlarmCauseId int, LastTime timestamp)";
		emw.update(true, "CREATE TABLE perftest (GatherTime timestamp, UniqueId int, ClazzType int)");
		emw.update(true, "CREATE TABLE activealarm " + alarm);
		emw.update(true, "CREATE TABLE historyalarm " + alarm);
		emw.update(true, "CREATE TABLE alarmcause (UniqueId int, DispValue varchar, AlarmTypeId int)");
		emw.update(true, "CREATE TABLE resdata (UniqueId int, SystemId int, ResType int, Available int, Enabled int)");
		emw.update(true, "CREATE TABLE resmasterdata (UniqueId int, Address varchar, AdminPort int, "
				+ "Managed int, NmsUserId int, DataCollectorId int)");
		emw.update(true, "CREATE TABLE resslavedata (UniqueId int, MasterId int, ParentId int)");
		emw.update(true, "CREATE TABLE ressoftware (UniqueId int, ServePort int)");
		emw.update(true, "CREATE TABLE resother (UniqueId int)");
		emw.update(true, "CREATE TABLE conftest (UniqueId int)");
		// already indexed: it must be skipped, or its CREATE fails and the tables after it stay bare
		emw.update(true, "CREATE INDEX activealarm_index ON activealarm (LastTime)");

		EclipseLinkEntityManagerWrapperFactoryImpl factory = new EclipseLinkEntityManagerWrapperFactoryImpl();
		factory.getConnMap().putAll(Db.conn());
		factory.setJpaIndexCreator(new PostgresJpaIndexCreatorImpl());
		// Creating a dated wrapper is what runs the index creator. The wrapper itself is not used.
		factory.createEntityManagerWrapper("test", new Date(), getClass().getClassLoader(), null);
		factory.closeAll();

		assertEquals("(gathertime, uniqueid, clazztype)", columns("perftest_index"));
		// The existing index keeps its single column, so the creator left it alone.
		assertEquals("(lasttime)", columns("activealarm_index"));
		assertEquals("(alarmid, alarmownerid, alarmownerrestype, alarmtypeid, alarmlevelid, alarmcauseid, lasttime)",
				columns("historyalarm_index"));
		assertEquals("(uniqueid, dispvalue, alarmtypeid)", columns("alarmcause_index"));
		assertEquals("(uniqueid, systemid, restype, available, enabled)", columns("resdata_index"));
		assertEquals("(uniqueid, address, adminport, managed, nmsuserid, datacollectorid)",
				columns("resmasterdata_index"));
		assertEquals("(uniqueid, masterid, parentid)", columns("resslavedata_index"));
		assertEquals("(uniqueid, serveport)", columns("ressoftware_index"));
		assertEquals("(uniqueid)", columns("resother_index"));
		// conftest belongs to no indexed group, so it gets no index at all.
		assertTrue(emw.query(null, String.class, 0, 0, true,
				"select indexname from pg_indexes where tablename = ?1", "conftest").isEmpty());
	}
}
