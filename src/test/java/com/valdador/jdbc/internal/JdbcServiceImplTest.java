/*
 * Integration tests that run JdbcServiceImpl against a live PostgreSQL database, reached through
 * environment settings with fallbacks and always using the schema public. Every test starts and
 * ends by dropping the shared table, so tests don't see each other's leftovers. Most tests set up
 * rows with executeUpdate and read them back with list or the metadata checks. Some tests build a
 * second service on the same DataSource with another DatabaseType, so that dialect's SQL runs on
 * PostgreSQL while the first service checks the result.
 */
package com.valdador.jdbc.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.valdador.jdbc.Column;
import com.valdador.jdbc.ColumnType;
import com.valdador.jdbc.DatabaseType;
import com.valdador.jdbc.exception.NotSupportedDBTypeException;

import java.sql.Types;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.sql.DataSource;

import org.hibernate.dialect.PostgreSQL95Dialect;
import org.hibernate.dialect.SQLServer2012Dialect;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * Runs each job on PostgreSQL, set with PGHOST, PGPORT, PGDATABASE, PGUSER and PGPASSWORD
 * (localhost, 5432, postgres, postgres, postgres).
 */
public class JdbcServiceImplTest {

	/**
	 * The one table every test creates. setUp and tearDown both drop it.
	 */
	private static final String TABLE = "jdbc_service_test";

	/**
	 * Kept so tests can build extra services with a different DatabaseType against the same
	 * database.
	 */
	private DataSource dataSource;
	private JdbcServiceImpl service;

	/**
	 * Bean filled by list(sql, Row.class) from the id and name columns. The test reads its private
	 * fields directly, which the enclosing class is allowed to do.
	 */
	public static class Row {
		private int id;
		private String name;

		public void setId(int id) {
			this.id = id;
		}

		public void setName(String name) {
			this.name = name;
		}
	}

	/**
	 * Returns the fallback only when the variable is unset.
	 */
	private static String env(String name, String fallback) {
		String value = System.getenv(name);
		return value == null ? fallback : value;
	}

	private static DataSource dataSource(String password) {
		String url = "jdbc:postgresql://" + env("PGHOST", "localhost") + ":" + env("PGPORT", "5432") + "/"
				+ env("PGDATABASE", "postgres");
		return new DriverManagerDataSource(url, env("PGUSER", "postgres"), password);
	}

	/**
	 * The schema public is what doesColumnExists relies on to ignore the same table name in
	 * jdbc_other.
	 */
	private JdbcServiceImpl service(DataSource ds, DatabaseType type) {
		JdbcServiceImpl result = new JdbcServiceImpl();
		result.setDataSource(ds);
		result.setSchemaName("public");
		result.setDatabaseType(type);
		return result;
	}

	/**
	 * Either type or dynamicType may be null. createTable uses the explicit type and falls back to
	 * the dynamic one when it is blank.
	 */
	private static Column column(String name, String type, ColumnType dynamicType) {
		Column column = new Column();
		column.setName(name);
		column.setType(type);
		column.setDynamicType(dynamicType);
		return column;
	}

	/** Creates the test table with one row: id 1, name '42'. */
	private void createFilledTable() {
		service.executeUpdate("create table " + TABLE + " (id integer, name varchar(50))");
		// The name value is text, so the cast tests can check that it becomes the integer 42.
		service.executeUpdate("insert into " + TABLE + " values (1, '42')");
	}

	/**
	 * Reads the column from the first row of the map-based list result, keyed by column name. It
	 * throws if the table is empty.
	 */
	private Object value(String column) {
		return service.list("select " + column + " from " + TABLE).get(0).get(column);
	}

	@Before
	public void setUp() {
		dataSource = dataSource(env("PGPASSWORD", "postgres"));
		service = service(dataSource, DatabaseType.POSTGRESQL);
		// Dropping first clears a table left behind by an aborted run, which would otherwise make
		// create table fail.
		service.executeUpdate("drop table if exists " + TABLE);
	}

	@After
	public void tearDown() {
		service.executeUpdate("drop table if exists " + TABLE);
	}

