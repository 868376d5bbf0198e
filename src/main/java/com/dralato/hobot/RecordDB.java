/*
 * SQLite helper for a single table of cleaning records, where each row becomes a CleanRecord
 * through getRecord. getRecord reads columns by position, in the order of the CREATE statement.
 * Most methods run on the RecordDB passed as db rather than on this instance. Every query opens a
 * cursor, converts its rows and closes it, while the helper stays open until the caller closes it.
 * With VERSION 1 and an empty onUpgrade, schema changes are not migrated.
 */
package com.dralato.hobot;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class RecordDB extends SQLiteOpenHelper {
    // 資料庫名稱
    public static final String DATABASE_NAME = "Record.db";
    // 資料庫版本，資料結構改變的時候要更改這個數字，通常是加一
    public static final int VERSION = 1;
    // 資料表名稱
    public static final String TABLE_NAME = "CleanRecord";
    // 編號表格欄位名稱，固定不變
    public final String KEY_ID = "_id";
    // 其它表格欄位名稱
    public final String DATETIME="datetime";
    public final String AREA = "area";
    public final String SPENTTIME = "spenttime";
    public final String STATUS = "status";
    public final String LOCATION = "location";
    public final String MAC	= "mac";
    public final String MAPCODE="mapcode";
    /**
     * getRecord reads indexes 0..7 in exactly this column order from SELECT * results. Inserting a
     * column anywhere but the end would shift every field it reads.
     */
    public final String SQL="CREATE TABLE CleanRecord (_id INTEGER PRIMARY KEY AUTOINCREMENT, datetime INTEGER NOT NULL, area TEXT, spenttime INTEGER, status TEXT, mac TEXT, mapcode TEXT, location TEXT )";


    public RecordDB(Context context)
    {
        super(context, DATABASE_NAME, null, VERSION);
    }

    // 需要資料庫的時候才執行
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // 建立表格的 SQL 指令

        db.execSQL(SQL);
    }

    // 當資料庫需要升級的時候執行
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion)
    {

    }

    // 新增資料
    public final CleanRecord insertData(RecordDB db,CleanRecord cr) {
        // 建立準備新增資料的 ContentValues 物件
        ContentValues cv = new ContentValues();

        // 加入 ContentValues 物件包裝的新增資料
        // 第一個參數是欄位名稱， 第二個參數是欲新增的值
        cv.put(DATETIME, cr.getDATETIME());
        cv.put(AREA,cr.getAREA());
        cv.put(SPENTTIME, cr.getSPENTTIME());
        cv.put(STATUS, cr.getSTATUS());
        cv.put(MAC, cr.getMAC());
        cv.put(MAPCODE,cr.getMAPCODE());
        cv.put(LOCATION,cr.getLOCATION());





        // insert returns -1 on failure, and that value is stored as the record's ID unchanged.
        long id= db.getWritableDatabase().insert(TABLE_NAME, null, cv);
        cr.setID(id);

        // 回傳已設定編號的物件
        return cr;
    }

    // 修改參數指定的資料
    public final boolean updateData(RecordDB db,CleanRecord cr) {
        // 建立準備修改資料的 ContentValues 物件
        ContentValues cv = new ContentValues();

        // 加入 ContentValues 物件包裝的修改資料
        // 第一個參數是欄位名稱， 第二個參數是欲修改的值
        cv.put(DATETIME, cr.getDATETIME());
        cv.put(AREA,cr.getAREA());
        cv.put(SPENTTIME, cr.getSPENTTIME());
        cv.put(STATUS, cr.getSTATUS());
        cv.put(MAC, cr.getMAC());
        cv.put(MAPCODE,cr.getMAPCODE());
        cv.put(LOCATION,cr.getLOCATION());
        // 設定修改資料的條件為編號
        // 格式為「欄位名稱=資料」
        String where = KEY_ID + "=" + cr.getID();

        // 執行修改資料並回傳修改的資料數量是否成功
        return db.getWritableDatabase().update(TABLE_NAME, cv, where, null) > 0;
    }

    // 刪除參數指定編號的資料
    public final int deleteData(RecordDB db,long id) {
        // 設定條件為編號，格式為「欄位名稱=資料」
        String where = KEY_ID + "=" + id;
        // 刪除指定編號資料並回傳刪除的資料數量
        return  db.getWritableDatabase().delete(TABLE_NAME, where, null);
    }

    // 讀取所有資料
    public final List<CleanRecord> getAllData(RecordDB db) {
        List<CleanRecord> result = new ArrayList<CleanRecord>();
        // No ORDER BY is used, so rows come back in whatever order SQLite scans them.
        Cursor cursor = db.getReadableDatabase().query(
                TABLE_NAME, null, null, null, null, null, null, null);

        while (cursor.moveToNext()) {
            result.add(getRecord(cursor));
        }

        cursor.close();
        return result;
    }

    // 讀取指定 MAC 的所有資料，新的在前
    public final ArrayList<CleanRecord> getAllDataByMac(RecordDB db,String mac) {
        ArrayList<CleanRecord> result = new ArrayList<CleanRecord>();
        // SQLite matches column names case-insensitively, so `MAC` refers to the mac column.
        // String.valueOf turns a null mac into the text "null", which matches no SQL NULL rows.
        String sql="SELECT * FROM `CleanRecord` where `MAC`=? ORDER BY `_id` DESC ";

        Cursor cursor = db.getReadableDatabase().rawQuery(sql,new String[]{String.valueOf(mac)});

        while (cursor.moveToNext()) {
            result.add(getRecord(cursor));
        }

        cursor.close();
        return result;
    }


    // 讀取目前機器的所有紀錄資料
    public final ArrayList<CleanRecord> getAllLiveDataByMac(RecordDB db,String mac) {
        ArrayList<CleanRecord> result = new ArrayList<CleanRecord>();
        // Rows whose status is NULL are also excluded, because NULL != '99' evaluates to NULL
        // rather than true. There is no ORDER BY here.
        String sql="SELECT * FROM `CleanRecord` where `MAC`=? AND `STATUS`!='99'";

        Cursor cursor = db.getReadableDatabase().rawQuery(sql,new String[]{String.valueOf(mac)});

        while (cursor.moveToNext()) {
            result.add(getRecord(cursor));
        }

        cursor.close();
        return result;
    }


    // 讀取指定 MAPCODE 的所有資料
    public final ArrayList<CleanRecord> getAllDataBySN(RecordDB db,String mapcode) {
        ArrayList<CleanRecord> result = new ArrayList<CleanRecord>();
        // Despite the method name, this filters on the mapcode column.
        String sql="SELECT * FROM `CleanRecord` where `MAPCODE`=?";

        Cursor cursor = db.getReadableDatabase().rawQuery(sql,new String[]{String.valueOf(mapcode)});

        while (cursor.moveToNext()) {
            result.add(getRecord(cursor));
        }

        cursor.close();

        return result;
    }


    // 讀取參數指定編號的資料
    public final CleanRecord getData(RecordDB db,long id) {
        // 準備回傳結果用的物件
        CleanRecord cr = null;
        // 使用編號為查詢條件
        String where = KEY_ID + "=" + id;
        // 執行查詢

        Cursor cursor = db.getReadableDatabase().query(
                TABLE_NAME, null, where, null, null, null, null, null);

        // 如果有查詢結果
        if (cursor.moveToFirst()) {
            // 讀取包裝一筆資料的物件

            cr = getRecord(cursor);

        }

        // 關閉 Cursor 物件
        cursor.close();
        // 回傳結果

        return cr;
    }


    // 讀取最新一筆資料
    public final CleanRecord getNewData(RecordDB db) {
        // 準備回傳結果用的物件
        String sql="SELECT * FROM CleanRecord ORDER BY _id DESC LIMIT 1";
        CleanRecord cr = null;


        Cursor cursor = db.getReadableDatabase().rawQuery(sql,null);
        // 如果有查詢結果
        if (cursor.moveToFirst()) {
            // 讀取包裝一筆資料的物件
            cr = getRecord(cursor);
        }
        // 關閉 Cursor 物件
        cursor.close();
        // 回傳結果
        return cr;
    }

    // 把 Cursor 目前的資料包裝為物件
    public final CleanRecord getRecord(Cursor cursor) {
        // 準備回傳結果用的物件
        CleanRecord result = new CleanRecord();
        // _id is an INTEGER, and getString returns its text form for the log.
        Log.d("Cursor",cursor.getString(0));
        result.setID(cursor.getLong(0));
        // datetime and spenttime are INTEGER columns read as strings, which SQLite converts, for
        // example 1200 to "1200".
        result.setDATETIME(cursor.getString(1));
        result.setAREA(cursor.getString(2));
        result.setSPENTTIME(cursor.getString(3));
        result.setSTATUS(cursor.getString(4));
        result.setMAC(cursor.getString(5));
        result.setMAPCODE(cursor.getString(6));
        result.setLOCATION(cursor.getString(7));
        return result;
    }

    // 取得資料數量
    public final int getCountData(RecordDB db) {
        int result = 0;
        // COUNT(*) always returns exactly one row, even on an empty table, where it reads 0.
        Cursor cursor = db.getReadableDatabase().rawQuery(
                "SELECT COUNT(*) FROM " + TABLE_NAME, null);

        if (cursor.moveToNext()) {
            result = cursor.getInt(0);
        }

        cursor.close();
        return result;
    }
}
