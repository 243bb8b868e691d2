/*
 * Exercises EntityManagerWrapperImpl directly. Each test opens a wrapper for unit "test" with its
 * tables created and closes it afterwards. The tests cover unknown units, reads and writes with or
 * without a caller-owned EntityManager, JPQL and native queries with paging, rollback on failure,
 * table-name lookup, cloning, and the container bootstrap path that merges classes or scans jars.
 */
package com.velrotia.jpa.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.persistence.Entity;
import javax.persistence.EntityManager;

import org.eclipse.persistence.internal.jpa.deployment.SEPersistenceUnitInfo;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.velrotia.jpa.EntityManagerWrapper;

class WrapperTest {

	@Entity
	static class Child extends Item {
		private static final long serialVersionUID = 1L;
	}

	/**
	 * Not an entity, so getTableName throws IllegalArgumentException.
	 */
	static class Plain implements Serializable {
		private static final long serialVersionUID = 1L;
	}

	private EntityManagerWrapperImpl emw;

	@BeforeEach
	void open() {
		emw = Db.wrapper("test");
		// Opens the unit up front. The first test shows that the factory exists and jpa_item is
		// present.
		emw.createTables();
	}

	@AfterEach
	void close() {
		emw.close();
	}

	@Test
	void opensUnitAndCreatesTables() {
		assertNotNull(emw.getEntityManagerFactory());
		assertEquals(1L, (long) emw.query(null, Long.class, 0, 0, true,
				"select count(*) from pg_tables where tablename = ?1", "jpa_item").get(0));
	}

	@Test
	void unknownUnitDoesNothing() {
		// For an unknown unit, every call below returns null, an empty list or 0 rather than
		// throwing.
		EntityManagerWrapper unknown = Db.wrapper("nope");
		unknown.createTables();
		unknown.persist(new Item(1L, "a"));
		assertNull(unknown.getEntityManager());
		assertNull(unknown.find(Item.class, 1L));
		assertTrue(unknown.query(Item.class, "select i from Item i").isEmpty());
		assertEquals(0, unknown.update("delete from Item i"));
	}

	@Test
	void storesAndReadsEntities() {
		emw.persist(new Item(1L, "one"));
		emw.persist(Arrays.asList(new Item(2L, "two"), new Item(3L, "three")));
		assertEquals("two", emw.find(Item.class, 2L).name);

		assertEquals("uno", emw.merge(new Item(1L, "uno")).name);
		emw.merge(Arrays.asList(new Item(2L, "dos"), new Item(4L, "cuatro")));
		assertEquals("dos", emw.find(Item.class, 2L).name);
		assertEquals("cuatro", emw.find(Item.class, 4L).name);

		// This EntityManager is owned by the test, which closes it after the removes.
		EntityManager em = emw.getEntityManager();
		emw.merge(em, new Item(3L, "tres"));
		emw.remove(em, emw.find(em, Item.class, 1L));
		emw.remove(em, Arrays.asList(emw.find(em, Item.class, 2L), emw.find(em, Item.class, 4L)));
		em.close();
		assertEquals("tres", emw.find(Item.class, 3L).name);
		assertNull(emw.find(Item.class, 1L));
		assertNull(emw.find(Item.class, 4L));
	}

	@Test
	void queriesWithParametersAndPaging() {
		for (long i = 1; i <= 5; i++) {
			emw.persist(new Item(i, i % 2 == 0 ? "even" : "odd"));
		}
		// Odd ids are 1, 3 and 5. Offset 1 and max 2 skip id 1 and give 3 and 5.
		List<Item> page = emw.query(Item.class, 1, 2, "select i from Item i where i.name = :n order by i.id",
				Collections.<String, Object>singletonMap("n", "odd"));
		assertEquals(Arrays.asList(3L, 5L), Arrays.asList(page.get(0).id, page.get(1).id));
		// Even ids are 2 and 4. Offset 1 and max 1 leave only 4.
		page = emw.query(Item.class, 1, 1, "select i from Item i where i.name = ?1 order by i.id", "even");
		assertEquals(4L, page.get(0).id);
		assertEquals(1, page.size());
		// Native query: the odd ids above 2 are 3 and 5, so it returns two rows.
		assertEquals(2, emw.query(null, String.class, 0, 0, true,
				"select name from jpa_item where id > ?1 and name = ?2", 2L, "odd").size());

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("v", "pair");
		params.put("n", "even");
		// Renames the two even rows (2 and 4), then deletes the three odd rows.
		assertEquals(2, emw.update("update Item i set i.name = :v where i.name = :n", params));
		assertEquals(3, emw.update(true, "delete from jpa_item where name = ?1", "odd"));
	}

