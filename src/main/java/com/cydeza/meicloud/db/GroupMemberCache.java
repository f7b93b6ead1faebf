/*
 * Reads and edits group member rows in t_app_bang_member, on the database that getDatabase fetches
 * from DatabaseManager.getBaseInfoDatabase for each statement. queryMembers pages members with the
 * master first, updateMaster moves the master flag from one member to another, and
 * deleteByYunbangAndMeiid removes one member. The singleton keeps no row data, only the table name
 * and column strings.
 */
package com.cydeza.meicloud.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.cydeza.meicloud.bean.MemberBean;
import com.cydeza.meicloud.database.DatabaseManager;
import com.cydeza.meicloud.util.DbUtils;

import java.util.ArrayList;
import java.util.List;

public class GroupMemberCache {
	static GroupMemberCache instance;
	/**
	 * Names mei_id and lacks is_master, unlike memberColumns, which is the list queryMembers
	 * selects.
	 */
	private String columns = " mei_id,yunbang_sn,userid,username,faceurl,joindate ";
	
	private String tableName = "t_app_bang_member"; 
	/**
	 * This order fixes the cursor indexes 0 to 6 read in queryMembers.
	 */
	private String memberColumns = "meiid,yunbang_sn,faceurl,is_master,joindate,userid,username";
	
	private GroupMemberCache() {
		super();
	}

	public static GroupMemberCache getInstance() {
		if (instance == null) {
			instance = new GroupMemberCache();
		}
		return instance;
	}

	public SQLiteDatabase getDatabase(){
		return DatabaseManager.getBaseInfoDatabase();
	}
	/**
	 * 分页查询云帮成员列表
	 */
	public  List<MemberBean> queryMembers(String yunbang_sn,int offset,int pagesize){
		String limit = DbUtils.buildLimitClause(offset,pagesize); ;
		// is_master DESC puts a row with is_master 1 first; the rest follow by joindate ascending,
		// compared as text since it is read with getString.
		String sql = String.format("SELECT %s FROM %s WHERE yunbang_sn=? ORDER BY is_master DESC,joindate ASC %s",memberColumns,tableName,limit);
		// Returns an empty list, never null, when no rows match or the query throws.
		List<MemberBean> lists = (List<MemberBean>)new ArrayList<MemberBean>();
		Cursor cursor=null;
		try {
			cursor = getDatabase().rawQuery(sql, new String[]{String.valueOf(yunbang_sn)});
			while (cursor.moveToNext()) {
				MemberBean memberBean = new MemberBean();
				memberBean.meiid=cursor.getLong(0);
				memberBean.yunbangsn=cursor.getString(1);
				memberBean.faceurl=cursor.getString(2);
				memberBean.is_master=cursor.getInt(3);
				memberBean.joindate=cursor.getString(4);
				memberBean.userid=cursor.getString(5);
				memberBean.username=cursor.getString(6);
				lists.add(memberBean);
			}
		}catch(Exception ex) {
			ex.printStackTrace();
		}finally{
			if(cursor!=null){
				cursor.close();
			}
		}
		return lists;
	}

	/**
	 * Clears is_master on the old master before setting it on the new one; if both ids are equal,
	 * that member ends up as master.
	 */
	public void updateMaster(String yunbang_sn, long oldmasteridmeiid,long masteridmeiid) {
		String sql = String.format("UPDATE %s SET is_master=0 WHERE yunbang_sn=? AND meiid=%s", 
				tableName,oldmasteridmeiid);
		getDatabase().execSQL(sql, new Object[]{String.valueOf(yunbang_sn)});
		sql = String.format("UPDATE %s SET is_master=1 WHERE yunbang_sn=? AND meiid=%s", 
				tableName,masteridmeiid);
		getDatabase().execSQL(sql, new Object[]{String.valueOf(yunbang_sn)});
	}

	/**
	 * The serial is bound as parameter 1 while meiid is formatted into the SQL; returns the number
	 * of rows deleted.
	 */
	public int deleteByYunbangAndMeiid(String yunbang_sn, long meiid) {
		String sql = String.format("DELETE FROM %s WHERE yunbang_sn=? AND meiid=%s", tableName,meiid);
		SQLiteStatement stmt = getDatabase().compileStatement(sql);
		stmt.bindString(1, String.valueOf(yunbang_sn));
		return stmt.executeUpdateDelete();
	}
	
}
