/*
 * Static helpers for Android apps: pruning old files from internal storage, applying a typeface
 * across a view tree, checking connectivity, and a reflection-based mapper between objects and
 * SQLite tables. The mapper names each table after the class's simple name and gives it an
 * isModified column plus one column per public field. createTable builds that schema,
 * loadTableContent drops and refills the table from an array of objects, and turnCursorIntoObjects
 * reads rows back into new instances. Database writes are wrapped in blocks synchronized on the
 * application context.
 */
package com.evrovio.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class UsefulAndroidMethods {
	
	public static void clearOldFilesFromCache(Context context, int daysBack) {	
		File myDir = context.getFilesDir();
		File[] listFiles = myDir.listFiles();
		// The 24L makes the product a long, so large day counts don't overflow int; for example,
		// daysBack 2 gives a cutoff 172,800,000 ms before now.
		long purgeTime = System.currentTimeMillis() - (daysBack * 24L * 60 * 60 * 1000);
		for(File listFile : listFiles) {
			if(listFile.lastModified() < purgeTime) {
				if(!listFile.delete()) {
					System.err.println("Unable to delete file: " + listFile);
				}
			}
		}
	}
	
	 public static void setFontChildren(View v, Typeface t) {
		// Views that are neither text nor groups are left unchanged; groups are walked
		// recursively, depth-first, through each child.
		if(v instanceof TextView) {
			TextView tv = ((TextView)v);
			tv.setTypeface(t);
		} else if(v instanceof EditText ) {
			EditText et = ((EditText) v);
			et.setTypeface(t);
		} else if (v instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) v;
			int n = vg.getChildCount();
			for(int i = 0 ; i < n ; i ++ ) {
				View child = vg.getChildAt(i);
				UsefulAndroidMethods.setFontChildren(child, t);
			}
		}
	}
	 
	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();  
		// A null NetworkInfo means no active network; a connection still being set up counts as
		// online.
		return (netInfo != null && netInfo.isConnectedOrConnecting());
	}
	
	public static ArrayList<String> getStringValuesFromCursor(Cursor cursor, String columnName) {
		ArrayList<String> list = new ArrayList<String>();
		int columnIndex = cursor.getColumnIndex(columnName);
		// moveToFirst returns false on an empty cursor, giving an empty list; the cursor is left
		// after its last row and is not closed here.
		if (cursor.moveToFirst()) {                 
			while (cursor.isAfterLast() == false) {
				list.add(cursor.getString(columnIndex));
				cursor.moveToNext(); 
			}           
		}
		return list;
	}
	
	public static void createTable(SQLiteOpenHelper sqlDb, Class<?> objectClass, Context context) {
		String tableName = objectClass.getSimpleName();
		if(tableExists(sqlDb, tableName)) {// don't create tables that exist
			return;
		}
		SQLiteDatabase db = sqlDb.getWritableDatabase();
		// getFields returns only public fields, inherited ones included; a class with none creates
		// no table.
		Field[] fields = objectClass.getFields();
		String SQL = "";
		if(fields.length > 0) {
			// isModified is always the first column.
			SQL = "CREATE TABLE " + tableName + "(isModified INTEGER, ";
			for(Field f: fields) {
				Class<?> fieldClass = f.getType();
				SQL += f.getName();
				// Types not listed here, such as primitive boolean, get a bare column name with no
				// declared type.
				if(fieldClass.equals(String.class)) {
					SQL += " TEXT";
				} else if(fieldClass.equals(int.class) || fieldClass.equals(Integer.class) || fieldClass.equals(Boolean.class)) {
					SQL += " INTEGER";
				} else if (fieldClass.equals(Double.class) || fieldClass.equals(double.class)) {
					SQL += " REAL";
				}
				SQL += ", ";
			}
			// Strips the trailing ", "; for example, class Person with a String name and an int
			// age gives CREATE TABLE Person(isModified INTEGER, name TEXT, age INTEGER).
			SQL = SQL.substring(0, SQL.length() - 2);
			SQL += ")";
			synchronized(context.getApplicationContext()) { //Attempt to force synchronization over shared DB but not sure
				db.execSQL(SQL);
			}
		}
	}

	public static List<?> turnCursorIntoObjects(Cursor cursor, Class<?> objectClass) {
		List<Object> objectList = new ArrayList<Object>();
		if (cursor.moveToFirst()) {   
			while (cursor.isAfterLast() == false) {
				try{
					// newInstance needs an accessible no-argument constructor; a failure here
					// abandons the whole read and returns null instead of a partial list.
					Object object = objectClass.newInstance();
					Field[] fields = objectClass.getFields();
					for(Field f: fields) {
						int index = cursor.getColumnIndex(f.getName());
						if(index != -1) {
							// Only String and boxed Double fields are filled; other fields, and
							// fields with no matching column, keep their defaults.
							if(f.getType().equals(String.class)) {
								String val = cursor.getString(index);
								try {
									f.set(object, val);
								} catch (Exception e) { }
							} else if(f.getType().equals(Double.class)) {
								Double val = cursor.getDouble(index);
								try {
									f.set(object, val);
								} catch (Exception e) { }
							} //else if you want to support more types...
						}
					}
					objectList.add(object);
				} catch (Exception e) {
					return null;
				}
				cursor.moveToNext();
			}
		}	
		return objectList;
	}
	
