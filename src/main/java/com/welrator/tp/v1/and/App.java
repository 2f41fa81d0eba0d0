/*
 * A static, process-wide registry of remote controllers and of the app's configuration. initialize
 * sets up logging, the file service, the event manager and the renderers, then calls getConfig,
 * which reads config.xml and builds one TpV1Ctrl per entry under "remotes". addRemote and
 * removeRemote update the ordered list and the uuid map together. They also attach or detach a
 * shared property listener and refresh every registered adapter. A modified flag records changes,
 * and saveConfig writes each remote's properties back to config.xml. saveConfigIfModified writes
 * only when that flag is set.
 */
package com.welrator.tp.v1.and;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.BaseAdapter;

import com.welrator.tp.TpProp;
import com.welrator.tp.comp.FileService;
import com.welrator.tp.comp.Logger;
import com.welrator.tp.comp.and.FileServiceAndroid;
import com.welrator.tp.comp.and.LoggerFactoryAndroid;
import com.welrator.tp.v1.TpV1Ctrl;
import com.welrator.tp.v1.and.rndr.AndRendersRegistry;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class App {

    /**
     * Set before any setup step runs, so later calls from other activities' static initializers
     * return at once.
     */
    private static boolean initialized = false;

    private static AndEventManager eventManager = null;

    public static List<TpV1Ctrl> getRemotes() {
        return remotes;
    }


    private App() {
        // Exists only to defeat instantiation.
    }

    /**
     * The file service must be installed before getConfig, because getConfig locates config.xml
     * through FileService.Factory.getService().
     */
    public static void initialize() {
        if (!initialized) {
            initialized = true;
            Logger.setLoggerFactory(new LoggerFactoryAndroid());
            // Overrides getWorkDir so that it returns a "MaestroKNX" folder under the base work
            // directory. The folder is created on the first call and cached. The method is
            // synchronized, so concurrent first calls share a single File.
            FileService.Factory.setService(new FileServiceAndroid() {
                File workDir = null;

                @Override
                public synchronized File getWorkDir() {
                    if (workDir == null) {
                        workDir = new File(super.getWorkDir(), "MaestroKNX");
                        if (!workDir.exists()) {
                            workDir.mkdirs();
                        }
                    }
                    return workDir;
                }
            });

            eventManager = new AndEventManager();
            //Android Specific Renderers
            new AndRendersRegistry();
            //Load Config
            getConfig();


        }
    }

    /**
     * Set by adds, removes, remote property changes and setModified. Cleared only after saveConfig
     * has written the file without error.
     */
    private static boolean modified = false;

    /**
     * Remote order in this list is the order of adapter positions used by getRemote(int), and the
     * order in which saveConfig writes remotes.
     */
    private static final List<TpV1Ctrl> remotes = new ArrayList<TpV1Ctrl>();
    private static final Map<String, TpV1Ctrl> uuid2remote = new HashMap<String, TpV1Ctrl>();
    private static final List<BaseAdapter> remoteAdapters = new LinkedList<BaseAdapter>();

    /**
     * Shared by every added remote. Any property change marks the config modified, but only name
     * or shortDescription changes refresh the adapters.
     */
    private static final PropertyChangeListener remoteChangeLsnr = new PropertyChangeListener() {
        @Override
        public void propertyChange(final PropertyChangeEvent propertyChangeEvent) {
            modified = true;
            if ("name".equalsIgnoreCase(propertyChangeEvent.getPropertyName()) ||
                    "shortDescription".equalsIgnoreCase(propertyChangeEvent.getPropertyName())) {

                for (BaseAdapter adapter : remoteAdapters) {
                    adapter.notifyDataSetChanged();
                }

            }
        }
    };

    /**
     * A remote already in the list, by equals, is ignored, so the listener is never attached
     * twice. The listener is attached and the adapters are notified outside the lock.
     */
    public static void addRemote(TpV1Ctrl ctrl) {
        synchronized (remotes) {
            if (remotes.contains(ctrl)) {
                return;
            }
            remotes.add(ctrl);
            uuid2remote.put(ctrl.getUuid(), ctrl);
            modified = true;
        }

        ctrl.addPropertyChangeListener(remoteChangeLsnr);

        for (BaseAdapter adapter : remoteAdapters) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns null for an unknown uuid.
     */
    public static TpV1Ctrl getRemote(String uuid) {
        return uuid2remote.get(uuid);
    }

    /**
     * Throws IndexOutOfBoundsException when position is outside 0 to getRemotesCount() - 1.
     */
    public static TpV1Ctrl getRemote(int position) {
        return remotes.get(position);
    }

    public static int getRemotesCount() {
        return remotes.size();
    }

    /**
     * A null remote, or one not in the list, changes nothing. Otherwise the remote's local storage
     * directory is deleted after the lock is released. A failure there is only logged, so removal
     * still succeeds.
     */
    public static void removeRemote(TpV1Ctrl ctrl) {
        synchronized (remotes) {
            if (ctrl != null) {
                if (!remotes.remove(ctrl)) return;
                uuid2remote.remove(ctrl.getUuid());
                ctrl.removePropertyChangeListener(remoteChangeLsnr);
                modified = true;
            } else {
                return;
            }
        }

        File localStorageDir = ctrl.getLocalStorageDir();
        if (localStorageDir != null && localStorageDir.exists()) {
            try {
                FileService.Factory.getService().deleteDirectory(localStorageDir);
            } catch (Throwable th) {
                Log.e("APP", "Unable to delete local storage dir for remote: " + localStorageDir.getAbsolutePath());
            }
        }

        for (BaseAdapter adapter : remoteAdapters) {
            adapter.notifyDataSetChanged();
        }

    }

    /**
     * Adapters are kept once each and notified whenever the remote list changes or a remote is
     * renamed.
     */
    public static void addRemotesAdapter(BaseAdapter adapter) {
        if (remoteAdapters.contains(adapter)) return;
        remoteAdapters.add(adapter);
    }

    public static void removeRemotesAdapter(BaseAdapter adapter) {
        remoteAdapters.remove(adapter);
    }

    private static TpProp config = null;

    /**
     * Loads lazily on the first call. If config.xml is missing or unreadable, config stays an
     * empty TpProp and the remote list is left alone. Remotes whose load returns false are
     * skipped. Any error keeps the partly filled config and renames the file.
     */
    public static synchronized TpProp getConfig() {
        if (config == null) {
            config = new TpProp();


            try {
                FileService fs = FileService.Factory.getService();
                File configFile = new File(fs.getConfigDir(), "config.xml");
                if (configFile.canRead()) {
                    FileInputStream in = new FileInputStream(configFile);
                    try {
                        config.load(in);
                    } finally {
                        in.close();
                    }
                }

                TpProp[] remoteProps = config.getProps("remotes", null);
                if (remoteProps != null) {
                    remotes.clear();
                    for (int i = 0; i < remoteProps.length; i++) {
                        TpV1Ctrl remote = new TpV1Ctrl();
                        if (remote.load(remoteProps[i])) {
                            // addRemote sets modified. For example, loading two remotes leaves
                            // modified true, so the next saveConfigIfModified rewrites the file.
                            App.addRemote(remote);
                        }
                    }

                }

            } catch (Throwable th) {
                Log.e("App", "Unable to load config file! " + th.getMessage());
                // Kept as config.xml.bad, so the next save does not overwrite it.
                File configFile = new File(FileService.Factory.getService().getConfigDir(), "config.xml");
                configFile.renameTo(new File(configFile.getPath() + ".bad"));
            }


        }

        return config;
    }

    /**
     * Rebuilds the "remotes" entry from the current list on every save. For example, three remotes
     * give an array of three TpProps, each filled by that remote's store. Because c is the same
     * object as config, the put is included in the written file.
     */
    public static synchronized void saveConfig() {
        TpProp c = App.getConfig();

        TpProp[] remoteProps = new TpProp[remotes.size()];
        for (int i = 0; i < remotes.size(); i++) {
            remoteProps[i] = new TpProp();
            remotes.get(i).store(remoteProps[i]);
        }
        c.put("remotes", remoteProps);

        try {
            FileService fs = FileService.Factory.getService();
            File configFile = new File(fs.getConfigDir(), "config.xml");
            FileOutputStream out = new FileOutputStream(configFile);
            try {
                config.store(out);
            } finally {
                out.close();
            }
            // Reached only when the store and close succeed, so a failed write leaves the flag set
            // and a later saveConfigIfModified retries.
            modified = false;
        } catch (Throwable th) {
            Log.e("App", "Unable to store config file! " + th.getMessage());
        }
    }

    public static void saveConfigIfModified() {
        if (modified) saveConfig();
    }


    /**
     * Returns false when there is no active network, where getActiveNetworkInfo returns null, or
     * when that network is not connected.
     */
    public static boolean isOnline(Context ctx) {
        ConnectivityManager connMgr = (ConnectivityManager)
                ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }

    public static synchronized void setModified() {
        modified = true;
    }
}
