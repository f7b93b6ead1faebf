/*
 * Stores account details of signed-in users in table t_app_userdetail of the database that
 * DatabaseManager.getBaseInfoDatabase returns, keyed by meiid. insert writes a row stamped with
 * the current time and then passes the same bean to ChatDao.saveUser. findLatest and findAll sort
 * by that time, so the newest login comes first. Updates either build SQL text, with meiid as a
 * bare number and strings passed through DbUtils.escapeSql, or use ContentValues with a formatted
 * where clause. The three finders read the same twelve columns by position into UserDetailBean.
 */
package com.cydeza.meicloud.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.cydeza.meicloud.bean.UserDetailBean;
import com.cydeza.meicloud.database.DatabaseManager;
import com.cydeza.meicloud.util.DbUtils;
import com.cydeza.meicloud.util.ValidateUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.util.TextUtils;

public class UserDetailDao {
	private static UserDetailDao instance;

	/**
	 * Lazy creation without locking; the object holds only tableName, and every call fetches the
	 * database again through getDatabase.
	 */
	public static UserDetailDao getInstance() {
		if (instance == null) {
			instance = new UserDetailDao();
		}
		return instance;
	}

	/**
	 * Not cached, so each operation uses whatever database DatabaseManager returns at that moment.
	 */
	public SQLiteDatabase getDatabase() {
		return DatabaseManager.getBaseInfoDatabase();
	}

	/**
	 * Read only by the methods that build SQL with a StringBuilder or String.format; insert,
	 * delete and the ContentValues updates name t_app_userdetail directly, so changing this field
	 * alone would make the two groups use different tables.
	 */
	public String tableName = "t_app_userdetail";

	// 插入用户详细表数据
	public int insert(UserDetailBean detailBean) {
		ContentValues values = new ContentValues();
		values.put("meiid", detailBean.meiid);
		values.put("userid", detailBean.userid);
		values.put("username",
				detailBean.username);
		values.put("password",
				detailBean.password);
		values.put("display_password",
				detailBean.display_password);
		values.put("accounttype",
				detailBean.accounttype);
		values.put("email", detailBean.email);
		values.put("mobile", detailBean.mobile);
		values.put("faceurl", detailBean.faceurl);
		values.put("account_number",detailBean.account_number);
		values.put("sessionkey",detailBean.sessionkey);
		// time is the insert moment in epoch milliseconds and is the only sort key of findLatest
		// and findAll.
		values.put("time",System.currentTimeMillis());//记录最后一次登陆的时间
		values.put("authip", detailBean.authip);
		long number = getDatabase().insert("t_app_userdetail", null, values);
		
		// Runs whatever the insert returned, so ChatDao.saveUser also receives beans whose row
		// failed to write.
		ChatDao.saveUser(detailBean);
		
		// SQLiteDatabase.insert returns -1 on failure, so this maps any positive row id to 1 and
		// failure to 0.
		return number > 0 ? 1 : 0;
	}

	// 清除密码
	public int clearPassword(long meiid) {
		StringBuilder sbSql = new StringBuilder();
		// Sets both password columns to empty strings, not NULL, for this meiid; returns the
		// number of rows changed, 0 when no row has it.
		sbSql.append("UPDATE ").append(tableName).append(" SET ")
				.append("password").append("='',")
				.append("display_password").append("=''").append(" WHERE ")
				.append("meiid").append("=")
				.append(meiid);
		SQLiteStatement statement = getDatabase().compileStatement(
				sbSql.toString());
		return statement.executeUpdateDelete();
	}
	
	// 删除指定的userdetail
	public int delete(long meiid) {
		// Removes every row with this meiid and returns how many were deleted.
		String sql = String.format(
				"DELETE FROM t_app_userdetail WHERE meiid=%s", meiid);
		SQLiteStatement statement = getDatabase().compileStatement(sql);
		return statement.executeUpdateDelete();
	}

