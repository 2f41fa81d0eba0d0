/*
 * A full-screen activity that shows one remote's pages and keeps its connection open while the
 * screen is in the foreground. onCreate looks up the controller by uuid and optionally selects a
 * start page. It also registers for disconnect callbacks and for network changes. onResume marks
 * the activity active and calls reconnect, which also cancels any pending delayed disconnect.
 * onStop schedules a disconnect two minutes later, and onDestroy cancels it and disconnects at
 * once. reconnect runs at most one background retry loop at a time, shown in a ConnectDialog,
 * guarded by the reconnecting flag under the activity's monitor.
 */
package com.welrator.tp.v1.and;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.welrator.tp.TpObject;
import com.welrator.tp.TpPage;
import com.welrator.tp.TpProto;
import com.welrator.tp.TpProtoListener;
import com.welrator.tp.comp.Logger;
import com.welrator.tp.ev.TpEvent;
import com.welrator.tp.ev.TpEventManager;
import com.welrator.tp.ev.TpUiEvent;
import com.welrator.tp.v1.TpV1Ctrl;

import java.util.Enumeration;

public class RemoteActivity extends Activity implements TpProtoListener {

    private TpV1Ctrl ctrl = null;

    private RemoteView remoteView = null;

    private NetworkReceiver networkReceiver = null;

    /**
     * True between onResume and onPause. The retry loop, onDisconnectProto and NetworkReceiver act
     * only while it is set.
     */
    private boolean isActive = false;

    private static final Logger log = Logger.getLogger(RemoteActivity.class);

    static {
        // Runs App setup before any instance exists, so onCreate can look up remotes loaded from
        // the config.
        App.initialize();
    }

    public static final String ARG_CTRL_UUID = "ctrlUuid";
    public static final String ARG_CTRL_StartPage = "ctrlStartPage";

    /**
     * The pending task from disconnect(delay), guarded by this. It is cancelled by reconnect and
     * onDestroy, and cleared by the task itself when it runs.
     */
    private TpEventManager.QueuedEvent delayedDisconnect = null;

