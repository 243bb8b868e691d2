/*
 * Creates PostgreSQL indexes named after their table plus "_index" on the performance, alarm and
 * resource tables, skipping tables that already have one. Each method gets an EntityManager from
 * the inherited emw and reads names from pg_class. It removes the tables whose index already
 * exists and issues one CREATE INDEX per remaining table. Any exception is printed and swallowed,
 * and the EntityManager is closed in finally. The methods are synchronized, so calls on one
 * instance run one at a time.
 */
package com.velrotia.jpa.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.persistence.EntityManager;

public class PostgresJpaIndexCreatorImpl extends JpaIndexCreatorImpl {
	
	@Override
	public synchronized void createPerfTableIndex() {
		EntityManager em = emw.getEntityManager();
		try {
			// Primary key and index relations also appear in pg_class, so they are filtered out to
			// leave only the 'perf' tables.
			String strVal = new StringBuilder().append("select relname from pg_class where relname like 'perf%' ")
					.append("and relname not like '%_pkey' and relname not like '%_index'").toString();
			List<String> classes = emw.query(em, String.class, 0,0,true,strVal,new Object[]{});
			// The regex substring strips the suffix, e.g. perfcpu_index yields perfcpu, so the
			// removeAll below can compare it directly with table names.
			strVal = "select substring(relname from '(.*)_index') from pg_class where relname like 'perf%' and relname like '%_index'";
			List<String> indexes = emw.query(em, String.class, 0,0,true,strVal,new Object[]{});
			classes.removeAll(indexes);
			for(String oneClass : classes){
				strVal = new StringBuilder().append("CREATE INDEX ").append(oneClass).append("_index ON ").append(oneClass).append("(GatherTime, UniqueId, ClazzType)").toString();
				emw.update(true,strVal, new Object[]{});
			}
		} catch(Exception ex){
			// An exception ends the loop, so later tables in the list get no index on this call.
			ex.printStackTrace();
		} finally {
			em.close();
		}
	}
	
	@Override
	public synchronized void createConfTableIndex() {
	}
	
	@Override
	public synchronized void createAlarmTableIndex() {
		// The alarm tables are a fixed list rather than queried, so only these two are checked
		// here.
		List<String> classes = new ArrayList<>(Arrays.asList("activealarm", "historyalarm"));
		EntityManager em = emw.getEntityManager();
		try {
			// This pattern also matches alarmcause_index, which the alarmcause check below relies
			// on.
			String strVal = "select substring(relname from '(.*)_index') from pg_class where relname like '%alarm%_index'";
			List<String> indexes = emw.query(em, String.class, 0,0,true,strVal,new Object[]{});
			classes.removeAll(indexes);
			for(String oneClass : classes){
				strVal = new StringBuilder().append("CREATE INDEX ").append(oneClass).append("_index ON ").append(oneClass).
						append("(AlarmId, AlarmOwnerId, AlarmOwnerResType, AlarmTypeId, AlarmLevelId, AlarmCauseId, LastTime)").toString();
				emw.update(true,strVal, new Object[]{});
			}
			// 检查告警原因表
			String tname = "alarmcause";
			if(!indexes.contains(tname)){
				strVal = new StringBuilder().append("CREATE INDEX ").append(tname ).append("_index ON ").append(tname).
						append("(UniqueId, DispValue, AlarmTypeId)").toString();
				emw.update(true,strVal, new Object[]{});
			}
		} catch(Exception ex){
			ex.printStackTrace();
		} finally {
			em.close();
		}
	}
	
	@Override
	public synchronized void createResTableIndex() {
		EntityManager em = emw.getEntityManager();
		try {
			String strVal = new StringBuilder().append("select relname from pg_class where relname like 'res%' ").
					append("and relname not like '%_pkey' and relname not like '%_index'").toString();
			List<String> classes = emw.query(em, String.class, 0,0,true,strVal,new Object[]{});
			strVal = "select substring(relname from '(.*)_index') from pg_class where relname like 'res%' and relname like '%_index'";
			List<String> indexes = emw.query(em, String.class, 0,0,true,strVal,new Object[]{});
			classes.removeAll(indexes);
			for(String oneClass : classes){
				// The column list is left open so that per-table columns can be appended, and
				// UniqueId always comes first. Tables not named below are indexed on UniqueId
				// alone.
				strVal = new StringBuilder().append("CREATE INDEX ").append(oneClass).append("_index ON ").append(oneClass).append("(UniqueId").toString();
				if(oneClass.equals("resdata")) {
					strVal += ", SystemId, ResType, Available, Enabled";
				} else if(oneClass.equals("resmasterdata")) {
					strVal += ", Address, AdminPort, Managed, NmsUserId, DataCollectorId";
				} else if(oneClass.equals("resslavedata")) {
					strVal += ", MasterId, ParentId";
				} else if(oneClass.equals("ressoftware")) {
					strVal += ", ServePort";
				}
				// Closes the column list, e.g. CREATE INDEX ressoftware_index ON
				// ressoftware(UniqueId, ServePort).
				strVal += ")";
				emw.update(true,strVal, new Object[]{});
			}
		} catch(Exception ex){
			ex.printStackTrace();
		} finally {
			em.close();
		}
	}
}
