/*
 * Lists the configured controllers through an adapter over App's remote list, registered with App
 * for this activity's lifetime. A tap opens the detail screen by uuid, and the Add menu item
 * creates a controller, registers it with App and opens its details.
 */
package com.welrator.tp.v1.and;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.welrator.tp.v1.TpV1Ctrl;

/**
 * The launcher: lists the configured controllers by name and short description. A tap opens the
 * controller's details; Add creates a new controller and opens its details.
 */
public class RemoteListActivity extends ListActivity {
    static {
        // Runs on class load so App's registry and config are set up before this activity uses
        // them.
        App.initialize();
    }

    private static final int MENU_ADD = 1;

    /**
     * Kept so onDestroy can unregister the same adapter it registered.
     */
    private TpCtrlAdapter adapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        adapter = new TpCtrlAdapter(App.getRemotes()) {
            @Override
            public View getView(int position, View view, ViewGroup parent) {
                // Reuses a recycled row when the list offers one and inflates a new row only when
                // it does not.
                if (view == null) {
                    view = getLayoutInflater().inflate(android.R.layout.simple_list_item_2, parent, false);
                }
                TpV1Ctrl ctrl = (TpV1Ctrl) getItem(position);
                ((TextView) view.findViewById(android.R.id.text1)).setText(ctrl.getName());
                ((TextView) view.findViewById(android.R.id.text2)).setText(ctrl.getShortDescription());
                return view;
            }
        };
        // Unregistered in onDestroy, so App keeps no adapter of a destroyed activity.
        App.addRemotesAdapter(adapter);
        setListAdapter(adapter);
    }

    @Override
    protected void onDestroy() {
        App.removeRemotesAdapter(adapter);
        super.onDestroy();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        showDetail((TpV1Ctrl) adapter.getItem(position));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Shown in the action bar with its text when there is room.
        menu.add(Menu.NONE, MENU_ADD, Menu.NONE, "Add")
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_ADD) {
            TpV1Ctrl ctrl = new TpV1Ctrl();
            // default port is 22
            ctrl.setPort(22);
            // Added to App before the details open, so the detail screen's lookup by uuid finds
            // it.
            App.addRemote(ctrl);
            showDetail(ctrl);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showDetail(TpV1Ctrl ctrl) {
        Intent intent = new Intent(this, RemoteDetailActivity.class);
        // Uses the same "ctrlUuid" key that RemoteDetailFragment reads from its arguments.
        intent.putExtra("ctrlUuid", ctrl.getUuid());
        startActivity(intent);
    }
}
