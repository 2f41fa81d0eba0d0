/*
 * Edits one controller's name, host, port, user and password in a form filled from the stored
 * controller. Save checks the entries and writes them back into it, Connect saves first and then
 * connects on a worker thread behind a progress dialog, and Delete removes the controller and goes
 * back to the list. A successful connect opens RemoteActivity for the same uuid.
 */
package com.welrator.tp.v1.and;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.welrator.tp.v1.TpV1Ctrl;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Shows and edits one controller, given by the argument "ctrlUuid": Save keeps valid entries,
 * Delete removes the controller, Connect opens its remote.
 */
public class RemoteDetailFragment extends Fragment {

    private TpV1Ctrl ctrl = null;
    private EditText name, host, port, user, pass;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The controller is looked up by uuid; if none is found, the form stays empty.
        ctrl = App.getRemote(getArguments().getString("ctrlUuid"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_remote_detail, container, false);
        name = (EditText) view.findViewById(R.id.remote_name);
        host = (EditText) view.findViewById(R.id.remote_host);
        port = (EditText) view.findViewById(R.id.remote_port);
        user = (EditText) view.findViewById(R.id.remote_user);
        pass = (EditText) view.findViewById(R.id.remote_pass);
        if (ctrl != null) {
            name.setText(ctrl.getName());
            host.setText(ctrl.getHost());
            port.setText(String.valueOf(ctrl.getPort()));
            user.setText(ctrl.getUser());
            pass.setText(ctrl.getPass());
        }
        view.findViewById(R.id.remote_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        view.findViewById(R.id.remote_connect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Connect runs only after a successful save, so it uses the edited values.
                if (save()) {
                    connect();
                }
            }
        });
        view.findViewById(R.id.remote_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes the controller, saves the config, and returns to the list screen.
                App.removeRemote(ctrl);
                App.saveConfig();
                NavUtils.navigateUpTo(getActivity(), new Intent(getActivity(), RemoteListActivity.class));
            }
        });
        return view;
    }

    /**
     * Writes the entries into the controller only when they would load back (a name, a host and a
     * positive port); otherwise tells what is wrong.
     */
    private boolean save() {
        String newName = name.getText().toString().trim();
        String newHost = host.getText().toString().trim();
        String newPort = port.getText().toString().trim();
        // Gets an error message, or null when the entries are acceptable.
        String error = TpV1Ctrl.checkEntries(newName, newHost, newPort);
        if (error != null) {
            new AlertDialog.Builder(getActivity())
                    .setTitle("Information")
                    .setIcon(R.drawable.dark_alerts_and_states_warning)
                    .setMessage(error)
                    .setPositiveButton("Dismiss", null)
                    .show();
            return false;
        }
        ctrl.setName(newName);
        ctrl.setHost(newHost);
        // Relies on checkEntries having accepted the port text, so the parse succeeds.
        ctrl.setPort(Integer.parseInt(newPort));
        // User and password are stored as typed, neither trimmed nor checked.
        ctrl.setUser(user.getText().toString());
        ctrl.setPass(pass.getText().toString());
        // Writes the config only if something changed.
        App.saveConfigIfModified();
        return true;
    }

    private void connect() {
        final Activity activity = getActivity();
        final ConnectDialog dlg = new ConnectDialog(activity, "Connecting...");
        // Shared between the dialog's cancel listener on the UI thread and the worker thread.
        final AtomicBoolean cancelled = new AtomicBoolean();
        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancelled.set(true);
            }
        });
        dlg.show();
        // connect blocks, so it runs off the UI thread; the dialog follows its progress. Back
        // cancels the dialog: the controller is left disconnected and no remote opens.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // On failure the dialog's async reports the error, and nothing more happens here.
                if (ctrl.getProto().connect(dlg.getTpAsync())) {
                    if (cancelled.get()) {
                        // A cancel that comes after the connect succeeds still drops the
                        // connection here.
                        ctrl.getProto().disconnect();
                        return;
                    }
                    // connect may have set the storage folder and project hash, so the config is
                    // saved again.
                    App.saveConfigIfModified();
                    // Starting an activity has to happen on the UI thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(activity, RemoteActivity.class);
                            intent.putExtra(RemoteActivity.ARG_CTRL_UUID, ctrl.getUuid());
                            activity.startActivity(intent);
                        }
                    });
                }
            }
        }).start();
    }
}
