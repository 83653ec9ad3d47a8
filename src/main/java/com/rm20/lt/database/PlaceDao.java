/*
 * Abstract data-access layer over a TDatabase that pairs abstract query and row-level write
 * methods with concrete write helpers built on them. The single-point writes, updatePoint and
 * deletePointAsync, run on the RxJava io scheduler. When they succeed they call
 * DatabaseManager.resetIndex through resetIndexAction. The batch writes, updatePlaces and
 * updateCustomNames, run synchronously inside one database transaction and log failures instead of
 * rethrowing them. loadVersionInfo reads two metadata keys in the background and caches them in
 * static fields, which getPublicVersion and getVersion return, and every background subscription
 * is held in one CompositeDisposable that dispose() releases.
 */
package com.rm20.lt.database;

import androidx.core.util.Pair;

import com.rm20.lt.Logger;
import com.rm20.lt.database.entities.DBLine;
import com.rm20.lt.database.entities.DBPoint;
import com.rm20.lt.database.entities.DBRoute;

import io.reactivex.Maybe;
import io.reactivex.disposables.CompositeDisposable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class PlaceDao {

    /**
     * The database that the batch methods open transactions on and that resetIndexAction passes
     * on.
     */
    public final TDatabase database;

    /**
     * Static, so every PlaceDao instance shares it; it stays null until a loadVersionInfo call has
     * finished its background read of the "version" key.
     */
    private static String version;

    /**
     * Same sharing and lifetime as version, but filled from the "publicversion" metadata key.
     */
    private static String publicVersion;

    /**
     * Returns null before any loadVersionInfo read has completed, so callers must handle that
     * case.
     */
    public static String getPublicVersion() {
        return publicVersion;
    }

    public static String getVersion() {
        return version;
    }


    /**
     * Shared by deletePointAsync and updatePoint. It passes this DAO's database to
     * DatabaseManager.resetIndex.
     */
    io.reactivex.functions.Action resetIndexAction = new io.reactivex.functions.Action() {
        @Override
        public void run() throws Exception {
            DatabaseManager.resetIndex(PlaceDao.this.database);
        }
    };

    // Inserts the point, or updates the row already stored under its key
    private void insertOrUpdate(DBPoint point) {
        // A row id of zero or less means the insert was ignored because the key exists. Outside a
        // transaction, the insert and the update run as separate statements.
        long rowId = insertPoint(point);
        if(rowId<=0){
            updatePointRow(point);
        }
    }

    abstract protected long insertPoint(DBPoint point);

    abstract protected void updateCustomName(String naptanId,String customName);

    abstract protected void updatePointRow(DBPoint point);

    abstract protected void deletePoint(DBPoint point);


    abstract public List<DBLine> getAllLines();

    abstract public io.reactivex.Single<List<DBRoute>> getAllRoutes();


    abstract public io.reactivex.Single<List<DBPoint>> findPointsInAreaByType(double minYlat, double maxYlat, double minXlong, double maxXlong, List<Integer> types);

    abstract public io.reactivex.Single<List<DBPoint>> findPointsInArea(double minYlat, double maxYlat, double minXlong, double maxXlong);

    abstract public List<DBPoint> findPointsInAreaSync(double minYlat, double maxYlat, double minXlong, double maxXlong, String excludedNaptanId);

    abstract public List<DBPoint> searchIndex(String term);

    abstract public List<DBPoint> findPointsByNaptanIds(List<String> naptanIds);

    abstract public List<DBPoint> searchPoints(String text);

    abstract public List<DBPoint> findPointsByTypes(int[] types);

    abstract public List<DBPoint> findPointsByCodes(String[] pointcodes);

    abstract public List<DBPoint> findPointsByType(int type);

    abstract public String findMetadata(String key);

    abstract public io.reactivex.Single<List<DBPoint>> findPointsByTrackerCode(String trackerCode);

    abstract public io.reactivex.Single<List<DBPoint>> findLinkedPoints(String groupId,String icsCode, String excludedNaptanId);

    abstract public Maybe<DBPoint> observePoint(String naptanId);


    /**
     * Cancels any background write or read still pending; a disposed CompositeDisposable also
     * disposes anything added to it later, so later updatePoint, deletePointAsync or
     * loadVersionInfo calls on this instance have no lasting subscription.
     */
    public void dispose(){
        disposables.dispose();
    }

    /**
     * Deletes the row stored under the point's naptanId, unlike updatePoint, which keeps it.
     */
    public void deletePointAsync(final DBPoint point) {
        // resetIndexAction runs only when deletePoint completes without error; an exception goes
        // to Logger.errorHandler and the index is left as it was.
        disposables.add(io.reactivex.Completable.fromAction(() -> deletePoint(point))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe(resetIndexAction, Logger.errorHandler));
    }

    /**
     * Each entry is applied as updateCustomName(key, value) on the calling thread; a null or empty
     * map does nothing, and an exception thrown inside the transaction rolls back every entry and
     * is only logged.
     */
    public void updateCustomNames(final HashMap<String, String> customNames) {
        try {
            if(customNames!=null&&!customNames.isEmpty()){
                // One transaction makes the whole map commit or roll back together instead of
                // committing row by row.
                database.runInTransaction(new Runnable() {
                    @Override
                    public void run() {
                        for (Map.Entry<String, String> entry : customNames.entrySet()) {
                            updateCustomName(entry.getKey(),entry.getValue());
                        }
                    }
                });
            }
        }catch (Exception ex){
            Logger.logError("updateCustomNames",ex);
        }

    }

    /**
     * Only the map values are used and the keys are ignored. Points already stored have their
     * rows updated.
     */
    public void updatePlaces(final HashMap<String, DBPoint> places) {
        // Runs on the calling thread, and unlike updatePoint it is not followed by an index reset;
        // a failure on any point rolls back the whole map and is only logged.
        try
        {
            if(places!=null&&!places.isEmpty()){
                database.runInTransaction(new Runnable() {
                    @Override
                    public void run() {
                        for (DBPoint p : places.values()) {
                            insertOrUpdate(p);
                        }
                    }
                });
            }
        }catch (Exception ex){
            Logger.logError("updatePlaces",ex);
        }

    }

    /**
     * Collects the subscriptions made by deletePointAsync, updatePoint and loadVersionInfo.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    public PlaceDao(TDatabase database) {
        this.database = database;
    }

    /**
     * Inserts the point, or overwrites the row already stored under its key.
     */
    public void updatePoint(final DBPoint point) {
        // With no observeOn, resetIndexAction runs on the same io thread that did the write; an
        // error skips the reset and is logged.
        disposables.add(io.reactivex.Completable.fromAction(() -> insertOrUpdate(point))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe(resetIndexAction, Logger.errorHandler));
    }

    public void loadVersionInfo() {
        // Both metadata reads run in one callable on the io scheduler, and the static fields are
        // assigned on that io thread; if either read throws, neither field changes.
        disposables.add(io.reactivex.Single.fromCallable(() -> new Pair<>(findMetadata("publicversion"), findMetadata("version")))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe(pair -> {
            publicVersion = pair.first;
            version = pair.second;
        },Logger.errorHandler));
    }
}
