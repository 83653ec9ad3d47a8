/*
 * Hosts the help screens as fragments in one container and offers a menu of database maintenance,
 * feedback and about actions. onCreate shows the first fragment; later ones replace it and go on
 * the back stack, and a back press is offered first to the visible fragment if it derives from
 * HelpBaseFragment. The database actions work on the database held by the running MainActivity
 * instance, so they depend on that instance existing. Each database failure is logged and reported
 * in a snackbar.
 */
package com.rm20.lt;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.snackbar.Snackbar;
import com.rm20.lt.database.DatabaseManager;
import com.rm20.lt.fragments.help.HelpFragment;
import com.toson.londontransportfree.R;

public class HelpActivity extends AppCompatActivity
{
    /**
     * Base for help fragments that want to intercept the back button; a subclass overrides
     * consumesBackPress and returns true when it has handled the press itself.
     */
    public static class HelpBaseFragment extends DialogFragment
    {
        public boolean consumesBackPress()
        {
            return false;
        }
    }

    @Override
    public void applyOverrideConfiguration(Configuration overrideConfiguration)
    {
        // Configuration overrides are deliberately ignored.
    }

    @Override
    public void onBackPressed()
    {
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.container);
        // The default back behaviour runs when the container is empty, holds a fragment of another
        // type, or the help fragment declines the press.
        if(currentFragment == null || !(currentFragment instanceof HelpBaseFragment) || !((HelpBaseFragment)currentFragment).consumesBackPress())
            super.onBackPressed();
    }

    private void showFragment(Fragment fragment, String name)
    {
        try
        {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.container, fragment, name);
            // The first fragment is not put on the back stack, so pressing back from it leaves the
            // activity instead of showing an empty container.
            if(fragmentManager.getFragments().size() > 0)
                transaction.addToBackStack(name);
            transaction.commit();
        }
        catch(Exception ex)
        {
            Logger.logError("showFragment", ex);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("LT Free Help");
        getSupportActionBar().setSubtitle("Version " + "20.101.1507");

        showFragment(new HelpFragment(), "help_main");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.help, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // Refresh and index reset both pass MainActivity's database wrapper to DatabaseManager; a
        // missing MainActivity lands in the catch and shows the failure snackbar.
        if (id == R.id.miRefreshDb)
        {
            try
            {
                DatabaseManager.refreshDatabase(MainActivity.getInstance().database);
                Snackbar.make(findViewById(android.R.id.content), "Database refreshed", Snackbar.LENGTH_SHORT).show();
            }
            catch(Exception ex)
            {
                Logger.logError("miResetDbIndex", ex);
                Snackbar.make(findViewById(android.R.id.content), "Unable to refresh database", Snackbar.LENGTH_SHORT).show();
            }
            return true;
        }
        if (id == R.id.miResetDbIndex)
        {
            try
            {
                DatabaseManager.reconfigureDatabase(MainActivity.getInstance().database);
                Snackbar.make(findViewById(android.R.id.content), "Database index reset", Snackbar.LENGTH_SHORT).show();
            }
            catch(Exception ex)
            {
                Logger.logError("miResetDbIndex", ex);
                Snackbar.make(findViewById(android.R.id.content), "Unable to reset database index", Snackbar.LENGTH_SHORT).show();
            }
            return true;
        }
        if (id == R.id.miResetDb)
        {
            try
            {
                // This activity is finished before the reset is tried, so it closes even when
                // deletion fails.
                finish();
                // The path is read before the connection is closed, because deleteDatabase needs
                // it afterwards.
                String path = MainActivity.getInstance().database.database.getOpenHelper().getWritableDatabase().getPath();
                MainActivity.getInstance().database.database.getOpenHelper().getWritableDatabase().close();
                deleteDatabase(path);
                // MainActivity, which owns the deleted database, is closed as well.
                MainActivity.getInstance().finish();
            }
            catch(Exception ex)
            {
                Logger.logError("miResetDbIndex", ex);
                Snackbar.make(findViewById(android.R.id.content), "Unable to reset database", Snackbar.LENGTH_SHORT).show();
            }
            return true;
        }
        if (id == R.id.miFeedback)
        {
            FeedbackHelper.sendFeedback(this);
            return true;
        }
        if (id == R.id.miAbout)
        {
            AppUtils.showAboutDialog(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
