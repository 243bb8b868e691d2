/*
 * activate dereferences both bound services, so setFactory and setRuntime must run first. It
 * prints the state of every other component, then creates the alarm tables through a plain wrapper
 * because the index creator expects them. It then builds a dated wrapper for today and another for
 * yesterday, merges one PerfSample and one Device through each, and prints their tables. Finally
 * it closes all wrappers and stops the framework.
 */
package com.velrotia.jpa.example;

import java.util.Calendar;
import java.util.Date;

import org.osgi.framework.BundleException;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.runtime.ServiceComponentRuntime;
import org.osgi.service.component.runtime.dto.ComponentConfigurationDTO;
import org.osgi.service.component.runtime.dto.ComponentDescriptionDTO;

import com.velrotia.jpa.EntityManagerWrapper;
import com.velrotia.jpa.EntityManagerWrapperFactory;

/**
 * Receives the factory service, stores and reads rows through today's and yesterday's wrappers,
 * prints them, then stops the framework.
 */
public class ExampleComponent {

	private EntityManagerWrapperFactory factory;

	private ServiceComponentRuntime runtime;

	protected void setFactory(EntityManagerWrapperFactory factory) {
		this.factory = factory;
	}

	protected void setRuntime(ServiceComponentRuntime runtime) {
		this.runtime = runtime;
	}

	protected void activate(ComponentContext ctxt) throws BundleException {
		for (ComponentDescriptionDTO desc : runtime.getComponentDescriptionDTOs()) {
			for (ComponentConfigurationDTO conf : runtime.getComponentConfigurationDTOs(desc)) {
				// Skips this component's own entries.
				if (!desc.name.equals(getClass().getName())) {
					System.out.println("component " + desc.name + ": "
							+ (conf.state == ComponentConfigurationDTO.ACTIVE ? "active" : "state " + conf.state));
				}
			}
		}
		// the index creator also indexes the alarm tables, so they must exist; here they stay empty
		EntityManagerWrapper setup = factory.createEntityManagerWrapper("example", factory.getConnMap());
		setup.setClassLoader(getClass().getClassLoader());
		for (String table : new String[] { "activealarm", "historyalarm" }) {
			setup.update(true, "CREATE TABLE IF NOT EXISTS " + table + " (AlarmId int, AlarmOwnerId int, "
					+ "AlarmOwnerResType int, AlarmTypeId int, AlarmLevelId int, AlarmCauseId int, LastTime timestamp)");
		}
		setup.update(true, "CREATE TABLE IF NOT EXISTS alarmcause (UniqueId int, DispValue varchar, AlarmTypeId int)");
		setup.close();
		Calendar cal = Calendar.getInstance();
		// Day 0 is today and day 1 is yesterday. The calendar moves back one day at the end of
		// each pass.
		for (int day = 0; day < 2; day++) {
			Date date = cal.getTime();
			EntityManagerWrapper emw = factory.createEntityManagerWrapper("example", date,
					getClass().getClassLoader(), null);
			PerfSample sample = new PerfSample();
			sample.uniqueId = 1L;
			sample.gatherTime = date;
			sample.clazzType = "cpu";
			// Writes 42.5 today and 41.5 yesterday, each in that day's table.
			sample.value = 42.5 - day;
			emw.merge(sample);
			Device device = new Device();
			device.id = 1L;
			device.name = "router-1";
			emw.merge(device);
			// The printed name is the base table name with the day's suffix appended.
			System.out.println("table " + emw.getTableName(PerfSample.class) + factory.getPerfSuffix(date) + ": "
					+ emw.query(PerfSample.class, "select p from PerfSample p"));
			System.out.println("table " + emw.getTableName(Device.class) + ": "
					+ emw.query(Device.class, "select d from Device d"));
			cal.add(Calendar.DATE, -1);
		}
		factory.closeAll();
		// Bundle 0 is the OSGi system bundle, and stopping it shuts down the framework.
		ctxt.getBundleContext().getBundle(0).stop();
	}
}
