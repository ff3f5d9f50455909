/*
 * Builds SQL text for the shared operations in a generic form, which dialect subclasses override
 * where their syntax differs. Each method only assembles a string from its arguments and inserts
 * names and values verbatim; nothing here runs SQL. A column's type comes either from its explicit
 * type or from its ColumnType. The ColumnType goes through two matched mappings, one to DDL type
 * text and one to java.sql.Types codes, so a column created from a ColumnType can later be checked
 * against the same ColumnType.
 */
package com.valdador.jdbc.internal;

import com.valdador.jdbc.Column;
import com.valdador.jdbc.ColumnType;
import com.valdador.jdbc.NativeQuery;

import java.sql.Types;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public abstract class BaseQuery implements NativeQuery {

	/**
	 * Kept as given and read by subclasses through getSchemaName.
	 */
	private String schemaName;

	public BaseQuery(String schemaName) {
		this.schemaName = schemaName;
	}

	@Override
	public String testQuery() {
		return "select 1";
	}

	@Override
	public String oneRow(String tableName, String columnName) {
		// Only the named column is selected, so the result metadata describes exactly that column,
		// which is what JdbcServiceImpl.isColumnType relies on.
		return "select top 1 " + columnName + " from " + tableName;
	}

	@Override
	public String columnExist(String tableName, String columnName) {
		StringBuilder query = new StringBuilder();
		// Names match case-insensitively. Only the configured schema counts; with none set, an
		// equally named column in any schema does.
		query.append("SELECT 1 FROM information_schema.columns");
		query.append(" WHERE upper(table_name)=upper('");
		query.append(tableName);
		query.append("') AND upper(column_name)=upper('");
		query.append(columnName);
		query.append("')");
		if (getSchemaName() != null) {
			query.append(" AND upper(table_schema)=upper('").append(getSchemaName()).append("')");
		}
		return query.toString();
	}

	@Override
	public String addColumn(String tableName, String columnName, String typeName, String defaultValue) {
		// For example, ("orders", "qty", "integer", "0") gives ALTER TABLE orders ADD COLUMN qty
		// integer default 0. The default is inserted verbatim, so a text default must carry its
		// own quotes.
		String query = StringUtils.join("ALTER TABLE ", tableName, " ADD COLUMN ", columnName, " ", typeName);
		if (StringUtils.isNotBlank(defaultValue)) {
			query = query.concat(" default ");
			query = query.concat(defaultValue);
		}
		return query;
	}

	@Override
	public String dropColumn(String tableName, String columnName) {
		// The statement is never blank, so JdbcServiceImpl always executes it for this dialect.
		return StringUtils.join("ALTER TABLE ", tableName, " DROP COLUMN ", columnName);
	}

	@Override
	public String notNull(String tableName, String columnName, String columnType) {
		// columnType is accepted but plays no part in this form of the statement.
		return StringUtils.join("ALTER TABLE ", tableName, " ALTER COLUMN ", columnName, " SET NOT NULL");
	}

	@Override
	public String castColumn(String tableName, String columnName, String columnType) {
		return StringUtils.join("ALTER TABLE ", tableName, " ALTER COLUMN ", columnName, " TYPE ", columnType,
				" USING CAST (", columnName, " AS ", columnType, " )");
	}

	@Override
	public String castColumnBrutal(String tableName, String columnName, String columnType) {
		return null;
	}

	@Override
	public String copyColumnSimple(String tableName, String fromColumn, String toColumn) {
		StringBuilder sb = new StringBuilder();
		sb.append("UPDATE ").append(tableName);
		sb.append(" SET ").append(toColumn);
		sb.append("=").append(fromColumn);
		return sb.toString();
	}

	@Override
	public String copyColumnCast(String tableName, String fromColumn, String toColumn, String type) {
		StringBuilder sb = new StringBuilder();
		sb.append("UPDATE ").append(tableName);
		sb.append(" SET ").append(toColumn);
		sb.append("=CAST(").append(fromColumn);
		sb.append(" AS ").append(type).append(")");
		return sb.toString();
	}

	@Override
	public String renameColumn(String tableName, String columnName, String newColumnName) {
		StringBuilder sb = new StringBuilder();
		sb.append("ALTER TABLE ").append(tableName);
		sb.append(" RENAME COLUMN ").append(columnName);
		sb.append(" TO ").append(newColumnName);
		return sb.toString();
	}

	@Override
	public String createTable(String tableName, List<Column> columns) {
		// Rejected before any text is built, so an empty CREATE TABLE is never produced.
		if(columns == null || columns.isEmpty()){
			throw new RuntimeException("Nie podano definicji kolumn");
		}
		StringBuilder sb = new StringBuilder("create table ");
		sb.append(tableName);
		sb.append(" ( ");
		for (Column column : columns) {
			sb.append(column.getName());
			sb.append(" ");
			sb.append(buildType(column));
			sb.append(",");
		}
		// Removes the comma left after the last column, so id integer and name varchar(255) give
		// create table t ( id integer,name varchar(255) ).
		sb.setLength(sb.length()-1);
		sb.append(" )");
		return sb.toString();
	}
	
	/**
	 * An explicit type wins. A blank one is derived from the dynamic type and written back into
	 * the Column, which changes the caller's object, so later reads see the derived text. A blank
	 * type with a null dynamic type throws.
	 */
	String buildType(Column column){
		if(StringUtils.isBlank(column.getType())){
			column.setType(convertType(column.getDynamicType()));
		}
		return column.getType();
	}

	@Override
	public String buildColumnType(ColumnType dynamicType) {
		return convertType(dynamicType);
	}

	@Override
	public int buildSqlColumnType(ColumnType dynamicType) {
		return convertSqlType(dynamicType);
	}
	
	/**
	 * Must stay in step with convertType, because isColumnType compares these codes with the
	 * columns built from convertType's text.
	 */
	private int convertSqlType(ColumnType dynamicType) {
		if (dynamicType == ColumnType.STRING) {
			return Types.VARCHAR;
		} else if (dynamicType == ColumnType.INTEGER) {
			return Types.INTEGER;
		}else if (dynamicType == ColumnType.DOUBLE) {
			// NUMERIC matches the numeric(19,2) column that convertType creates for DOUBLE.
			return Types.NUMERIC;
		} else {
			throw new RuntimeException("Not supported column type");
		}
	}

	private String convertType(ColumnType dynamicType) {
		if (dynamicType == ColumnType.STRING) {
			return "varchar(255)";
		} else if (dynamicType == ColumnType.INTEGER) {
			return "integer";
		}else if (dynamicType == ColumnType.DOUBLE) {
			return "numeric(19,2)";
		} else {
			throw new RuntimeException("Not supported column type");
		}
	}

	protected String getSchemaName() {
		return schemaName;
	}

}
