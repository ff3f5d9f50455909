/*
 * Produces SQL Server statement strings, overriding inherited statements where SQL Server syntax
 * differs.
 */
package com.valdador.jdbc.internal;

import org.apache.commons.lang3.StringUtils;

public class MSQuery extends BaseQuery
{
  
  public MSQuery(String schemaName)
  {
    super(schemaName);
  }

  @Override
  public String oneRow(String tableName, String columnName)
  {
    return "select top 1 " + columnName + " from " + tableName;
  }

  @Override
  public String addColumn(String tableName, String columnName, String typeName, String defaultValue)
  {
    String query = StringUtils.join("ALTER TABLE ", tableName, " ADD ", " ", columnName, " ", typeName);
    if (StringUtils.isNotBlank(defaultValue))
    {
      // A non-blank default becomes a named constraint table_column_def, and WITH VALUES also
      // fills existing rows; for example (t, c, int, 0) gives ALTER TABLE t ADD  c int CONSTRAINT
      // t_c_def default 0 WITH VALUES.
      query = query.concat(" CONSTRAINT " + tableName + "_" + columnName + "_def default ");
      query = query.concat(defaultValue);
      query = query.concat(" WITH VALUES ");
    }
    return query;
  }

  @Override
  public String notNull(String tableName, String columnName, String columnType)
  {
    String query = super.notNull(tableName, columnName, columnType);
    // ALTER COLUMN must restate the type, so the first SET in the inherited text becomes
    // columnType, which is read as a regex replacement.
    query = query.replaceFirst("SET", columnType);
    return query;
  }

  @Override
  public String castColumn(String tableName, String columnName, String columnType)
  {
    return StringUtils.join("ALTER TABLE ", tableName, " ALTER COLUMN ", columnName, " ", columnType);
  }
  
  @Override
  public String renameColumn(String tableName, String columnName, String newColumnName)
  {
    StringBuilder sb = new StringBuilder();
    // For example (t, c, n) yields sp_rename 't.c', 'n', 'COLUMN'.
    sb.append("sp_rename '").append(tableName);
    sb.append(".").append(columnName);
    sb.append("', '").append(newColumnName);
    sb.append("', 'COLUMN'");
    return sb.toString();
  }

}