	// 更新指定的userdetail
	public int updateAccountNumber(long meiid, String accountNumber) {
		ContentValues values = new ContentValues();
		values.put("account_number", accountNumber);
		// meiid goes straight into the clause, so 42 gives meiid=42, and no selection arguments
		// are needed.
		String whereClause = String.format("%s=%s",
				"meiid", meiid);
		return getDatabase().update("t_app_userdetail", values, whereClause, null);
	}

	/**
	 * 更新指定Meiid对应的密码
	 * 
	 * @param password
	 *            原始密码
	 * @param display_password
	 *            转码密码
	 */
	public int updatePassword(long meiid, String password,
			String display_password) {
		StringBuilder sbSql = new StringBuilder();
		// Both values pass through DbUtils.escapeSql before they are placed inside single quotes;
		// both columns are always written together.
		sbSql.append("UPDATE ").append(tableName).append(" SET ")
				.append("password")
				.append("='").append(DbUtils.escapeSql(password)).append("',")
				.append("display_password")
				.append("='").append(DbUtils.escapeSql(display_password))
				.append("'").append(" WHERE ")
				.append("meiid").append("=")
				.append(meiid);
		SQLiteStatement statement = getDatabase().compileStatement(
				sbSql.toString());
		return statement.executeUpdateDelete();
	}

	/**
	 * 更新用户的昵称
	 */
	public int updateUsername(long meiid, String username) {
		// An empty or null name returns 0 without touching the row.
		if (TextUtils.isEmpty(username)) {
			return 0;
		}
		StringBuilder sbSql = new StringBuilder();
		sbSql.append("UPDATE ").append(tableName).append(" SET ")
				.append("username").append("='")
				.append(DbUtils.escapeSql(username)).append("'")
				.append(" WHERE ")
				.append("meiid").append("=")
				.append(meiid);
		SQLiteStatement statement = getDatabase().compileStatement(
				sbSql.toString());
		return statement.executeUpdateDelete();

	}

	/**
	 * 更新FaceUrl
	 */
	public int updateFaceUrl(long meiid, String faceurl) {
		// An empty or null URL returns 0, so an existing faceurl is never cleared here.
		if (TextUtils.isEmpty(faceurl)) {
			return 0;
		}
		StringBuilder sbSql = new StringBuilder();
		sbSql.append("UPDATE ").append(tableName).append(" SET ")
				.append("faceurl").append("='")
				.append(DbUtils.escapeSql(faceurl)).append("'")
				.append(" WHERE ")
				.append("meiid").append("=")
				.append(meiid);
		SQLiteStatement statement = getDatabase().compileStatement(
				sbSql.toString());
		return statement.executeUpdateDelete();

	}

