package com.valdador.jdbc;

import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Schema helper over one data source. setDataSource, setSchemaName and setDatabaseType must all be
 * called before any query method.
 */
public interface JdbcService {

	void setDataSource(DataSource ds);

	void setDatabaseType(DatabaseType type);

	void executeUpdate(String sqlQuery);

	boolean testConnection();

	List<Map<String, Object>> list(String sqlQuery);

	void setDialect(String dialectClass);

	DatabaseType readDatabaseType(String type);

	void createTable(String tableName, List<Column> columns);

	/**
	 * Sprawdza czy podana kolumna jest danego typu SQL 
	 */
	boolean isColumnType(String tableName, String columnName, int sqlType);

	<T> List<T> list(String sqlQuery, Class<T> propertyType);

	boolean doesTableExist(String tableName);

	boolean doesColumnExists(String tableName, String columnName);

	/**
	 * Takes effect only when setDatabaseType is called afterwards, because the schema is handed to
	 * the query builder at that moment.
	 */
	void setSchemaName(String schemaName);

	/**
	 * Dodaje kolumne o podanych parametrach
	 */
	void addColumn(String tableName, String columnName, String type, String defaultValue);

	/**
	 * Adds the column with no default clause.
	 */
	void addColumn(String tableName, String columnName, String columnType);

	void dropColumn(String tableName, String columnName);

	void addColumn(String tableName, String columnName, ColumnType dynamicType);

	/**
	 * Dodaje ograniczenie not null do wskazanej kolumny w parametrze columnName
	 */
	void addNotNullConstraint(String tableName, String columnName, String columnType);

	void castColumn(String tableName, String columnName, String columnType);

	/**
	 * Rebuilds the column through a temporary column instead of changing its type in place.
	 */
	void castColumnBrutal(String tableName, String columnName, String newColumnType);

	void copyColumnSimple(String tableName, String fromColumn, String toColumn);

	/**
	 * Kopiuje wartosci z kolumny fromColumn do toColumn z rzutowaniem na typ
	 * castColumnType
	 */
	void copyColumnCast(String tableName, String fromColumn, String toColumn, String castColumnType);

	/**
	 * Zmienia nazwe kolumny w tabeli
	 */
	void renameColumn(String tableName, String fromColumn, String toColumn);

	DatabaseType getDataBaseType();

	JdbcTemplate getJdbcTemplate();

	TransactionTemplate getTransactionTemplate();

}
