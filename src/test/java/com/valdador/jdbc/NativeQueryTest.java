/*
 * Checks that NativeQueryFactory returns the dialect class that matches each DatabaseType, and
 * that each dialect's overridden methods build the exact SQL text expected for table t and column
 * c. Every instance comes from the same helper with the schema name lib, which shows up in the
 * Oracle and DB2AS400 column-existence queries. Dialects are only tested on the methods they
 * override.
 */
package com.valdador.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.valdador.jdbc.exception.NotSupportedDBTypeException;
import com.valdador.jdbc.internal.DB2AS400Query;
import com.valdador.jdbc.internal.DB2Query;
import com.valdador.jdbc.internal.MSQuery;
import com.valdador.jdbc.internal.OracleQuery;
import com.valdador.jdbc.internal.PGQuery;

import org.junit.Test;

/**
 * The SQL text of each dialect's own overrides, as NativeQueryFactory hands them out.
 */
public class NativeQueryTest {

	/**
	 * Always passes lib as the second factory argument. The Oracle and DB2AS400 columnExist
	 * expectations compare OWNER or table_schema against 'lib', so changing it means changing
	 * those strings too.
	 */
	private static NativeQuery query(DatabaseType type) {
		return NativeQueryFactory.getInstace(type, "lib");
	}

	@Test
	public void factoryPicksDialectByType() {
		assertEquals(PGQuery.class, query(DatabaseType.POSTGRESQL).getClass());
		assertEquals(MSQuery.class, query(DatabaseType.MSSQL).getClass());
		assertEquals(OracleQuery.class, query(DatabaseType.ORACLE).getClass());
		assertEquals(DB2Query.class, query(DatabaseType.DB2).getClass());
		assertEquals(DB2AS400Query.class, query(DatabaseType.DB2AS400).getClass());
		// A null type is rejected with NotSupportedDBTypeException instead of falling back to a
		// default dialect.
		assertThrows(NotSupportedDBTypeException.class, () -> query(null));
	}

	@Test
	public void postgresql() {
		NativeQuery q = query(DatabaseType.POSTGRESQL);
		assertEquals("select c from t limit 1", q.oneRow("t", "c"));
	}

	@Test
	public void mssql() {
		NativeQuery q = query(DatabaseType.MSSQL);
		assertEquals("select top 1 c from t", q.oneRow("t", "c"));
		// A default of a single space yields no default clause. The double space after ADD is part
		// of the expected text.
		assertEquals("ALTER TABLE t ADD  c int", q.addColumn("t", "c", "int", " "));
		// A default of 0 adds a constraint named table_column_def, here t_c_def, followed by WITH
		// VALUES and a trailing space.
		assertEquals("ALTER TABLE t ADD  c int CONSTRAINT t_c_def default 0 WITH VALUES ",
				q.addColumn("t", "c", "int", "0"));
		assertEquals("ALTER TABLE t ALTER COLUMN c int NOT NULL", q.notNull("t", "c", "int"));
		assertEquals("ALTER TABLE t ALTER COLUMN c int", q.castColumn("t", "c", "int"));
		assertEquals("sp_rename 't.c', 'd', 'COLUMN'", q.renameColumn("t", "c", "d"));
	}

	@Test
	public void oracle() {
		NativeQuery q = query(DatabaseType.ORACLE);
		assertEquals("select c from t where rownum <= 1", q.oneRow("t", "c"));
		assertEquals("ALTER TABLE t ADD c number default 0", q.addColumn("t", "c", "number", "0"));
		assertEquals("ALTER TABLE t MODIFY c NOT NULL", q.notNull("t", "c", "number"));
		// Oracle changes the type with four statements separated by semicolons: add c_tmp, copy c
		// into it through CAST, drop c, then rename c_tmp to c.
		assertEquals("ALTER TABLE t ADD c_tmp number;update t set c_tmp = CAST(c as number );"
				+ "alter table t drop column c;alter table t rename column c_tmp to c;", q.castColumn("t", "c", "number"));
		assertEquals("SELECT 1 FROM ALL_TAB_COLUMNS WHERE upper(TABLE_NAME)=upper('t') AND upper(COLUMN_NAME)=upper('c')"
				+ " AND upper(OWNER)=upper('lib')", q.columnExist("t", "c"));
	}

	@Test
	public void db2() {
		NativeQuery q = query(DatabaseType.DB2);
		assertEquals("values 1", q.testQuery());
		assertEquals("select c from t fetch first 1 rows only", q.oneRow("t", "c"));
		// A null default produces a bare ADD with no default clause.
		assertEquals("ALTER TABLE t ADD c integer", q.addColumn("t", "c", "integer", null));
		assertEquals("SELECT 1 FROM user_tab_columns WHERE upper(table_name)=upper('t') AND upper(column_name)=upper('c')",
				q.columnExist("t", "c"));
		assertEquals("ALTER TABLE t ALTER COLUMN c SET DATA TYPE integer", q.castColumn("t", "c", "integer"));
	}

	@Test
	public void db2as400() {
		NativeQuery q = query(DatabaseType.DB2AS400);
		assertEquals("SELECT 1 FROM QSYS2.COLUMNS WHERE upper(table_name)=upper('t') AND upper(column_name)=upper('c')"
				+ " AND upper(table_schema)=upper('lib')", q.columnExist("t", "c"));
		// The DB2AS400 dialect returns null here, meaning it builds no rename statement.
		assertNull(q.renameColumn("t", "c", "d"));
	}

}
