/*
 * Creates and opens the local SQLite file UserConfig.db through SQLiteOpenHelper, defining three
 * tables the first time the file is created. FansUser holds a user id with score and count
 * columns, StoreArticle holds article entries, and HelpList holds help links with an answer count.
 */
package com.example.zhou.iwrite.com.example.zhou.iwrite.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MyOpenHelper extends SQLiteOpenHelper {

    /**
     * Passed to SQLiteOpenHelper; a higher value on an existing file makes it call onUpgrade,
     * which here leaves the schema as it is.
     */
    public final static int DB_VERSION = 1;

    public MyOpenHelper(Context context) {
        super(context, "UserConfig.db", null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // Columns other than _id declare no type, so SQLite gives them no type affinity and stores
        // each value in the type it is inserted with.
        String strTabelSql = "create table FansUser" +
                "(_id integer primary key autoincrement, " +
                "userid, " +
                "score, " +
                "asknum, " +
                "answernum)";
        db.execSQL(strTabelSql);

        strTabelSql = "create table StoreArticle" +
                "(_id integer primary key autoincrement, " +
                "article)";
        db.execSQL(strTabelSql);

        strTabelSql = "create table HelpList" +
                "(_id integer primary key autoincrement, " +
                "helplink, " +
                "answernum)";
        db.execSQL(strTabelSql);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