public static void loadTableContent(SQLiteOpenHelper sqlDb, Object[] objects, Context context) {
		// Table name and field list come from the first element's class, and every element is read
		// against those fields.
		if(objects == null || objects.length == 0) {
			return;
		}
		SQLiteDatabase db = sqlDb.getWritableDatabase();
		String tableName = objects[0].getClass().getSimpleName();
		synchronized(context.getApplicationContext()) { //Attempt to force synchronization over shared DB but not sure
			// Dropping first makes createTable's existence check pass, so the schema matches the
			// current fields; all previous rows are lost.
			db.execSQL("DROP TABLE IF EXISTS " + tableName); // Recreate table to make sure all fields are up to date
			createTable(sqlDb, objects[0].getClass(), context);
		}
		Class<?> cls = objects[0].getClass();
		Field[] fields = cls.getFields();
		for(Object object : objects) {
			ContentValues cv = new ContentValues();
			Boolean fail = false;
			// Every inserted row starts with isModified set to 0.
			cv.put("isModified", 0);
			for(Field f: fields) {
				try {
					String name = f.getName();
					Object value = f.get(object);
					// The type comes from the runtime value: Field.get boxes primitive int and
					// double so they match Integer and Double, while a null field throws here and
					// skips the whole object.
					Class<?> fieldClass = value.getClass();
					if(fieldClass.equals(String.class)) {
						String val = (String) value;
						cv.put(name, val);
					} else if(fieldClass.equals(Integer.class)) {
						int val = (Integer) value;
						cv.put(name, val);
					} else if(fieldClass.equals(Boolean.class)) {
						Boolean val = (Boolean) value;
						// Booleans are stored as 1 or 0 to fit the INTEGER column.
						cv.put(name, val ? 1 : 0);
					} else if(fieldClass.equals(Double.class)) {
						Double val = (Double) value;
						cv.put(name, val);
					} //else if you want to support more types...
				} catch (Exception e) {
					fail = true;
					break;
				}
			}
			if(!fail) { // Only if all of the fields are Ok put that object in the database
				synchronized(context.getApplicationContext()) { //Attempt to force synchronization over shared DB but not sure
					db.insert(tableName, null, cv);
				}
			}
		}		
	}

	public static boolean tableExists(SQLiteOpenHelper sqlDb, String tableName) {
		SQLiteDatabase mDatabase = sqlDb.getReadableDatabase();
		// The name is bound as a parameter; any matching row in sqlite_master counts as existing.
		Cursor cursor = mDatabase.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = ?", new String[] { tableName });
        if(cursor!=null) {
                if(cursor.getCount()>0) {
                        cursor.close();
                        return true;
                }
                cursor.close();
        }
        return false;
	}
	
}
