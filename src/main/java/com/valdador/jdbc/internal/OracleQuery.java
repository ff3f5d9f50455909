package com.valdador.jdbc.internal;

import org.apache.commons.lang3.StringUtils;

public class OracleQuery extends BaseQuery
{

  public OracleQuery(String schemaName)
  {
    super(schemaName);
  }

  @Override
  public String oneRow(String tableName, String columnName)
  {
    return "select " + columnName + " from " + tableName + " where rownum <= 1";
  }

  @Override
  public String addColumn(String tableName, String columnName, String typeName, String defaultValue)
  {
    String query = super.addColumn(tableName, columnName, typeName, defaultValue);
    // Oracle's ADD takes no COLUMN keyword.
    query = query.replaceFirst(" ADD COLUMN ", " ADD ");
    return query;
  }

  @Override
  public String notNull(String tableName, String columnName, String columnType)
  {
    // columnType is unused here.
    return StringUtils.join("ALTER TABLE ", tableName, " MODIFY ", columnName, " NOT NULL");
  }

  @Override
  public String castColumn(String tableName, String columnName, String columnType)
  {
    // dodajemy tymczasowa kolumne o typie do ktorego chcemy zmienic
    String addCol = addColumn(tableName, columnName + "_tmp", columnType, null) + ";";
    // uzupelniamy jej wartosciami
    String update = "update " + tableName + " set " + columnName + "_tmp = CAST(" + columnName + " as " + columnType
        + " );";
    // usuwamy stara kolumne
    String drop = "alter table " + tableName + " drop column " + columnName + ";";
    // zmieniamy nazwe tymczasowej na nazwe tej ktora byla
    String rename = "alter table " + tableName + " rename column " + columnName + "_tmp to " + columnName + ";";

    // Order matters: the update reads the old column before the drop. An existing columnName_tmp,
    // e.g. price_tmp, fails the first step.
    return StringUtils.join(addCol, update, drop, rename);
  }
  
  @Override
  public String columnExist(String tableName, String columnName)
  {
    // Only an initial capacity; the builder grows as needed. Null names throw here.
    StringBuilder query = new StringBuilder(108 + tableName.length() + columnName.length());
    // ALL_TAB_COLUMNS spans every visible schema, so OWNER narrows it to the configured one, if
    // set; upper() makes the match case-insensitive.
    query.append("SELECT 1 FROM ALL_TAB_COLUMNS WHERE upper(TABLE_NAME)=upper('");
    query.append(tableName);
    query.append("') AND upper(COLUMN_NAME)=upper('");
    query.append(columnName);
    query.append("')");
    if (getSchemaName() != null)
    {
      query.append(" AND upper(OWNER)=upper('").append(getSchemaName()).append("')");
    }
    return query.toString();
  }

}
