/*
 * Keeps the server's content descriptions in a local SQLite table and reads them back as
 * ContentEntity objects. The table is created on first open of the database. Each public call
 * opens its own database handle and closes it before returning.
 */
package com.zalsalio.oldfix.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zalsalio.oldfix.entity.ContentEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * 内容描述的本地存储：one row per accId, a later insert of the same accId replaces it.
 */
public class OldFixDBManager extends SQLiteOpenHelper {
    private static final String TABLE = "content";

    public OldFixDBManager(Context context) {
        super(context, "oldfix.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The UNIQUE constraint on accId is what turns the replace-on-conflict insert into an
        // update by accId; both flags are stored as INTEGER.
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, ver TEXT, accId TEXT UNIQUE, tagName TEXT,"
                + " tagDisplayName TEXT, md5FileName TEXT, desContent TEXT, isRegion INTEGER, focusEnable INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public long insertContent(ContentEntity content) {
        ContentValues values = new ContentValues();
        values.put("ver", content.getVer());
        values.put("accId", content.getAccId());
        values.put("tagName", content.getTagName());
        values.put("tagDisplayName", content.getTagDisplayName());
        values.put("md5FileName", content.getMd5FileName());
        values.put("desContent", content.getDesContent());
        // The boolean is stored by SQLite as 1 or 0, which getContents turns back with != 0.
        values.put("isRegion", content.isRegion());
        values.put("focusEnable", content.isFocusEnable());
        try (SQLiteDatabase db = getWritableDatabase()) {
            // REPLACE deletes the old row and inserts a new one, so a replaced accId gets a new
            // _id and moves to the end of the _id order. Returns the new row id, or -1 on failure.
            return db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    public List<ContentEntity> getContents() {
        List<ContentEntity> contents = new ArrayList<>();
        // Columns are listed in constructor order, so indexes 0 to 7 map straight onto the
        // ContentEntity arguments; ordering by _id returns rows in insertion order.
        try (SQLiteDatabase db = getReadableDatabase(); Cursor c = db.query(TABLE, new String[]{"ver", "accId", "tagName", "tagDisplayName",
                "md5FileName", "desContent", "isRegion", "focusEnable"}, null, null, null, null, "_id")) {
            while (c.moveToNext()) {
                contents.add(new ContentEntity(c.getString(0), c.getString(1), c.getString(2), c.getString(3),
                        c.getString(4), c.getString(5), c.getInt(6) != 0, c.getInt(7) != 0));
            }
        }
        return contents;
    }
}