    /**
     * Volatile because the background retry loop checks it on every pass. Clearing it in onDestroy
     * ends the loop.
     */
    private volatile boolean reconnecting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_remote);

        remoteView = (RemoteView) findViewById(R.id.remote_view);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ActionBar bar = getActionBar();
            if (bar != null) {
                bar.hide();
            }
        }

        String startPage = null;
        // A uuid in the saved state takes precedence, and in that case the intent's start page is
        // not applied again.
        if (savedInstanceState != null && savedInstanceState.containsKey(ARG_CTRL_UUID)) {
            ctrl = App.getRemote(savedInstanceState.getString(ARG_CTRL_UUID));
        } else {
            ctrl = App.getRemote(getIntent().getStringExtra(ARG_CTRL_UUID));
            startPage = getIntent().getStringExtra(ARG_CTRL_StartPage);
        }

        // With no controller the view gets no remote, and reconnect and disconnect return without
        // doing anything.
        if (ctrl != null) {
            remoteView.setTpRemote(ctrl.getRemote());
            if (startPage != null) {
                // Scans the direct children for a TpPage named startPage. If several match, the
                // last one wins. If none match, the view keeps its own page.
                Enumeration<TpObject> iter = ctrl.getRemote().children();
                while (iter.hasMoreElements()) {
                    TpObject child = iter.nextElement();
                    if (child instanceof TpPage) {
                        if (startPage.equals(child.getName())) {
                            remoteView.setTpPage((TpPage) child);
                        }
                    }
                }
            }

            TpProto proto = ctrl.getProto();
            if (proto != null) {
                // This registration lets onDisconnectProto restart the connection while the
                // activity is active.
                proto.addProtoListener(this);
            }

        }

        // Registers BroadcastReceiver to track network connection changes.
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        networkReceiver = new NetworkReceiver();
        this.registerReceiver(networkReceiver, filter);
    }

    @Override
    protected void onStart() {
        log.debug("onStart()");
        super.onStart();
    }

    @Override
    protected void onResume() {
        log.debug("onResume()");
        super.onResume();
        isActive = true;
        // Cancels a delayed disconnect from onStop, so returning within two minutes keeps the
        // existing connection.
        reconnect();

        TpPage page = remoteView.getTpPage();
        if (page != null) {
            TpEvent evt = new TpUiEvent(TpUiEvent.ID.Shown, page);
            TpEventManager.dispatchEvent(evt, page);
        }

    }

    @Override
    protected void onPause() {
        log.debug("onPause()");
        super.onPause();
        isActive = false;

        TpPage page = remoteView.getTpPage();
        if (page != null) {
            TpEvent evt = new TpUiEvent(TpUiEvent.ID.Hidden, page);
            TpEventManager.dispatchEvent(evt, page);
        }

    }

    @Override
    protected void onStop() {
        log.debug("onStop()");
        super.onStop();
        // 2 * 60 * 1000 = 120000 ms, that is, two minutes before the connection is dropped.
        disconnect(2 * 60 * 1000);
    }

    @Override
    protected void onDestroy() {
        log.debug("onDestroy()");
        super.onDestroy();
        if (networkReceiver != null) {
            unregisterReceiver(networkReceiver);
        }

        synchronized (this) {
            // Clearing reconnecting makes a running retry loop exit at its next check of the while
            // condition.
            if (delayedDisconnect != null) delayedDisconnect.cancel();
            delayedDisconnect = null;
            reconnecting = false;
        }
        TpProto proto = ctrl == null ? null : ctrl.getProto();
        if (proto != null) {
            proto.removeProtoListener(this);
            if (proto.isConnected()) {
                proto.disconnect();
            }
        }


    }


    /**
     * Does nothing when there is no proto or it is not connected. A delay of zero or less
     * disconnects at once, and otherwise the disconnect is scheduled through
     * TpEventManager.invokeLater. The scheduled task clears delayedDisconnect under the lock
     * first, then reads ctrl.getProto() again when it runs.
     */
    private void disconnect(final long delay) {

        final TpProto proto = ctrl == null ? null : ctrl.getProto();
        if (proto == null || !proto.isConnected()) return;

        if (delay <= 0) {
            proto.disconnect();
        } else {
            synchronized (this) {
                delayedDisconnect = TpEventManager.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (RemoteActivity.this) {
                            delayedDisconnect = null;
                        }
                        log.debug("Delayed Disconnect activated!");
                        TpProto currentProto = ctrl.getProto();
                        if (currentProto != null) currentProto.disconnect();
                    }
                }, delay);
            }
        }

    }

    private void reconnect() {
        // An unknown remote, or one without a connection object, has nothing to reconnect.
        if (ctrl == null || ctrl.getProto() == null) return;
        synchronized (this) {
            if (delayedDisconnect != null) delayedDisconnect.cancel();
            delayedDisconnect = null;

            // Only one reconnect proceeds at a time. A second call made while the flag is set
            // returns without opening another dialog.
            if (reconnecting) {
                log.debug("Reconnecting Task is Already Running. Skip new Reconnect!");
                return;
            } else {
                reconnecting = true;
            }
        }

        final TpProto proto = ctrl.getProto();
        // The flag is cleared on this early return so a later reconnect is not skipped.
        if (proto.isConnected()) {
            synchronized (this) {
                reconnecting = false;
            }
            log.debug("Reconnect not needed! Already Connected!");
            return;
        }

        // The dialog is created on the UI thread. The waiting and connect calls run on a separate
        // thread so they never block it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final ConnectDialog dlg = new ConnectDialog(RemoteActivity.this, "Reconnecting...");
                dlg.show();

                new Thread(new Runnable() {
                    // Seconds left before the next connect attempt. Zero means try now.
                    int reconnectAfter = 0;

                    @Override
                    public void run() {
                        log.debug("ReConnect to " + ctrl.getName());


                        // The loop ends when the activity pauses, when onDestroy clears
                        // reconnecting, when the dialog is cancelled or when connect succeeds.
                        while (reconnecting && isActive) {
                            // While offline, the loop retries the network check every second
                            // without counting down the retry delay.
                            if (!App.isOnline(RemoteActivity.this)) {
                                dlg.getTpAsync().progress("No Network Connectivity...");
                                synchronized (this) {
                                    try {
                                        // A one-second wait on this Runnable's own monitor. An
                                        // interrupt resets the countdown, so the next pass tries
                                        // at once.
                                        this.wait(1000);
                                    } catch (InterruptedException e) {
                                        reconnectAfter = 0;
                                    }
                                }
                                continue;

                            }

                            // The user cancelled the dialog: leave the remote.
                            if (!dlg.isShowing()) {
                                dlg.dismiss();
                                // A cancelled dialog leaves the remote screen rather than showing
                                // it disconnected.
                                finish();
                                break;
                            }


                            // For example, after a failed attempt sets 10, the dialog shows
                            // "Reconnect after 10 sec." down to "1 sec." over ten one-second
                            // waits, then the next pass calls connect.
                            if (reconnectAfter > 0) {
                                dlg.getTpAsync().progress("Reconnect after " + reconnectAfter + " sec.");
                                reconnectAfter--;
                                synchronized (this) {
                                    try {
                                        this.wait(1000);
                                    } catch (InterruptedException e) {
                                        reconnectAfter = 0;
                                    }
                                }
                                continue;
                            }


                            // The dialog's TpAsync is passed so that connect progress and failure
                            // text appear in the dialog.
                            boolean connected = ctrl.getProto().connect(dlg.getTpAsync());
                            if (connected) {
                                break;
                            } else if (!connected) {
                                reconnectAfter = 10;
                            }


                        }
                        // Runs whether or not the loop connected, then closes the dialog and
                        // clears the flag so that a later reconnect can start.
                        App.saveConfigIfModified();
                        dlg.dismiss();
                        synchronized (RemoteActivity.this) {
                            reconnecting = false;
                        }
                    }
                }).start();
            }
        });


    }

    @Override
    public void onConnectProto(TpProto proto) {
        log.debug("onConnectProto()");
    }

    @Override
    public void onDisconnectProto(TpProto proto, int error) {
        log.debug("onDisonnectProto()");
        if (isActive) {
            reconnect();
        }
    }

    /**
     * Receiver that keeps track of the network connectivity; while the activity is active it
     * reconnects when connectivity is restored and disconnects when it is lost.
     */
    private class NetworkReceiver extends BroadcastReceiver {
        public NetworkReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager conn = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = conn.getActiveNetworkInfo();

            // Broadcasts that arrive while the activity is paused are ignored.
            if (isActive) {
                // Regained connectivity starts reconnect only when the proto is not already
                // connected. Lost connectivity disconnects at once.
                if (networkInfo != null && networkInfo.isConnected()) {
                    log.debug("NetworkReceiver:has connectivity!");
                    TpProto proto = ctrl == null ? null : ctrl.getProto();
                    if (proto != null && !proto.isConnected()) {
                        reconnect();
                    }
                } else {
                    log.debug("NetworkReceiver:no connectivity!");
                    TpProto proto = ctrl == null ? null : ctrl.getProto();
                    if (proto != null) {
                        proto.disconnect();
                    }
                }
            }
        }
    }


}
