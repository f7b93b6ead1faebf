/*
 * Takes a class's table name, primary key and two column/field maps once from
 * DbSchemaUtil.getTableInfo and exposes them through getters. The getters return the stored maps
 * themselves, so changes a caller makes to them are seen by this instance.
 */
package com.cydeza.meicloud.util;

import java.util.List;
import java.util.Map;

/**
 * 实体表结构构成
 */
public class TableMeta {

	private String tableName;

	private Map<String, String> columnsByField;

	private Map<String, String> fieldsByColumn;

	private String primaryKey;

	@SuppressWarnings("unchecked")
	public TableMeta(Class<?> clazz) {

		// Depends on the list's position order: 0 is the table name, 1 the primary key, and 2 and
		// 3 the maps. A different order makes the casts throw ClassCastException.
		List<Object> tblInfos = DbSchemaUtil.getTableInfo(clazz);
		tableName = (String) tblInfos.get(0);
		primaryKey = (String) tblInfos.get(1);
		columnsByField = (Map<String, String>) tblInfos.get(2);
		fieldsByColumn = (Map<String, String>) tblInfos.get(3);
	}

	public String getTableName() {
		return tableName;
	}

	public Map<String, String> getColumnsByField() {
		return columnsByField;
	}

	public Map<String, String> getFieldsByColumn() {
		return fieldsByColumn;
	}

	public String getPrimaryKey() {
		return primaryKey;
	}

}
