/*
 * Creates and keeps one EclipseLink entity manager wrapper per persistence unit and calendar day.
 * Each wrapper is keyed by a session name built from a fixed prefix, the unit name and the date as
 * yyyy-MM-dd. OSGi activation fills a shared connection property map, and the dated create method
 * copies that map into each new wrapper. It then overrides the session name, the day-specific
 * session customizer and, when one is given, the data sources. Once the tables are created, the
 * wrapper is stored; if an index creator is bound, indexes are built through it. Lookups rebuild
 * the same session name from unit and date, so creation and lookup must agree on both.
 */
package com.velrotia.jpa.impl;

import com.velrotia.jpa.EntityManagerWrapper;
import com.velrotia.jpa.EntityManagerWrapperFactory;
import com.velrotia.jpa.JpaIndexCreator;
import com.velrotia.jpa.impl.osgi.OSGiEclipseLinkEntityManagerWrapperImpl;
import com.velrotia.jpa.impl.session.Before10daySessionCustomizer;
import com.velrotia.jpa.impl.session.Before2daySessionCustomizer;
import com.velrotia.jpa.impl.session.Before3daySessionCustomizer;
import com.velrotia.jpa.impl.session.Before4daySessionCustomizer;
import com.velrotia.jpa.impl.session.Before5daySessionCustomizer;
import com.velrotia.jpa.impl.session.Before6daySessionCustomizer;
import com.velrotia.jpa.impl.session.Before7daySessionCustomizer;
import com.velrotia.jpa.impl.session.Before8daySessionCustomizer;
import com.velrotia.jpa.impl.session.Before9daySessionCustomizer;
import com.velrotia.jpa.impl.session.TodaySessionCustomizer;
import com.velrotia.jpa.impl.session.YesterdaySessionCustomizer;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import org.eclipse.persistence.config.PersistenceUnitProperties;
import org.osgi.service.component.ComponentContext;

