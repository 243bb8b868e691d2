/*
 * Wraps a lazily built JPA EntityManagerFactory and offers find, merge, persist, remove, query and
 * bulk update helpers on top of it. Most helpers take an optional EntityManager: a caller's
 * manager is used as given, while null makes the helper open one from getEntityManager and close
 * it when done. Write helpers begin a transaction only when none is active, commit whatever
 * transaction is active, and on failure roll back before passing the exception to
 * doHandlerException, which logs it, may close the manager and always rethrows it wrapped in a
 * RuntimeException. Subclasses supply initEntityManagerFactory, which getEntityManager calls while
 * the factory field is null; close clears that field so a new factory is built on next use.
 */
package com.velrotia.jpa.impl;

import com.velrotia.jpa.EntityManagerWrapper;

import java.io.File;
import java.io.FilenameFilter;
import java.io.Serializable;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityTransaction;
import javax.persistence.Query;
import javax.persistence.Table;
import javax.persistence.spi.PersistenceProvider;
import javax.persistence.spi.PersistenceUnitInfo;

/**
 * Fields are protected so that the subclass's initEntityManagerFactory can read the configuration
 * held here and store the factory it builds.
 */
public abstract class EntityManagerWrapperImpl implements EntityManagerWrapper {

	private static final long serialVersionUID = -2171107985743138325L;

	protected static final Logger logger = Logger
			.getLogger(EntityManagerWrapperImpl.class.getName());

	/**
	 * Used as the prefix of every logged and rethrown error message in doHandlerException.
	 */
	protected String persistUnitName = "";

	protected String sessionName = "";
	protected String jarHome = "";
	protected String jarFileRegex = "";

	protected ClassLoader classLoader = null;

	/**
	 * Final and insertion-ordered. The getter hands out this same map, so changes made through it
	 * are visible here, and setConnPropMap replaces its contents rather than the reference.
	 */
	protected final Map<String, Object> connPropMap = new LinkedHashMap<String, Object>();

	/**
	 * Null until getEntityManager triggers initEntityManagerFactory or the setter supplies one;
	 * close sets it back to null.
	 */
	protected EntityManagerFactory entityManagerFactory = null;

	protected PersistenceUnitInfo persistUnitInfo = null;

	protected PersistenceProvider provider = null;

	protected boolean useCreateContainerEntityManagerFactory = false;

	protected boolean mergeManagedClassNames = false;

