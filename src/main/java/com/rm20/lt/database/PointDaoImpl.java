/*
 * Reads and writes rows of the points table, and reads the lines, routes, metadata and indices
 * tables, mapping them to and from DBPoint, DBLine and DBRoute objects on the Room database passed
 * to the constructor. Writes go through three prepared adapters and one shared statement, all
 * built once in the constructor; each write method opens a transaction, runs its statement and
 * ends the transaction. Reads either run at once on the calling thread and release their pooled
 * query in a finally block, or are wrapped in an RxJava Single or Maybe that runs the query on
 * each subscription and releases it only when the callable object is finalized. Point reads turn
 * the stored type integer back through the same converters instance that the write binders use,
 * and, where the query selects it, turn the stored isextra integer back into a nullable Boolean.
 */
package com.rm20.lt.database;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.StringUtil;

import com.rm20.lt.database.entities.DBLine;
import com.rm20.lt.database.entities.DBPoint;
import com.rm20.lt.database.entities.DBRoute;

import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Implements the abstract operations of PlaceDao. The superclass receives the same database in the
 * constructor, while this class keeps its own reference in database2 for every query, assertion
 * and transaction it runs.
 */
public final class PointDaoImpl extends PlaceDao {
    /**
     * The database that every query, assertion and transaction in this class runs against. It is
     * held as a RoomDatabase, although the constructor only accepts a TDatabase.
     */
    private final RoomDatabase database2;

    /**
     * Prepared INSERT OR IGNORE for a whole DBPoint, used by insertPoint. Its 17 placeholders
     * follow the column list in createQuery, so bind must set them in that same order.
     */
    private final EntityInsertionAdapter<DBPoint> insertionAdapter;

    /**
     * Deletes by naptanId alone: every other field of the passed DBPoint is ignored, so a point
     * with only its naptanId set is enough to remove the row.
     */
    private final EntityDeletionOrUpdateAdapter<DBPoint> deletionAdapter;

    /**
     * Rewrites every column of the row whose naptanId equals the point's own naptanId. Fields that
     * are null on the DBPoint become NULL in the table, customname included.
     */
    private final EntityDeletionOrUpdateAdapter<DBPoint> updateAdapter;

    /**
     * Compiled once and reused. SharedSQLiteStatement hands its statement to one caller at a time,
     * so updateCustomName gives it back after every use.
     */
    private final SharedSQLiteStatement updateCustomNameStatement;

    /**
     * One converter instance shared by all binders and readers. It turns a DBPoint type into the
     * stored integer with toInt and back with fromInt; getAllLines also uses it for DBLine types.
     */
    private final DBPoint.Converters converters = new DBPoint.Converters();