public class EclipseLinkEntityManagerWrapperFactoryImpl implements
        EntityManagerWrapperFactory {

    private static final long serialVersionUID = -7193084642054335421L;

    /**
     * SimpleDateFormat keeps mutable state and is not thread-safe; both formatters are used only
     * in methods synchronized on this factory.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

    private final SimpleDateFormat sdfPerfSuffix = new SimpleDateFormat(
            "_yyyyMMdd");

    /**
     * Optional collaborator. While it is non-null, each wrapper made by the dated create method
     * gets its resource, alarm, configuration and performance indexes built right after its
     * tables.
     */
    private JpaIndexCreator jpaIndexCreator = null;

    /**
     * Wrappers keyed by session name. The dated create method and addEntityManagerWrapper fill it,
     * and closeAll empties it.
     */
    private final Map<String, EntityManagerWrapper> entityManagerWrapperMap = new ConcurrentHashMap<String, EntityManagerWrapper>();

    /**
     * Connection properties shared by all wrappers. activate replaces its content with the
     * component's String-keyed properties, and each dated wrapper gets a copy of them.
     */
    private Map<String, Object> connMap = new ConcurrentHashMap<String, Object>();

    /**
     * Maps the number of calendar days back from today to a session customizer class name. The
     * constructor fills keys 0 to 10 only, so any other offset looks up null.
     */
    private Map<Long, String> sessionCustomizerMap = new ConcurrentHashMap<Long, String>();

    /**
     * Default unit name. It is used when the dated create method gets a null or blank name, and by
     * the lookups that take no unit name.
     */
    private String persistUnitName = "";

    private boolean useCreateContainerEntityManagerFactory = false;

    private boolean mergeManagedClassNames = false;

    public EclipseLinkEntityManagerWrapperFactoryImpl() {
        sessionCustomizerMap.put(0L, TodaySessionCustomizer.class.getName());
        sessionCustomizerMap
                .put(1L, YesterdaySessionCustomizer.class.getName());
        sessionCustomizerMap.put(2L,
                Before2daySessionCustomizer.class.getName());
        sessionCustomizerMap.put(3L,
                Before3daySessionCustomizer.class.getName());
        sessionCustomizerMap.put(4L,
                Before4daySessionCustomizer.class.getName());
        sessionCustomizerMap.put(5L,
                Before5daySessionCustomizer.class.getName());
        sessionCustomizerMap.put(6L,
                Before6daySessionCustomizer.class.getName());
        sessionCustomizerMap.put(7L,
                Before7daySessionCustomizer.class.getName());
        sessionCustomizerMap.put(8L,
                Before8daySessionCustomizer.class.getName());
        sessionCustomizerMap.put(9L,
                Before9daySessionCustomizer.class.getName());
        sessionCustomizerMap.put(10L,
                Before10daySessionCustomizer.class.getName());
    }

    /**
     * Clears connMap first so properties from an earlier activation don't linger. Keys that are
     * not Strings are skipped; the rest are copied with their values.
     */
    protected void activate(ComponentContext ctxt) {
        connMap.clear();
        Dictionary<?, ?> dics = ctxt.getProperties();
        Enumeration<?> keys = dics.keys();
        while (keys.hasMoreElements()) {
            Object oKey = keys.nextElement();
            if (!String.class.isAssignableFrom(oKey.getClass())) {
                continue;
            }
            String strKey = String.class.cast(oKey);
            connMap.put(strKey, dics.get(oKey));
        }
    }

    @Override
    public EntityManagerWrapper createEntityManagerWrapper() {
        return new OSGiEclipseLinkEntityManagerWrapperImpl();
    }

    @Override
    public EntityManagerWrapper createEntityManagerWrapper(String unitName,
                                                           Map<String, Object> connMap) {
        // Builds a bare wrapper and hands it the given map as its connection properties. The
        // wrapper is neither stored in the wrapper map nor given tables.
        EntityManagerWrapper rtnVal = createEntityManagerWrapper();
        rtnVal.setPersistUnitName(unitName);
        rtnVal.setConnPropMap(connMap);
        return rtnVal;
    }

    /**
     * Synchronized so that calls from different threads don't interleave on the shared date
     * formatter, the wrapper map or the index creator.
     */
    @Override
    public synchronized EntityManagerWrapper createEntityManagerWrapper(String unitName,
                                                           Date date, ClassLoader loader,
                                                           DataSource dataSource) {
        String strTemp = unitName;
        // A null or blank name falls back to persistUnitName. The chosen name is used both in the
        // session name and as the wrapper's unit.
        if ((strTemp == null) || strTemp.trim().equals("")) {
            strTemp = persistUnitName;
        }

        String sessionName = String.format("com.chrdjt.itnms.%s.%s", strTemp,
                sdf.format(date));

        EntityManagerWrapper entityManagerWrapper = createEntityManagerWrapper();
        // Any exception in the steps below is printed, and the method then returns null instead of
        // a wrapper.
        try {
            // calendar days from the date to today select the session customizer, so that its
            // table suffix names the same day as the session name
            long deltaDay = ChronoUnit.DAYS.between(date.toInstant()
                    .atZone(ZoneId.systemDefault()).toLocalDate(), LocalDate.now());
            entityManagerWrapper.setPersistUnitName(strTemp);
            entityManagerWrapper.setSessionName(sessionName);
            entityManagerWrapper.setClassLoader(loader);
            // Copies the shared properties first, so the entries set below override any same-named
            // key that came from connMap.
            entityManagerWrapper.getConnPropMap().putAll(connMap);
            entityManagerWrapper.getConnPropMap().remove(
                    PersistenceUnitProperties.SESSION_NAME);
            // The session name copied from connMap would be the same for every day, so each
            // wrapper gets its own dated one here.
            entityManagerWrapper.getConnPropMap().put(
                    PersistenceUnitProperties.SESSION_NAME, sessionName);
            entityManagerWrapper.getConnPropMap().remove(
                    PersistenceUnitProperties.SESSION_CUSTOMIZER);
            // Example: a date three calendar days back in the system zone gives deltaDay 3 and
            // thus Before3daySessionCustomizer. The time of day doesn't matter, since both sides
            // are reduced to local dates.
            entityManagerWrapper.getConnPropMap().put(
                    PersistenceUnitProperties.SESSION_CUSTOMIZER,
                    sessionCustomizerMap.get(deltaDay));
            // When a data source is given, it becomes both the JTA and the non-JTA data source.
            // Without one, whatever connMap supplied is kept.
            if (dataSource != null) {
                entityManagerWrapper.getConnPropMap().remove(
                        PersistenceUnitProperties.NON_JTA_DATASOURCE);
                entityManagerWrapper.getConnPropMap().put(
                        PersistenceUnitProperties.NON_JTA_DATASOURCE,
                        dataSource);
                entityManagerWrapper.getConnPropMap().remove(
                        PersistenceUnitProperties.JTA_DATASOURCE);
                entityManagerWrapper.getConnPropMap().put(
                        PersistenceUnitProperties.JTA_DATASOURCE, dataSource);
            }
            ((EclipseLinkEntityManagerWrapperImpl) entityManagerWrapper)
                    .mergeManagedClassNames = mergeManagedClassNames;
            ((EclipseLinkEntityManagerWrapperImpl) entityManagerWrapper)
                    .useCreateContainerEntityManagerFactory = useCreateContainerEntityManagerFactory;
            // The two flags set just above, through a cast that requires an
            // EclipseLinkEntityManagerWrapperImpl, are read by its initEntityManagerFactory.
            // Tables are created before the wrapper is stored, so a failure here leaves the map
            // unchanged.
            entityManagerWrapper.createTables();
            // A wrapper already stored under the same session name is replaced.
            entityManagerWrapperMap.put(sessionName, entityManagerWrapper);
            // setEntityManagerWrapper must run first so that the four index calls act on this
            // wrapper.
            if (jpaIndexCreator != null) {
                jpaIndexCreator.setEntityManagerWrapper(entityManagerWrapper);
                jpaIndexCreator.createResTableIndex();
                jpaIndexCreator.createAlarmTableIndex();
                jpaIndexCreator.createConfTableIndex();
                jpaIndexCreator.createPerfTableIndex();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            entityManagerWrapper = null;
        }
        return entityManagerWrapper;
    }

    /**
     * Returns an underscore followed by the date as eight digits, yyyyMMdd. It is synchronized
     * because the formatter is shared.
     */
    public synchronized String getPerfSuffix(Date date) {
        return sdfPerfSuffix.format(date);
    }

    /**
     * Rebuilds the session name exactly as the dated create method does. Unlike that method, it
     * does not replace a blank unitName with persistUnitName, so such a lookup misses. Returns
     * null when no wrapper exists for that unit and day.
     */
    public synchronized EntityManagerWrapper getEntityManagerWrapper(
            String unitName, Date date) {
        String sessionName = String.format("com.chrdjt.itnms.%s.%s", unitName,
                sdf.format(date));
        return entityManagerWrapperMap.get(sessionName);
    }

    @Override
    public EntityManagerWrapper getEntityManagerWrapper(Date date) {
        return getEntityManagerWrapper(persistUnitName, date);
    }

    @Override
    public EntityManagerWrapper getEntityManagerWrapper() {
        // Looks up the wrapper for the default unit and the current day.
        return getEntityManagerWrapper(new Date());
    }

    /**
     * Closes each stored wrapper and drops its factory reference, then empties the map.
     */
    @Override
    public void closeAll() {
        for (EntityManagerWrapper entityManagerWrapper : entityManagerWrapperMap
                .values()) {
            entityManagerWrapper.close();
            entityManagerWrapper.setEntityManagerFactory(null);
        }
        entityManagerWrapperMap.clear();
    }

    /**
     * Keeps the first wrapper registered under a session name. A later wrapper with the same name
     * is ignored.
     */
    @Override
    public synchronized void addEntityManagerWrapper(
            EntityManagerWrapper entityManagerWrapper) {
        if (!entityManagerWrapperMap
                .containsKey(entityManagerWrapper.getSessionName())) {
            entityManagerWrapperMap.put(entityManagerWrapper.getSessionName(),
                    entityManagerWrapper);
        }
    }

    /**
     * Removes by session name, so it removes whatever wrapper is stored under that name. Returns
     * that wrapper, or null if there was none.
     */
    @Override
    public synchronized EntityManagerWrapper delEntityManagerWrapper(
            EntityManagerWrapper entityManagerWrapper) {
        return entityManagerWrapperMap.remove(entityManagerWrapper
                .getSessionName());
    }

    @Override
    public Map<String, Object> getConnMap() {
        return connMap;
    }

    /**
     * Replaces the whole map, so activate and later dated creates use the new one.
     */
    @Override
    public void setConnMap(Map<String, Object> connMap) {
        this.connMap = connMap;
    }

    public Map<Long, String> getSessionCustomizerMap() {
        return sessionCustomizerMap;
    }

    /**
     * Replacing this map changes which customizer each day offset gets, but only for wrappers
     * created afterwards.
     */
    public void setSessionCustomizerMap(Map<Long, String> sessionCustomizerMap) {
        this.sessionCustomizerMap = sessionCustomizerMap;
    }

    public String getPersistUnitName() {
        return persistUnitName;
    }

    public void setPersistUnitName(String unitName) {
        this.persistUnitName = unitName;
    }

    public boolean isUseCreateContainerEntityManagerFactory() {
        return useCreateContainerEntityManagerFactory;
    }

    public void setUseCreateContainerEntityManagerFactory(
            boolean useCreateContainerEntityManagerFactory) {
        this.useCreateContainerEntityManagerFactory = useCreateContainerEntityManagerFactory;
    }

    public boolean isMergeManagedClassNames() {
        return mergeManagedClassNames;
    }

    public void setMergeManagedClassNames(boolean mergeManagedClassNames) {
        this.mergeManagedClassNames = mergeManagedClassNames;
    }

    public JpaIndexCreator getJpaIndexCreator() {
        return jpaIndexCreator;
    }

    public void setJpaIndexCreator(JpaIndexCreator jpaIndexCreator) {
        this.jpaIndexCreator = jpaIndexCreator;
    }

    /**
     * Clears the creator only when the one passed equals the current one.
     */
    public void unsetJpaIndexCreator(JpaIndexCreator jpaIndexCreator){
        if (this.jpaIndexCreator.equals(jpaIndexCreator)){
            this.jpaIndexCreator = null;
        }
    }
}