	@Test
	public void setUpJoinsTemplatesOnOneDataSource() {
		assertEquals(DatabaseType.POSTGRESQL, service.getDataBaseType());
		createFilledTable();
		// The delete runs through getJdbcTemplate inside the transaction template and is then
		// marked rollback-only. The row count staying at 1 shows both templates share one
		// DataSource and transaction.
		service.getTransactionTemplate().execute(status -> {
			service.getJdbcTemplate().update("delete from " + TABLE);
			status.setRollbackOnly();
			return null;
		});
		assertEquals(1, service.list("select id from " + TABLE).size());
	}

	@Test
	public void readDatabaseType() {
		assertEquals(DatabaseType.MSSQL, service.readDatabaseType("mssql"));
		assertEquals(DatabaseType.POSTGRESQL, service.readDatabaseType("postgres"));
		assertEquals(DatabaseType.ORACLE, service.readDatabaseType("oracle"));
		assertEquals(DatabaseType.DB2, service.readDatabaseType("db2"));
		assertEquals(DatabaseType.DB2AS400, service.readDatabaseType("db2as400"));
		// Only the short name postgres is accepted. The full word postgresql is rejected.
		assertThrows(NotSupportedDBTypeException.class, () -> service.readDatabaseType("postgresql"));
	}

	@Test
	public void setDialect() {
		service.setDialect("org.hibernate.dialect.PostgreSQL95Dialect");
		assertEquals(PostgreSQL95Dialect.class, service.getDialect().getClass());
		service.setDialect("org.hibernate.dialect.SQLServer2012Dialect");
		assertEquals(SQLServer2012Dialect.class, service.getDialect().getClass());
		// Loading errors are wrapped in a RuntimeException: an unknown class gives a
		// ClassNotFoundException cause, and a class that is not a Dialect gives a
		// ClassCastException cause.
		RuntimeException unknown = assertThrows(RuntimeException.class, () -> service.setDialect("no.such.Dialect"));
		assertEquals(ClassNotFoundException.class, unknown.getCause().getClass());
		RuntimeException notDialect = assertThrows(RuntimeException.class, () -> service.setDialect("java.lang.Object"));
		assertEquals(ClassCastException.class, notDialect.getCause().getClass());
	}

	@Test
	public void testConnection() {
		assertTrue(service.testConnection());
		// A failed login makes testConnection return false rather than throw.
		assertFalse(service(dataSource("wrong password"), DatabaseType.POSTGRESQL).testConnection());
	}

	@Test
	public void executeUpdate() {
		createFilledTable();
		service.executeUpdate("delete from " + TABLE);
		assertTrue(service.list("select id from " + TABLE).isEmpty());
	}

	@Test
	public void list() {
		createFilledTable();
		assertEquals("42", value("name"));
		List<Row> rows = service.list("select id, name from " + TABLE, Row.class);
		assertEquals(1, rows.get(0).id);
		assertEquals("42", rows.get(0).name);
	}

	@Test
	public void createTable() {
		// id uses the explicit bigint and is checked against Types.BIGINT, while name has only a
		// dynamic type and is checked through the ColumnType overload.
		service.createTable(TABLE, Arrays.asList(column("id", "bigint", null), column("name", null, ColumnType.STRING)));
		assertTrue(service.isColumnType(TABLE, "id", Types.BIGINT));
		assertTrue(service.isColumnType(TABLE, "name", ColumnType.STRING));
		// Creating an existing table throws. An empty column list also throws and leaves no table
		// behind.
		assertThrows(RuntimeException.class,
				() -> service.createTable(TABLE, Arrays.asList(column("other", "integer", null))));
		assertThrows(RuntimeException.class, () -> service.createTable(TABLE + "_none", Collections.emptyList()));
		assertFalse(service.doesTableExist(TABLE + "_none"));
	}

	@Test
	public void doesTableExist() {
		assertFalse(service.doesTableExist(TABLE));
		createFilledTable();
		assertTrue(service.doesTableExist(TABLE));
	}

