/*
 * Room implementation of TDatabase with four jobs: it builds the SQLite open helper, clears the
 * data tables, registers them for change tracking and lazily creates the single PlaceDao. The open
 * helper creates, drops and validates the six data tables. When the database opens, the
 * RoomOpenHelper delegate either creates the schema for version 5 or checks each existing table
 * against its expected column layout, and it stops at the first mismatch with an expected/found
 * message. The six table names are repeated in createAllTables, dropAllTables, onValidateSchema,
 * clearAllTables and createInvalidationTracker, so adding or renaming a table means changing all
 * five places. The identity hash in createAllTables must stay equal to the first hash given to the
 * RoomOpenHelper constructor.
 */
package com.rm20.lt.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class TDatabase_Impl extends TDatabase {
  /**
   * Volatile so that the unlocked first check in getPlaceDao only sees a fully constructed DAO
   * published by another thread.
   */
  private volatile PlaceDao _placeDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The 5 is the schema version that RoomOpenHelper compares with the version stored on disk to
    // decide between creating, migrating and validating.
    final RoomOpenHelper _openHelper = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(5) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // One row per naptanId; latitude and longitude are the only other NOT NULL columns, so
        // every stored point needs coordinates.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `points` (`naptanId` TEXT NOT NULL, `indicator` TEXT, `name` TEXT, `direction` TEXT, `type` INTEGER, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `groupId` TEXT, `lines` TEXT, `icsCode` TEXT, `isextra` INTEGER, `towards` TEXT, `destination` TEXT, `zones` TEXT, `pointcode` TEXT, `trackercode` TEXT, `customname` TEXT, PRIMARY KEY(`naptanId`))");
        // Column for column the same as points, but onValidateSchema checks it separately, so a
        // column change made to one table does not carry over to the other.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `extrapoints` (`naptanId` TEXT NOT NULL, `indicator` TEXT, `name` TEXT, `direction` TEXT, `type` INTEGER, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `groupId` TEXT, `lines` TEXT, `icsCode` TEXT, `isextra` INTEGER, `towards` TEXT, `destination` TEXT, `zones` TEXT, `pointcode` TEXT, `trackercode` TEXT, `customname` TEXT, PRIMARY KEY(`naptanId`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `indices` (`id` INTEGER NOT NULL, `linkType` INTEGER NOT NULL, `linkId` TEXT, `term` TEXT, PRIMARY KEY(`id`))");
        // sort and isRouted are NOT NULL, so every line row must supply both.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `lines` (`id` TEXT NOT NULL, `sort` INTEGER NOT NULL, `type` INTEGER, `mode` TEXT, `name` TEXT, `nameShort` TEXT, `colourBG` TEXT, `colourFG` TEXT, `isRouted` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // routes is keyed by gid, while its id column is an ordinary nullable field.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `routes` (`gid` TEXT NOT NULL, `id` TEXT, `mode` TEXT, `name` TEXT, `sort` INTEGER NOT NULL, PRIMARY KEY(`gid`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `metadata` (`key` TEXT NOT NULL, `value` TEXT, PRIMARY KEY(`key`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE keeps a single row under the fixed id, and RoomOpenHelper compares the
        // stored hash with its constructor's hashes when the database opens.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'e4be7ab7f31ed0835926f29c3b46466e')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only the six data tables are dropped; room_master_table stays and its row is overwritten
        // by the next createAllTables.
        _db.execSQL("DROP TABLE IF EXISTS `points`");
        _db.execSQL("DROP TABLE IF EXISTS `extrapoints`");
        _db.execSQL("DROP TABLE IF EXISTS `indices`");
        _db.execSQL("DROP TABLE IF EXISTS `lines`");
        _db.execSQL("DROP TABLE IF EXISTS `routes`");
        _db.execSQL("DROP TABLE IF EXISTS `metadata`");
        // Each registered callback's onDestructiveMigration runs after the drops, while the data
        // tables are absent.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // Runs after the schema has been created on a brand-new database, so callbacks see empty
        // tables.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Stored before the invalidation tracker is initialised and before any callback runs, so
        // both work against this open connection.
        mDatabase = _db;
        TDatabase_Impl.this.internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
        // Runs after every migration and removes any FTS sync triggers left in the database.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // The TableInfo.Column arguments are name, declared type, NOT NULL flag, primary-key
        // position (1 for the single key column, 0 otherwise), default value and an origin marker.
        final HashMap<String, TableInfo.Column> _columnsPoints = new HashMap<String, TableInfo.Column>(17);
        _columnsPoints.put("naptanId", new TableInfo.Column("naptanId", "TEXT", true, 1, null, 1));
        _columnsPoints.put("indicator", new TableInfo.Column("indicator", "TEXT", false, 0, null, 1));
        _columnsPoints.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, 1));
        _columnsPoints.put("direction", new TableInfo.Column("direction", "TEXT", false, 0, null, 1));
        _columnsPoints.put("type", new TableInfo.Column("type", "INTEGER", false, 0, null, 1));
        // An existing table that allows null in latitude or longitude differs from this layout and
        // fails validation.
        _columnsPoints.put("latitude", new TableInfo.Column("latitude", "REAL", true, 0, null, 1));
        _columnsPoints.put("longitude", new TableInfo.Column("longitude", "REAL", true, 0, null, 1));
        _columnsPoints.put("groupId", new TableInfo.Column("groupId", "TEXT", false, 0, null, 1));
        _columnsPoints.put("lines", new TableInfo.Column("lines", "TEXT", false, 0, null, 1));
        _columnsPoints.put("icsCode", new TableInfo.Column("icsCode", "TEXT", false, 0, null, 1));
        _columnsPoints.put("isextra", new TableInfo.Column("isextra", "INTEGER", false, 0, null, 1));
        _columnsPoints.put("towards", new TableInfo.Column("towards", "TEXT", false, 0, null, 1));
        _columnsPoints.put("destination", new TableInfo.Column("destination", "TEXT", false, 0, null, 1));
        _columnsPoints.put("zones", new TableInfo.Column("zones", "TEXT", false, 0, null, 1));
        _columnsPoints.put("pointcode", new TableInfo.Column("pointcode", "TEXT", false, 0, null, 1));
        _columnsPoints.put("trackercode", new TableInfo.Column("trackercode", "TEXT", false, 0, null, 1));
        _columnsPoints.put("customname", new TableInfo.Column("customname", "TEXT", false, 0, null, 1));
        // Both sets are empty, so a foreign key or index present on the existing table makes the
        // comparison fail.
        final HashSet<TableInfo.ForeignKey> _foreignKeysPoints = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPoints = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPoints = new TableInfo("points", _columnsPoints, _foreignKeysPoints, _indicesPoints);
        // Reads the live table's columns, keys and indices from the database; a missing table
        // reads back with no columns and so fails the comparison.
        final TableInfo _existingPoints = TableInfo.read(_db, "points");
        // Returns on the first mismatch, so tables after this one are not checked, and
        // RoomOpenHelper turns the false result into a failure to open.
        if (! _infoPoints.equals(_existingPoints)) {
          return new RoomOpenHelper.ValidationResult(false, "points(com.rm20.lt.database.entities.DBPoint).\n"
                  + " Expected:\n" + _infoPoints + "\n"
                  + " Found:\n" + _existingPoints);
        }
        // The same 17 columns and flags as points; this block must be kept in step with the second
        // CREATE statement.
        final HashMap<String, TableInfo.Column> _columnsExtrapoints = new HashMap<String, TableInfo.Column>(17);
        _columnsExtrapoints.put("naptanId", new TableInfo.Column("naptanId", "TEXT", true, 1, null, 1));
        _columnsExtrapoints.put("indicator", new TableInfo.Column("indicator", "TEXT", false, 0, null, 1));
        _columnsExtrapoints.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, 1));
        _columnsExtrapoints.put("direction", new TableInfo.Column("direction", "TEXT", false, 0, null, 1));
        _columnsExtrapoints.put("type", new TableInfo.Column("type", "INTEGER", false, 0, null, 1));
        _columnsExtrapoints.put("latitude", new TableInfo.Column("latitude", "REAL", true, 0, null, 1));
        _columnsExtrapoints.put("longitude", new TableInfo.Column("longitude", "REAL", true, 0, null, 1));
        _columnsExtrapoints.put("groupId", new TableInfo.Column("groupId", "TEXT", false, 0, null, 1));
        _columnsExtrapoints.put("lines", new TableInfo.Column("lines", "TEXT", false, 0, null, 1));
        _columnsExtrapoints.put("icsCode", new TableInfo.Column("icsCode", "TEXT", false, 0, null, 1));
        _columnsExtrapoints.put("isextra", new TableInfo.Column("isextra", "INTEGER", false, 0, null, 1));
        _columnsExtrapoints.put("towards", new TableInfo.Column("towards", "TEXT", false, 0, null, 1));
        _columnsExtrapoints.put("destination", new TableInfo.Column("destination", "TEXT", false, 0, null, 1));
        _columnsExtrapoints.put("zones", new TableInfo.Column("zones", "TEXT", false, 0, null, 1));
        _columnsExtrapoints.put("pointcode", new TableInfo.Column("pointcode", "TEXT", false, 0, null, 1));
        _columnsExtrapoints.put("trackercode", new TableInfo.Column("trackercode", "TEXT", false, 0, null, 1));
        _columnsExtrapoints.put("customname", new TableInfo.Column("customname", "TEXT", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysExtrapoints = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesExtrapoints = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoExtrapoints = new TableInfo("extrapoints", _columnsExtrapoints, _foreignKeysExtrapoints, _indicesExtrapoints);
        final TableInfo _existingExtrapoints = TableInfo.read(_db, "extrapoints");
        if (! _infoExtrapoints.equals(_existingExtrapoints)) {
          return new RoomOpenHelper.ValidationResult(false, "extrapoints(com.rm20.lt.database.entities.DBExtraPoint).\n"
                  + " Expected:\n" + _infoExtrapoints + "\n"
                  + " Found:\n" + _existingExtrapoints);
        }
        // The indices table is keyed by the integer id, and linkType is its only other required
        // column.
        final HashMap<String, TableInfo.Column> _columnsIndices = new HashMap<String, TableInfo.Column>(4);
        _columnsIndices.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsIndices.put("linkType", new TableInfo.Column("linkType", "INTEGER", true, 0, null, 1));
        _columnsIndices.put("linkId", new TableInfo.Column("linkId", "TEXT", false, 0, null, 1));
        _columnsIndices.put("term", new TableInfo.Column("term", "TEXT", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysIndices = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesIndices = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoIndices = new TableInfo("indices", _columnsIndices, _foreignKeysIndices, _indicesIndices);
        final TableInfo _existingIndices = TableInfo.read(_db, "indices");
        if (! _infoIndices.equals(_existingIndices)) {
          return new RoomOpenHelper.ValidationResult(false, "indices(com.rm20.lt.database.entities.DBIndex).\n"
                  + " Expected:\n" + _infoIndices + "\n"
                  + " Found:\n" + _existingIndices);
        }
        // The lines table is keyed by the text id, and its layout must match the CREATE statement,
        // including NOT NULL on sort and isRouted.
        final HashMap<String, TableInfo.Column> _columnsLines = new HashMap<String, TableInfo.Column>(9);
        _columnsLines.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, 1));
        _columnsLines.put("sort", new TableInfo.Column("sort", "INTEGER", true, 0, null, 1));
        _columnsLines.put("type", new TableInfo.Column("type", "INTEGER", false, 0, null, 1));
        _columnsLines.put("mode", new TableInfo.Column("mode", "TEXT", false, 0, null, 1));
        _columnsLines.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, 1));
        _columnsLines.put("nameShort", new TableInfo.Column("nameShort", "TEXT", false, 0, null, 1));
        _columnsLines.put("colourBG", new TableInfo.Column("colourBG", "TEXT", false, 0, null, 1));
        _columnsLines.put("colourFG", new TableInfo.Column("colourFG", "TEXT", false, 0, null, 1));
        _columnsLines.put("isRouted", new TableInfo.Column("isRouted", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLines = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesLines = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoLines = new TableInfo("lines", _columnsLines, _foreignKeysLines, _indicesLines);
        final TableInfo _existingLines = TableInfo.read(_db, "lines");
        if (! _infoLines.equals(_existingLines)) {
          return new RoomOpenHelper.ValidationResult(false, "lines(com.rm20.lt.database.entities.DBLine).\n"
                  + " Expected:\n" + _infoLines + "\n"
                  + " Found:\n" + _existingLines);
        }
        // The expected key here is gid; checking id as the key would never match the created
        // table.
        final HashMap<String, TableInfo.Column> _columnsRoutes = new HashMap<String, TableInfo.Column>(5);
        _columnsRoutes.put("gid", new TableInfo.Column("gid", "TEXT", true, 1, null, 1));
        _columnsRoutes.put("id", new TableInfo.Column("id", "TEXT", false, 0, null, 1));
        _columnsRoutes.put("mode", new TableInfo.Column("mode", "TEXT", false, 0, null, 1));
        _columnsRoutes.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, 1));
        _columnsRoutes.put("sort", new TableInfo.Column("sort", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysRoutes = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesRoutes = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoRoutes = new TableInfo("routes", _columnsRoutes, _foreignKeysRoutes, _indicesRoutes);
        final TableInfo _existingRoutes = TableInfo.read(_db, "routes");
        if (! _infoRoutes.equals(_existingRoutes)) {
          return new RoomOpenHelper.ValidationResult(false, "routes(com.rm20.lt.database.entities.DBRoute).\n"
                  + " Expected:\n" + _infoRoutes + "\n"
                  + " Found:\n" + _existingRoutes);
        }
        // A key/value table in which only the key is required.
        final HashMap<String, TableInfo.Column> _columnsMetadata = new HashMap<String, TableInfo.Column>(2);
        _columnsMetadata.put("key", new TableInfo.Column("key", "TEXT", true, 1, null, 1));
        _columnsMetadata.put("value", new TableInfo.Column("value", "TEXT", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMetadata = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMetadata = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMetadata = new TableInfo("metadata", _columnsMetadata, _foreignKeysMetadata, _indicesMetadata);
        final TableInfo _existingMetadata = TableInfo.read(_db, "metadata");
        if (! _infoMetadata.equals(_existingMetadata)) {
          return new RoomOpenHelper.ValidationResult(false, "metadata(com.rm20.lt.database.entities.DBMetadata).\n"
                  + " Expected:\n" + _infoMetadata + "\n"
                  + " Found:\n" + _existingMetadata);
        }
        // Reached only after all six tables have matched.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "e4be7ab7f31ed0835926f29c3b46466e", "7834962d90f3bb5d48e040a7298f436b");
    final SupportSQLiteOpenHelper.Configuration.Builder _sqliteConfigBuilder = SupportSQLiteOpenHelper.Configuration.builder(configuration.context);
    _sqliteConfigBuilder.name(configuration.name);
    // The RoomOpenHelper is the SQLite callback, so create, upgrade and open events from the
    // factory-built helper go through the delegate above.
    _sqliteConfigBuilder.callback(_openHelper);
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = _sqliteConfigBuilder.build();
    final SupportSQLiteOpenHelper _db = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _db;
  }

  @Override
  public void clearAllTables() {
    // Throws on the main thread unless main-thread queries were allowed in the configuration.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All six DELETEs share one transaction, so an exception part way through leaves every table
      // as it was.
      super.beginTransaction();
      // DELETE empties the rows but keeps the tables, unlike dropAllTables, and room_master_table
      // is not touched.
      for (String table : new String[] {"points", "extrapoints", "indices", "lines", "routes", "metadata"})
        _db.execSQL("DELETE FROM `" + table + "`");
      super.setTransactionSuccessful();
    } finally {
      // Runs even after an exception; if setTransactionSuccessful was not reached, the deletes are
      // rolled back.
      super.endTransaction();
    }
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // There are no shadow tables or views, so both maps are empty, and the six names listed are
    // the tables whose writes the tracker reports to observers.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "points","extrapoints","indices","lines","routes","metadata");
  }

  @Override
  public PlaceDao getPlaceDao() {
    // Double-checked locking: the fast path reads the volatile field without a lock, and the
    // synchronized re-check makes sure only one DAO is built per database instance.
    if (_placeDao != null) {
      return _placeDao;
    } else {
      synchronized(this) {
        if(_placeDao == null) {
          // Because only one DAO exists per database, every caller of getPlaceDao shares its
          // CompositeDisposable, and calling dispose on it affects all of them.
          _placeDao = new PointDaoImpl(this);
        }
        return _placeDao;
      }
    }
  }
}