    /**
     * Builds the three adapters and the shared statement up front; none of them touches the
     * database until a write method uses it. The inner classes reach converters through
     * PointDaoImpl.this, and its field initialiser has already run by the time this body starts.
     */
    public PointDaoImpl(final TDatabase database) {
        super(database);
        this.database2 = database;
        this.insertionAdapter = new EntityInsertionAdapter<DBPoint>(database) {
            @Override
            public String createQuery() {
                // The column order here fixes the placeholder numbers used in bind: naptanId is 1,
                // type 5, latitude 6, longitude 7, icsCode 10, isextra 11 and customname 17.
                return "INSERT OR IGNORE INTO `points` (`naptanId`,`indicator`,`name`,`direction`,`type`,`latitude`,`longitude`,`groupId`,`lines`,`icsCode`,`isextra`,`towards`,`destination`,`zones`,`pointcode`,`trackercode`,`customname`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(final SupportSQLiteStatement stmt,
                    final DBPoint value) {
                // A null field is bound with bindNull, so the column stores SQL NULL instead of a
                // string. The same null check is repeated for every object field below.
                if (value.naptanId == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.naptanId);
                }
                if (value.indicator == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.indicator);
                }
                if (value.name == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.name);
                }
                if (value.direction == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.direction);
                }
                // type, latitude and longitude have no null branch. type goes through
                // converters.toInt and is stored as an integer, and the two coordinates are bound
                // as doubles directly.
                stmt.bindLong(5, PointDaoImpl.this.converters.toInt(value.type));
                stmt.bindDouble(6, value.latitude);
                stmt.bindDouble(7, value.longitude);
                if (value.groupId == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, value.groupId);
                }
                if (value.lines == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindString(9, value.lines);
                }
                // The DBPoint field jpReference is stored in the icsCode column, and every reader
                // in this class maps icsCode back into jpReference.
                if (value.jpReference == null) {
                    stmt.bindNull(10);
                } else {
                    stmt.bindString(10, value.jpReference);
                }
                // isExtra is stored as a nullable 0/1 integer
                final Integer _tmp;
                if (value.isExtra == null) {
                    _tmp = null;
                } else {
                    // Three states survive the round trip: true binds 1, false binds 0 and null
                    // binds NULL. The readers turn any non-zero stored value back into true.
                    _tmp = value.isExtra ? 1 : 0;
                }
                if (_tmp == null) {
                    stmt.bindNull(11);
                } else {
                    stmt.bindLong(11, _tmp);
                }
                if (value.towards == null) {
                    stmt.bindNull(12);
                } else {
                    stmt.bindString(12, value.towards);
                }
                if (value.destination == null) {
                    stmt.bindNull(13);
                } else {
                    stmt.bindString(13, value.destination);
                }
                if (value.zones == null) {
                    stmt.bindNull(14);
                } else {
                    stmt.bindString(14, value.zones);
                }
                if (value.pointCode == null) {
                    stmt.bindNull(15);
                } else {
                    stmt.bindString(15, value.pointCode);
                }
                if (value.trackerCode == null) {
                    stmt.bindNull(16);
                } else {
                    stmt.bindString(16, value.trackerCode);
                }
                // customname is part of the full insert, so a point inserted with a null
                // customName stores NULL. updateCustomName can set it later without touching the
                // other columns.
                if (value.customName == null) {
                    stmt.bindNull(17);
                } else {
                    stmt.bindString(17, value.customName);
                }
            }
        };
        // Only the key is bound, so the statement has a single placeholder and the rest of the
        // DBPoint plays no part in which row goes.
        this.deletionAdapter = new EntityDeletionOrUpdateAdapter<DBPoint>(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM `points` WHERE `naptanId` = ?";
            }

            @Override
            public void bind(final SupportSQLiteStatement stmt,
                    final DBPoint value) {
                // A null naptanId binds NULL, and naptanId = NULL is never true in SQL, so a point
                // without an id deletes nothing.
                if (value.naptanId == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.naptanId);
                }
            }
        };
        // Shares its bind layout with the insertion adapter for the first 17 slots and adds the
        // key as slot 18.
        this.updateAdapter = new EntityDeletionOrUpdateAdapter<DBPoint>(database) {
            @Override
            public String createQuery() {
                // Placeholders 1 to 17 carry the new values in the same order as the insert, and
                // placeholder 18 is the WHERE key. Both naptanId slots read the same field, so the
                // key column keeps its value and this statement cannot rename a point. OR IGNORE
                // means a conflicting update leaves the row unchanged and raises nothing.
                return "UPDATE OR IGNORE `points` SET `naptanId` = ?,`indicator` = ?,`name` = ?,`direction` = ?,`type` = ?,`latitude` = ?,`longitude` = ?,`groupId` = ?,`lines` = ?,`icsCode` = ?,`isextra` = ?,`towards` = ?,`destination` = ?,`zones` = ?,`pointcode` = ?,`trackercode` = ?,`customname` = ? WHERE `naptanId` = ?";
            }

            @Override
            public void bind(final SupportSQLiteStatement stmt,
                    final DBPoint value) {
                if (value.naptanId == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.naptanId);
                }
                if (value.indicator == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.indicator);
                }
                if (value.name == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.name);
                }
                if (value.direction == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.direction);
                }
                // From here to placeholder 17 the binding matches the insertion adapter field for
                // field, so a change to the column list has to be made in both adapters, and a new
                // column also needs adding to the readers.
                stmt.bindLong(5, PointDaoImpl.this.converters.toInt(value.type));
                stmt.bindDouble(6, value.latitude);
                stmt.bindDouble(7, value.longitude);
                if (value.groupId == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, value.groupId);
                }
                if (value.lines == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindString(9, value.lines);
                }
                if (value.jpReference == null) {
                    stmt.bindNull(10);
                } else {
                    stmt.bindString(10, value.jpReference);
                }
                final Integer _tmp;
                if (value.isExtra == null) {
                    _tmp = null;
                } else {
                    _tmp = value.isExtra ? 1 : 0;
                }
                if (_tmp == null) {
                    stmt.bindNull(11);
                } else {
                    stmt.bindLong(11, _tmp);
                }
                if (value.towards == null) {
                    stmt.bindNull(12);
                } else {
                    stmt.bindString(12, value.towards);
                }
                if (value.destination == null) {
                    stmt.bindNull(13);
                } else {
                    stmt.bindString(13, value.destination);
                }
                if (value.zones == null) {
                    stmt.bindNull(14);
                } else {
                    stmt.bindString(14, value.zones);
                }
                if (value.pointCode == null) {
                    stmt.bindNull(15);
                } else {
                    stmt.bindString(15, value.pointCode);
                }
                if (value.trackerCode == null) {
                    stmt.bindNull(16);
                } else {
                    stmt.bindString(16, value.trackerCode);
                }
                if (value.customName == null) {
                    stmt.bindNull(17);
                } else {
                    stmt.bindString(17, value.customName);
                }
                // key for the WHERE clause
                if (value.naptanId == null) {
                    // A null naptanId binds NULL here, so the WHERE clause matches no row and the
                    // update changes nothing.
                    stmt.bindNull(18);
                } else {
                    stmt.bindString(18, value.naptanId);
                }
            }
        };
        // Holds a fixed two-placeholder UPDATE that touches only customName, reused by every call
        // to updateCustomName.
        this.updateCustomNameStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // customName is placeholder 1 and naptanId placeholder 2, because SET comes before
                // WHERE in this text; updateCustomName binds them in that order.
                final String _query = "UPDATE points SET customName=? WHERE naptanId=?";
                return _query;
            }
        };
    }

    /**
     * Selects eight columns for the points whose latitude and longitude both lie inside the given
     * bounds, inclusive at both ends as BETWEEN is. For example, bounds 51.50 to 51.52 and -0.13
     * to -0.11 match a point at 51.50, -0.12 but not one at 51.49, -0.12. A south bound above the
     * north bound, or a west bound above the east bound, matches nothing, because BETWEEN needs
     * the lower value first.
     */
    @Override
    public io.reactivex.Single<List<DBPoint>> findPointsInArea(final double southLatitude,
            final double northLatitude, final double westLongitude, final double eastLongitude) {
        final String _sql = "SELECT naptanId, latitude, longitude, name, customName, type, indicator, direction FROM points WHERE (latitude BETWEEN ? AND ?) AND (longitude BETWEEN ? AND ?)";
        // Takes a pooled query with four argument slots. The slot numbers bound below follow the
        // order of the question marks: south, north, west, east.
        final androidx.room.RoomSQLiteQuery _statement = androidx.room.RoomSQLiteQuery.acquire(_sql, 4);
        int _argIndex = 1;
        _statement.bindDouble(_argIndex, southLatitude);
        _argIndex = 2;
        _statement.bindDouble(_argIndex, northLatitude);
        _argIndex = 3;
        _statement.bindDouble(_argIndex, westLongitude);
        _argIndex = 4;
        _statement.bindDouble(_argIndex, eastLongitude);
        // Nothing runs yet. The query executes each time the returned Single is subscribed, on
        // whatever thread subscribes, and the same bound statement is reused for every
        // subscription.
        return io.reactivex.Single.fromCallable(new Callable<List<DBPoint>>() {
            // the query is released once the callable is collected
            @Override
            protected void finalize() {
                _statement.release();
            }

            @Override
            public List<DBPoint> call() {
                // false asks Room not to copy the cursor into memory, and null passes no
                // cancellation signal. The cursor is read directly and closed in finally even if
                // mapping throws, and the Single then reports that exception as an error.
                final Cursor _cursor = androidx.room.util.DBUtil.query(PointDaoImpl.this.database2, _statement, false, null);
                try {
                    // getColumnIndexOrThrow throws if the result lacks the named column, so these
                    // names must stay in step with the SELECT list above.
                    final int _cursorIndexOfNaptanId = CursorUtil.getColumnIndexOrThrow(_cursor, "naptanId");
                    final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
                    final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
                    final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
                    final int _cursorIndexOfCustomName = CursorUtil.getColumnIndexOrThrow(_cursor, "customname");
                    final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
                    final int _cursorIndexOfIndicator = CursorUtil.getColumnIndexOrThrow(_cursor, "indicator");
                    final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
                    // Presized to the row count. An area with no points gives an empty list, never
                    // null.
                    final List<DBPoint> _result = new ArrayList<DBPoint>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final DBPoint _item;
                        // Fields outside the eight selected columns, such as groupId, lines and
                        // isExtra, keep whatever a new DBPoint starts with.
                        _item = new DBPoint();
                        _item.naptanId = _cursor.getString(_cursorIndexOfNaptanId);
                        _item.latitude = _cursor.getDouble(_cursorIndexOfLatitude);
                        _item.longitude = _cursor.getDouble(_cursorIndexOfLongitude);
                        _item.name = _cursor.getString(_cursorIndexOfName);
                        _item.customName = _cursor.getString(_cursorIndexOfCustomName);
                        final int _tmp;
                        _tmp = _cursor.getInt(_cursorIndexOfType);
                        // The stored integer is turned back into the DBPoint type by the same
                        // converter whose toInt produced it on insert.
                        _item.type = PointDaoImpl.this.converters.fromInt(_tmp);
                        _item.indicator = _cursor.getString(_cursorIndexOfIndicator);
                        _item.direction = _cursor.getString(_cursorIndexOfDirection);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }
        });
    }

    /**
     * Same area test as findPointsInArea, narrowed to rows whose type integer is one of the given
     * values. The SQL text is built on each call, because the IN list needs one placeholder per
     * entry in types.
     */
    @Override
    public io.reactivex.Single<List<DBPoint>> findPointsInAreaByType(final double southLatitude,
            final double northLatitude, final double westLongitude, final double eastLongitude,
            final List<Integer> types) {
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("SELECT naptanId, latitude, longitude, name, customName, type, indicator, direction FROM points WHERE type IN (");
        final int _inputSize = types.size();
        // appendPlaceholders writes one question mark per entry, separated by commas: for types
        // [1, 2, 5] this gives type IN (?,?,?).
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(") AND (latitude BETWEEN ");
        _stringBuilder.append("?");
        _stringBuilder.append(" AND ");
        _stringBuilder.append("?");
        _stringBuilder.append(") AND (longitude BETWEEN ");
        _stringBuilder.append("?");
        _stringBuilder.append(" AND ");
        _stringBuilder.append("?");
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        // The type slots come first because the IN list comes before the BETWEEN clauses in the
        // SQL text. With three types the count is 7: the types take slots 1 to 3, then south 4,
        // north 5, west 6 and east 7.
        final int _argCount = 4 + _inputSize;
        final androidx.room.RoomSQLiteQuery _statement = androidx.room.RoomSQLiteQuery.acquire(_sql, _argCount);
        int _argIndex = 1;
        for (final Integer id : types) {
            // A null entry binds NULL, which equals no type, so it adds no matches but still takes
            // up its slot.
            if (id == null) {
                _statement.bindNull(_argIndex);
            } else {
                _statement.bindLong(_argIndex, id);
            }
            _argIndex = _argIndex + 1;
        }
        // the area bounds follow the type placeholders
        _argIndex = 1 + _inputSize;
        _statement.bindDouble(_argIndex, southLatitude);
        _argIndex = 2 + _inputSize;
        _statement.bindDouble(_argIndex, northLatitude);
        _argIndex = 3 + _inputSize;
        _statement.bindDouble(_argIndex, westLongitude);
        _argIndex = 4 + _inputSize;
        _statement.bindDouble(_argIndex, eastLongitude);
        // As in findPointsInArea, the query runs on each subscription and the pooled statement is
        // given back only through finalize.
        return io.reactivex.Single.fromCallable(new Callable<List<DBPoint>>() {
            @Override
            protected void finalize() {
                _statement.release();
            }

            @Override
            public List<DBPoint> call() {
                final Cursor _cursor = androidx.room.util.DBUtil.query(PointDaoImpl.this.database2, _statement, false, null);
                try {
                    final int _cursorIndexOfNaptanId = CursorUtil.getColumnIndexOrThrow(_cursor, "naptanId");
                    final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
                    final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
                    final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
                    final int _cursorIndexOfCustomName = CursorUtil.getColumnIndexOrThrow(_cursor, "customname");
                    final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
                    final int _cursorIndexOfIndicator = CursorUtil.getColumnIndexOrThrow(_cursor, "indicator");
                    final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
                    // As in findPointsInArea, only the eight selected columns are filled; the
                    // other DBPoint fields keep their initial values.
                    final List<DBPoint> _result = new ArrayList<DBPoint>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final DBPoint _item;
                        _item = new DBPoint();
                        _item.naptanId = _cursor.getString(_cursorIndexOfNaptanId);
                        _item.latitude = _cursor.getDouble(_cursorIndexOfLatitude);
                        _item.longitude = _cursor.getDouble(_cursorIndexOfLongitude);
                        _item.name = _cursor.getString(_cursorIndexOfName);
                        _item.customName = _cursor.getString(_cursorIndexOfCustomName);
                        final int _tmp;
                        _tmp = _cursor.getInt(_cursorIndexOfType);
                        _item.type = PointDaoImpl.this.converters.fromInt(_tmp);
                        _item.indicator = _cursor.getString(_cursorIndexOfIndicator);
                        _item.direction = _cursor.getString(_cursorIndexOfDirection);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }
        });
    }

    /**
     * Returns full points that share the given groupId or the given icsCode, leaving out the point
     * with the given naptanId. Each argument is bound twice, once for the emptiness test and once
     * for the comparison, which is why three values need six slots.
     */
    @Override
    public io.reactivex.Single<List<DBPoint>> findLinkedPoints(final String groupId, final String icsCode,
            final String naptanId) {
        final String _sql = "SELECT * FROM points WHERE ((CASE WHEN NOT ?='' THEN groupId=? END) OR (CASE WHEN NOT ?='' THEN icsCode=? END)) AND (CASE WHEN NOT ?='' THEN NOT naptanId=? ELSE 1 END)";
        // With an empty groupId its CASE yields NULL, so only icsCode can match, and the same
        // holds the other way round; with both empty the OR is NULL for every row and the list is
        // empty. An empty naptanId takes ELSE 1 and excludes nothing. A null argument acts like an
        // empty one, since NULL='' is NULL and the CASE falls through. Example: groupId G1, empty
        // icsCode and naptanId P1 return every row with groupId G1 except P1.
        final androidx.room.RoomSQLiteQuery _statement = androidx.room.RoomSQLiteQuery.acquire(_sql, 6);
        int _argIndex = 1;
        // Slots 1 and 2 both take groupId, slots 3 and 4 icsCode, and slots 5 and 6 naptanId,
        // matching the pairs of question marks in the three CASE expressions.
        if (groupId == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, groupId);
        }
        _argIndex = 2;
        if (groupId == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, groupId);
        }
        _argIndex = 3;
        if (icsCode == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, icsCode);
        }
        _argIndex = 4;
        if (icsCode == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, icsCode);
        }
        _argIndex = 5;
        if (naptanId == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, naptanId);
        }
        _argIndex = 6;
        if (naptanId == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, naptanId);
        }
        return io.reactivex.Single.fromCallable(new Callable<List<DBPoint>>() {
            @Override
            protected void finalize() {
                _statement.release();
            }

            @Override
            public List<DBPoint> call() {
                // SELECT * returns all the point columns, so every DBPoint field is filled here,
                // unlike in the two area queries.
                final Cursor _cursor = androidx.room.util.DBUtil.query(PointDaoImpl.this.database2, _statement, false, null);
                try {
                    final int _cursorIndexOfNaptanId = CursorUtil.getColumnIndexOrThrow(_cursor, "naptanId");
                    final int _cursorIndexOfIndicator = CursorUtil.getColumnIndexOrThrow(_cursor, "indicator");
                    final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
                    final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
                    final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
                    final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
                    final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
                    final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
                    final int _cursorIndexOfLines = CursorUtil.getColumnIndexOrThrow(_cursor, "lines");
                    // The icsCode column feeds jpReference, the reverse of the mapping in the
                    // insertion adapter.
                    final int _cursorIndexOfJpReference = CursorUtil.getColumnIndexOrThrow(_cursor, "icsCode");
                    final int _cursorIndexOfIsExtra = CursorUtil.getColumnIndexOrThrow(_cursor, "isextra");
                    final int _cursorIndexOfTowards = CursorUtil.getColumnIndexOrThrow(_cursor, "towards");
                    final int _cursorIndexOfDestination = CursorUtil.getColumnIndexOrThrow(_cursor, "destination");
                    final int _cursorIndexOfZones = CursorUtil.getColumnIndexOrThrow(_cursor, "zones");
                    final int _cursorIndexOfPointCode = CursorUtil.getColumnIndexOrThrow(_cursor, "pointcode");
                    final int _cursorIndexOfTrackerCode = CursorUtil.getColumnIndexOrThrow(_cursor, "trackercode");
                    final int _cursorIndexOfCustomName = CursorUtil.getColumnIndexOrThrow(_cursor, "customname");
                    final List<DBPoint> _result = new ArrayList<DBPoint>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final DBPoint _item;
                        _item = new DBPoint();
                        _item.naptanId = _cursor.getString(_cursorIndexOfNaptanId);
                        _item.indicator = _cursor.getString(_cursorIndexOfIndicator);
                        _item.name = _cursor.getString(_cursorIndexOfName);
                        _item.direction = _cursor.getString(_cursorIndexOfDirection);
                        final int _tmp;
                        _tmp = _cursor.getInt(_cursorIndexOfType);
                        _item.type = PointDaoImpl.this.converters.fromInt(_tmp);
                        _item.latitude = _cursor.getDouble(_cursorIndexOfLatitude);
                        _item.longitude = _cursor.getDouble(_cursorIndexOfLongitude);
                        _item.groupId = _cursor.getString(_cursorIndexOfGroupId);
                        _item.lines = _cursor.getString(_cursorIndexOfLines);
                        _item.jpReference = _cursor.getString(_cursorIndexOfJpReference);
                        final Integer _tmp_1;
                        // isextra is read in two steps: a NULL column becomes a null Integer and
                        // then a null Boolean, while a stored integer becomes true unless it is 0,
                        // so a stored 2 reads back as true.
                        if (_cursor.isNull(_cursorIndexOfIsExtra)) {
                            _tmp_1 = null;
                        } else {
                            _tmp_1 = _cursor.getInt(_cursorIndexOfIsExtra);
                        }
                        final Boolean _tmp_2;
                        if (_tmp_1 == null) {
                            _tmp_2 = null;
                        } else {
                            _tmp_2 = _tmp_1 != 0;
                        }
                        _item.isExtra = _tmp_2;
                        _item.towards = _cursor.getString(_cursorIndexOfTowards);
                        _item.destination = _cursor.getString(_cursorIndexOfDestination);
                        _item.zones = _cursor.getString(_cursorIndexOfZones);
                        _item.pointCode = _cursor.getString(_cursorIndexOfPointCode);
                        _item.trackerCode = _cursor.getString(_cursorIndexOfTrackerCode);
                        _item.customName = _cursor.getString(_cursorIndexOfCustomName);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }
        });
    }

    /**
     * Blocking form of the area query. It returns full rows, can leave one point out, and runs the
     * query on the calling thread. A null or empty excludedNaptanId excludes nothing, as the ELSE
     * 1 branch then applies.
     */
    @Override
    public List<DBPoint> findPointsInAreaSync(final double southLatitude, final double northLatitude,
            final double westLongitude, final double eastLongitude, final String excludedNaptanId) {
        // The exclusion uses the same CASE ... ELSE 1 form as findLinkedPoints. Placeholders 5
        // and 6 both take excludedNaptanId.
        final String _sql = "SELECT * FROM points WHERE (latitude BETWEEN ? AND ?) AND (longitude BETWEEN ? AND ?) AND (CASE WHEN NOT ?='' THEN NOT naptanId=? ELSE 1 END)";
        final androidx.room.RoomSQLiteQuery _statement = androidx.room.RoomSQLiteQuery.acquire(_sql, 6);
        int _argIndex = 1;
        _statement.bindDouble(_argIndex, southLatitude);
        _argIndex = 2;
        _statement.bindDouble(_argIndex, northLatitude);
        _argIndex = 3;
        _statement.bindDouble(_argIndex, westLongitude);
        _argIndex = 4;
        _statement.bindDouble(_argIndex, eastLongitude);
        _argIndex = 5;
        if (excludedNaptanId == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, excludedNaptanId);
        }
        _argIndex = 6;
        if (excludedNaptanId == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, excludedNaptanId);
        }
        // Room's check that this blocking call is not made from inside a suspending transaction;
        // if it is, the check throws before any query runs.
        this.database2.assertNotSuspendingTransaction();
        // Runs the query at once; the cursor and the pooled statement are both given back in the
        // finally block below.
        final Cursor _cursor = androidx.room.util.DBUtil.query(this.database2, _statement, false, null);
        try {
            final int _cursorIndexOfNaptanId = CursorUtil.getColumnIndexOrThrow(_cursor, "naptanId");
            final int _cursorIndexOfIndicator = CursorUtil.getColumnIndexOrThrow(_cursor, "indicator");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
            final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
            final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
            final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
            final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
            final int _cursorIndexOfLines = CursorUtil.getColumnIndexOrThrow(_cursor, "lines");
            final int _cursorIndexOfJpReference = CursorUtil.getColumnIndexOrThrow(_cursor, "icsCode");
            final int _cursorIndexOfIsExtra = CursorUtil.getColumnIndexOrThrow(_cursor, "isextra");
            final int _cursorIndexOfTowards = CursorUtil.getColumnIndexOrThrow(_cursor, "towards");
            final int _cursorIndexOfDestination = CursorUtil.getColumnIndexOrThrow(_cursor, "destination");
            final int _cursorIndexOfZones = CursorUtil.getColumnIndexOrThrow(_cursor, "zones");
            final int _cursorIndexOfPointCode = CursorUtil.getColumnIndexOrThrow(_cursor, "pointcode");
            final int _cursorIndexOfTrackerCode = CursorUtil.getColumnIndexOrThrow(_cursor, "trackercode");
            final int _cursorIndexOfCustomName = CursorUtil.getColumnIndexOrThrow(_cursor, "customname");
            final List<DBPoint> _result = new ArrayList<DBPoint>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final DBPoint _item;
                _item = new DBPoint();
                _item.naptanId = _cursor.getString(_cursorIndexOfNaptanId);
                _item.indicator = _cursor.getString(_cursorIndexOfIndicator);
                _item.name = _cursor.getString(_cursorIndexOfName);
                _item.direction = _cursor.getString(_cursorIndexOfDirection);
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfType);
                // Uses this.converters directly, since this code is not inside an inner class.
                _item.type = this.converters.fromInt(_tmp);
                _item.latitude = _cursor.getDouble(_cursorIndexOfLatitude);
                _item.longitude = _cursor.getDouble(_cursorIndexOfLongitude);
                _item.groupId = _cursor.getString(_cursorIndexOfGroupId);
                _item.lines = _cursor.getString(_cursorIndexOfLines);
                _item.jpReference = _cursor.getString(_cursorIndexOfJpReference);
                final Integer _tmp_1;
                if (_cursor.isNull(_cursorIndexOfIsExtra)) {
                    _tmp_1 = null;
                } else {
                    _tmp_1 = _cursor.getInt(_cursorIndexOfIsExtra);
                }
                final Boolean _tmp_2;
                if (_tmp_1 == null) {
                    _tmp_2 = null;
                } else {
                    _tmp_2 = _tmp_1 != 0;
                }
                _item.isExtra = _tmp_2;
                _item.towards = _cursor.getString(_cursorIndexOfTowards);
                _item.destination = _cursor.getString(_cursorIndexOfDestination);
                _item.zones = _cursor.getString(_cursorIndexOfZones);
                _item.pointCode = _cursor.getString(_cursorIndexOfPointCode);
                _item.trackerCode = _cursor.getString(_cursorIndexOfTrackerCode);
                _item.customName = _cursor.getString(_cursorIndexOfCustomName);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            // Unlike the Rx methods, this one returns the pooled query as soon as the cursor is
            // closed, because nothing uses it after the method returns.
            _statement.release();
        }
    }

    /**
     * Returns every full point row whose stored type integer equals id. The comparison is against
     * the stored integer, so id has to be the value converters.toInt gives for the wanted type.
     */
    @Override
    public List<DBPoint> findPointsByType(final int id) {
        final String _sql = "SELECT * FROM points WHERE type=?";
        final androidx.room.RoomSQLiteQuery _statement = androidx.room.RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // The int is bound as a long, so every int value fits without loss.
        _statement.bindLong(_argIndex, id);
        this.database2.assertNotSuspendingTransaction();
        final Cursor _cursor = androidx.room.util.DBUtil.query(this.database2, _statement, false, null);
        try {
            final int _cursorIndexOfNaptanId = CursorUtil.getColumnIndexOrThrow(_cursor, "naptanId");
            final int _cursorIndexOfIndicator = CursorUtil.getColumnIndexOrThrow(_cursor, "indicator");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
            final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
            final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
            final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
            final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
            final int _cursorIndexOfLines = CursorUtil.getColumnIndexOrThrow(_cursor, "lines");
            final int _cursorIndexOfJpReference = CursorUtil.getColumnIndexOrThrow(_cursor, "icsCode");
            final int _cursorIndexOfIsExtra = CursorUtil.getColumnIndexOrThrow(_cursor, "isextra");
            final int _cursorIndexOfTowards = CursorUtil.getColumnIndexOrThrow(_cursor, "towards");
            final int _cursorIndexOfDestination = CursorUtil.getColumnIndexOrThrow(_cursor, "destination");
            final int _cursorIndexOfZones = CursorUtil.getColumnIndexOrThrow(_cursor, "zones");
            final int _cursorIndexOfPointCode = CursorUtil.getColumnIndexOrThrow(_cursor, "pointcode");
            final int _cursorIndexOfTrackerCode = CursorUtil.getColumnIndexOrThrow(_cursor, "trackercode");
            final int _cursorIndexOfCustomName = CursorUtil.getColumnIndexOrThrow(_cursor, "customname");
            final List<DBPoint> _result = new ArrayList<DBPoint>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final DBPoint _item;
                _item = new DBPoint();
                _item.naptanId = _cursor.getString(_cursorIndexOfNaptanId);
                _item.indicator = _cursor.getString(_cursorIndexOfIndicator);
                _item.name = _cursor.getString(_cursorIndexOfName);
                _item.direction = _cursor.getString(_cursorIndexOfDirection);
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfType);
                _item.type = this.converters.fromInt(_tmp);
                _item.latitude = _cursor.getDouble(_cursorIndexOfLatitude);
                _item.longitude = _cursor.getDouble(_cursorIndexOfLongitude);
                _item.groupId = _cursor.getString(_cursorIndexOfGroupId);
                _item.lines = _cursor.getString(_cursorIndexOfLines);
                _item.jpReference = _cursor.getString(_cursorIndexOfJpReference);
                final Integer _tmp_1;
                if (_cursor.isNull(_cursorIndexOfIsExtra)) {
                    _tmp_1 = null;
                } else {
                    _tmp_1 = _cursor.getInt(_cursorIndexOfIsExtra);
                }
                final Boolean _tmp_2;
                if (_tmp_1 == null) {
                    _tmp_2 = null;
                } else {
                    _tmp_2 = _tmp_1 != 0;
                }
                _item.isExtra = _tmp_2;
                _item.towards = _cursor.getString(_cursorIndexOfTowards);
                _item.destination = _cursor.getString(_cursorIndexOfDestination);
                _item.zones = _cursor.getString(_cursorIndexOfZones);
                _item.pointCode = _cursor.getString(_cursorIndexOfPointCode);
                _item.trackerCode = _cursor.getString(_cursorIndexOfTrackerCode);
                _item.customName = _cursor.getString(_cursorIndexOfCustomName);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Runs a full-text MATCH of key against indices.term and returns one DBPoint per matching
     * index row. There is no grouping, so a point indexed under several matching terms can appear
     * more than once. key is passed to MATCH unchanged, so any full-text query syntax in it takes
     * effect.
     */
    @Override
    public List<DBPoint> searchIndex(final String key) {
        // full-text match over points and routes; routes come back as type 30
        final String _sql = "SELECT\n(CASE WHEN indices.linkType='2' then routes.id else points.naptanId end) as naptanId,\n(CASE WHEN indices.linkType='2' then '30' else points.type end) as type,\n(CASE WHEN indices.linkType='2' then routes.name else points.name end) as name,\n(CASE WHEN indices.linkType='2' then routes.mode else points.indicator end) as indicator,\npoints.groupId, points.trackercode, points.pointcode, points.latitude, points.longitude, points.customname, points.destination, points.lines, points.towards, points.zones\nFROM indices \nLEFT OUTER JOIN points ON indices.linkId = points.naptanId\nLEFT OUTER JOIN routes ON indices.linkId = routes.gid \nWHERE indices.term MATCH ?";
        // For a row whose linkType is '2', naptanId holds routes.id, type the text '30', name
        // routes.name and indicator routes.mode. The remaining columns come from the points join,
        // which looks for a point whose naptanId equals the route's gid, so they are NULL unless
        // such a point exists. Any other linkType takes all four values from points.
        final androidx.room.RoomSQLiteQuery _statement = androidx.room.RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (key == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, key);
        }
        this.database2.assertNotSuspendingTransaction();
        final Cursor _cursor = androidx.room.util.DBUtil.query(this.database2, _statement, false, null);
        try {
            final int _cursorIndexOfNaptanId = CursorUtil.getColumnIndexOrThrow(_cursor, "naptanId");
            final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _cursorIndexOfIndicator = CursorUtil.getColumnIndexOrThrow(_cursor, "indicator");
            final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
            final int _cursorIndexOfTrackerCode = CursorUtil.getColumnIndexOrThrow(_cursor, "trackercode");
            final int _cursorIndexOfPointCode = CursorUtil.getColumnIndexOrThrow(_cursor, "pointcode");
            final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
            final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
            final int _cursorIndexOfCustomName = CursorUtil.getColumnIndexOrThrow(_cursor, "customname");
            final int _cursorIndexOfDestination = CursorUtil.getColumnIndexOrThrow(_cursor, "destination");
            final int _cursorIndexOfLines = CursorUtil.getColumnIndexOrThrow(_cursor, "lines");
            final int _cursorIndexOfTowards = CursorUtil.getColumnIndexOrThrow(_cursor, "towards");
            final int _cursorIndexOfZones = CursorUtil.getColumnIndexOrThrow(_cursor, "zones");
            final List<DBPoint> _result = new ArrayList<DBPoint>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final DBPoint _item;
                _item = new DBPoint();
                _item.naptanId = _cursor.getString(_cursorIndexOfNaptanId);
                final int _tmp;
                // For a route row the type column holds the text '30'; getInt reads it as the
                // integer 30 before fromInt converts it.
                _tmp = _cursor.getInt(_cursorIndexOfType);
                _item.type = this.converters.fromInt(_tmp);
                // direction, jpReference and isExtra are not selected by this query and keep the
                // values a new DBPoint starts with.
                _item.name = _cursor.getString(_cursorIndexOfName);
                _item.indicator = _cursor.getString(_cursorIndexOfIndicator);
                _item.groupId = _cursor.getString(_cursorIndexOfGroupId);
                _item.trackerCode = _cursor.getString(_cursorIndexOfTrackerCode);
                _item.pointCode = _cursor.getString(_cursorIndexOfPointCode);
                _item.latitude = _cursor.getDouble(_cursorIndexOfLatitude);
                _item.longitude = _cursor.getDouble(_cursorIndexOfLongitude);
                _item.customName = _cursor.getString(_cursorIndexOfCustomName);
                _item.destination = _cursor.getString(_cursorIndexOfDestination);
                _item.lines = _cursor.getString(_cursorIndexOfLines);
                _item.towards = _cursor.getString(_cursorIndexOfTowards);
                _item.zones = _cursor.getString(_cursorIndexOfZones);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            // The pooled query is released after the cursor closes, so the statement stays valid
            // for the whole read.
            _statement.release();
        }
    }

    /**
     * Looks up full rows for a list of naptanIds, with one IN placeholder per id. Rows come back
     * in the order SQLite returns them, not the order of ids. An id with no row is simply absent,
     * and an id given twice still yields its row once.
     */
    @Override
    public List<DBPoint> findPointsByNaptanIds(final List<String> ids) {
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("SELECT ");
        _stringBuilder.append("*");
        _stringBuilder.append(" FROM points WHERE naptanId IN (");
        final int _inputSize = ids.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        // The IN list is the only source of arguments. For three ids the SQL ends in naptanId IN
        // (?,?,?) and the ids are bound to slots 1, 2 and 3 in list order.
        final int _argCount = 0 + _inputSize;
        final androidx.room.RoomSQLiteQuery _statement = androidx.room.RoomSQLiteQuery.acquire(_sql, _argCount);
        int _argIndex = 1;
        for (final String _item : ids) {
            // A null id binds NULL, which matches no row but still takes up its slot.
            if (_item == null) {
                _statement.bindNull(_argIndex);
            } else {
                _statement.bindString(_argIndex, _item);
            }
            _argIndex = _argIndex + 1;
        }
        this.database2.assertNotSuspendingTransaction();
        final Cursor _cursor = androidx.room.util.DBUtil.query(this.database2, _statement, false, null);
        try {
            final int _cursorIndexOfNaptanId = CursorUtil.getColumnIndexOrThrow(_cursor, "naptanId");
            final int _cursorIndexOfIndicator = CursorUtil.getColumnIndexOrThrow(_cursor, "indicator");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
            final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
            final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
            final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
            final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
            final int _cursorIndexOfLines = CursorUtil.getColumnIndexOrThrow(_cursor, "lines");
            final int _cursorIndexOfJpReference = CursorUtil.getColumnIndexOrThrow(_cursor, "icsCode");
            final int _cursorIndexOfIsExtra = CursorUtil.getColumnIndexOrThrow(_cursor, "isextra");
            final int _cursorIndexOfTowards = CursorUtil.getColumnIndexOrThrow(_cursor, "towards");
            final int _cursorIndexOfDestination = CursorUtil.getColumnIndexOrThrow(_cursor, "destination");
            final int _cursorIndexOfZones = CursorUtil.getColumnIndexOrThrow(_cursor, "zones");
            final int _cursorIndexOfPointCode = CursorUtil.getColumnIndexOrThrow(_cursor, "pointcode");
            final int _cursorIndexOfTrackerCode = CursorUtil.getColumnIndexOrThrow(_cursor, "trackercode");
            final int _cursorIndexOfCustomName = CursorUtil.getColumnIndexOrThrow(_cursor, "customname");
            final List<DBPoint> _result = new ArrayList<DBPoint>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final DBPoint _item_1;
                _item_1 = new DBPoint();
                _item_1.naptanId = _cursor.getString(_cursorIndexOfNaptanId);
                _item_1.indicator = _cursor.getString(_cursorIndexOfIndicator);
                _item_1.name = _cursor.getString(_cursorIndexOfName);
                _item_1.direction = _cursor.getString(_cursorIndexOfDirection);
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfType);
                _item_1.type = this.converters.fromInt(_tmp);
                _item_1.latitude = _cursor.getDouble(_cursorIndexOfLatitude);
                _item_1.longitude = _cursor.getDouble(_cursorIndexOfLongitude);
                _item_1.groupId = _cursor.getString(_cursorIndexOfGroupId);
                _item_1.lines = _cursor.getString(_cursorIndexOfLines);
                _item_1.jpReference = _cursor.getString(_cursorIndexOfJpReference);
                final Integer _tmp_1;
                if (_cursor.isNull(_cursorIndexOfIsExtra)) {
                    _tmp_1 = null;
                } else {
                    _tmp_1 = _cursor.getInt(_cursorIndexOfIsExtra);
                }
                final Boolean _tmp_2;
                if (_tmp_1 == null) {
                    _tmp_2 = null;
                } else {
                    _tmp_2 = _tmp_1 != 0;
                }
                _item_1.isExtra = _tmp_2;
                _item_1.towards = _cursor.getString(_cursorIndexOfTowards);
                _item_1.destination = _cursor.getString(_cursorIndexOfDestination);
                _item_1.zones = _cursor.getString(_cursorIndexOfZones);
                _item_1.pointCode = _cursor.getString(_cursorIndexOfPointCode);
                _item_1.trackerCode = _cursor.getString(_cursorIndexOfTrackerCode);
                _item_1.customName = _cursor.getString(_cursorIndexOfCustomName);
                _result.add(_item_1);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * The same IN-list lookup as findPointsByNaptanIds, but on the type column and taking a
     * primitive int array, so there is no null branch when binding. The values are stored type
     * integers, as in findPointsByType.
     */
    @Override
    public List<DBPoint> findPointsByTypes(final int[] ids) {
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("SELECT ");
        _stringBuilder.append("*");
        _stringBuilder.append(" FROM points WHERE type IN (");
        final int _inputSize = ids.length;
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        final int _argCount = 0 + _inputSize;
        final androidx.room.RoomSQLiteQuery _statement = androidx.room.RoomSQLiteQuery.acquire(_sql, _argCount);
        int _argIndex = 1;
        // Each entry takes the next slot in array order; [2, 7] binds 2 to slot 1 and 7 to slot 2.
        for (final int _item : ids) {
            _statement.bindLong(_argIndex, _item);
            _argIndex = _argIndex + 1;
        }
        this.database2.assertNotSuspendingTransaction();
        final Cursor _cursor = androidx.room.util.DBUtil.query(this.database2, _statement, false, null);
        try {
            final int _cursorIndexOfNaptanId = CursorUtil.getColumnIndexOrThrow(_cursor, "naptanId");
            final int _cursorIndexOfIndicator = CursorUtil.getColumnIndexOrThrow(_cursor, "indicator");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
            final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
            final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
            final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
            final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
            final int _cursorIndexOfLines = CursorUtil.getColumnIndexOrThrow(_cursor, "lines");
            final int _cursorIndexOfJpReference = CursorUtil.getColumnIndexOrThrow(_cursor, "icsCode");
            final int _cursorIndexOfIsExtra = CursorUtil.getColumnIndexOrThrow(_cursor, "isextra");
            final int _cursorIndexOfTowards = CursorUtil.getColumnIndexOrThrow(_cursor, "towards");
            final int _cursorIndexOfDestination = CursorUtil.getColumnIndexOrThrow(_cursor, "destination");
            final int _cursorIndexOfZones = CursorUtil.getColumnIndexOrThrow(_cursor, "zones");
            final int _cursorIndexOfPointCode = CursorUtil.getColumnIndexOrThrow(_cursor, "pointcode");
            final int _cursorIndexOfTrackerCode = CursorUtil.getColumnIndexOrThrow(_cursor, "trackercode");
            final int _cursorIndexOfCustomName = CursorUtil.getColumnIndexOrThrow(_cursor, "customname");
            final List<DBPoint> _result = new ArrayList<DBPoint>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final DBPoint _item_1;
                _item_1 = new DBPoint();
                _item_1.naptanId = _cursor.getString(_cursorIndexOfNaptanId);
                _item_1.indicator = _cursor.getString(_cursorIndexOfIndicator);
                _item_1.name = _cursor.getString(_cursorIndexOfName);
                _item_1.direction = _cursor.getString(_cursorIndexOfDirection);
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfType);
                _item_1.type = this.converters.fromInt(_tmp);
                _item_1.latitude = _cursor.getDouble(_cursorIndexOfLatitude);
                _item_1.longitude = _cursor.getDouble(_cursorIndexOfLongitude);
                _item_1.groupId = _cursor.getString(_cursorIndexOfGroupId);
                _item_1.lines = _cursor.getString(_cursorIndexOfLines);
                _item_1.jpReference = _cursor.getString(_cursorIndexOfJpReference);
                final Integer _tmp_1;
                if (_cursor.isNull(_cursorIndexOfIsExtra)) {
                    _tmp_1 = null;
                } else {
                    _tmp_1 = _cursor.getInt(_cursorIndexOfIsExtra);
                }
                final Boolean _tmp_2;
                if (_tmp_1 == null) {
                    _tmp_2 = null;
                } else {
                    _tmp_2 = _tmp_1 != 0;
                }
                _item_1.isExtra = _tmp_2;
                _item_1.towards = _cursor.getString(_cursorIndexOfTowards);
                _item_1.destination = _cursor.getString(_cursorIndexOfDestination);
                _item_1.zones = _cursor.getString(_cursorIndexOfZones);
                _item_1.pointCode = _cursor.getString(_cursorIndexOfPointCode);
                _item_1.trackerCode = _cursor.getString(_cursorIndexOfTrackerCode);
                _item_1.customName = _cursor.getString(_cursorIndexOfCustomName);
                _result.add(_item_1);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * The array entries are matched against naptanId. Apart from taking a String array, this
     * behaves like findPointsByNaptanIds, including null entries matching nothing and results
     * coming back in SQLite's order.
     */
    @Override
    public List<DBPoint> findPointsByCodes(final String[] ids) {
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("SELECT ");
        _stringBuilder.append("*");
        _stringBuilder.append(" FROM points WHERE naptanId IN (");
        final int _inputSize = ids.length;
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        final int _argCount = 0 + _inputSize;
        final androidx.room.RoomSQLiteQuery _statement = androidx.room.RoomSQLiteQuery.acquire(_sql, _argCount);
        int _argIndex = 1;
        for (final String _item : ids) {
            if (_item == null) {
                _statement.bindNull(_argIndex);
            } else {
                _statement.bindString(_argIndex, _item);
            }
            _argIndex = _argIndex + 1;
        }
        this.database2.assertNotSuspendingTransaction();
        final Cursor _cursor = androidx.room.util.DBUtil.query(this.database2, _statement, false, null);
        try {
            final int _cursorIndexOfNaptanId = CursorUtil.getColumnIndexOrThrow(_cursor, "naptanId");
            final int _cursorIndexOfIndicator = CursorUtil.getColumnIndexOrThrow(_cursor, "indicator");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
            final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
            final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
            final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
            final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
            final int _cursorIndexOfLines = CursorUtil.getColumnIndexOrThrow(_cursor, "lines");
            final int _cursorIndexOfJpReference = CursorUtil.getColumnIndexOrThrow(_cursor, "icsCode");
            final int _cursorIndexOfIsExtra = CursorUtil.getColumnIndexOrThrow(_cursor, "isextra");
            final int _cursorIndexOfTowards = CursorUtil.getColumnIndexOrThrow(_cursor, "towards");
            final int _cursorIndexOfDestination = CursorUtil.getColumnIndexOrThrow(_cursor, "destination");
            final int _cursorIndexOfZones = CursorUtil.getColumnIndexOrThrow(_cursor, "zones");
            final int _cursorIndexOfPointCode = CursorUtil.getColumnIndexOrThrow(_cursor, "pointcode");
            final int _cursorIndexOfTrackerCode = CursorUtil.getColumnIndexOrThrow(_cursor, "trackercode");
            final int _cursorIndexOfCustomName = CursorUtil.getColumnIndexOrThrow(_cursor, "customname");
            final List<DBPoint> _result = new ArrayList<DBPoint>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final DBPoint _item_1;
                _item_1 = new DBPoint();
                _item_1.naptanId = _cursor.getString(_cursorIndexOfNaptanId);
                _item_1.indicator = _cursor.getString(_cursorIndexOfIndicator);
                _item_1.name = _cursor.getString(_cursorIndexOfName);
                _item_1.direction = _cursor.getString(_cursorIndexOfDirection);
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfType);
                _item_1.type = this.converters.fromInt(_tmp);
                _item_1.latitude = _cursor.getDouble(_cursorIndexOfLatitude);
                _item_1.longitude = _cursor.getDouble(_cursorIndexOfLongitude);
                _item_1.groupId = _cursor.getString(_cursorIndexOfGroupId);
                _item_1.lines = _cursor.getString(_cursorIndexOfLines);
                _item_1.jpReference = _cursor.getString(_cursorIndexOfJpReference);
                final Integer _tmp_1;
                if (_cursor.isNull(_cursorIndexOfIsExtra)) {
                    _tmp_1 = null;
                } else {
                    _tmp_1 = _cursor.getInt(_cursorIndexOfIsExtra);
                }
                final Boolean _tmp_2;
                if (_tmp_1 == null) {
                    _tmp_2 = null;
                } else {
                    _tmp_2 = _tmp_1 != 0;
                }
                _item_1.isExtra = _tmp_2;
                _item_1.towards = _cursor.getString(_cursorIndexOfTowards);
                _item_1.destination = _cursor.getString(_cursorIndexOfDestination);
                _item_1.zones = _cursor.getString(_cursorIndexOfZones);
                _item_1.pointCode = _cursor.getString(_cursorIndexOfPointCode);
                _item_1.trackerCode = _cursor.getString(_cursorIndexOfTrackerCode);
                _item_1.customName = _cursor.getString(_cursorIndexOfCustomName);
                _result.add(_item_1);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Sets customname on the row with the given naptanId and leaves every other column as it is. A
     * null customName stores NULL, and an unknown or null naptanId updates nothing and raises
     * nothing.
     */
    @Override
    protected void updateCustomName(final String naptanId, final String customName) {
        this.database2.assertNotSuspendingTransaction();
        // acquire hands out the shared compiled statement; the finally block gives it back even if
        // the update throws, so the next call can reuse it.
        final SupportSQLiteStatement _stmt = this.updateCustomNameStatement.acquire();
        int _argIndex = 1;
        if (customName == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, customName);
        }
        _argIndex = 2;
        if (naptanId == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, naptanId);
        }
        // The single UPDATE runs in a transaction that is marked successful only if
        // executeUpdateDelete returns. An exception skips setTransactionSuccessful, and
        // endTransaction then rolls the change back.
        this.database2.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            database2.setTransactionSuccessful();
        } finally {
            database2.endTransaction();
            // The statement is released after endTransaction, so it is not handed to another
            // caller while this transaction is still open.
            updateCustomNameStatement.release(_stmt);
        }
    }

    /**
     * Writes the point through the INSERT OR IGNORE adapter and returns the long that
     * insertionAdapter.insertAndReturnId gives back. A point that breaks a constraint is skipped
     * without an exception.
     */
    @Override
    protected long insertPoint(final DBPoint point) {
        // Checked before the transaction opens, so a call from inside a suspending transaction
        // fails without starting a new one.
        this.database2.assertNotSuspendingTransaction();
        this.database2.beginTransaction();
        try {
            // With OR IGNORE an ignored insert still returns normally, so the lack of an exception
            // does not by itself show that a row was written.
            final long _result = this.insertionAdapter.insertAndReturnId(point);
            database2.setTransactionSuccessful();
            return _result;
        } finally {
            database2.endTransaction();
        }
    }

    /**
     * Removes the row whose naptanId equals point.naptanId inside its own transaction. A point
     * with no matching row leaves the table unchanged, and the count from handle is not passed on.
     */
    @Override
    protected void deletePoint(final DBPoint point) {
        this.database2.assertNotSuspendingTransaction();
        this.database2.beginTransaction();
        try {
            // handle binds point through the deletion adapter's bind and runs the DELETE once.
            deletionAdapter.handle(point);
            database2.setTransactionSuccessful();
        } finally {
            database2.endTransaction();
        }
    }

    /**
     * Overwrites the stored row with every field of point, matched on point.naptanId.
     * updateCustomName changes only the custom name, without rewriting the other sixteen columns.
     */
    @Override
    protected void updatePointRow(final DBPoint point) {
        this.database2.assertNotSuspendingTransaction();
        this.database2.beginTransaction();
        try {
            // The OR IGNORE form means a constraint conflict leaves the old row in place instead
            // of throwing here.
            updateAdapter.handle(point);
            database2.setTransactionSuccessful();
        } finally {
            database2.endTransaction();
        }
    }

    /**
     * Deferred lookup of all full rows whose trackercode equals trackerCode; a null trackerCode
     * binds NULL and so matches no row. Several points can share one tracker code, so the result
     * is a list.
     */
    @Override
    public io.reactivex.Single<List<DBPoint>> findPointsByTrackerCode(final String trackerCode) {
        final String _sql = "SELECT * FROM points WHERE trackercode=?";
        final androidx.room.RoomSQLiteQuery _statement = androidx.room.RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (trackerCode == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, trackerCode);
        }
        // The query runs on each subscription, and the statement stays bound to trackerCode until
        // finalize releases it.
        return io.reactivex.Single.fromCallable(new Callable<List<DBPoint>>() {
            @Override
            protected void finalize() {
                _statement.release();
            }

            @Override
            public List<DBPoint> call() {
                final Cursor _cursor = androidx.room.util.DBUtil.query(PointDaoImpl.this.database2, _statement, false, null);
                try {
                    final int _cursorIndexOfNaptanId = CursorUtil.getColumnIndexOrThrow(_cursor, "naptanId");
                    final int _cursorIndexOfIndicator = CursorUtil.getColumnIndexOrThrow(_cursor, "indicator");
                    final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
                    final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
                    final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
                    final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
                    final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
                    final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
                    final int _cursorIndexOfLines = CursorUtil.getColumnIndexOrThrow(_cursor, "lines");
                    final int _cursorIndexOfJpReference = CursorUtil.getColumnIndexOrThrow(_cursor, "icsCode");
                    final int _cursorIndexOfIsExtra = CursorUtil.getColumnIndexOrThrow(_cursor, "isextra");
                    final int _cursorIndexOfTowards = CursorUtil.getColumnIndexOrThrow(_cursor, "towards");
                    final int _cursorIndexOfDestination = CursorUtil.getColumnIndexOrThrow(_cursor, "destination");
                    final int _cursorIndexOfZones = CursorUtil.getColumnIndexOrThrow(_cursor, "zones");
                    final int _cursorIndexOfPointCode = CursorUtil.getColumnIndexOrThrow(_cursor, "pointcode");
                    final int _cursorIndexOfTrackerCode = CursorUtil.getColumnIndexOrThrow(_cursor, "trackercode");
                    final int _cursorIndexOfCustomName = CursorUtil.getColumnIndexOrThrow(_cursor, "customname");
                    final List<DBPoint> _result = new ArrayList<DBPoint>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final DBPoint _item;
                        _item = new DBPoint();
                        _item.naptanId = _cursor.getString(_cursorIndexOfNaptanId);
                        _item.indicator = _cursor.getString(_cursorIndexOfIndicator);
                        _item.name = _cursor.getString(_cursorIndexOfName);
                        _item.direction = _cursor.getString(_cursorIndexOfDirection);
                        final int _tmp;
                        _tmp = _cursor.getInt(_cursorIndexOfType);
                        _item.type = PointDaoImpl.this.converters.fromInt(_tmp);
                        _item.latitude = _cursor.getDouble(_cursorIndexOfLatitude);
                        _item.longitude = _cursor.getDouble(_cursorIndexOfLongitude);
                        _item.groupId = _cursor.getString(_cursorIndexOfGroupId);
                        _item.lines = _cursor.getString(_cursorIndexOfLines);
                        _item.jpReference = _cursor.getString(_cursorIndexOfJpReference);
                        final Integer _tmp_1;
                        if (_cursor.isNull(_cursorIndexOfIsExtra)) {
                            _tmp_1 = null;
                        } else {
                            _tmp_1 = _cursor.getInt(_cursorIndexOfIsExtra);
                        }
                        final Boolean _tmp_2;
                        if (_tmp_1 == null) {
                            _tmp_2 = null;
                        } else {
                            _tmp_2 = _tmp_1 != 0;
                        }
                        _item.isExtra = _tmp_2;
                        _item.towards = _cursor.getString(_cursorIndexOfTowards);
                        _item.destination = _cursor.getString(_cursorIndexOfDestination);
                        _item.zones = _cursor.getString(_cursorIndexOfZones);
                        _item.pointCode = _cursor.getString(_cursorIndexOfPointCode);
                        _item.trackerCode = _cursor.getString(_cursorIndexOfTrackerCode);
                        _item.customName = _cursor.getString(_cursorIndexOfCustomName);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }
        });
    }

    /**
     * Reads the whole lines table synchronously into DBLine objects, in the order SQLite returns
     * them.
     */
    @Override
    public List<DBLine> getAllLines() {
        final String _sql = "SELECT * FROM lines";
        // No arguments, so the pooled query is taken with zero slots.
        final androidx.room.RoomSQLiteQuery _statement = androidx.room.RoomSQLiteQuery.acquire(_sql, 0);
        this.database2.assertNotSuspendingTransaction();
        final Cursor _cursor = androidx.room.util.DBUtil.query(this.database2, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfSort = CursorUtil.getColumnIndexOrThrow(_cursor, "sort");
            final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
            final int _cursorIndexOfMode = CursorUtil.getColumnIndexOrThrow(_cursor, "mode");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _cursorIndexOfNameShort = CursorUtil.getColumnIndexOrThrow(_cursor, "nameShort");
            final int _cursorIndexOfColourBG = CursorUtil.getColumnIndexOrThrow(_cursor, "colourBG");
            final int _cursorIndexOfColourFG = CursorUtil.getColumnIndexOrThrow(_cursor, "colourFG");
            final int _cursorIndexOfIsRouted = CursorUtil.getColumnIndexOrThrow(_cursor, "isRouted");
            final List<DBLine> _result = new ArrayList<DBLine>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final DBLine _item;
                _item = new DBLine();
                _item.id = _cursor.getString(_cursorIndexOfId);
                _item.sort = _cursor.getInt(_cursorIndexOfSort);
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfType);
                // DBLine types go through the same converters as points, so line and point types
                // share one integer encoding.
                _item.type = this.converters.fromInt(_tmp);
                _item.mode = _cursor.getString(_cursorIndexOfMode);
                _item.name = _cursor.getString(_cursorIndexOfName);
                _item.nameShort = _cursor.getString(_cursorIndexOfNameShort);
                _item.colourBG = _cursor.getString(_cursorIndexOfColourBG);
                _item.colourFG = _cursor.getString(_cursorIndexOfColourFG);
                final int _tmp_1;
                _tmp_1 = _cursor.getInt(_cursorIndexOfIsRouted);
                // isRouted has no null branch: a stored 0 is false and any other value true.
                _item.isRouted = _tmp_1 != 0;
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Deferred read of the whole routes table into DBRoute objects; each subscription reads the
     * table again.
     */
    @Override
    public io.reactivex.Single<List<DBRoute>> getAllRoutes() {
        final String _sql = "SELECT * FROM routes";
        final androidx.room.RoomSQLiteQuery _statement = androidx.room.RoomSQLiteQuery.acquire(_sql, 0);
        return io.reactivex.Single.fromCallable(new Callable<List<DBRoute>>() {
            @Override
            protected void finalize() {
                _statement.release();
            }

            @Override
            public List<DBRoute> call() {
                final Cursor _cursor = androidx.room.util.DBUtil.query(PointDaoImpl.this.database2, _statement, false, null);
                try {
                    final int _cursorIndexOfGid = CursorUtil.getColumnIndexOrThrow(_cursor, "gid");
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfMode = CursorUtil.getColumnIndexOrThrow(_cursor, "mode");
                    final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
                    final int _cursorIndexOfSort = CursorUtil.getColumnIndexOrThrow(_cursor, "sort");
                    final List<DBRoute> _result = new ArrayList<DBRoute>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final DBRoute _item;
                        _item = new DBRoute();
                        _item.gid = _cursor.getString(_cursorIndexOfGid);
                        _item.id = _cursor.getString(_cursorIndexOfId);
                        _item.mode = _cursor.getString(_cursorIndexOfMode);
                        _item.name = _cursor.getString(_cursorIndexOfName);
                        _item.sort = _cursor.getInt(_cursorIndexOfSort);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }
        });
    }

    /**
     * Returns the value column of the first row whose key equals key, or null when no row matches.
     * If several rows share a key only the first is read, and a row whose value is NULL also
     * yields null, so a null result alone does not show whether the key exists.
     */
    @Override
    public String findMetadata(final String key) {
        final String _sql = "SELECT value FROM metadata WHERE `key`=?";
        final androidx.room.RoomSQLiteQuery _statement = androidx.room.RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (key == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, key);
        }
        this.database2.assertNotSuspendingTransaction();
        final Cursor _cursor = androidx.room.util.DBUtil.query(this.database2, _statement, false, null);
        try {
            final String _result;
            if (_cursor.moveToFirst()) {
                // value is the only selected column, so index 0 is read without a name lookup.
                _result = _cursor.getString(0);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Looks up one full point by naptanId each time it is subscribed. When no row exists the
     * callable returns null and the Maybe completes without a value instead of failing. It does
     * not watch the table for later changes.
     */
    @Override
    public io.reactivex.Maybe<DBPoint> observePoint(final String pointId) {
        final String _sql = "SELECT * FROM points WHERE naptanId = ?";
        final androidx.room.RoomSQLiteQuery _statement = androidx.room.RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (pointId == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, pointId);
        }
        return io.reactivex.Maybe.fromCallable(new Callable<DBPoint>() {
            @Override
            protected void finalize() {
                _statement.release();
            }

            @Override
            public DBPoint call() {
                final Cursor _cursor = androidx.room.util.DBUtil.query(PointDaoImpl.this.database2, _statement, false, null);
                try {
                    final int _cursorIndexOfNaptanId = CursorUtil.getColumnIndexOrThrow(_cursor, "naptanId");
                    final int _cursorIndexOfIndicator = CursorUtil.getColumnIndexOrThrow(_cursor, "indicator");
                    final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
                    final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
                    final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
                    final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
                    final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
                    final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
                    final int _cursorIndexOfLines = CursorUtil.getColumnIndexOrThrow(_cursor, "lines");
                    final int _cursorIndexOfJpReference = CursorUtil.getColumnIndexOrThrow(_cursor, "icsCode");
                    final int _cursorIndexOfIsExtra = CursorUtil.getColumnIndexOrThrow(_cursor, "isextra");
                    final int _cursorIndexOfTowards = CursorUtil.getColumnIndexOrThrow(_cursor, "towards");
                    final int _cursorIndexOfDestination = CursorUtil.getColumnIndexOrThrow(_cursor, "destination");
                    final int _cursorIndexOfZones = CursorUtil.getColumnIndexOrThrow(_cursor, "zones");
                    final int _cursorIndexOfPointCode = CursorUtil.getColumnIndexOrThrow(_cursor, "pointcode");
                    final int _cursorIndexOfTrackerCode = CursorUtil.getColumnIndexOrThrow(_cursor, "trackercode");
                    final int _cursorIndexOfCustomName = CursorUtil.getColumnIndexOrThrow(_cursor, "customname");
                    final DBPoint _result;
                    // Only the first row is mapped; any further rows with the same naptanId are
                    // ignored.
                    if (_cursor.moveToFirst()) {
                        _result = new DBPoint();
                        _result.naptanId = _cursor.getString(_cursorIndexOfNaptanId);
                        _result.indicator = _cursor.getString(_cursorIndexOfIndicator);
                        _result.name = _cursor.getString(_cursorIndexOfName);
                        _result.direction = _cursor.getString(_cursorIndexOfDirection);
                        final int _tmp;
                        _tmp = _cursor.getInt(_cursorIndexOfType);
                        _result.type = PointDaoImpl.this.converters.fromInt(_tmp);
                        _result.latitude = _cursor.getDouble(_cursorIndexOfLatitude);
                        _result.longitude = _cursor.getDouble(_cursorIndexOfLongitude);
                        _result.groupId = _cursor.getString(_cursorIndexOfGroupId);
                        _result.lines = _cursor.getString(_cursorIndexOfLines);
                        _result.jpReference = _cursor.getString(_cursorIndexOfJpReference);
                        final Integer _tmp_1;
                        if (_cursor.isNull(_cursorIndexOfIsExtra)) {
                            _tmp_1 = null;
                        } else {
                            _tmp_1 = _cursor.getInt(_cursorIndexOfIsExtra);
                        }
                        final Boolean _tmp_2;
                        if (_tmp_1 == null) {
                            _tmp_2 = null;
                        } else {
                            _tmp_2 = _tmp_1 != 0;
                        }
                        _result.isExtra = _tmp_2;
                        _result.towards = _cursor.getString(_cursorIndexOfTowards);
                        _result.destination = _cursor.getString(_cursorIndexOfDestination);
                        _result.zones = _cursor.getString(_cursorIndexOfZones);
                        _result.pointCode = _cursor.getString(_cursorIndexOfPointCode);
                        _result.trackerCode = _cursor.getString(_cursorIndexOfTrackerCode);
                        _result.customName = _cursor.getString(_cursorIndexOfCustomName);
                    } else {
                        // A null result is what makes Maybe.fromCallable complete empty for an
                        // unknown pointId.
                        _result = null;
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }
        });
    }

    @Override
    public List<DBPoint> searchPoints(final String text) {
        // The argument is wrapped by SQL concatenation: a text of north gives the match text
        // "*north*", including the double quotes. A null text turns the whole match text into
        // NULL. The search runs over indices.term, not over the points.direction column, and only
        // over linkType '1' links. GROUP BY points.naptanId folds several matching index rows for
        // one point into a single result.
        final String _sql = "SELECT * FROM points INNER JOIN indices ON points.naptanId = indices.linkId WHERE indices.linkType='1' AND indices.term MATCH '\"*' || ? || '*\"' GROUP BY points.naptanId";
        // SELECT * over the join also returns the indices columns, but only the point columns are
        // looked up by name, so the extra columns play no part in the mapping.
        final androidx.room.RoomSQLiteQuery _statement = androidx.room.RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (text == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, text);
        }
        // Runs synchronously like searchIndex, but returns full point rows and never routes.
        this.database2.assertNotSuspendingTransaction();
        final Cursor _cursor = androidx.room.util.DBUtil.query(this.database2, _statement, false, null);
        try {
            final int _cursorIndexOfNaptanId = CursorUtil.getColumnIndexOrThrow(_cursor, "naptanId");
            final int _cursorIndexOfIndicator = CursorUtil.getColumnIndexOrThrow(_cursor, "indicator");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
            final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
            final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
            final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
            final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
            final int _cursorIndexOfLines = CursorUtil.getColumnIndexOrThrow(_cursor, "lines");
            final int _cursorIndexOfJpReference = CursorUtil.getColumnIndexOrThrow(_cursor, "icsCode");
            final int _cursorIndexOfIsExtra = CursorUtil.getColumnIndexOrThrow(_cursor, "isextra");
            final int _cursorIndexOfTowards = CursorUtil.getColumnIndexOrThrow(_cursor, "towards");
            final int _cursorIndexOfDestination = CursorUtil.getColumnIndexOrThrow(_cursor, "destination");
            final int _cursorIndexOfZones = CursorUtil.getColumnIndexOrThrow(_cursor, "zones");
            final int _cursorIndexOfPointCode = CursorUtil.getColumnIndexOrThrow(_cursor, "pointcode");
            final int _cursorIndexOfTrackerCode = CursorUtil.getColumnIndexOrThrow(_cursor, "trackercode");
            final int _cursorIndexOfCustomName = CursorUtil.getColumnIndexOrThrow(_cursor, "customname");
            // Presized to the number of grouped rows, which is at most one per matched point.
            final List<DBPoint> _result = new ArrayList<DBPoint>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final DBPoint _item;
                _item = new DBPoint();
                _item.naptanId = _cursor.getString(_cursorIndexOfNaptanId);
                _item.indicator = _cursor.getString(_cursorIndexOfIndicator);
                _item.name = _cursor.getString(_cursorIndexOfName);
                _item.direction = _cursor.getString(_cursorIndexOfDirection);
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfType);
                _item.type = this.converters.fromInt(_tmp);
                _item.latitude = _cursor.getDouble(_cursorIndexOfLatitude);
                _item.longitude = _cursor.getDouble(_cursorIndexOfLongitude);
                _item.groupId = _cursor.getString(_cursorIndexOfGroupId);
                _item.lines = _cursor.getString(_cursorIndexOfLines);
                _item.jpReference = _cursor.getString(_cursorIndexOfJpReference);
                final Integer _tmp_1;
                if (_cursor.isNull(_cursorIndexOfIsExtra)) {
                    _tmp_1 = null;
                } else {
                    _tmp_1 = _cursor.getInt(_cursorIndexOfIsExtra);
                }
                final Boolean _tmp_2;
                if (_tmp_1 == null) {
                    _tmp_2 = null;
                } else {
                    _tmp_2 = _tmp_1 != 0;
                }
                _item.isExtra = _tmp_2;
                _item.towards = _cursor.getString(_cursorIndexOfTowards);
                _item.destination = _cursor.getString(_cursorIndexOfDestination);
                _item.zones = _cursor.getString(_cursorIndexOfZones);
                _item.pointCode = _cursor.getString(_cursorIndexOfPointCode);
                _item.trackerCode = _cursor.getString(_cursorIndexOfTrackerCode);
                _item.customName = _cursor.getString(_cursorIndexOfCustomName);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
