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

/**
 * Base class for data access on TDatabase. Subclasses supply the queries, while this class adds
 * the batch and asynchronous helpers.
 */
public abstract class PlaceDao {

    public final TDatabase database;

    /**
     * This field is static, so it is shared by every PlaceDao. It stays null until loadVersionInfo
     * delivers a result.
     */
    private static String version;

    private static String publicVersion;

    public static String getPublicVersion() {
        return publicVersion;
    }

    public static String getVersion() {
        return version;
    }


    /**
     * Shared by insertPointAsync and updatePoint. It passes this DAO's database to
     * DatabaseManager.resetIndex3.
     */
    io.reactivex.functions.Action closeAction = new io.reactivex.functions.Action() {
        @Override
        public void run() throws Exception {
            DatabaseManager.resetIndex3(PlaceDao.this.database);
        }
    };

    // Inserts the point only when no row with its key exists yet
    private void insertIfMissing(DBPoint tr) {
        // Any count of zero or less is treated as absent. Outside a transaction, the count and the
        // insert run as separate statements.
        long lineCount = countPoint(tr);
        if(lineCount<=0){
            insertPointRow(tr);
        }
    }

    abstract protected long countPoint(DBPoint tr);

    abstract protected void updateCustomName(String naptanId,String customName);

    abstract protected void insertPointRow(DBPoint tr);

    abstract protected void insertPoint(DBPoint point);


    abstract public List<DBLine> getAllLines();

    abstract public io.reactivex.Single<List<DBRoute>> getAllRoutes();


    abstract public io.reactivex.Single<List<DBPoint>> findPointsInAreaByType(double minYlat, double maxYlat, double minXlong, double maxXlong, List<Integer> types);

    abstract public io.reactivex.Single<List<DBPoint>> findPointsInArea(double minYlat, double maxYlat, double minXlong, double maxXlong);

    abstract public List<DBPoint> findPointsInAreaSync(double minYlat, double maxYlat, double minXlong, double maxXlong, String omitGroupId);

    abstract public List<DBPoint> findPointByNaptanId(String naptanId);

    abstract public List<DBPoint> findPointsByNaptanIds(List<String> naptanIds);

    abstract public List<DBPoint> findPointsByDirection(String naptanId);

    abstract public List<DBPoint> findPointsByIds(int[] pointIds);

    abstract public List<DBPoint> findPointsByCodes(String[] pointcodes);

    abstract public List<DBPoint> findPointById(int id);

    abstract public String findMetadata(String key);

    abstract public io.reactivex.Single<List<DBPoint>> findPointsByLine(String lineKey);

    abstract public io.reactivex.Single<List<DBPoint>> findPointsByRange(String startCode,String endCode, String lineKey);

    abstract public Maybe<DBPoint> observePoint(String naptanId);


    public void dispose(){
        disposables.dispose();
    }

    /**
     * Hands the point straight to insertPoint with no existence check, unlike updatePoint.
     */
    public void insertPointAsync(final DBPoint point) {
        disposables.add(io.reactivex.Completable.fromAction(() -> insertPoint(point))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe(closeAction, Logger.errorHandler));
    }

    /**
     * Null or empty input returns without opening a transaction. All updates run in one
     * transaction, so a failure keeps none of them. The exception is logged, not rethrown, so
     * callers cannot see it.
     */
    public void updateCustomNames(final HashMap<String, String> customNames) {
        try {
            if(customNames!=null&&!customNames.isEmpty()){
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
     * Only the map values are used and the keys are ignored. Points already stored keep their
     * existing rows, so changed fields on them are not written.
     */
    public void updatePlaces(final HashMap<String, DBPoint> places) {
        try
        {
            if(places!=null&&!places.isEmpty()){
                database.runInTransaction(new Runnable() {
                    @Override
                    public void run() {
                        for (DBPoint p : places.values()) {
                            insertIfMissing(p);
                        }
                    }
                });
            }
        }catch (Exception ex){
            Logger.logError("updatePlaces",ex);
        }

    }

    /**
     * Collects the subscriptions made by insertPointAsync, updatePoint and loadVersionInfo.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    public PlaceDao(TDatabase database) {
        this.database = database;
    }

    /**
     * Inserts only when no row with the point's key exists. An existing row is never changed here.
     */
    public void updatePoint(final DBPoint tr) {
        disposables.add(io.reactivex.Completable.fromAction(() -> insertIfMissing(tr))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe(closeAction, Logger.errorHandler));
    }

    public void loadVersionInfo() {
        // The pair order matters: first becomes publicVersion and second becomes version. On
        // error, both fields keep their earlier values.
        disposables.add(io.reactivex.Single.fromCallable(() -> new Pair<>(findMetadata("publicversion"), findMetadata("version")))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe(pair -> {
            publicVersion = pair.first;
            version = pair.second;
        },Logger.errorHandler));
    }
}
