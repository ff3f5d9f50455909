/*
 * Runs schema changes and queries through Spring's JdbcTemplate and takes the SQL text of each
 * change from a NativeQuery dialect chosen by database type. Configuration is done through
 * setters: setDataSource builds both templates, and setSchemaName must come before setDatabaseType
 * because the dialect captures the schema when it is created. Most operations ask the dialect for
 * a statement, log it at debug level and execute it; drop and rename are skipped when the dialect
 * returns a blank or null string. The existence and type checks borrow a raw connection from the
 * data source and close it themselves, while castColumnBrutal combines add, copy, drop and rename
 * to change a column's type.
 */
package com.valdador.jdbc.internal;

import com.valdador.jdbc.Column;
import com.valdador.jdbc.ColumnType;
import com.valdador.jdbc.DatabaseType;
import com.valdador.jdbc.JdbcService;
import com.valdador.jdbc.NativeQuery;
import com.valdador.jdbc.NativeQueryFactory;
import com.valdador.jdbc.exception.ColumnNotFoundException;
import com.valdador.jdbc.exception.NotSupportedDBTypeException;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.dialect.Dialect;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

public class JdbcServiceImpl implements JdbcService {

	private static final Logger log = Logger.getLogger(JdbcServiceImpl.class);

	/**
	 * Builds every schema-change, lookup and test statement; it is null until setDatabaseType
	 * runs, so the methods that use it need that call first.
	 */
	private NativeQuery nativeQuery;
	private DatabaseType type;
	/**
	 * Built in setDataSource; getConnection also borrows raw connections from its data source for
	 * the metadata checks.
	 */
	private JdbcTemplate jdbcTemplate;
	/**
	 * Set only by setDialect and read back only through getDialect.
	 */
	private Dialect dialect;
	/**
	 * Used directly as the schema pattern in doesTableExist, where null places no schema filter on
	 * the table lookup, and copied into the dialect when setDatabaseType runs.
	 */
	private String schemaName;
	private TransactionTemplate transactionTemplate;

	/* (non-Javadoc)
	 * @see com.valdador.jdbc.JdbcService#setDataSource(javax.sql.DataSource)
	 */
	@Override
	public void setDataSource(DataSource dataSource) {
		// Both templates wrap the same data source, so a transaction started through
		// getTransactionTemplate covers the statements this template runs on that thread.
		jdbcTemplate = new JdbcTemplate(dataSource);
		transactionTemplate = new TransactionTemplate(new DataSourceTransactionManager(dataSource));
	}

	/* (non-Javadoc)
	 * @see com.valdador.jdbc.JdbcService#setSchemaName(java.lang.String)
	 */
	@Override
	public void setSchemaName(String schemaName) {
		// Reaches the dialect only if setDatabaseType is called afterwards; doesTableExist reads
		// the field directly.
		this.schemaName = schemaName;
	}

