/*
 * Declares the hooks that MainActivity-related code must implement: receiving a Context, setup
 * with the activity, refresh, activity results, the ready database and PlaceDao, and incoming
 * intents, which are answered with an IntentResult.
 */
package com.rm20.lt;

import android.content.Context;
import android.content.Intent;

import com.rm20.lt.database.PlaceDao;
import com.rm20.lt.database.TDatabase;
import com.rm20.lt.interop.IntentResult;

public interface ActivityCallbacks {

    void attachContext(Context context);

    void setup(MainActivity activity);

    void refresh();

    void onActivityResult(MainActivity activity, int requestCode, int resultCode, Intent returnData);

    void onDatabaseReady(TDatabase tDatabase, PlaceDao placeDao);

    IntentResult handleIntent(MainActivity mainActivity, Intent intent);

}
