/*
 * Holds one controller's connection settings and persists them into a TpProp with store and load.
 * It owns the protocol object, created lazily, and the remote model, linked in both directions by
 * setRemote. Protocol traffic arrives at the inner ProtoListener, which maps object ids to
 * registered remote objects and updates them. On connect, the listener asks the controller for its
 * UI password, password validity interval and server time. These answers then drive the UI
 * password check and getCtrlTime.
 */
package com.welrator.tp.v1;

import com.welrator.tp.TpAsync;
import com.welrator.tp.TpCtrl;
import com.welrator.tp.TpProp;
import com.welrator.tp.TpProto;
import com.welrator.tp.TpRemote;
import com.welrator.tp.comp.Logger;
import com.welrator.tp.comp.TimeAbs;
import com.welrator.tp.ev.TpEventManager;
import com.welrator.tp.ev.TpProtoEvent;
import com.welrator.tp.xml.TpRemoteReader;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Map;
import java.util.UUID;

public class TpV1Ctrl implements TpCtrl {
	public static final String PROP_REMOTE = "remote";
	public static final String PROP_LOCAL_STORAGE_DIR = "localStorageDir";
	public static final String PROP_LOCAL_STORAGE_HASH = "localStorageHash";
	public static final String PROP_USR_PROP = "usrProp";

	protected static final Logger log = Logger.getLogger(TpV1Ctrl.class);

	protected String name = null;
	protected String displayName = null;
	protected String shortDescription = null;
	protected String host = null;
	protected int port = 0;
	protected String user = null;
	protected String pass = null;
	protected String uuid = null;
	protected File localStorageDir = null;
	protected long localStorageHash = 0;
	protected TpProp usrProp = null;

	protected TpV1Remote remote = null;
	protected TpV1Proto proto = null;
	
	
	
	/**
	 * Filled from the controller registry on connect; null or empty means no password is required.
	 */
	protected transient String uiPassword = null;
	/**
	 * In seconds. Values taken from the registry are never below 30.
	 */
	protected transient int uiPasswordValidityInterval = 30;
	/**
	 * Millis of the last correct password entry; -1 means none yet, which isUiPasswordValid treats
	 * as expired.
	 */
	protected transient long uiLastPasswordCheck = -1;
	
	/**
	 * diff = serverTime - localTime [in ms]
	 * correctedLocalTime = localime + diff
	 */
	protected transient long serverDeltaMs = 0;
	
	/**
	 * Created on the first listener registration. Until then every fire method does nothing.
	 */
	protected transient PropertyChangeSupport propChangeSupp = null;

	/**
	 * TpV1Ctrl - public Constructor
	 */
	public TpV1Ctrl() {
	}