	@Test
	void failingStatementRollsBackAndThrows() {
		emw.persist(new Item(1L, "one"));
		// Id 1 already exists, so the batch fails. Item 2 is absent afterwards, so the whole batch
		// was rolled back. The message starts with the unit name.
		RuntimeException ex = assertThrows(RuntimeException.class,
				() -> emw.persist(Arrays.asList(new Item(2L, "two"), new Item(1L, "again"))));
		assertTrue(ex.getMessage().startsWith("test"), ex.getMessage());
		assertNull(emw.find(Item.class, 2L));
		ex = assertThrows(RuntimeException.class, () -> emw.update(true, "delete from no_such_table"));
		assertTrue(ex.getMessage().startsWith("test"), ex.getMessage());
	}

	@Test
	void tableNames() {
		assertEquals("jpa_item", emw.getTableName(Item.class));
		assertEquals("Child", emw.getTableName(Child.class));
		assertEquals("jpa_item", emw.getTableName(Child.class, true));
		assertThrows(IllegalArgumentException.class, () -> emw.getTableName(Plain.class));
	}

	@Test
	void cloneCopiesConfigurationAndCloseRebuilds() {
		emw.setSessionName("named");
		// The clone copies the connection properties but not the session name or the factory. It
		// opens its own factory when it first persists, against the same database.
		EntityManagerWrapper copy = emw.clone();
		assertEquals(emw.getConnPropMap(), copy.getConnPropMap());
		assertEquals("", copy.getSessionName());
		assertNull(copy.getEntityManagerFactory());
		copy.persist(new Item(1L, "one"));
		assertEquals("one", emw.find(Item.class, 1L).name);
		copy.close();

		Object before = emw.getEntityManagerFactory();
		// close drops the factory, and createTables builds a new one.
		emw.close();
		assertNull(emw.getEntityManagerFactory());
		emw.createTables();
		assertNotNull(emw.getEntityManagerFactory());
		assertNotSame(before, emw.getEntityManagerFactory());
	}

	@Test
	void containerPathMergesManagedClassesOfOtherUnits() {
		EntityManagerWrapperImpl merged = Db.wrapper("merged");
		// Unit "merged" only works with the merge flag set. Without it, persisting Item fails, as
		// the second half shows.
		merged.setUseCreateContainerEntityManagerFactory(true);
		merged.setMergeManagedClassNames(true);
		merged.persist(new Item(7L, "seven"));
		assertEquals("seven", merged.find(Item.class, 7L).name);
		merged.close();

		EntityManagerWrapperImpl unmerged = Db.wrapper("merged");
		unmerged.setUseCreateContainerEntityManagerFactory(true);
		assertThrows(RuntimeException.class, () -> unmerged.persist(new Item(8L, "eight")));
		unmerged.close();
	}

	@Test
	void containerPathAddsMatchingJarsUnderUnitRoot() throws Exception {
		// Packs JarItem's class file into lib/entities.jar under the classes root. The regex
		// "entit.*\.jar" matches that jar.
		File root = new File(Db.class.getResource("/").toURI());
		File lib = new File(root, "lib");
		lib.mkdirs();
		String name = JarItem.class.getName().replace('.', '/') + ".class";
		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(lib, "entities.jar")))) {
			jar.putNextEntry(new JarEntry(name));
			jar.write(Files.readAllBytes(new File(root, name).toPath()));
		}
		EntityManagerWrapperImpl jarUnit = Db.wrapper("jar");
		jarUnit.setUseCreateContainerEntityManagerFactory(true);
		jarUnit.setJarHome("lib");
		jarUnit.setJarFileRegex("entit.*\\.jar");
		JarItem item = new JarItem();
		item.id = 1L;
		jarUnit.persist(item);
		assertNotNull(jarUnit.find(JarItem.class, 1L));
		jarUnit.close();

		// a root whose path holds a space comes URL-encoded
		File spaced = Files.createTempDirectory("unit root").toFile();
		new File(spaced, "lib").mkdir();
		new File(spaced, "lib/entities.jar").createNewFile();
		// The result is a path relative to the unit root, "lib/entities.jar", even though the root
		// URL holds an encoded space.
		SEPersistenceUnitInfo unit = new SEPersistenceUnitInfo();
		unit.setPersistenceUnitRootUrl(spaced.toURI().toURL());
		assertEquals(Collections.singletonList("lib/entities.jar"), jarUnit.findValidJarFiles(unit));
	}
}
