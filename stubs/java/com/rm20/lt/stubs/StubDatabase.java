/*
 * Stand-in for the SQLite database file the app downloads from its server (GetDB -> downloadUri):
 * builds it from stubs/data/transport.json with the schema of database/TDatabase_Impl (Room
 * version 5 + identity hash) and the FTS4 'indices' table filled as DatabaseManager.resetIndex
 * does. Uses android.database.sqlite, so it runs inside Robolectric (or on a device).
 */
package com.rm20.lt.stubs;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.io.File;

public final class StubDatabase {

    /** Room schema version of TDatabase_Impl (RoomOpenHelper.Delegate(5)). */
    public static final int SCHEMA_VERSION = 5;
    /** Identity hash passed to RoomOpenHelper in TDatabase_Impl. */
    public static final String IDENTITY_HASH = "e4be7ab7f31ed0835926f29c3b46466e";

    /** Table statements exactly as TDatabase_Impl.createAllTables issues them. */
    private static final String[] CREATE_TABLES = {
            "CREATE TABLE IF NOT EXISTS `points` (`naptanId` TEXT NOT NULL, `indicator` TEXT, `name` TEXT, `direction` TEXT, `type` INTEGER, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `groupId` TEXT, `lines` TEXT, `icsCode` TEXT, `isextra` INTEGER, `towards` TEXT, `destination` TEXT, `zones` TEXT, `pointcode` TEXT, `trackercode` TEXT, `customname` TEXT, PRIMARY KEY(`naptanId`))",
            "CREATE TABLE IF NOT EXISTS `extrapoints` (`naptanId` TEXT NOT NULL, `indicator` TEXT, `name` TEXT, `direction` TEXT, `type` INTEGER, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `groupId` TEXT, `lines` TEXT, `icsCode` TEXT, `isextra` INTEGER, `towards` TEXT, `destination` TEXT, `zones` TEXT, `pointcode` TEXT, `trackercode` TEXT, `customname` TEXT, PRIMARY KEY(`naptanId`))",
            "CREATE TABLE IF NOT EXISTS `indices` (`id` INTEGER NOT NULL, `linkType` INTEGER NOT NULL, `linkId` TEXT, `term` TEXT, PRIMARY KEY(`id`))",
            "CREATE TABLE IF NOT EXISTS `lines` (`id` TEXT NOT NULL, `sort` INTEGER NOT NULL, `type` INTEGER, `mode` TEXT, `name` TEXT, `nameShort` TEXT, `colourBG` TEXT, `colourFG` TEXT, `isRouted` INTEGER NOT NULL, PRIMARY KEY(`id`))",
            "CREATE TABLE IF NOT EXISTS `routes` (`gid` TEXT NOT NULL, `id` TEXT, `mode` TEXT, `name` TEXT, `sort` INTEGER NOT NULL, PRIMARY KEY(`gid`))",
            "CREATE TABLE IF NOT EXISTS `metadata` (`key` TEXT NOT NULL, `value` TEXT, PRIMARY KEY(`key`))",
            "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)",
    };

    /** The index statements of DatabaseManager.resetIndex (default prefs: full index, optimised). */
    private static final String[] INDEX_SQL = {
            "DROP TABLE IF EXISTS indices",
            "CREATE VIRTUAL TABLE 'indices' USING fts4 ('linkType','linkId','term')",
            "INSERT INTO indices SELECT '1', naptanId, name FROM points WHERE 1",
            "INSERT INTO indices SELECT '1', naptanId, trackercode FROM points WHERE type IN (2,3,4,5,6) AND trackercode IS NOT NULL AND trackercode != ''",
            "INSERT INTO indices SELECT '1', naptanId, customName FROM points WHERE NOT customName=''",
            "INSERT INTO indices SELECT '2', gid, name from routes WHERE mode='bus' OR mode='river-bus'",
            "INSERT INTO indices(indices) VALUES('optimize')",
    };

    private StubDatabase() {
    }

