/*
 * Connects to a V1 controller in steps: SSH login, project download and unpack, project reload,
 * then a tunnel to the protocol port. After that it exchanges newline-terminated JSON objects over
 * the tunnel. Each request gets a rising transaction number, and its async waits in pending until
 * a reader thread sees the reply with that number; messages without a number are events, passed to
 * listeners on the event thread. connect, disconnect and close share session and tunnel under the
 * instance lock, while pending has its own lock. Every way a connection ends passes through close,
 * which fails all waiting requests.
 */
package com.welrator.tp.v1;

import com.welrator.json.JSON;
import com.welrator.json.JSONParser;
import com.welrator.tp.TpAsync;
import com.welrator.tp.TpProto;
import com.welrator.tp.TpProtoListener;
import com.welrator.tp.comp.FileService;
import com.welrator.tp.comp.Logger;
import com.welrator.tp.ev.TpEventManager;
import com.welrator.tp.ssh.SchSession;
import com.welrator.tp.ssh.SchSocketImpl;
import com.welrator.tp.ssh.TpAsyncScp;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Protocol of a V1 controller: SSH login, download of the touch-panel project, and JSON requests,
 * replies and events over a connection tunnelled through the SSH session.
 * <p>
 * A request is {trans, cmd, subcmd, arguments}; its reply carries the same trans and a result or an
 * error; an event carries evt instead of trans.
 */
public class TpV1Proto implements TpProto {
	protected static final Logger log = Logger.getLogger(TpV1Proto.class);

	/** The zipped touch-panel project on the controller. */
	public static final String PROJECT_ZIP = "project.zip";

	/** The protocol port, on the controller's own loopback. */
	public static final int PROTO_PORT = 7010;

	protected final TpV1Ctrl ctrl;

	/**
	 * Copy-on-write, so the loops on the event thread go through a snapshot while listeners are
	 * added or removed; addIfAbsent stops one listener from being notified twice.
	 */
	protected final CopyOnWriteArrayList<TpProtoListener> listeners = new CopyOnWriteArrayList<TpProtoListener>();

	protected SchSession session = null;
	/**
	 * Volatile because the reader thread compares it and request reads out without holding the
	 * instance lock.
	 */
	protected volatile Tunnel tunnel = null;
	protected volatile OutputStream out = null;
	protected volatile boolean connected = false;

	/**
	 * Changed only inside the pending lock; it starts at 0, so the first request is number 1.
	 */
	protected int lastTrans = 0;
	/**
	 * A value may be null for a command sent without an async; its reply is then taken out and
	 * dropped.
	 */
	protected final Map<Integer, TpAsync> pending = new HashMap<Integer, TpAsync>();

	public TpV1Proto(TpV1Ctrl ctrl) {
		this.ctrl = ctrl;
	}

	@Override
	public boolean isConnected() {
		return connected;
	}

	@Override
	public void addProtoListener(TpProtoListener l) {
		listeners.addIfAbsent(l);
	}

	@Override
	public void removeProtoListener(TpProtoListener l) {
		listeners.remove(l);
	}

	@Override
	public boolean connect() {
		return connect(null);
	}

	/**
	 * Blocks until connected or failed, and ends in exactly one success or failure of async.
	 */
	@Override
	public synchronized boolean connect(TpAsync async) {
		// An existing connection is reported as an immediate 100% success.
		if (isConnected()) {
			if (async != null) {
				async.progress(100);
				async.success(this);
			}
			return true;
		}
		// Progress is split into shares: login 0–30, download 30–70, loading 70–95, then 95 and
		// 100 set directly.
		Stage stage = new Stage(async, 0, 30);
		SchSession s = new SchSession(ctrl.getUser(), ctrl.getHost(), ctrl.getPort());
		// A failed login returns before session is set, so there is nothing for close to release.
		if (!s.connect(ctrl.getPass(), stage)) {
			return fail(async, stage.getResult());
		}
		session = s;
		File tmp = null;
		try {
			FileService fs = FileService.Factory.getService();
			File dir = ctrl.getLocalStorageDir();
			// On first connect a storage folder named after the uuid is created, with a -N suffix
			// if the name is taken, and remembered.
			if (dir == null) {
				dir = fs.createUniqueDir(fs.getStorageDir(), ctrl.getUuid());
				ctrl.setLocalStorageDir(dir);
			}

			stage = new Stage(async, 30, 40);
			stage.progress("Downloading project...");
			tmp = fs.createTempFile("project", ".zip");
			// false means either skipped as unchanged or failed; stage.skipped tells the two
			// apart.
			boolean changed = s.scpFrom(PROJECT_ZIP, tmp, stage);
			if (changed) {
				if (dir.isDirectory()) {
					// Old contents are removed first so files dropped from the project do not
					// linger; the hash is stored only after the unpack succeeds.
					fs.cleanDirectory(dir);
				}
				fs.extractZip(tmp, dir);
				ctrl.setLocalStorageHash(stage.hash);
			} else if (!stage.skipped) {
				throw new IOException("Unable to download " + PROJECT_ZIP);
			}

			// The project is reloaded when it changed or has never been loaded.
			if (changed || ctrl.getRemote() == null) {
				stage = new Stage(async, 70, 25);
				stage.progress("Loading project...");
				ctrl.reloadTpRemote(stage);
			}

			if (async != null) {
				async.progress(95);
				async.progress("Opening connection...");
			}
			Tunnel t = new Tunnel(s);
			tunnel = t;
			out = t.getOutputStream();
			startReader(t);
		} catch (Exception e) {
			log.debug("Unable to connect: " + e.getMessage());
			// Releases whatever was opened so far before the failure is reported.
			close();
			return fail(async, e.getMessage());
		} finally {
			if (tmp != null) {
				// The downloaded zip is deleted on every path, since it has already been unpacked
				// or is not needed.
				tmp.delete();
			}
		}

		// Set only after the tunnel and reader are running; fireConnect only queues the listener
		// calls.
		connected = true;
		fireConnect();
		if (async != null) {
			async.progress(100);
			async.progress("Connected!");
			async.success(this);
		}
		return true;
	}

