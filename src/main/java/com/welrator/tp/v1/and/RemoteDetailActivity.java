package com.welrator.tp.v1.and;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;

/**
 * An activity representing a single Remote detail screen.
 * <p/>
 * This activity is mostly just a 'shell' activity containing nothing
 * more than a {@link RemoteDetailFragment}.
 */
public class RemoteDetailActivity extends FragmentActivity {

    static {
        // Runs on class load so App's registry and config are set up before this activity or its
        // fragment use them.
        App.initialize();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote_detail);
        // Show the Up button in the action bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // savedInstanceState is non-null when there is fragment state
        // saved from previous configurations of this activity
        // (e.g. when rotating the screen from portrait to landscape).
        // In this case, the fragment will automatically be re-added
        // to its container so we don't need to manually add it.
        if (savedInstanceState == null) {
            // Create the detail fragment and add it to the activity
            // using a fragment transaction.
            Bundle arguments = new Bundle();
            // Passes the "ctrlUuid" extra through unchanged under the same key that
            // RemoteActivity.ARG_CTRL_UUID uses. It is null when the intent lacks it.
            arguments.putString("ctrlUuid",
                    getIntent().getStringExtra("ctrlUuid"));
            RemoteDetailFragment fragment = new RemoteDetailFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.remote_detail_container, fragment)
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation is handled here and reported as consumed. Every other item goes to the
        // superclass, whose result is returned.
        boolean rc = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // This ID represents the Home or Up button. In the case of this
                // activity, the Up button is shown. Use NavUtils to allow users
                // to navigate up one level in the application structure.
                NavUtils.navigateUpTo(this, new Intent(this, RemoteListActivity.class));
                break;
            default:
                rc = super.onOptionsItemSelected(item);
        }


        return rc;
    }
}