	@Test
	public void doesColumnExists() {
		createFilledTable();
		assertTrue(service.doesColumnExists(TABLE, "name"));
		assertFalse(service.doesColumnExists(TABLE, "missing"));
		// An equally named table in another schema does not count.
		service.executeUpdate("drop schema if exists jdbc_other cascade");
		service.executeUpdate("create schema jdbc_other");
		service.executeUpdate("create table jdbc_other." + TABLE + " (other_only integer)");
		assertFalse(service.doesColumnExists(TABLE, "other_only"));
		service.executeUpdate("drop schema jdbc_other cascade");
	}

	@Test
	public void isColumnType() {
		service.createTable(TABLE, Arrays.asList(column("s", null, ColumnType.STRING),
				column("i", null, ColumnType.INTEGER), column("d", null, ColumnType.DOUBLE)));
		assertTrue(service.isColumnType(TABLE, "s", ColumnType.STRING));
		assertTrue(service.isColumnType(TABLE, "i", ColumnType.INTEGER));
		assertTrue(service.isColumnType(TABLE, "d", ColumnType.DOUBLE));
		assertTrue(service.isColumnType(TABLE, "i", Types.INTEGER));
		assertFalse(service.isColumnType(TABLE, "s", Types.INTEGER));
		// A missing table throws instead of returning false.
		assertThrows(RuntimeException.class, () -> service.isColumnType(TABLE + "_none", "s", Types.VARCHAR));
	}

	@Test
	public void addColumn() {
		createFilledTable();
		// The four-argument form fills the existing row with the default 7. The plain form below
		// leaves it null.
		service.addColumn(TABLE, "with_default", "integer", "7");
		service.addColumn(TABLE, "plain", "varchar(10)");
		service.addColumn(TABLE, "dynamic", ColumnType.INTEGER);
		assertEquals(7, value("with_default"));
		assertNull(value("plain"));
		assertTrue(service.isColumnType(TABLE, "dynamic", ColumnType.INTEGER));
	}

	@Test
	public void dropColumn() {
		createFilledTable();
		service.dropColumn(TABLE, "name");
		assertFalse(service.doesColumnExists(TABLE, "name"));
	}

	@Test
	public void addNotNullConstraint() {
		createFilledTable();
		service.addNotNullConstraint(TABLE, "name", "varchar(50)");
		// After the NOT NULL change, inserting a null name fails with Spring's
		// DataAccessException.
		assertThrows(DataAccessException.class, () -> service.executeUpdate("insert into " + TABLE + " values (2, null)"));
	}

	@Test
	public void castColumn() {
		createFilledTable();
		service.castColumn(TABLE, "name", "integer");
		assertEquals(42, value("name"));
		// Runs the Oracle cast script on PostgreSQL, which turns id 1 into the text 1 and must
		// leave no id_tmp column behind.
		service(dataSource, DatabaseType.ORACLE).castColumn(TABLE, "id", "varchar(10)");
		assertEquals("1", value("id"));
		assertFalse(service.doesColumnExists(TABLE, "id_tmp"));
	}

	@Test
	public void castColumnBrutal() {
		createFilledTable();
		service.castColumnBrutal(TABLE, "name", "integer");
		assertEquals(42, value("name"));
		// The DB2AS400 brutal cast is expected to convert id as well and leave no column named
		// temp.
		service(dataSource, DatabaseType.DB2AS400).castColumnBrutal(TABLE, "id", "varchar(10)");
		assertEquals("1", value("id"));
		assertFalse(service.doesColumnExists(TABLE, "temp"));
	}

	@Test
	public void copyColumn() {
		createFilledTable();
		service.addColumn(TABLE, "copy", "varchar(50)");
		service.addColumn(TABLE, "number", "integer");
		service.copyColumnSimple(TABLE, "name", "copy");
		// copyColumnCast converts the text 42 into the integer 42 while copying.
		service.copyColumnCast(TABLE, "name", "number", "integer");
		assertEquals("42", value("copy"));
		assertEquals(42, value("number"));
	}

	@Test
	public void renameColumn() {
		createFilledTable();
		service.renameColumn(TABLE, "name", "renamed");
		assertEquals("42", value("renamed"));
		// The DB2AS400 dialect builds no rename statement, so the column keeps its old name and no
		// error is raised.
		service(dataSource, DatabaseType.DB2AS400).renameColumn(TABLE, "renamed", "again");
		assertTrue(service.doesColumnExists(TABLE, "renamed"));
	}

}