	private boolean fail(TpAsync async, Object error) {
		if (async != null) {
			async.failure(error);
		}
		return false;
	}

	/**
	 * Safe when never connected; listeners hear of a drop once.
	 */
	@Override
	public void disconnect() {
		boolean wasConnected;
		// The flag is read and cleared under the lock, so when the reader thread and a user
		// disconnect together, listeners hear of it once.
		synchronized (this) {
			wasConnected = connected;
			connected = false;
			close();
		}
		if (wasConnected) {
			// Listeners are told outside the lock, with code 0.
			fireDisconnect(0);
		}
	}

	/**
	 * Takes the instance lock and then the pending lock; request and handle take only the pending
	 * lock, so the two locks are never taken in the opposite order.
	 */
	private synchronized void close() {
		if (tunnel != null) {
			try {
				tunnel.close();
			} catch (Exception e) {
				log.debug("Unable to close tunnel: " + e.getMessage());
			}
			tunnel = null;
			out = null;
		}
		if (session != null) {
			session.close();
			session = null;
		}
		synchronized (pending) {
			for (TpAsync a : pending.values()) {
				if (a != null) {
					// Waiting requests are failed right here on the calling thread, not through
					// the event thread.
					a.failure("Disconnected");
				}
			}
			// Cleared so a late reply finds no async to complete.
			pending.clear();
		}
	}

	private void startReader(final Tunnel t) throws IOException {
		final InputStream in = t.getInputStream();
		// Feeds the parser one character at a time; a character may finish zero or more values,
		// and values that are not JSON objects are ignored.
		Thread reader = new Thread(new Runnable() {
			public void run() {
				JSONParser parser = new JSONParser();
				try {
					Reader r = new InputStreamReader(in, "UTF-8");
					int c;
					while ((c = r.read()) >= 0) {
						parser.parseChar((char) c);
						while (parser.hasData()) {
							Object data = parser.nextData();
							if (data instanceof Map) {
								handle((Map<String, Object>) data);
							}
						}
					}
				} catch (Exception e) {
					// A parse or I/O error ends the loop the same way end of stream does.
					log.debug("Protocol connection ended: " + e.getMessage());
				}
				// A reader of an older connection leaves the current one alone.
				if (tunnel == t) {
					disconnect();
				}
			}
		}, "TpV1Proto-" + ctrl.getName());
		// Daemon, so a blocked reader does not keep the JVM alive.
		reader.setDaemon(true);
		reader.start();
	}

	/**
	 * Handles one message from the controller: a reply to a pending request or an event.
	 */
	protected void handle(final Map<String, Object> msg) {
		Object trans = msg.get("trans");
		if (trans instanceof Number) {
			final TpAsync async;
			synchronized (pending) {
				// Removed under the lock, so each reply completes its request at most once.
				async = pending.remove(((Number) trans).intValue());
			}
			if (async != null) {
				TpEventManager.invokeLater(new Runnable() {
					public void run() {
						// A present error key wins, even when the reply also has a result.
						if (msg.containsKey("error")) {
							async.failure(msg.get("error"));
						} else {
							async.success(msg.get("result"));
						}
					}
				});
			}
			// Replies never reach listeners.
			return;
		}
		// A message with neither trans nor evt becomes the event "null" and is logged as unknown.
		final String evt = String.valueOf(msg.get("evt"));
		TpEventManager.invokeLater(new Runnable() {
			public void run() {
				for (TpProtoListener l : listeners) {
					// Only V1 listeners receive events; other listeners hear only connect and
					// disconnect.
					if (l instanceof TpV1ProtoListener) {
						fireEvent((TpV1ProtoListener) l, evt, msg);
					}
				}
			}
		});
	}