	/**
	 * Creates the copy through the runtime class's no-argument constructor, so every subclass
	 * needs an accessible one. If that fails, the stack trace is printed and null is returned.
	 */
	@Override
	public EntityManagerWrapper clone() {

		EntityManagerWrapperImpl rtnVal = null;

		try {

			rtnVal = getClass().newInstance();

			// The factory, unit info and provider are not copied, so the clone builds its own
			// factory the first time it is used.
			rtnVal.persistUnitName = persistUnitName;

			rtnVal.jarHome = jarHome;
			rtnVal.jarFileRegex = jarFileRegex;

			rtnVal.classLoader = classLoader;

			// Copies the entries into the clone's own map; the value objects themselves are shared
			// between the two.
			rtnVal.connPropMap.putAll(connPropMap);

			rtnVal.useCreateContainerEntityManagerFactory = useCreateContainerEntityManagerFactory;

			rtnVal.mergeManagedClassNames = mergeManagedClassNames;

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return rtnVal;

	}

	@Override
	public String getTableName(final Class<? extends Serializable> entityClass) {

		String rtnVal = entityClass.getSimpleName();

		Entity entity = entityClass.getAnnotation(Entity.class);

		if (entity == null) {
			throw new IllegalArgumentException(entityClass.getName()
					+ " is not a Entity");
		}

		Table table = entityClass.getAnnotation(Table.class);

		if (table != null) {

			String strTemp = table.name();

			if (strTemp != null && !strTemp.equals("")) {
				rtnVal = strTemp;
			}

		}

		return rtnVal;
	}

	@Override
	public String getTableName(
			final Class<? extends Serializable> entityClass,
			final boolean isPerfClass) {

		Class<? extends Serializable> clazz = entityClass;

		while (isPerfClass && clazz != null) {

			/* check Super Class */

			Class<?> superClazz = clazz.getSuperclass();

			if (superClazz == null
					|| !Serializable.class.isAssignableFrom(superClazz)) {
				break;
			}

			Class<? extends Serializable> pClazz = superClazz
					.asSubclass(Serializable.class);

			if (pClazz.getAnnotation(Entity.class) == null) {
				break;
			}

			clazz = pClazz;

		}

		return getTableName(clazz);

	}

	/**
	 * Forces the factory to be built by opening one manager and closing it straight away. Any
	 * failure is rethrown as a RuntimeException.
	 */
	@Override
	public void createTables() {

		try {

			EntityManager em = this.getEntityManager();

			if (em != null && em.isOpen()) {
				em.close();
			}

		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}

	}

	/**
	 * Closes the factory only while it is open, and then clears the field so the next
	 * getEntityManager builds a fresh one.
	 */
	@Override
	public synchronized void close() {
		if (entityManagerFactory != null && entityManagerFactory.isOpen()) {
			entityManagerFactory.close();
			entityManagerFactory = null;
		}
	}

	/**
	 * Returns a new manager on every call, which the caller must close. It returns null when
	 * initEntityManagerFactory leaves the factory null.
	 */
	@Override
	public EntityManager getEntityManager() {

		EntityManager rtnVal = null;

		if (entityManagerFactory == null) {
			initEntityManagerFactory();
		}

		if (entityManagerFactory != null) {
			rtnVal = entityManagerFactory.createEntityManager();
		}

		return rtnVal;

	}

	@Override
	public ClassLoader getClassLoader() {
		return classLoader;
	}

	@Override
	public void setClassLoader(ClassLoader classLoader) {
		this.classLoader = classLoader;
	}

	@Override
	public Map<String, Object> getConnPropMap() {
		return connPropMap;
	}

	@Override
	public void setConnPropMap(final Map<String, Object> connMap) {
		connPropMap.clear();
		connPropMap.putAll(connMap);
	}

	@Override
	public EntityManagerFactory getEntityManagerFactory() {
		return entityManagerFactory;
	}

	@Override
	public void setEntityManagerFactory(EntityManagerFactory entityManagerFactory) {
		this.entityManagerFactory = entityManagerFactory;
	}

	@Override
	public String getPersistUnitName() {
		return persistUnitName;
	}

	@Override
	public void setPersistUnitName(final String persistUnitName) {
		this.persistUnitName = persistUnitName;
	}

	@Override
	public String getSessionName() {
		return sessionName;
	}

	@Override
	public void setSessionName(final String sessionName) {
		this.sessionName = sessionName;
	}

	public String getJarHome() {
		return jarHome;
	}

	public void setJarHome(final String jarHome) {
		this.jarHome = jarHome;
	}

	public String getJarFileRegex() {
		return jarFileRegex;
	}

	public void setJarFileRegex(final String jarFileRegex) {
		this.jarFileRegex = jarFileRegex;
	}

	@Override
	public PersistenceUnitInfo getPersistenceUnitInfo() {
		return persistUnitInfo;
	}

	@Override
	public void setPersistUnitInfo(final PersistenceUnitInfo unitInfo) {
		this.persistUnitInfo = unitInfo;
	}

	@Override
	public <T extends Serializable> T find(
			final Class<T> entityClass, final Object primaryKey) {

		return find(null, entityClass, primaryKey);

	}

	/**
	 * A manager opened here is closed in the finally block, even when find throws; a caller's
	 * manager is left open. The result is null when nothing matches the key or no manager is
	 * available.
	 */
	@Override
	public <T extends Serializable> T find(EntityManager em,
			final Class<T> entityClass, final Object primaryKey) {

		T rtnVal = null;

		boolean doCloseEntityManager = false;

		EntityManager emTemp = em;

		if (emTemp == null) {
			emTemp = this.getEntityManager();
			doCloseEntityManager = true;
		}

		if (emTemp != null) {

			try {
				rtnVal = emTemp.find(entityClass, primaryKey);
			} finally {
				if (doCloseEntityManager) {
					emTemp.close();
				}
			}

		}

		return rtnVal;

	}

	@Override
	public <T extends Serializable> Collection<T> merge(
			final Collection<T> objs) {
		return merge(null, objs);
	}

	/**
	 * Returns null for null or empty input. Otherwise it returns a new list of the managed copies
	 * in iteration order, with null elements skipped. All elements share one transaction, so a
	 * failure on any of them rolls back the whole batch.
	 */
	@Override
	public <T extends Serializable> Collection<T> merge(EntityManager em,
			final Collection<T> objs) {

		Collection<T> rtnVal = null;

		if (objs != null && !objs.isEmpty()) {

			rtnVal = new ArrayList<T>();

			boolean doCloseEntityManager = false;

			EntityManager emTemp = em;

			if (emTemp == null) {
				emTemp = this.getEntityManager();
				doCloseEntityManager = true;
			}

			if (emTemp != null) {

				EntityTransaction et = emTemp.getTransaction();

				try {

					// Joins a transaction the caller already began, but the commit below then
					// commits that transaction as well.
					if (!et.isActive()) {
						et.begin();
					}

					for (T t : objs) {

						if (t != null) {
							T tt = emTemp.merge(t);
							rtnVal.add(tt);
						}

					}

					if (et.isActive()) {
						et.commit();
					}

				} catch (Exception ex) {

					if (et.isActive()) {
						et.rollback();
					}

					// doHandlerException always throws, so the close below runs only on success.
					// On failure the handler closes the manager itself, but only when it was
					// opened here.
					doHandlerException(ex, emTemp, doCloseEntityManager);
				}

				if (doCloseEntityManager) {
					emTemp.close();
				}

			}

		}

		return rtnVal;

	}

	@Override
	public <T extends Serializable> T merge(
			final T obj) {

		return merge(null, obj);

	}

	/**
	 * A null object returns null without opening any manager.
	 */
	@Override
	public <T extends Serializable> T merge(EntityManager em,
			final T obj) {

		T rtnVal = null;

		if (obj != null) {

			boolean doCloseEntityManager = false;

			EntityManager emTemp = em;

			if (emTemp == null) {
				emTemp = this.getEntityManager();
				doCloseEntityManager = true;
			}

			if (emTemp != null) {

				EntityTransaction et = emTemp.getTransaction();

				try {

					if (!et.isActive()) {
						et.begin();
					}

					rtnVal = emTemp.merge(obj);

					if (et.isActive()) {
						et.commit();
					}

				} catch (Exception ex) {

					if (et.isActive()) {
						et.rollback();
					}

					doHandlerException(ex, emTemp, doCloseEntityManager);
				}

				if (doCloseEntityManager) {
					emTemp.close();
				}

			}

		}

		return rtnVal;
	}

	/**
	 * Always works in its own manager and transaction, skips null elements, and persists every
	 * element or, on failure, none of them.
	 */
	@Override
	public <T extends Serializable> void persist(
			final Collection<T> objs) {

		if (objs != null && !objs.isEmpty()) {

			EntityManager em = this.getEntityManager();

			if (em != null) {

				EntityTransaction et = em.getTransaction();

				try {

					if (!et.isActive()) {
						et.begin();
					}

					for (T t : objs) {
						if (t != null) {
							em.persist(t);
						}
					}

					if (et.isActive()) {
						et.commit();
					}

				} catch (Exception ex) {

					if (et.isActive()) {
						et.rollback();
					}

					doHandlerException(ex, em, true);

				}

				em.close();

			}

		}

	}

	/**
	 * A null object does nothing. Otherwise the object is persisted in its own manager, which is
	 * closed after the commit.
	 */
	@Override
	public <T extends Serializable> void persist(
			final T obj) {

		if (obj != null) {

			EntityManager em = this.getEntityManager();

			if (em != null) {

				EntityTransaction et = em.getTransaction();

				try {

					if (!et.isActive()) {
						et.begin();
					}
					em.persist(obj);
					if (et.isActive()) {
						et.commit();
					}

				} catch (Exception ex) {

					if (et.isActive()) {
						et.rollback();
					}

					doHandlerException(ex, em, true);
				}

				em.close();

			}

		}

	}

	/**
	 * Runs either native SQL or JPQL, binds each map entry as a named parameter, and applies the
	 * offset and limit only when they are above zero, so 0 or a negative value means none. For
	 * example, firstResult 20 and maxResultSize 10 return rows 21 to 30. The rows are then cast to
	 * entityClass.
	 */
	@Override
	public <T extends Serializable> List<T> query(
			EntityManager em,
			final Class<T> entityClass,
			final int firstResult,
			final int maxResultSize,
			final boolean isNative,
			final String strQuery,
			final Map<String, Object> mapVal) {

		List<T> rtnVal = new ArrayList<T>();

		List<?> valTemp = null;

		EntityManager emTemp = em;

		boolean doCloseEntityManager = false;

		if (emTemp == null) {
			emTemp = this.getEntityManager();
			doCloseEntityManager = true;
		}

		if (emTemp != null) {

			try {

				Query query = null;

				if (isNative) {
					query = emTemp.createNativeQuery(strQuery);
				} else {
					query = emTemp.createQuery(strQuery);
				}

				if (mapVal != null && query != null) {

					for (String mKey : mapVal.keySet()) {

						Object mObj = mapVal.get(mKey);

						/*
						 * Only a single parameter with the given name is allowed
						 * to exist
						 */

						query.setParameter(mKey, mObj);
					}

				}

				if (query != null) {

					if (firstResult > 0) {
						query.setFirstResult(firstResult);
					}

					if (maxResultSize > 0) {
						query.setMaxResults(maxResultSize);
					}

					valTemp = query.getResultList();

				}

			} catch (Exception ex) {

				doHandlerException(ex, emTemp, doCloseEntityManager);

			}

			if (doCloseEntityManager) {
				emTemp.close();
			}
			
		}

		// The rows are already loaded, so this casting runs after any manager opened here has been
		// closed.
		if (valTemp != null) {

			for (Object vObj : valTemp) {
				try {
					// Every row must be an instance of entityClass; null rows are dropped. The
					// first row that fails the cast aborts the whole call, because the handler,
					// given no manager, simply rethrows.
					T tObj = entityClass.cast(vObj);
					if (tObj != null) {
						rtnVal.add(tObj);
					}
				} catch (Exception ex) {
					doHandlerException(ex, null, doCloseEntityManager);
				}
			}

		}

		return rtnVal;
	}

	/**
	 * Same as the core form with isNative false, so strQuery is parsed as JPQL.
	 */
	@Override
	public <T extends Serializable> List<T> query(
			EntityManager em,
			final Class<T> entityClass,
			final int firstResult,
			final int maxResultSize,
			final String strQuery,
			final Map<String, Object> mapVal) {
		
		return query(em, entityClass, firstResult,
				maxResultSize, false, strQuery, mapVal);
		
	}

	@Override
	public <T extends Serializable> List<T> query(
			final Class<T> entityClass,
			final int firstResult,
			final int maxResultSize,
			final String strQuery,
			final Map<String, Object> mapVal) {
		return query(null, entityClass, firstResult,
				maxResultSize, strQuery, mapVal);
	}

	/**
	 * Starts at the first row; a maxResultSize of 0 means no limit.
	 */
	@Override
	public <T extends Serializable> List<T> query(
			EntityManager em,
			final Class<T> entityClass,
			final int maxResultSize,
			final String strQuery,
			final Map<String, Object> mapVal) {
		return query(em, entityClass, 0, maxResultSize, strQuery, mapVal);
	}

	@Override
	public <T extends Serializable> List<T> query(
			final Class<T> entityClass,
			final int maxResultSize,
			final String strQuery,
			final Map<String, Object> mapVal) {
		return query(null, entityClass, 0, maxResultSize, strQuery, mapVal);
	}

	/**
	 * Passes 0 for both offset and limit, so the full result list is returned.
	 */
	@Override
	public <T extends Serializable> List<T> query(
			EntityManager em,
			final Class<T> entityClass,
			final String strQuery,
			final Map<String, Object> mapVal) {
		return query(em, entityClass, 0, 0, strQuery, mapVal);
	}

	@Override
	public <T extends Serializable> List<T> query(
			final Class<T> entityClass,
			final String strQuery,
			final Map<String, Object> mapVal) {
		return query(null, entityClass, 0, 0, strQuery, mapVal);
	}

	/**
	 * Same flow as the map form, except that parameters are bound by position starting at 1, in
	 * array order. For example, objs ("a", 5) binds ?1="a" and ?2=5.
	 */
	@Override
	public <T extends Serializable> List<T> query(
			EntityManager em,
			final Class<T> entityClass,
			final int firstResult,
			final int maxResultSize,
			final boolean isNative,
			final String strQuery,
			final Object... objs) {

		List<T> rtnVal = new ArrayList<T>();

		List<?> valTemp = null;

		boolean doCloseEntityManager = false;

		EntityManager emTemp = em;

		if (emTemp == null) {
			emTemp = this.getEntityManager();
			doCloseEntityManager = true;
		}

		if (emTemp != null) {

			try {

				Query query = null;

				if (isNative) {
					query = emTemp.createNativeQuery(strQuery);
				} else {
					query = emTemp.createQuery(strQuery);
				}

				if (objs != null && query != null) {

					int index = 1;

					for (Object obj : objs) {

						query.setParameter(index++, obj);

					}

				}

				if (query != null) {

					if (firstResult > 0) {
						query.setFirstResult(firstResult);
					}

					if (maxResultSize > 0) {
						query.setMaxResults(maxResultSize);
					}

					valTemp = query.getResultList();

				}

			} catch (Exception ex) {

				doHandlerException(ex, emTemp, doCloseEntityManager);

			}

			if (doCloseEntityManager) {
				emTemp.close();
			}

		}

		if (valTemp != null) {

			for (Object vObj : valTemp) {
				try {
					// Rows must match entityClass, as in the named-parameter form; a failed cast
					// is logged and rethrown.
					T tObj = entityClass.cast(vObj);
					if (tObj != null) {
						rtnVal.add(tObj);
					}
				} catch (Exception ex) {
					doHandlerException(ex, null, false);
				}
			}

		}

		return rtnVal;
	}

	@Override
	public <T extends Serializable> List<T> query(
			EntityManager em,
			final Class<T> entityClass,
			final int firstResult,
			final int maxResultSize,
			final String strQuery,
			final Object... objs) {
		return query(em, entityClass, firstResult,
				maxResultSize, false, strQuery, objs);
	}

	@Override
	public <T extends Serializable> List<T> query(
			final Class<T> entityClass,
			final int firstResult,
			final int maxResultSize,
			final String strQuery,
			final Object... objs) {
		return query(null, entityClass, firstResult,
				maxResultSize, strQuery, objs);
	}

	@Override
	public <T extends Serializable> List<T> query(
			EntityManager em,
			final Class<T> entityClass,
			final int maxResultSize,
			final String strQuery,
			final Object... objs) {
		return query(em, entityClass, 0, maxResultSize, strQuery, objs);
	}

	@Override
	public <T extends Serializable> List<T> query(
			final Class<T> entityClass,
			final int maxResultSize,
			final String strQuery,
			final Object... objs) {
		return query(null, entityClass, 0, maxResultSize, strQuery, objs);
	}

	@Override
	public <T extends Serializable> List<T> query(
			EntityManager em,
			final Class<T> entityClass,
			final String strQuery,
			final Object... objs) {
		return query(em, entityClass, 0, 0, strQuery, objs);
	}

	@Override
	public <T extends Serializable> List<T> query(
			final Class<T> entityClass,
			final String strQuery,
			final Object... objs) {
		return query(null, entityClass, 0, 0, strQuery, objs);
	}

	@Override
	public <T extends Serializable> void remove(
			final Collection<T> objs) {

		remove(null, objs);

	}

	/**
	 * The collection must be non-null: iterating a null collection throws inside the try block and
	 * ends in a RuntimeException. JPA remove requires instances managed by the manager in use, so
	 * a detached object also makes the call fail and rolls back the whole batch.
	 */
	@Override
	public <T extends Serializable> void remove(EntityManager em,
			final Collection<T> objs) {

		EntityManager emTemp = em;
		boolean doCloseEntityManager = false;

		if (emTemp == null) {
			emTemp = this.getEntityManager();
			doCloseEntityManager = true;
		}

		if (emTemp != null) {

			EntityTransaction et = emTemp.getTransaction();

			try {

				if (!et.isActive()) {
					et.begin();
				}

				for (T t : objs) {

					emTemp.remove(t);

				}

				if (et.isActive()) {
					et.commit();
				}

			} catch (Exception ex) {

				if (et.isActive()) {
					et.rollback();
				}

				doHandlerException(ex, emTemp, doCloseEntityManager);

			}

			if (doCloseEntityManager) {
				emTemp.close();
			}

		}

	}

	@Override
	public <T extends Serializable> void remove(
			final T obj) {

		remove(null, obj);

	}

	/**
	 * Removes one object in a transaction. The same rule about managed instances applies.
	 */
	@Override
	public <T extends Serializable> void remove(EntityManager em,
			final T obj) {

		EntityManager emTemp = em;
		boolean doCloseEntityManager = false;

		if (emTemp == null) {
			emTemp = this.getEntityManager();
			doCloseEntityManager = true;
		}

		if (emTemp != null) {

			EntityTransaction et = emTemp.getTransaction();

			try {

				if (!et.isActive()) {
					et.begin();
				}
				emTemp.remove(obj);
				if (et.isActive()) {
					et.commit();
				}

			} catch (Exception ex) {
				if (et.isActive()) {
					et.rollback();
				}
				doHandlerException(ex, emTemp, doCloseEntityManager);

			}

			if (doCloseEntityManager) {
				emTemp.close();
			}

		}

	}

	@Override
	public int update(
			final String strUpdate,
			final Map<String, Object> mapVal) {
		return update(null, false, strUpdate, mapVal);
	}

	@Override
	public int update(final boolean isNative,
			final String strUpdate,
			final Map<String, Object> mapVal) {
		return update(null, isNative, strUpdate, mapVal);
	}

	/**
	 * Parameters are bound before the transaction begins, so a bad parameter name fails without
	 * opening one. The method returns the count from executeUpdate, or 0 when no manager is
	 * available.
	 */
	@Override
	public int update(
			EntityManager em,
			final boolean isNative,
			final String strUpdate,
			final Map<String, Object> mapVal) {

		int rtnVal = 0;

		EntityManager emTemp = em;
		boolean doCloseEntityManager = false;

		if (emTemp == null) {
			emTemp = this.getEntityManager();
			doCloseEntityManager = true;
		}

		if (emTemp != null) {

			EntityTransaction et = emTemp.getTransaction();

			try {

				Query query = null;

				if (isNative) {
					query = emTemp.createNativeQuery(strUpdate);
				} else {
					query = emTemp.createQuery(strUpdate);
				}

				if (mapVal != null) {

					for (String mKey : mapVal.keySet()) {

						Object mObj = mapVal.get(mKey);

						query.setParameter(mKey, mObj);

					}

				}

				if (query != null) {

					if (!et.isActive()) {
						et.begin();
					}

					rtnVal = query.executeUpdate();

					if (et.isActive()) {
						et.commit();
					}

				}

			} catch (Exception ex) {

				if (et.isActive()) {
					et.rollback();
				}

				doHandlerException(ex, emTemp, doCloseEntityManager);

			}

			if (doCloseEntityManager) {
				emTemp.close();
			}

		}

		return rtnVal;

	}

	@Override
	public int update(
			final String strUpdate,
			final Object... objs) {
		return update(null, false, strUpdate, objs);
	}

	@Override
	public int update(final boolean isNative,
			final String strUpdate,
			final Object... objs) {
		return update(null, isNative, strUpdate, objs);
	}

	/**
	 * Binds parameters by position from 1, in array order, and otherwise follows the
	 * named-parameter update.
	 */
	@Override
	public int update(EntityManager em,
			final boolean isNative,
			final String strUpdate,
			final Object... objs) {

		int rtnVal = 0;

		EntityManager emTemp = em;
		boolean doCloseEntityManager = false;

		if (emTemp == null) {
			emTemp = this.getEntityManager();
			doCloseEntityManager = true;
		}

		if (emTemp != null) {

			EntityTransaction et = emTemp.getTransaction();

			try {

				Query query = null;

				if (isNative) {
					query = emTemp.createNativeQuery(strUpdate);
				} else {
					query = emTemp.createQuery(strUpdate);
				}

				if (objs != null) {

					int index = 1;

					for (Object obj : objs) {

						query.setParameter(index++, obj);

					}

				}

				if (query != null) {

					if (!et.isActive()) {
						et.begin();
					}

					rtnVal = query.executeUpdate();

					if (et.isActive()) {
						et.commit();
					}

				}

			} catch (Exception ex) {

				if (et.isActive()) {
					et.rollback();
				}

				doHandlerException(ex, emTemp, doCloseEntityManager);

			}

			if (doCloseEntityManager) {
				emTemp.close();
			}

		}

		return rtnVal;

	}

	public void setUseCreateContainerEntityManagerFactory(
			boolean useCreateContainerEntityManagerFactory) {
		this.useCreateContainerEntityManagerFactory = useCreateContainerEntityManagerFactory;
	}

	public void setMergeManagedClassNames(boolean mergeManagedClass) {
		this.mergeManagedClassNames = mergeManagedClass;
	}

	/**
	 * The implementation must leave entityManagerFactory set. If it stays null, getEntityManager
	 * returns null and the helpers quietly return null, an empty list or 0.
	 */
	protected abstract void initEntityManagerFactory();

	/**
	 * Lists the files under the unit root's jarHome directory whose whole name matches
	 * jarFileRegex, because String.matches needs a full match. It returns paths relative to the
	 * root, and only for file: roots.
	 */
	protected List<String> findValidJarFiles(final PersistenceUnitInfo unitInfo) {

		List<String> rtnVal = new ArrayList<String>();

		if (unitInfo == null || jarHome == null || jarHome.isEmpty()) {
			return rtnVal;
		}

		URL rootUrl = unitInfo.getPersistenceUnitRootUrl();

		if (rootUrl == null) {
			return rtnVal;
		}

		String strUrl = rootUrl.toString();

		if (strUrl.startsWith("file:")) {

			// Take the root's decoded path and append jarHome directly. For example, root
			// "file:/app/my%20classes/" with jarHome "lib" gives directory "/app/my classes/lib",
			// so jarHome must carry any separator it needs.
			File libHome = new File(URI.create(strUrl).getPath() + jarHome);

			if (!libHome.exists() || !libHome.isDirectory()) {
				return rtnVal;
			}

			// listFiles makes no promise about order, so the returned list follows whatever order
			// the file system gives.
			File[] jarFiles = libHome.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					return name.matches(jarFileRegex);
				}
			});

			if (jarFiles == null || jarFiles.length == 0) {
				return rtnVal;
			}

			for (File jarFile : jarFiles) {

				// Collapses runs of slashes. For example, jarHome "lib/" and file "a.jar" give
				// "lib//a.jar", which becomes "lib/a.jar".
				rtnVal.add((jarHome + "/" + jarFile.getName()).replaceAll(
						"[/]+", "/"));

			}

		}

		return rtnVal;

	}

	/**
	 * Never returns normally. It logs at SEVERE, closes the manager only when asked and it is
	 * still open, then throws a RuntimeException that keeps the original exception as its cause.
	 */
	protected void doHandlerException(Exception ex, EntityManager em,
			boolean closeEntityManager) {

		logger.log(
				Level.SEVERE,
				this.getPersistUnitName() + " ::: "
						+ ex.getLocalizedMessage(), ex);

		if (em != null && closeEntityManager && em.isOpen()) {
			em.close();
		}

		throw new RuntimeException(this.getPersistUnitName() + " ::: "
				+ ex.getLocalizedMessage(), ex);

	}

}
