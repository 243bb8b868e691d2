/*
 * Declares a serializable contract for working with a JPA EntityManager and its factory: mapping
 * entity classes to table names, creating tables, and find, merge, persist, remove, query and
 * update calls. Most data operations come in pairs, one taking an explicit EntityManager and one
 * leaving the choice of manager to the implementation. Queries and updates take their bound values
 * either as a name-keyed Map or as positional varargs. Query overloads also vary in whether they
 * take firstResult and maxResults paging bounds. Setup state (class loader, connection properties,
 * factory, unit name, session name, unit info) is exposed through getter and setter pairs.
 */
package com.velrotia.jpa;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.spi.PersistenceUnitInfo;

public interface EntityManagerWrapper extends Serializable {

    /**
     * Redeclares Object.clone as public with a covariant return type and no checked
     * CloneNotSupportedException, so callers can clone through the interface without a try block.
     */
    EntityManagerWrapper clone();

    /**
     * Resolves the table name for an entity class; the two-argument form with isPerfClass false is
     * documented to give the same result as this one.
     */
    String getTableName(Class<? extends Serializable> cls);
    
    /**
     * Same lookup as the single-argument form; when isPerfClass is true it first climbs to the
     * topmost @Entity superclass.
     */
    String getTableName(Class<? extends Serializable> cls,boolean isPerfClass);

    void createTables();

    void close();

    EntityManager getEntityManager();

    ClassLoader getClassLoader();

    /**
     * Setters here change configuration held by the wrapper; nothing in the contract says whether
     * an open EntityManager or factory is rebuilt after a change.
     */
    void setClassLoader(ClassLoader classLoader);

    Map<String, Object> getConnPropMap();

    void setConnPropMap(Map<String, Object> connPropMap);

    EntityManagerFactory getEntityManagerFactory();

    void setEntityManagerFactory(EntityManagerFactory entityManagerFactory);

    String getPersistUnitName();

    /**
     * The same unit name is read back through getPersistUnitName, while its PersistenceUnitInfo is
     * set through setPersistUnitInfo but read through getPersistenceUnitInfo, so the setter and
     * getter names do not match.
     */
    void setPersistUnitName(String persistUnitName);

    String getSessionName();

    void setSessionName(String sessionName);

    PersistenceUnitInfo getPersistenceUnitInfo();

    void setPersistUnitInfo(PersistenceUnitInfo persistUnitInfo);

    <T extends Serializable> T find(Class<T> cls, Object key);

    <T extends Serializable> T find(EntityManager em, Class<T> cls, Object key);

    <T extends Serializable> Collection<T> merge(Collection<T> entities);

    <T extends Serializable> Collection<T> merge(EntityManager em, Collection<T> entities);

    <T extends Serializable> T merge(T entity);

    <T extends Serializable> T merge(EntityManager em, T entity);

    <T extends Serializable> void persist(Collection<T> entities);

    <T extends Serializable> void persist(T entity);

    <T extends Serializable> List<T> query(EntityManager em, Class<T> cls,
            int firstResult, int maxResults, boolean isNativeSql, String sql,
            Map<String, Object> parameters);

    <T extends Serializable> List<T> query(EntityManager em, Class<T> cls,
            int firstResult, int maxResults, String sql,
            Map<String, Object> parameters);

    <T extends Serializable> List<T> query(Class<T> cls, int firstResult,
            int maxResults, String sql, Map<String, Object> parameters);

    <T extends Serializable> List<T> query(EntityManager em, Class<T> cls,
            int maxResults, String sql, Map<String, Object> parameters);

    <T extends Serializable> List<T> query(Class<T> cls, int maxResults,
            String sql, Map<String, Object> parameters);

    <T extends Serializable> List<T> query(EntityManager em, Class<T> cls,
            String sql, Map<String, Object> parameters);

    <T extends Serializable> List<T> query(Class<T> cls, String sql,
            Map<String, Object> parameters);

    <T extends Serializable> List<T> query(EntityManager em, Class<T> cls,
            int firstResult, int maxResults, boolean isNativeSql, String sql,
            Object... args);

    <T extends Serializable> List<T> query(EntityManager em, Class<T> cls,
            int firstResult, int maxResults, String sql, Object... args);

    <T extends Serializable> List<T> query(Class<T> cls, int firstResult,
            int maxResults, String sql, Object... args);

    <T extends Serializable> List<T> query(EntityManager em, Class<T> cls,
            int maxResults, String sql, Object... args);

    <T extends Serializable> List<T> query(Class<T> cls, int maxResults,
            String sql, Object... args);

    <T extends Serializable> List<T> query(EntityManager em, Class<T> cls,
            String sql, Object... args);

    <T extends Serializable> List<T> query(Class<T> cls, String sql, Object... args);

    <T extends Serializable> void remove(Collection<T> entities);

    <T extends Serializable> void remove(EntityManager em,
            Collection<T> entities);

    <T extends Serializable> void remove(T entity);

    <T extends Serializable> void remove(EntityManager em, T entity);

    /**
     * The update overloads return an int and mirror the query overloads. This form and the varargs
     * form below take neither an EntityManager nor an isNativeSql flag. Map-based forms pass
     * values by name. Varargs forms pass them in order.
     */
    int update(String sql, Map<String, Object> parameters);

    int update(boolean isNativeSql, String sql, Map<String, Object> parameters);

    /**
     * Most explicit map-based update form, taking the EntityManager, the native flag, the
     * statement and its named values together.
     */
    int update(EntityManager em, boolean isNativeSql, String sql,
            Map<String, Object> parameters);

    int update(String sql, Object... args);

    int update(boolean isNativeSql, String sql, Object... args);

    /**
     * Most explicit varargs update form; a call that passes only the statement gives an empty args
     * array, not null.
     */
    int update(EntityManager em, boolean isNativeSql, String sql,
            Object... args);
}
