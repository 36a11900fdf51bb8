/*
 * Provides the city table from a bundled asset: the first open creates the table and fills it line
 * by line from the asset, and a version bump drops and rebuilds it. Queries then read through
 * getReadableDatabase: one city by code as an open cursor, the distinct provinces in file order,
 * and the cities of one province as AreaCityItem objects. The helper owns the context passed to it
 * for asset access.
 */
package com.ixvofen.chepm.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.ixvofen.chepm.bean.AreaCityItem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * 城市库：第一次打开时从 assets/city.txt 建表 city。city.txt 每行一个城市，各列以 Tab 分开：
 * 城市代码、城市名、省份、拼音首字母、纬度、经度。
 */
public class MyDatabase extends SQLiteOpenHelper {
	private static final String DB_NAME = "city.db";
	/**
	 * Raising this number makes onUpgrade drop the table and reload it from the asset on the next
	 * open.
	 */
	private static final int DB_VERSION = 1;
	private final Context context;

	public MyDatabase(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Every column, including coordinates, is TEXT, and code is the primary key, so each city
		// code can appear only once.
		db.execSQL("CREATE TABLE city (code TEXT PRIMARY KEY, name TEXT, province TEXT,"
				+ " sort_letters TEXT, lat TEXT, lng TEXT)");
		SQLiteStatement insert = db.compileStatement("INSERT INTO city"
				+ " (code, name, province, sort_letters, lat, lng) VALUES (?, ?, ?, ?, ?, ?)");
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					context.getAssets().open("city.txt"), "UTF-8"));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					String[] fields = line.split("\t");
					// Lines that do not split into exactly six columns are skipped silently; since
					// split drops trailing empty strings, a line whose last column is empty yields
					// five fields and is skipped.
					if (fields.length == 6) {
						insert.bindAllArgsAsStrings(fields);
						insert.executeInsert();
					}
				}
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			// The failure escapes onCreate, so opening the database fails instead of leaving a
			// half-built table.
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS city");
		onCreate(db);
	}

	/**
	 * 按城市代码查城市，返回已移到该行的游标：第 0 列代码，第 1 列城市名
	 */
	public Cursor getCity(String cityCode) {
		Cursor cursor = getReadableDatabase().rawQuery(
				"SELECT code, name FROM city WHERE code = ?", new String[] { cityCode });
		// The cursor is returned even when no row matches (moveToFirst is then false), so the
		// caller must check for an empty result and close the cursor.
		cursor.moveToFirst();
		return cursor;
	}

	/**
	 * 所有省份，按 city.txt 中的先后
	 */
	public List<String> getProvinces() {
		List<String> list = new ArrayList<String>();
		Cursor cursor = getReadableDatabase().rawQuery(
				"SELECT province FROM city GROUP BY province ORDER BY MIN(rowid)", null);
		while (cursor.moveToNext()) {
			list.add(cursor.getString(0));
		}
		cursor.close();
		return list;
	}

	/**
	 * 某省份的城市
	 */
	public List<AreaCityItem> getCityList(String province) {
		List<AreaCityItem> list = new ArrayList<AreaCityItem>();
		// No ORDER BY is given, so the cities come back in the order SQLite returns them.
		Cursor cursor = getReadableDatabase().rawQuery(
				"SELECT code, name, sort_letters, lat, lng FROM city WHERE province = ?",
				new String[] { province });
		while (cursor.moveToNext()) {
			AreaCityItem item = new AreaCityItem();
			item.setCity_code(cursor.getString(0));
			item.setCity_name(cursor.getString(1));
			item.setSortLetters(cursor.getString(2));
			item.setLat(cursor.getString(3));
			item.setLng(cursor.getString(4));
			list.add(item);
		}
		cursor.close();
		return list;
	}
}