    /**
     * Builds ctx.getDatabasePath(dbName) from the default data file, replacing any old file. A
     * staged "<name>_new" (which DatabaseManager would swap in at the next start) is removed too.
     */
    public static File build(Context ctx, String dbName) {
        StubData data = StubData.load();
        File file = ctx.getDatabasePath(dbName);
        deleteWithSidecars(new File(file.getPath() + "_new"));
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null) dir.mkdirs();
        deleteWithSidecars(file);

        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        try {
            db.beginTransaction();
            try {
                for (String sql : CREATE_TABLES) db.execSQL(sql);
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(?, ?)",
                        new Object[]{42, IDENTITY_HASH});
                insertPoints(db, data);
                insertLines(db, data);
                insertRoutes(db, data);
                db.execSQL("INSERT OR REPLACE INTO metadata (`key`, `value`) VALUES (?, ?)", new Object[]{"version", data.version});
                db.execSQL("INSERT OR REPLACE INTO metadata (`key`, `value`) VALUES (?, ?)", new Object[]{"publicversion", data.publicVersion});
                for (String sql : INDEX_SQL) db.execSQL(sql);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            db.setVersion(SCHEMA_VERSION);
            checkBuilt(db);
        } finally {
            db.close();
        }
        return file;
    }

    private static void insertPoints(SQLiteDatabase db, StubData data) {
        SQLiteStatement st = db.compileStatement("INSERT INTO points (naptanId, indicator, name, direction, type, latitude, longitude, groupId, lines, icsCode, isextra, towards, destination, zones, pointcode, trackercode, customname) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
        try {
            for (StubData.Stop s : data.stops) {
                st.clearBindings();
                int i = 1;
                bind(st, i++, s.naptanId);
                // Cycle docks keep their capacity in the indicator column and their key as tracker code.
                bind(st, i++, s.type == 9 && s.capacity != null ? String.valueOf(s.capacity) : s.indicator);
                bind(st, i++, s.name);
                bind(st, i++, s.direction);
                st.bindLong(i++, s.type);
                st.bindDouble(i++, s.lat);
                st.bindDouble(i++, s.lng);
                bind(st, i++, s.groupId);
                bind(st, i++, s.linesCsv());
                bind(st, i++, s.icsCode);
                st.bindLong(i++, 0);
                bind(st, i++, s.towards);
                bind(st, i++, s.destination);
                bind(st, i++, s.zones);
                bind(st, i++, s.pointCode);
                bind(st, i++, s.type == 9 ? s.dockKey() : s.trackerCode);
                st.bindNull(i);
                st.executeInsert();
            }
        } finally {
            st.close();
        }
    }

    private static void insertLines(SQLiteDatabase db, StubData data) {
        SQLiteStatement st = db.compileStatement("INSERT INTO lines (id, sort, type, mode, name, nameShort, colourBG, colourFG, isRouted) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)");
        try {
            for (StubData.Line l : data.lines) {
                st.clearBindings();
                bind(st, 1, l.id);
                st.bindLong(2, l.sort);
                st.bindLong(3, l.type);
                bind(st, 4, l.mode);
                bind(st, 5, l.name);
                bind(st, 6, l.nameShort);
                bind(st, 7, l.colourBG);
                bind(st, 8, l.colourFG);
                st.bindLong(9, l.isRouted ? 1 : 0);
                st.executeInsert();
            }
        } finally {
            st.close();
        }
    }

    /** Every route goes into the routes table (the route list and favourites; gid is "mode:id"). */
    private static void insertRoutes(SQLiteDatabase db, StubData data) {
        SQLiteStatement st = db.compileStatement("INSERT INTO routes (gid, id, mode, name, sort) VALUES (?, ?, ?, ?, ?)");
        try {
            for (StubData.Route r : data.routes) {
                st.clearBindings();
                bind(st, 1, r.gid != null ? r.gid : r.mode + ":" + r.id);
                bind(st, 2, r.id);
                bind(st, 3, r.mode);
                bind(st, 4, r.name);
                st.bindLong(5, r.sort);
                st.executeInsert();
            }
        } finally {
            st.close();
        }
    }

    private static void bind(SQLiteStatement st, int index, String value) {
        if (value == null) st.bindNull(index);
        else st.bindString(index, value);
    }

    private static void checkBuilt(SQLiteDatabase db) {
        try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM points", null)) {
            if (!c.moveToFirst() || c.getLong(0) < 1) throw new IllegalStateException("stub database has no points");
        }
    }

    private static void deleteWithSidecars(File file) {
        for (String suffix : new String[]{"", "-journal", "-wal", "-shm"}) {
            File f = new File(file.getPath() + suffix);
            if (f.exists() && !f.delete()) throw new IllegalStateException("Cannot delete " + f);
        }
    }
}