	/**
	 * PropertyChangeListener
	 * 
	 * @param listener
	 */
	@Override
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		// Locking only the creation keeps two first listeners from building two supports.
		// PropertyChangeSupport handles its own locking for the add.
		synchronized (this) {
			if (propChangeSupp == null) {
				propChangeSupp = new PropertyChangeSupport(this);
			}
		}
		propChangeSupp.addPropertyChangeListener(listener);
	}

	@Override
	public void addPropertyChangeListener(String propertyName,
			PropertyChangeListener listener) {
		synchronized (this) {
			if (propChangeSupp == null) {
				propChangeSupp = new PropertyChangeSupport(this);
			}
		}
		propChangeSupp.addPropertyChangeListener(propertyName, listener);
	}

	@Override
	public PropertyChangeListener[] getPropertyChangeListeners() {
		// Returns null, not an empty array, while no listener was ever added.
		return propChangeSupp == null ? null : propChangeSupp
				.getPropertyChangeListeners();
	}

	@Override
	public PropertyChangeListener[] getPropertyChangeListeners(
			String propertyName) {
		return propChangeSupp == null ? null : propChangeSupp
				.getPropertyChangeListeners(propertyName);
	}

	@Override
	public void removePropertyChangeListener(String propertyName,
			PropertyChangeListener listener) {
		if (propChangeSupp != null) {
			propChangeSupp.removePropertyChangeListener(propertyName, listener);
		}
	}

	@Override
	public void removePropertyChangeListener(PropertyChangeListener listener) {
		if (propChangeSupp != null) {
			propChangeSupp.removePropertyChangeListener(listener);
		}
	}

	/**
	 * PropertyChange
	 */
	protected void firePropertyChange(String propertyName, Object oldValue,
			Object newValue) {
		if (propChangeSupp != null) {
			propChangeSupp.firePropertyChange(propertyName, oldValue, newValue);
		}
	}

	/**
	 * PropertyChangeSupport drops events whose old and new values are equal, so setters that fire
	 * unconditionally still notify only on real changes.
	 */
	protected void firePropertyChange(String propertyName, int oldValue,
			int newValue) {
		if (propChangeSupp != null) {
			propChangeSupp.firePropertyChange(propertyName, oldValue, newValue);
		}
	}

	protected void firePropertyChange(String propertyName, boolean oldValue,
			boolean newValue) {
		if (propChangeSupp != null) {
			propChangeSupp.firePropertyChange(propertyName, oldValue, newValue);
		}
	}

	/**
	 * Fires an indexed property change
	 * 
	 * @param propertyName
	 * @param index
	 * @param oldValue
	 * @param newValue
	 */
	protected void fireIndexedPropertyChange(String propertyName, int index,
			Object oldValue, Object newValue) {
		if (propChangeSupp != null) {
			propChangeSupp.fireIndexedPropertyChange(propertyName, index,
					oldValue, newValue);
		}
	}

	protected void fireIndexedPropertyChange(String propertyName, int index,
			int oldValue, int newValue) {
		if (propChangeSupp != null) {
			propChangeSupp.fireIndexedPropertyChange(propertyName, index,
					oldValue, newValue);
		}
	}

	protected void fireIndexedPropertyChange(String propertyName, int index,
			boolean oldValue, boolean newValue) {
		if (propChangeSupp != null) {
			propChangeSupp.fireIndexedPropertyChange(propertyName, index,
					oldValue, newValue);
		}
	}

	/**
	 * getter setter
	 */
	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		String old = getName();
		this.name = name;
		firePropertyChange("name", old, name);
	}

	@Override
	public String getDisplayName() {
		return displayName;
	}

	@Override
	public void setDisplayName(String displayName) {
		String old = getDisplayName();
		this.displayName = displayName;
		firePropertyChange("displayName", old, displayName);
	}

	@Override
	public String getShortDescription() {
		return shortDescription;
	}

	@Override
	public void setShortDescription(String text) {
		String old = getShortDescription();
		shortDescription = text;
		firePropertyChange("shortDescription", old, text);
	}

	/**
	 * The first read of a controller without an id creates a random one and fires a "uuid" change.
	 * Because store reads it this way, every stored controller carries an id.
	 */
	@Override
	public String getUuid() {
		synchronized (this) {
			if (uuid == null) {
				setUuid(UUID.randomUUID().toString());
			}
		}
		return uuid;
	}

	@Override
	public void setUuid(String uuid) {
		String old = this.uuid;
		this.uuid = uuid;
		firePropertyChange("uuid", old, uuid);
	}

	@Override
	public String getHost() {
		return host;
	}

	@Override
	public void setHost(String host) {
		String old = getHost();
		this.host = host;
		firePropertyChange("host", old, host);
	}

	@Override
	public int getPort() {
		return port;
	}

	@Override
	public void setPort(int port) {
		int old = getPort();
		this.port = port;
		firePropertyChange("port", old, port);
	}

	@Override
	public String getUser() {
		return user;
	}

	@Override
	public void setUser(String user) {
		String old = getUser();
		this.user = user;
		firePropertyChange("user", old, user);
	}

	@Override
	public String getPass() {
		return pass;
	}

	@Override
	public void setPass(String pass) {
		String old = getPass();
		this.pass = pass;
		firePropertyChange("pass", old, pass);
	}

	public File getLocalStorageDir() {
		return localStorageDir;
	}

	public void setLocalStorageDir(File dir) {
		File old = getLocalStorageDir();
		localStorageDir = dir;
		firePropertyChange(PROP_LOCAL_STORAGE_DIR, old, dir);
	}

	public long getLocalStorageHash() {
		return localStorageHash;
	}

	public void setLocalStorageHash(long hash) {
		long old = getLocalStorageHash();
		localStorageHash = hash;
		firePropertyChange(PROP_LOCAL_STORAGE_HASH, old, hash);
	}

	/**
	 * store/load
	 */
	@Override
	public void store(TpProp prop) {
		prop.put("name", getName());
		prop.put("displayName", getDisplayName());
		prop.put("shortDescription", getShortDescription());
		prop.put("host", getHost());
		prop.put("port", getPort());
		prop.put("user", getUser());
		prop.put("pass", getPass());
		prop.put("uuid", getUuid());

		File dir = getLocalStorageDir();
		if (dir != null) {
			prop.put(PROP_LOCAL_STORAGE_DIR, dir.getAbsolutePath());
		} else {
			// The cast picks the String overload of put, so the key is written with a null value.
			prop.put(PROP_LOCAL_STORAGE_DIR, (String) null);
		}

		prop.put(PROP_LOCAL_STORAGE_HASH, getLocalStorageHash());

		// Stored as is, so it is null unless getUsrProp or load supplied one.
		prop.put(PROP_USR_PROP, usrProp);
	}

	@Override
	public boolean load(TpProp prop) {
		// Returns false when name or host is missing or port is not positive, yet still loads
		// every other field. A prop with name and host but port 0 sets both and returns false.
		// Absent optional strings leave the current values untouched.
		boolean res = true;

		String value = prop.getString("name", null);
		if (value == null) {
			res = false;
		} else {
			setName(value);
		}
		value = prop.getString("displayName", null);
		if (value != null) {
			setDisplayName(value);
		}
		value = prop.getString("shortDescription", null);
		if (value != null) {
			setShortDescription(value);
		}
		value = prop.getString("host", null);
		if (value == null) {
			res = false;
		} else {
			setHost(value);
		}
		int port = prop.getInt("port", -1);
		if (port <= 0) {
			res = false;
		} else {
			setPort(port);
		}
		value = prop.getString("user", null);
		if (value != null) {
			setUser(value);
		}
		value = prop.getString("pass", null);
		if (value != null) {
			setPass(value);
		}
		value = prop.getString("uuid", null);
		if (value != null) {
			setUuid(value);
		}

		value = prop.getString(PROP_LOCAL_STORAGE_DIR, null);
		if (value != null) {
			setLocalStorageDir(new File(value));
		}

		// Unlike the strings above, a missing hash resets to 0 and a missing usrProp replaces the
		// current one with null.
		setLocalStorageHash(prop.getLong(PROP_LOCAL_STORAGE_HASH, 0L));

		usrProp = prop.getProp(PROP_USR_PROP, null);

		return res;
	}

	/**
	 * Checks entries typed for a controller against the rules of load.
	 *
	 * @return what keeps them from loading back (an empty name or host, or a port that is not a
	 *         positive number), or null when they are fine
	 */
	public static String checkEntries(String name, String host, String port) {
		// A non-numeric port becomes -1 and so fails the positive check. Only the first problem is
		// reported: ("a", "", "x") returns the host message, not the port one.
		int p;
		try {
			p = Integer.parseInt(port);
		} catch (NumberFormatException nfe) {
			p = -1;
		}
		String error = null;
		if (name.isEmpty()) {
			error = "Name must not be empty!";
		} else if (host.isEmpty()) {
			error = "Host must not be empty!";
		} else if (p <= 0) {
			error = "Port must be a positive number!";
		}
		return error;
	}

	@Override
	public TpProp getUsrProp() {
		// Checked twice so the common path skips the lock while two racing first callers still
		// share one TpProp.
		if (usrProp == null) {
			synchronized (this) {
				if (usrProp == null) {
					usrProp = new TpProp();
				}
			}
		}
		return usrProp;
	}

	/**
	 * getTpProto
	 * 
	 * @return
	 */
	@Override
	public synchronized TpProto getProto() {
		// Synchronized so only one protocol exists and the listener is registered on it once.
		if (proto == null) {
			proto = new TpV1Proto(this);
			proto.addProtoListener(new ProtoListener());
		}
		return proto;
	}

	/**
	 * getTpRemote
	 * 
	 * @return
	 */
	@Override
	public TpRemote getRemote() {
		return remote;
	}

	public void setRemote(TpV1Remote remote) {
		// Compared by identity; passing the current remote again does nothing. Otherwise the old
		// remote is unlinked before the new one is linked back to this controller.
		if (this.remote != remote) {
			TpV1Remote old = (TpV1Remote) getRemote();
			if (old != null) {
				old.setCtrl(null);
			}
			this.remote = remote;
			remote.setCtrl(this);
			firePropertyChange(PROP_REMOTE, old, remote);
		}
	}

	/**
	 * Reloads the remote from the local storage dir
	 * 
	 * @throws IOException
	 */
	public void reloadTpRemote() throws IOException {
		reloadTpRemote(null);
	}

	/**
	 * Fails before reading when the storage directory is unset or is not a directory. The async
	 * handle is passed to the reader unchanged, and is null when called through the no-argument
	 * form.
	 */
	public void reloadTpRemote(TpAsync async) throws IOException {
		File remoteDir = getLocalStorageDir();
		if (remoteDir == null || !remoteDir.isDirectory()) {
			throw new IOException("Local Storage Dir '"
					+ (remoteDir == null ? null : remoteDir.getAbsolutePath())
					+ "' not exists! Unable to load Controller!");
		}

		TpRemoteReader reader = new TpRemoteReader();
		TpRemote r = reader.read(remoteDir, async);

		// A remote of any other kind is rejected, and the current remote stays in place.
		if (!(r instanceof TpV1Remote)) {
			throw new IOException("Local Storage Dir '"
					+ remoteDir.getAbsolutePath()
					+ "' not contain V1 Maestro Controller!");
		}

		setRemote((TpV1Remote) r);
	}
	
	public boolean isUiPasswordValid() {
		boolean valid = false;
		
		if (uiPassword == null || uiPassword.isEmpty()) {
			valid = true;	
		} else {
			// The elapsed time is cut to whole seconds. With a 30 s interval, 30.9 s counts as 30
			// and is still valid, while 31 s is not.
			if (uiLastPasswordCheck > 0) {
				long diff = (System.currentTimeMillis() - uiLastPasswordCheck) / 1000L;
				if (diff <= uiPasswordValidityInterval) {
					valid = true;
				}
			}			
		}
		
		return valid;
	}

	/**
	 * Returns only whether the password is already valid. When it is not, it opens the password
	 * dialog on the remote and returns false. A correct entry stamps uiLastPasswordCheck from the
	 * dialog callback, so a later call returns true. Without a remote, no dialog is shown.
	 */
	public boolean checkUiPassword() {
		boolean valid = false;
		
		if (isUiPasswordValid()) {
			valid = true;
		} else {
			TpRemote r = getRemote();
			if (r != null) {
				TpV1DialogEvent evt = new TpV1DialogEvent(TpV1DialogEvent.ID.PasswordDialog, new TpAsync() {
					
					@Override
					protected void onSuccess(Object result) {
						if (result instanceof String) {
							if(((String) result).equals(uiPassword)) {
								uiLastPasswordCheck = System.currentTimeMillis();
							}							
						}
					}
					
					@Override
					protected void onFailure(Object error) {
					}
				}, r);
				
				TpEventManager.dispatchEvent(evt, r);
			}
			
		}
		
		return valid;
	}
	
	/**
	 * Local time plus the server offset, cut to whole seconds: +2500 ms adds 2 s and -1500 ms
	 * subtracts 1 s.
	 */
	public TimeAbs getCtrlTime() {
		TimeAbs.Calc calc = new TimeAbs.Calc(Calendar.getInstance());
		calc.addSeconds((int) (serverDeltaMs/1000L));
		return new TimeAbs(calc);
	}
	
	/**
	 * ProtoListener
	 */
	private class ProtoListener implements TpV1ProtoListener {

		@Override
		public void onEventUiState(int objId, int state) {
			TpV1Remote r = (TpV1Remote) getRemote();
			if (r != null) {
				TpV1Object o = r.getRegisteredObject(objId);
				if (o != null) {
					o.setCurrentStateSafe(state);
				}
			}
		}

		@Override
		public void onEventUiAnalog(int objId, double analog) {
			TpV1Remote r = (TpV1Remote) getRemote();
			if (r != null) {
				TpV1Object o = r.getRegisteredObject(objId);
				if (o != null) {
					o.setAnalogValueAsPercent(analog);
				}
			}
		}

		@Override
		public void onEventUiText(int objId, String text) {
			TpV1Remote r = (TpV1Remote) getRemote();
			if (r != null) {
				TpV1Object o = r.getRegisteredObject(objId);
				if (o != null) {
					o.setDynamicText(text);
				}
			}
		}

		@Override
		public void onEventUiDate(int objId, long dateAbs) {
			TpV1Remote r = (TpV1Remote) getRemote();
			if (r != null) {
				TpV1Object o = r.getRegisteredObject(objId);
				// Date and time events both go through setDate, and only objects that are
				// TpV1DateTime take them.
				if (o instanceof TpV1DateTime) {
					((TpV1DateTime)o).setDate(new TimeAbs(dateAbs));
				}
			}
		}
		
		@Override
		public void onEventUiTime(int objId, long timeAbs) {
			TpV1Remote r = (TpV1Remote) getRemote();
			if (r != null) {
				TpV1Object o = r.getRegisteredObject(objId);
				if (o instanceof TpV1DateTime) {
					((TpV1DateTime)o).setDate(new TimeAbs(timeAbs));
				}
			}
		}

		@Override
		public void onEventVariable(String ns, String name, Object data) {
			log.debug("onEventVariable not implemented!");
		}

		@Override
		public void onEventEibSubGroup(String addr, String name, Object data) {
			log.debug("onEventEibSubGroup not implemented!");
		}

		/**
		 * Connected is dispatched first. The three requests below only queue; their results arrive
		 * later in the callbacks.
		 */
		@Override
		public void onConnectProto(TpProto proto) {
			TpRemote r = getRemote();
			
			if (r != null) {
				TpProtoEvent evt = new TpProtoEvent(
						TpProtoEvent.ID.Connected, proto);
				
				TpEventManager.dispatchEvent(evt, r);
			
				TpV1Proto p = (TpV1Proto)proto;
				try {
					p.cmdRegGet("password", new TpAsync() {
						@Override
						protected void onSuccess(Object result) {
							// A missing registry value falls back to a fixed built-in password.
							if (result == null) {
								uiPassword = "1111";
							} else {
								uiPassword = String.valueOf(result);
							}
						}
						
						@Override
						protected void onFailure(Object error) {
							
						}
					});
					
					p.cmdRegGet("password_validity_interval", new TpAsync() {
						@Override
						protected void onSuccess(Object result) {
							if (result == null) {
								uiPasswordValidityInterval = 30;
							} else {
								if (result instanceof Number) {
									// registry value is in ms, interval is kept in seconds
									uiPasswordValidityInterval = (int)(((Number)result).longValue()/1000L);
									// Values under 30 s are raised to 30: 10000 ms gives 10 and
									// becomes 30, while 120000 ms stays 120. Non-numeric results
									// leave the interval unchanged.
									if (uiPasswordValidityInterval < 30) {
										uiPasswordValidityInterval = 30;
									}
								}							
							}
						}
						
						@Override
						protected void onFailure(Object error) {
							
						}
					});
					
					p.cmdServerTimeInfo(new TpAsync() {
						
						@Override
						protected void onSuccess(Object result) { 
							Map<String, Object> info = (Map<String, Object>)result; 
							Number curtime = (Number) info.get("curtime");
							
							TimeAbs curtimeAbs = new TimeAbs(curtime.longValue());
							TimeAbs nowAbs = new TimeAbs(Calendar.getInstance());
							
							// Positive when the server clock is ahead. A server 1000 ms ahead
							// stores 1000, which getCtrlTime then adds to local time.
							serverDeltaMs = curtimeAbs.getUnixMillis() - nowAbs.getUnixMillis();
						}
						
						@Override
						protected void onFailure(Object error) {
						}
					});
				} catch (IOException e) {
					// All three requests share one try, so an IOException skips those not yet
					// sent.
					log.error("Unable to ask the controller for its password and time: " + e.getMessage());
				}	
			}
			
		}

		@Override
		public void onDisconnectProto(TpProto proto, int error) {
			// The disconnect error code is not carried in the dispatched event.
			TpRemote r = getRemote();
			
			if (r != null) {
				TpProtoEvent evt = new TpProtoEvent(
						TpProtoEvent.ID.Disconnected, proto);
				
				TpEventManager.dispatchEvent(evt, r);
			}
		}

	}

}
