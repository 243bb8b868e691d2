/*
 * Builds the EclipseLink entity manager factory for one persistence unit. It picks a class loader,
 * scans each persistence archive that loader can see, and selects the unit whose name equals
 * persistUnitName, adding jar files to it. It can also copy the managed classes of all other units
 * into that unit. The factory then comes either from the container path, using that unit info, or
 * from the provider by unit name; both use connPropMap as properties.
 */
package com.velrotia.jpa.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import javax.persistence.spi.PersistenceUnitInfo;

import org.eclipse.persistence.internal.jpa.deployment.PersistenceUnitProcessor;
import org.eclipse.persistence.internal.jpa.deployment.SEPersistenceUnitInfo;
import org.eclipse.persistence.jpa.Archive;
import org.eclipse.persistence.jpa.PersistenceProvider;

public class EclipseLinkEntityManagerWrapperImpl extends
        EntityManagerWrapperImpl {

    private static final long serialVersionUID = 1933922898385413812L;

    /**
     * Sets the inherited provider to EclipseLink's PersistenceProvider, which
     * initEntityManagerFactory uses.
     */
    public EclipseLinkEntityManagerWrapperImpl() {
        super();
        provider = new PersistenceProvider();
    }

    @Override
    protected synchronized void initEntityManagerFactory() {
        try {
            if (classLoader != null) {
                // A class loader already present under eclipselink.classloader wins over the
                // classLoader field.
                if (!connPropMap.containsKey("eclipselink.classloader")) {
                    connPropMap.put("eclipselink.classloader", classLoader);
                }
            }

            Object oVal = connPropMap.get("eclipselink.classloader");
            ClassLoader loader = null;
            // A value under that key that is not a ClassLoader is ignored. Like a missing one, it
            // falls back to the thread's context class loader.
            if (oVal != null){
                if (ClassLoader.class.isAssignableFrom(oVal.getClass())){
                    loader = ClassLoader.class.cast(oVal);
                }
            }
            if (loader == null){
                loader = Thread.currentThread().getContextClassLoader();
            }

            if (connPropMap.containsKey("eclipselink.persistencexml")){
                // This sets a JVM-wide system property, so it affects every later archive scan in
                // the process, not just this wrapper.
                System.setProperty("eclipselink.persistencexml", connPropMap.get("eclipselink.persistencexml").toString());
            }
            Set<Archive> archives = PersistenceUnitProcessor.findPersistenceArchives(loader);
            if (archives != null){
                List<PersistenceUnitInfo> allUnitInfos = new ArrayList<PersistenceUnitInfo>();
                for(Archive archive:archives){
                    try{
                        // An archive whose units can't be read is skipped without any log entry.
                        List<SEPersistenceUnitInfo> units = PersistenceUnitProcessor.getPersistenceUnits(archive, loader);
                        if (units != null){
                            for(SEPersistenceUnitInfo unit:units){
                                allUnitInfos.add(unit);
                                // If several archives hold a unit with that name, the last one
                                // found is used.
                                if (unit.getPersistenceUnitName().equals(persistUnitName)){
                                    unit.getJarFiles().addAll(findValidJarFiles(unit));
                                    persistUnitInfo = unit;
                                }
                            }
                        }
                    }catch (Exception ex1){
                    }
                }
                // pull the managed classes of all other units into the selected one
                if (mergeManagedClassNames && (persistUnitInfo != null) && persistUnitInfo.excludeUnlistedClasses()){
                    // The selected unit itself is skipped by equality, so only the other units'
                    // class names are added.
                    for(PersistenceUnitInfo unit:allUnitInfos){
                        if (!unit.equals(persistUnitInfo)){
                            persistUnitInfo.getManagedClassNames().addAll(unit.getManagedClassNames());
                        }
                    }
                }
            }

            if (persistUnitInfo != null){
                if (useCreateContainerEntityManagerFactory){
                    // The container path gets the scanned unit info, including its added jars and
                    // merged classes. The other path passes only the unit name and the properties.
                    entityManagerFactory = provider.createContainerEntityManagerFactory(persistUnitInfo, connPropMap);
                }else {
                    entityManagerFactory = provider.createEntityManagerFactory(persistUnitName, connPropMap);
                }

            }else {
                // Without a matching unit, no factory is created and only a warning is logged.
                logger.log(Level.WARNING, new StringBuilder("Not find PersistUnitInfo[").append(getPersistUnitName()).append("]").toString());
            }
        } catch (Exception ex) {
            // Any failure is logged rather than thrown, and the factory is left as it was.
            logger.log(Level.SEVERE, ex.getLocalizedMessage(), ex);
        }
    }
}
