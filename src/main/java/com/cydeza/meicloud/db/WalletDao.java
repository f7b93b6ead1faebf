/*
 * Keeps wallets, each a name and an address, for each meiid in table t_app_wallet of the database
 * that DatabaseManager.getIntegralDatabase returns. Every row stores the name as typed in
 * _display_name and a lowercase copy in lc_name. existsByName compares with lc_name, so names
 * match regardless of case, and findAllByMeiid sorts on lc_name. insert and update refuse empty
 * names or addresses. createUniqueName calls existsByName with increasing number suffixes until it
 * finds a default name that is not taken.
 */
package com.cydeza.meicloud.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.bean.WalletBean;
import com.cydeza.meicloud.database.DatabaseManager;
import com.cydeza.meicloud.util.DbUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class WalletDao {
	private static WalletDao instance;

	public static WalletDao getInstance() {
		if (instance == null) {
			instance = new WalletDao();
		}
		return instance;
	}

	public SQLiteDatabase getDatabase() {
		return DatabaseManager.getIntegralDatabase();
	}

	public String tableName = "t_app_userdetail";

	/**
	 * 查询某个用户所有钱包，按照钱包名称进行升序排序
	 */
	public List<WalletBean> findAllByMeiid(long muei) {
		List<WalletBean> listWallets = new ArrayList<WalletBean>();
		// Sorting on lc_name lists Beta and alpha as alpha, Beta, while bean.name receives the
		// original _display_name.
		String sqlString = String
				.format("SELECT _id,_display_name,address FROM t_app_wallet WHERE meiid=%s ORDER BY lc_name ASC",
						muei
				);

		Cursor cursor = null;
		try {
			cursor = getDatabase().rawQuery(sqlString, null);
			while (cursor.moveToNext()) {
				WalletBean bean = new WalletBean();
				bean.id = cursor.getLong(0);
				bean.name = cursor.getString(1);
				bean.address = cursor.getString(2);
				listWallets.add(bean);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return listWallets;
	}

	/**
	 * 删除指定的钱包
	 * 
	 * @param muei
	 *            mei账户的ID
	 * @param address
	 *            钱包地址
	 * @return 删除记录数
	 */
	public int deleteByAddress(long muei, String address) {
		if (TextUtils.isEmpty(address)) {
			return 0;
		}

		// A row is removed only when both meiid and address match, so the same address saved under
		// another account is kept.
		String sql = String
				.format("DELETE FROM t_app_wallet WHERE meiid=%s AND address='%s'",
						muei, // mei账户的ID
						DbUtils.escapeSql(address));// 钱包的地址

		SQLiteStatement statement = getDatabase().compileStatement(sql);
		return statement.executeUpdateDelete();
	}

	/**
	 * 根据钱包名称查询数据是否已经存在
	 */
	public boolean existsByName(long muei, String walletName) {
		if (TextUtils.isEmpty(walletName)) {
			return false;
		}
		// Lowercases with the default locale before comparing with lc_name, so My Wallet1 matches
		// a stored my wallet1.
		String sql = String.format("SELECT _id FROM t_app_wallet WHERE meiid=%s AND lc_name='%s'",
				muei, // 钱包对应的MEI账户的ID
				DbUtils.escapeSql(walletName.toLowerCase(Locale.getDefault()))); // 钱包的名称

		boolean result = false;
		Cursor c = null;
		try {
			// 进行查询，如果存在
			c = getDatabase().rawQuery(sql, null);
			// True as soon as one row exists; a query that throws counts as not found.
			result = (c.moveToNext() == true);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return result;
	}

	/**
	 * 插入一条钱包数据
	 * 
	 * @param muei
	 *            mei账户的ID
	 * @param name
	 *            钱包的名字
	 * @param address
	 *            钱包的地址
	 * @return 插入成功返回1，否则返回0
	 */
	public int insert(long muei, String name, String address) {
		if (TextUtils.isEmpty(name) || TextUtils.isEmpty(address)) {
			return 0;
		}

		SQLiteDatabase database = getDatabase();
		long time = System.currentTimeMillis();
		String lowName = null;
		// Uses the same default-locale lowercasing as existsByName, so a name inserted here is
		// found there.
		lowName = name.toLowerCase(Locale.getDefault());
		ContentValues values = new ContentValues();
		values.put("meiid", muei);
		values.put("lc_name", lowName);
		values.put("_display_name", name);
		values.put("address", address);
		// On creation both timestamps are equal; update later changes only date_modified.
		values.put("date_added", time);
		values.put("date_modified", time);

		// 往哪张表里进行写入数据
		String table = "t_app_wallet";
		long id = database.insert(table, null, values);
		// Maps any positive row id to 1; a failed insert, which returns -1, gives 0.
		return id > 0 ? 1 : 0;
	}

	/**
	 * 根据地址来查询 钱包 是否存在
	 * 
	 * @param address
	 *            钱包的地址
	 */
	public boolean existsByAddress(long muei, String address) {
		if (TextUtils.isEmpty(address)) {
			return false;
		}
		String sql = String.format("SELECT _id FROM t_app_wallet WHERE meiid=%s AND address='%s'",
				muei, // 钱包对应的MEI账户的ID
				DbUtils.escapeSql(address)); // 钱包的地址
		
		boolean result = false;
		Cursor c = null;
		try {
			// 进行查询，如果存在
			c = getDatabase().rawQuery(sql, null);
			result = (c.moveToNext() == true);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return result;
	}

	/**
	 * 更新一条钱包数据
	 * 
	 * @param meiid
	 *            mei账户的ID
	 * @param walletIndex
	 *            指定钱包的索引
	 * @param walletName
	 *            钱包的名称
	 * @param walletAddress
	 *            钱包的地址
	 * @return 更新记录数
	 */
	public int update(long meiid, long walletIndex, String walletName,
			String walletAddress) {
		if (TextUtils.isEmpty(walletName)
				|| TextUtils.isEmpty(walletAddress)) {
			return 0;
		}
		// toLowerCase() without arguments also uses the default locale, so lc_name stays
		// comparable with insert and existsByName.
		String name_low = walletName.toLowerCase();
		long time = System.currentTimeMillis();
		SQLiteDatabase database = getDatabase();
		ContentValues values = new ContentValues();
		values.put("lc_name",
				name_low);
		values.put("_display_name",
				walletName);
		values.put("address",
				walletAddress);
		values.put("date_modified", time);

		// 按照指定钱包的_id 去进行修改
		String whereClause = String.format("meiid=%s AND _id=%s",
				meiid, // mei账户的ID
				walletIndex); // 钱包的_id
		return database.update("t_app_wallet",
				values, whereClause, null);
	}

	/**
	 * 返回一个默认且唯一的钱包名称
	 */
	public String createUniqueName(Context context, long meiid) {
		String walletName = context.getString(R.string.my_wallet);
		// Starts at suffix 1 and counts up while the name exists; with base1 and base2 taken it
		// returns base3, appended with no separator. Nothing is reserved, so two calls before an
		// insert return the same name.
		int index = 1;

		// 循环遍历判断有无相同
		while (getInstance().existsByName(meiid, walletName + index)) {
			index++;
		}
		return walletName + index;
	}


}