	/* (non-Javadoc)
	 * @see com.valdador.jdbc.JdbcService#isColumnType(java.lang.String, java.lang.String, int)
	 */
	@Override
	public boolean isColumnType(String tableName, String columnName,
			int type) {
		// The connection is taken before the try, so a failure to get one surfaces as a
		// RuntimeException and the finally block is never entered.
		Connection con = getConnection();
		Statement s = null;
		ResultSet rs = null;
		try {
			s = con.createStatement();
			// The metadata is read without calling next, so the check also works on an empty
			// table.
			String query = nativeQuery.oneRow(tableName,columnName);
			rs = s.executeQuery(query);
			log.debug("Execute: "+query);

			ResultSetMetaData rsmd = rs.getMetaData();
			int columns = rsmd.getColumnCount();

			for(int x = 1; x <= columns; x++){
				String colName = rsmd.getColumnName(x);
				// The comparison ignores case, so a request for order_id matches a column reported
				// as ORDER_ID.
				if(columnName.equalsIgnoreCase(colName)){
					int colType = rsmd.getColumnType(x);
					log.debug("colName: "+columnName);
					log.debug("colType: "+colType);
					// Only an exact java.sql.Types code counts; a column the driver reports as
					// CHAR does not match a request for VARCHAR.
					if(colType == type){
						return true;
					}
					return false;
				}
			}
			// Reached only when the driver reports no column under the requested name.
			throw new ColumnNotFoundException();
		} catch (SQLException e) {
			log.error(e, e);
			throw new RuntimeException(e);
		} finally {
			try {
				if (s != null) {
					s.close();
				}
				if (rs != null) {
					rs.close();
				}
				if (con != null) {
					con.close();
				}
			} catch (SQLException e) {
				throw new RuntimeException("Błąd podczas zamykania połączenia", e);
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.valdador.jdbc.JdbcService#isColumnType(java.lang.String, java.lang.String, com.valdador.jdbc.ColumnType)
	 */
	public boolean isColumnType(String tableName, String columnName,
			ColumnType type) {
		// For example, DOUBLE is checked against Types.NUMERIC, so a column reported under another
		// numeric code gives false.
		return isColumnType(tableName,columnName,nativeQuery.buildSqlColumnType(type));
	}

	private Connection getConnection(){
		try {
			// Each call opens a new connection that the caller must close, as both metadata
			// methods do in their finally blocks.
			return jdbcTemplate.getDataSource().getConnection();
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public boolean doesColumnExists(String tableName, String columnName) {
		// Any returned row means the column exists; an empty result means it does not, and query
		// errors propagate from the template.
		String query = nativeQuery.columnExist(tableName, columnName);
		if (list(query).isEmpty()) {
			return false;
		}
		return true;
	}

	@Override
	public boolean doesTableExist(String tableName) {
		Connection con = getConnection();
		ResultSet rs = null;
		Statement s = null;
		try {
			DatabaseMetaData md = con.getMetaData();
			// For these three types the name is upper-cased before the lookup, so orders is
			// searched as ORDERS; other types pass the name unchanged.
			if(type == DatabaseType.ORACLE || type == DatabaseType.DB2 || type == DatabaseType.DB2AS400){
				rs = md.getTables(null, schemaName, tableName.toUpperCase(), null);
			}else{
				rs = md.getTables(null, schemaName, tableName, null);
			}
			// Only the first row is needed; any matching table makes the answer true.
			if (rs.next()) {
				return true;
			}
			return false;
		} catch (SQLException e) {
			log.error("Błąd podczas sprawdzania czy kolumna istnieje. Tabela: "+tableName);
			throw new RuntimeException("Błąd podczas sprawdzania czy kolumna istnieje. Tabela: "+tableName, e);
		} finally {
			try {
				if (s != null) {
					s.close();
				}
				if (rs != null) {
					rs.close();
				}
				if (con != null) {
					con.close();
				}
			} catch (SQLException e) {
				throw new RuntimeException("Błąd podczas zamykania połączenia", e);
			}
		}
	}

	@Override
	public DatabaseType getDataBaseType() {
		return type;
	}

	/* (non-Javadoc)
	 * @see com.valdador.jdbc.JdbcService#addColumn(java.lang.String, java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void addColumn(String tableName, String columnName, String columnType, String defaultValue) {
		// The dialect's statement runs as one execute call; with the base dialect, ("orders",
		// "qty", "integer", "0") runs ALTER TABLE orders ADD COLUMN qty integer default 0.
		String query = nativeQuery.addColumn(tableName, columnName, columnType, defaultValue);
		log.debug("Add column query: " + query);
		jdbcTemplate.execute(query);
	}

	/* (non-Javadoc)
	 * @see com.valdador.jdbc.JdbcService#addColumn(java.lang.String, java.lang.String, com.valdador.jdbc.ColumnType)
	 */
	@Override
	public void addColumn(String tableName, String columnName, ColumnType type) {
		// The dialect first turns the ColumnType into type text, for example STRING into
		// varchar(255) with the base mapping, and then the overload without a default runs.
		addColumn(tableName, columnName, nativeQuery.buildColumnType(type));
	}

	/* (non-Javadoc)
	 * @see com.valdador.jdbc.JdbcService#addColumn(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void addColumn(String tableName, String columnName, String columnType) {
		// A null default leaves the default clause out of the statement.
		addColumn(tableName, columnName, columnType, null);
	}

	/* (non-Javadoc)
	 * @see com.valdador.jdbc.JdbcService#dropColumn(java.lang.String, java.lang.String)
	 */
	@Override
	public void dropColumn(String tableName, String columnName) {
		// A blank or null statement means the dialect offers no drop, and the call then does
		// nothing.
		String query = nativeQuery.dropColumn(tableName, columnName);
		if(StringUtils.isNotBlank(query)){
			log.debug("Drop column query: " + query);
			jdbcTemplate.execute(query);
		}
	}

	/* (non-Javadoc)
	 * @see com.valdador.jdbc.JdbcService#addNotNullConstraint(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void addNotNullConstraint(String tableName, String columnName,
			String columnType) {
		// columnType is handed to the dialect as is; the base dialect leaves it out of the
		// statement.
		String query = nativeQuery.notNull(tableName, columnName, columnType);
		log.debug("Add not null query: " + query);
		jdbcTemplate.execute(query);
	}

	/* (non-Javadoc)
	 * @see com.valdador.jdbc.JdbcService#castColumn(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void castColumn(String tableName, String columnName,String columnType) {
		String query = nativeQuery.castColumn(tableName, columnName, columnType);
		log.debug("Cast column query: " + query);
		// Splitting on semicolons lets one returned string carry several statements, which run as
		// a single JDBC batch.
		jdbcTemplate.batchUpdate(query.split(";"));
	}

	/* (non-Javadoc)
	 * @see com.valdador.jdbc.JdbcService#castColumnBrutal(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void castColumnBrutal(String tableName, String columnName,String newColumnType) {
		// The column name is fixed, so the first addColumn fails if the table already has a column
		// called temp. With the base dialect, changing price to numeric(19,2) runs: add temp
		// numeric(19,2), UPDATE t SET temp=CAST(price AS numeric(19,2)), drop price, rename temp
		// to price. Each step is its own statement, so a failure part way, for example a value
		// that will not cast, leaves the table with the steps completed so far.
		String tempColName = "temp";
		
		//Dodanie kolumny tymczasowej
		addColumn(tableName, tempColName, newColumnType);

		//Kopiowanie wartosci z orginalnej kolumny do tymczasowej z jednoczesnym rzutowaniem do nowego typu
		copyColumnCast(tableName, columnName, tempColName, newColumnType);

		//Usuniecie starej kolumny
		dropColumn(tableName, columnName);

		// The AS400 dialect produces no rename statement, so this branch recreates the column
		// under its original name and copies the values back.
		if(nativeQuery instanceof DB2AS400Query){ 
			//Dodanie nowej kolumny
			addColumn(tableName, columnName, newColumnType);
			
			//Kopiowanie wartosci z kolumny tymczasowej
			copyColumnSimple(tableName, tempColName, columnName);
			
			//Usuniecie tymczasowej kolumny
			dropColumn(tableName, tempColName);
		}else{
			//Zmiana nazwy z tymczasowej na docelowa
			renameColumn(tableName, tempColName, columnName);
		}
	}

	/* (non-Javadoc)
	 * @see com.valdador.jdbc.JdbcService#copyColumnSimple(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void copyColumnSimple(String tableName, String fromColumn,String toColumn) {
		// The base dialect's UPDATE has no WHERE clause, so every row is copied.
		String query = nativeQuery.copyColumnSimple(tableName, fromColumn, toColumn);
		log.debug("Copy column simple query: " + query);
		jdbcTemplate.execute(query);
	}

	/* (non-Javadoc)
	 * @see com.valdador.jdbc.JdbcService#copyColumnCast(java.lang.String, java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void copyColumnCast(String tableName, String fromColumn,
			String toColumn ,String castColumnType) {
		// The cast happens in the database during the UPDATE, so a single value that cannot be
		// cast makes the whole statement fail.
		String query = nativeQuery.copyColumnCast(tableName, fromColumn, toColumn, castColumnType);
		log.debug("Copy column simple query: " + query);
		jdbcTemplate.execute(query);
	}

	/* (non-Javadoc)
	 * @see com.valdador.jdbc.JdbcService#renameColumn(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void renameColumn(String tableName, String fromColumn,
			String toColumn) {
		String query = nativeQuery.renameColumn(tableName, fromColumn, toColumn);
		// A blank or null statement, which DB2AS400Query returns, skips the rename without an
		// error.
		if(StringUtils.isNotBlank(query)){
			log.debug("Rename column query: " + query);
			jdbcTemplate.execute(query);
		}
	}

	/* (non-Javadoc)
	 * @see com.valdador.jdbc.JdbcService#executeUpdate(java.lang.String)
	 */
	@Override
	public void executeUpdate(String sqlQuery) {
		// Runs the text as given, with no dialect and no logging.
		jdbcTemplate.execute(sqlQuery);
	}

	/* (non-Javadoc)
	 * @see com.valdador.jdbc.JdbcService#testConnection()
	 */
	@Override
	public boolean testConnection() {
		log.debug("Rozpoczynam test połączenia");
		// Every exception is caught, so an unset data source or database type, a failing query and
		// an empty result all give false instead of throwing.
		try {
			String query = nativeQuery.testQuery();
			log.debug("Wykonuje testowe zapytanie: " + query);
			if (list(query).isEmpty()) {
				log.error("Nie udało się nawiązać połączenia");
				return false;
			} else {
				log.debug("Połączenie nawiązane pomyślnie");
				return true;
			}
		} catch (Exception e) {
			log.error("Nie udało się nawiązać połączenia", e);
			return false;
		}
	}

	/* (non-Javadoc)
	 * @see com.valdador.jdbc.JdbcService#setDatabaseType(com.valdador.jdbc.DatabaseType)
	 */
	@Override
	public void setDatabaseType(DatabaseType type) {
		this.type = type;
		// The schema name is read at this point, so a later setSchemaName does not reach this
		// dialect. An unsupported or null type throws NotSupportedDBTypeException after type has
		// already been set, and nativeQuery is left unchanged.
		this.nativeQuery = NativeQueryFactory.getInstace(type,schemaName);
	}

	/* (non-Javadoc)
	 * @see com.valdador.jdbc.JdbcService#list(java.lang.String)
	 */
	@Override
	public List<Map<String, Object>> list(String sqlQuery) {
		log.debug("List query: " + sqlQuery);
		// Each row comes back as a map from column name to value.
		return jdbcTemplate.queryForList(sqlQuery);
	}

	/* (non-Javadoc)
	 * @see com.valdador.jdbc.JdbcService#list(java.lang.String, java.lang.Class)
	 */
	@Override
	public <T> List<T> list(String sqlQuery, Class<T> type) {
		log.debug("List query: " + sqlQuery);
		// BeanPropertyRowMapper creates one instance per row and fills it by matching column names
		// to its properties, so the class needs a no-argument constructor.
		return jdbcTemplate.query(sqlQuery, new BeanPropertyRowMapper<>(type));
	}

	/* (non-Javadoc)
	 * @see com.valdador.jdbc.JdbcService#setDialect(java.lang.String)
	 */
	@Override
	public void setDialect(String dialectClass) {
		try {
			// The class needs an accessible no-argument constructor. A missing class, a failing
			// constructor or a class that is not a Dialect all end in a RuntimeException.
			dialect = (Dialect) Class.forName(dialectClass).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException | ClassCastException e) {
			log.error(e, e);
			throw new RuntimeException(e);
		}
	}

	public Dialect getDialect() {
		return dialect;
	}

	/* (non-Javadoc)
	 * @see com.valdador.jdbc.JdbcService#readDatabaseType(java.lang.String)
	 */
	@Override
	public DatabaseType readDatabaseType(String type) {
		// Matching is exact and case-sensitive, so "Oracle" or null ends in
		// NotSupportedDBTypeException.
		if ("mssql".equals(type)) {
			return DatabaseType.MSSQL;
		} else if ("postgres".equals(type)) {
			return DatabaseType.POSTGRESQL;
		} else if ("oracle".equals(type)) {
			return DatabaseType.ORACLE;
		}else if ("db2".equals(type)) {
			return DatabaseType.DB2;
		}else if ("db2as400".equals(type)) {
			return DatabaseType.DB2AS400;
		}else{
			throw new NotSupportedDBTypeException();
		}
	}

	/* (non-Javadoc)
	 * @see com.valdador.jdbc.JdbcService#createTable(java.lang.String, java.util.List)
	 */
	@Override
	public void createTable(String tableName, List<Column> columns) {
		// The existence check follows the same name rules as doesTableExist, so an existing table
		// stops the call before any SQL is built.
		if(doesTableExist(tableName)){
			throw new RuntimeException("Tabela "+tableName+" już istnieje");
		}
		// The base dialect rejects a null or empty column list and writes each derived type back
		// into its Column.
		String query = nativeQuery.createTable(tableName,columns);
		log.debug("Create table query: "+query);
		jdbcTemplate.execute(query);
	}

	@Override
	public JdbcTemplate getJdbcTemplate() {
		// This getter and getTransactionTemplate return null until setDataSource has run.
		return jdbcTemplate;
	}

	@Override
	public TransactionTemplate getTransactionTemplate() {
		return transactionTemplate;
	}

}
