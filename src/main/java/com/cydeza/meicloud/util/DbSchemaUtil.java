/*
 * Builds SQLite tables from annotated model classes. getTableName and getTableInfo read the
 * TypeTag, MemberTag and FieldTag annotations by reflection to get the table name, the primary key
 * and the field-to-column and field-to-type maps. buildCreateSql turns a TableMeta into a CREATE
 * TABLE statement and adds fixed UNIQUE constraints for known table names. createTables drops each
 * table, recreates it from that statement and adds per-table indexes, so any existing rows are
 * lost.
 */
package com.cydeza.meicloud.util;

import android.annotation.SuppressLint;
import android.database.sqlite.SQLiteDatabase;

import com.cydeza.meicloud.annotation.FieldTag;
import com.cydeza.meicloud.annotation.MemberTag;
import com.cydeza.meicloud.annotation.TypeTag;
import com.cydeza.meicloud.constant.ObjectUtils;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DbSchemaUtil {

	/**
	 * Builds the CREATE TABLE statement from the field-to-column map, which is a TreeMap so
	 * columns come out sorted by field name. Only long, int, Integer, double and String field
	 * types produce a column; a field of any other type is skipped, and no separator is
	 * written for it.
	 */
	public static String buildCreateSql(TableMeta meta) {
		String tableName = meta.getTableName();
		StringBuilder builder = new StringBuilder(256);
		builder.append("CREATE TABLE ");
		builder.append(tableName);
		builder.append(" (");
		Iterator<Map.Entry<String, String>> iterator = meta.getColumnsByField()
				.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, String> entry = iterator.next();
			// Marks the length before this entry, so the comma check can tell whether a column was
			// written.
			int start = builder.length();
			
			// The type is looked up by field name; for example, a long field "id" mapped to column
			// "_id" yields "_id INTEGER".
			if (meta.getFieldsByColumn().get(entry.getKey()).equals("long")){
				builder.append(entry.getValue()+" INTEGER");
			}else if (meta.getFieldsByColumn().get(entry.getKey()).equals("int")){
				builder.append(entry.getValue()+" INTEGER");
			}else if (meta.getFieldsByColumn().get(entry.getKey()).equals("Integer")){
				builder.append(entry.getValue()+" INTEGER");
			}else if (meta.getFieldsByColumn().get(entry.getKey()).equals("double")){
				builder.append(entry.getValue()+" DOUBLE");
			}
			if (meta.getFieldsByColumn().get(entry.getKey()).equals("String")){
				builder.append(entry.getValue()+" TEXT");
		
			}
	
			// The primary key is matched against the field name, not the column name.
			if (meta.getPrimaryKey() != null
					&& meta.getPrimaryKey().equals(entry.getKey())) {
				builder.append(" PRIMARY KEY ");				
			}
				// The comma is written only after a written column when another entry follows,
				// and a trailing one is removed after the loop.
				if (iterator.hasNext() && builder.length() > start) {
					builder.append(", ");
				
			}
		}
			if (builder.toString().endsWith(", ")) {
				builder.setLength(builder.length() - 2);
			}
			// Table-level UNIQUE constraints follow the last column. In SQLite, ON CONFLICT IGNORE
			// keeps the existing row and drops the new insert, while REPLACE deletes the old row
			// and inserts the new one.
			if (meta.getTableName().equals("t_app_local_files")) {
				builder.append(",UNIQUE (local_path,deviceid) ON CONFLICT IGNORE ");
			}else if (meta.getTableName().equals("t_app_albums")) {
				builder.append(",UNIQUE (mei_id,yunbang_sn,album_id) ON CONFLICT REPLACE ");
			}else if (meta.getTableName().equals("t_app_album_files")) {
				builder.append(",UNIQUE (album_id,file_id)  ON CONFLICT REPLACE ");
			}else if (meta.getTableName().equals("t_app_myfavorites")) {
				builder.append(",UNIQUE (mei_id,yunbang_sn,favorite_id)  ON CONFLICT REPLACE ");
			}else if (meta.getTableName().equals("t_app_upload")) {
				builder.append(",UNIQUE (mei_id,yunbang_sn,local_path,upload_prior,upload_path) ON CONFLICT REPLACE ");
			}else if (meta.getTableName().equals("t_app_download")) {
				builder.append(",UNIQUE (mei_id,yunbang_sn,file_id,savepath) ON CONFLICT REPLACE ");
			}else if (meta.getTableName().equals("t_app_uploadlist")) {
				builder.append(", UNIQUE (mei_id,yunbang_sn,local_path,upload_prior,upload_path) ON CONFLICT IGNORE ");
			}else if (meta.getTableName().equals("t_app_uploadedHis")) {
				builder.append(", UNIQUE (mei_id,yunbang_sn,local_path) ON CONFLICT IGNORE ");
			}
		return builder.append(")").toString();
	}
	/**
	 * Handles the classes in the order given; returns 1 whenever no SQL exception escapes.
	 */
	public static int createTables(SQLiteDatabase db, Class<?>... tables) {
		for (Class<?> table : tables) {
			TableMeta meta = new TableMeta(table);
			String tableName = meta.getTableName();
			// Dropping first means the CREATE never fails on an existing table, at the cost of all
			// stored rows.
			db.execSQL(String.format("DROP TABLE IF EXISTS %s", tableName));
			db.execSQL(buildCreateSql(meta));
			if (tableName.equals("t_app_local_files")) {
				// SQLite drops a table's indexes with the table, so these recreate them after each
				// rebuild.
				db.execSQL("CREATE INDEX IF NOT EXISTS t_app_local_files_index on t_app_local_files(local_path,deviceid);");
			}
			else if (tableName.equals("t_app_albums")) {
				db.execSQL("CREATE INDEX IF NOT EXISTS t_app_albums_index on t_app_albums(mei_id,yunbang_sn);");
				db.execSQL("CREATE INDEX IF NOT EXISTS t_app_albums_index_album_id on t_app_albums(album_id);");
			}else if (tableName.equals("t_app_album_files")) {
				db.execSQL("CREATE INDEX IF NOT EXISTS t_app_album_files_index on t_app_album_files(album_id);");
				db.execSQL("CREATE INDEX IF NOT EXISTS t_app_album_files_file_id_index on t_app_album_files(file_id);");
			}else if (tableName.equals("t_app_myfavorites")) {
				db.execSQL("CREATE INDEX IF NOT EXISTS t_app_myfavorites_index on t_app_myfavorites(mei_id,yunbang_sn);");
				db.execSQL("CREATE INDEX IF NOT EXISTS t_app_myfavorites_favorite_id_index on t_app_myfavorites(favorite_id);");
			}else if (tableName.equals("t_app_upload")) {
				db.execSQL("CREATE INDEX IF NOT EXISTS t_app_upload_index on t_app_upload(mei_id,yunbang_sn,upload_status);");
				db.execSQL("CREATE INDEX IF NOT EXISTS t_app_upload_local_path_index on t_app_upload(local_path);");
			}else if (tableName.equals("t_app_download")) {
				db.execSQL("CREATE INDEX IF NOT EXISTS t_app_download_index on t_app_download(mei_id,yunbang_sn);");
				db.execSQL("CREATE INDEX IF NOT EXISTS t_app_download_file_id_index on t_app_download(file_id);");
			}
		}
		return 1;
	}

	@SuppressLint("DefaultLocale")
	public static String getTableName(Class clazz) {
		TypeTag table = (TypeTag) clazz.getAnnotation(TypeTag.class);
		return hasValidTableName(table) ? table.value() : clazz
				.getSimpleName().toLowerCase();
	}

	private static boolean hasValidTableName(TypeTag table) {
		return table != null && !ObjectUtils.isEmpty(table.value());
	}

	/**
	 * Returns four items in order: table name, primary-key field name (null if no MemberTag), a
	 * sorted field-to-column map and a sorted field-to-type-name map. Only fields declared on the
	 * class itself are read, not inherited ones.
	 */
	public static List<Object> getTableInfo(Class<?> clazz) {
		 List<Object> list=new ArrayList();
		String tableName = getTableName(clazz);
		String primaryKey = null;
		Map<String, String> map=new TreeMap<String, String>();
		Map<String,String > map1 =new TreeMap<String, String>();
		for (Field field : clazz.getDeclaredFields()) {
			Annotation[] anns = field.getAnnotations();// annotations declared on this field
			if (anns.length == 0) {
				continue;
			}
			for (Annotation anno : anns) {
				if (anno instanceof MemberTag) {
					// If several fields carry MemberTag, the last one visited wins, and
					// getDeclaredFields promises no order.
					primaryKey = field.getName();
					MemberTag column = ((MemberTag) anno);
					String columnName = column.value();
					// An empty annotation value makes the column name fall back to the field name.
					map.put(field.getName(),ObjectUtils.isEmpty(columnName) ? field.getName() : columnName);
					// Simple names such as "int", "Integer" and "String" are what buildCreateSql
					// matches to pick SQL types.
					map1.put(field.getName(), field.getType().getSimpleName());
				}else if (anno instanceof FieldTag) {
					FieldTag column = ((FieldTag) anno);
					String columnName = column.value();
					map.put(field.getName(),ObjectUtils.isEmpty(columnName) ? field.getName() : columnName);
					map1.put(field.getName(), field.getType().getSimpleName());
				}
			}
		}
		list.add(tableName);
		list.add(primaryKey);
		list.add(map);
		list.add(map1);
		return list;
	
	}
}