	private static void fireEvent(TpV1ProtoListener l, String evt, Map<String, Object> msg) {
		Object value = msg.get("value");
		// A missing or non-numeric id becomes 0.
		int id = msg.get("id") instanceof Number ? ((Number) msg.get("id")).intValue() : 0;
		if ("uistate".equals(evt)) {
			// The state, analog, date and time events expect a numeric value and text expects a
			// string, while variable and eibsubgroup pass the value on unconverted.
			l.onEventUiState(id, ((Number) value).intValue());
		} else if ("uianalog".equals(evt)) {
			l.onEventUiAnalog(id, ((Number) value).doubleValue());
		} else if ("uitext".equals(evt)) {
			l.onEventUiText(id, (String) value);
		} else if ("uidate".equals(evt)) {
			l.onEventUiDate(id, ((Number) value).longValue());
		} else if ("uitime".equals(evt)) {
			l.onEventUiTime(id, ((Number) value).longValue());
		} else if ("variable".equals(evt)) {
			l.onEventVariable((String) msg.get("name"), (String) msg.get("scope"), value);
		} else if ("eibsubgroup".equals(evt)) {
			l.onEventEibSubGroup((String) msg.get("addr"), (String) msg.get("eis"), value);
		} else {
			log.debug("Unknown event: " + evt);
		}
	}

	private void fireConnect() {
		TpEventManager.invokeLater(new Runnable() {
			public void run() {
				for (TpProtoListener l : listeners) {
					l.onConnectProto(TpV1Proto.this);
				}
			}
		});
	}

	private void fireDisconnect(final int code) {
		TpEventManager.invokeLater(new Runnable() {
			public void run() {
				for (TpProtoListener l : listeners) {
					l.onDisconnectProto(TpV1Proto.this, code);
				}
			}
		});
	}

	/**
	 * Sends one request; args are name/value pairs. The reply completes async, if any.
	 */
	protected void request(String cmd, String subcmd, TpAsync async, Object... args) throws IOException {
		Map<String, Object> msg = new HashMap<String, Object>();
		msg.put("cmd", cmd);
		msg.put("subcmd", subcmd);
		// Takes arguments in pairs, so ("id", 5, "state", 1) gives id:5 and state:1; an odd last
		// argument is ignored.
		for (int i = 0; i + 1 < args.length; i += 2) {
			msg.put((String) args[i], args[i + 1]);
		}
		// Checking, numbering, registering and writing happen under one lock, so numbers reach the
		// wire in order.
		synchronized (pending) {
			OutputStream o = out;
			if (!connected || o == null) {
				throw new IOException("Not connected!");
			}
			int trans = ++lastTrans;
			msg.put("trans", trans);
			// Registered before the write, so a fast reply already finds its async.
			pending.put(trans, async);
			// Each message ends with a newline and is encoded as UTF-8.
			o.write((JSON.toJSON(msg) + "\n").getBytes("UTF-8"));
			o.flush();
		}
	}

	public void cmdRegGet(String name, TpAsync async) throws IOException {
		request("reg", "get", async, "name", name);
	}

	public void cmdServerTimeInfo(TpAsync async) throws IOException {
		request("server", "timeinfo", async);
	}

	public void cmdVdevGet(int id, String prop, TpAsync async) throws IOException {
		request("vdev", "get", async, "id", id, "prop", prop);
	}

	public void cmdUiEvtAdd(int id, TpAsync async) throws IOException {
		request("uievt", "add", async, "id", id);
	}

	public void cmdUiEvtDel(int id, TpAsync async) throws IOException {
		request("uievt", "del", async, "id", id);
	}

	public void cmdUiCtrlPress(int id) throws IOException {
		request("uictrl", "press", null, "id", id);
	}

	public void cmdUiCtrlRelease(int id) throws IOException {
		request("uictrl", "release", null, "id", id);
	}

	public void cmdUiCtrlHold(int id, boolean autoUpdate) throws IOException {
		uiCtrl("hold", id, autoUpdate);
	}

	public void cmdUiCtrlClick(int id, int state, boolean autoUpdate) throws IOException {
		request("uictrl", "click", null, "id", id, "state", state, "autoupdate", autoUpdate);
	}