	/**
	 * 根据Meiid查询 UserDetail
	 */
	public UserDetailBean findByMeiid(long meiid) {
		UserDetailBean userDetailBean = null;
		// This column order fixes the indexes read below, from 0 for meiid to 11 for
		// account_number; reordering or adding a column means changing both.
		String sqlString = String.format("SELECT meiid,userid,username,password,display_password,accounttype,email,mobile,faceurl,sessionkey,authip,account_number"
				+" FROM %s WHERE meiid=%s",
				tableName, meiid);

		Cursor cursor = null;
		try {
			cursor = getDatabase().rawQuery(sqlString, null);
			// Only the first matching row is read; any further rows with the same meiid are
			// ignored.
			if (cursor.moveToNext()) {
				userDetailBean = new UserDetailBean();
				userDetailBean.meiid = cursor.getLong(0);
				userDetailBean.userid = cursor.getString(1);
				userDetailBean.username = cursor.getString(2);
				userDetailBean.password = cursor.getString(3);
				userDetailBean.display_password = cursor.getString(4);
				userDetailBean.accounttype = cursor.getInt(5);
				userDetailBean.email = cursor.getString(6);
				userDetailBean.mobile = cursor.getString(7);
				userDetailBean.faceurl = cursor.getString(8);
				userDetailBean.sessionkey = cursor.getString(9);
				userDetailBean.authip = cursor.getString(10);
				userDetailBean.account_number = cursor.getString(11);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return userDetailBean;
	}

	/**
	 * 查询最新登陆的用户
	 */
	public UserDetailBean findLatest() {
		UserDetailBean userDetailBean = null;
		// LIMIT 0,1 skips no rows and takes one, the row with the largest time, so the loop below
		// runs at most once.
		String sqlString = String
				.format("SELECT meiid,userid,username,password,display_password,accounttype,email,mobile,faceurl,sessionkey,authip,account_number FROM %s ORDER BY time DESC LIMIT 0,1",
						tableName
						);
		Cursor cursor = null;
		try {
			cursor = getDatabase().rawQuery(sqlString, null);
			while (cursor.moveToNext()) {
				userDetailBean = new UserDetailBean();
				userDetailBean.meiid = cursor.getLong(0);
				userDetailBean.userid = cursor.getString(1);
				userDetailBean.username = cursor.getString(2);
				userDetailBean.password = cursor.getString(3);
				userDetailBean.display_password = cursor.getString(4);
				userDetailBean.accounttype = cursor.getInt(5);
				userDetailBean.email = cursor.getString(6);
				userDetailBean.mobile = cursor.getString(7);
				userDetailBean.faceurl = cursor.getString(8);
				userDetailBean.sessionkey = cursor.getString(9);
				userDetailBean.authip = cursor.getString(10);
				userDetailBean.account_number = cursor.getString(11);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return userDetailBean;
	}

	/**
	 * 查询所有User
	 */
	public List<UserDetailBean> findAll() {
		// Never returns null: an empty table or an early exception gives an empty list, and rows
		// read before an exception stay in it.
		List<UserDetailBean> listUsers = new ArrayList<UserDetailBean>();

		String sqlString = String.format("SELECT meiid,userid,username,password,display_password,accounttype,email,mobile,faceurl,sessionkey,authip,account_number"
				+ " FROM %s ORDER BY time DESC",
				tableName);

		Cursor cursor = null;
		try {
			cursor = getDatabase().rawQuery(sqlString, null);
			while (cursor.moveToNext()) {
				UserDetailBean userDetailBean = new UserDetailBean();
				userDetailBean.meiid = cursor.getLong(0);
				userDetailBean.userid = cursor.getString(1);
				userDetailBean.username = cursor.getString(2);
				userDetailBean.password = cursor.getString(3);
				userDetailBean.display_password = cursor.getString(4);
				userDetailBean.accounttype = cursor.getInt(5);
				userDetailBean.email = cursor.getString(6);
				userDetailBean.mobile = cursor.getString(7);
				userDetailBean.faceurl = cursor.getString(8);
				userDetailBean.sessionkey = cursor.getString(9);
				userDetailBean.authip = cursor.getString(10);
				userDetailBean.account_number = cursor.getString(11);
				
				listUsers.add(userDetailBean);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return listUsers;
	}

	public int updateEmailAndMobile(long meiid, String accountID) {
		if (TextUtils.isEmpty(accountID)) {
			return 0;
		}

		String email = "";
		String mobile = "";
		// The type decides which column gets accountID: 0 stores it in email and clears mobile, 1
		// stores it in mobile and clears email. Any other type clears both but still saves the
		// type, so a type-0 account a@b gives email a@b and mobile empty.
		int accountType = ValidateUtil.getAccountType(accountID);
		if (accountType == 0) {
			// email
			email = accountID;
		} else if (accountType == 1) {
			// mobile
			mobile = accountID;
		}

		ContentValues values = new ContentValues();
		values.put("email", email);
		values.put("mobile", mobile);
		values.put("accounttype", accountType);

		String whereClause = String.format("%s=%s",
				"meiid", meiid);
		return getDatabase().update("t_app_userdetail",values, whereClause, null);
	}
}