	public void cmdUiCtrlClickOn(int id, boolean autoUpdate) throws IOException {
		uiCtrl("clickon", id, autoUpdate);
	}

	public void cmdUiCtrlClickOff(int id, boolean autoUpdate) throws IOException {
		uiCtrl("clickoff", id, autoUpdate);
	}

	public void cmdUiCtrlHoldOn(int id, boolean autoUpdate) throws IOException {
		uiCtrl("holdon", id, autoUpdate);
	}

	public void cmdUiCtrlHoldOff(int id, boolean autoUpdate) throws IOException {
		uiCtrl("holdoff", id, autoUpdate);
	}

	public void cmdUiCtrlReleaseOn(int id, boolean autoUpdate) throws IOException {
		uiCtrl("releaseon", id, autoUpdate);
	}

	public void cmdUiCtrlReleaseOff(int id, boolean autoUpdate) throws IOException {
		uiCtrl("releaseoff", id, autoUpdate);
	}

	public void cmdUiCtrlPushInc(int id, boolean autoUpdate) throws IOException {
		uiCtrl("pushinc", id, autoUpdate);
	}

	public void cmdUiCtrlPushDec(int id, boolean autoUpdate) throws IOException {
		uiCtrl("pushdec", id, autoUpdate);
	}

	public void cmdUiCtrlReleaseInc(int id, boolean autoUpdate) throws IOException {
		uiCtrl("releaseinc", id, autoUpdate);
	}

	public void cmdUiCtrlReleaseDec(int id, boolean autoUpdate) throws IOException {
		uiCtrl("releasedec", id, autoUpdate);
	}

	public void cmdUiCtrlSetState(int id, int state) throws IOException {
		request("uictrl", "setstate", null, "id", id, "state", state);
	}

	public void cmdUiCtrlAnalog(int id, double percent, boolean autoUpdate) throws IOException {
		request("uictrl", "analog", null, "id", id, "percent", percent, "autoupdate", autoUpdate);
	}

	private void uiCtrl(String subcmd, int id, boolean autoUpdate) throws IOException {
		// The common form for subcommands that take only id and autoupdate; no reply is awaited.
		request("uictrl", subcmd, null, "id", id, "autoupdate", autoUpdate);
	}

	/**
	 * One step of connect: forwards progress into its share of the caller's bar and keeps its own
	 * outcome, so that connect ends the caller's async only once. As the scp step it also decides
	 * whether the project zip is the one already stored.
	 */
	private class Stage extends TpAsyncScp {
		private final TpAsync outer;
		private final int base;
		private final int span;
		/**
		 * Filled in by skipScp; connect reads it to store the hash of a fresh download.
		 */
		long hash = 0;
		boolean skipped = false;

		Stage(TpAsync outer, int base, int span) {
			this.outer = outer;
			this.base = base;
			this.span = span;
		}

		@Override
		protected void onProgress(String message) {
			if (outer != null) {
				outer.progress(message);
			}
		}

		@Override
		protected void onProgress(int percent) {
			if (outer != null) {
				// At base 30, span 40 and 50%, this reports 30 + 50*40/100 = 50.
				outer.progress(base + percent * span / 100);
			}
		}

		/**
		 * Left empty so a step's outcome never ends the caller's async; connect reads getResult
		 * instead.
		 */
		@Override
		protected void onSuccess(Object result) {
		}

		@Override
		protected void onFailure(Object error) {
		}

		@Override
		public boolean skipScp(String remFileName, long remFileSize) {
			// For a name with hash h and size s, the hash is 31*h + s as a long, so a change of
			// name or size changes it.
			hash = remFileName.hashCode() * 31L + remFileSize;
			File dir = ctrl.getLocalStorageDir();
			// Skips only when the stored hash matches and the unpacked folder still exists.
			skipped = hash == ctrl.getLocalStorageHash() && dir != null && dir.isDirectory();
			return skipped;
		}
	}

	/**
	 * The tunnelled connection to the protocol port; used directly, since a java.net.Socket around
	 * it may lose unflushed data on close.
	 */
	private static class Tunnel extends SchSocketImpl {
		Tunnel(SchSession session) throws IOException {
			super(session);
			// Opens a stream socket through the SSH session to port PROTO_PORT on the controller's
			// loopback.
			create(true);
			connect("127.0.0.1", PROTO_PORT);
		}

		/**
		 * These overrides declare the methods in this package, which lets the enclosing TpV1Proto
		 * call them.
		 */
		@Override
		protected InputStream getInputStream() throws IOException {
			return super.getInputStream();
		}

		@Override
		protected OutputStream getOutputStream() throws IOException {
			return super.getOutputStream();
		}

		@Override
		protected void close() throws IOException {
			super.close();
		}
	}
}
