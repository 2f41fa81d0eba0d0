/*
 * Contract for a controller object. It covers identity and naming, host and port, user and
 * password settings, and property change listening. It also gives access to its protocol, remote
 * and user properties, and loads and stores its settings through a TpProp.
 */
package com.welrator.tp;

import java.beans.PropertyChangeListener;

public interface TpCtrl {
	
	
	
	
	
	/**
	 * Property names for change events; name, displayName and shortDescription match the names
	 * AbstractTpObject fires.
	 */
	public final static String PROP_UUID = "uuid";
	public final static String PROP_NAME = "name";
	public final static String PROP_DISPLAY_NAME = "displayName";
	public final static String PROP_SHORT_DESCRIPTION = "shortDescription";
	
	public final static String PROP_HOST = "host";
	public final static String PROP_PORT = "port";
	
	public final static String PROP_USER = "user";
	public final static String PROP_PASS = "pass";
	
	
	
	
	
	public void addPropertyChangeListener(PropertyChangeListener listener);
	public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener);
	
	public PropertyChangeListener[] getPropertyChangeListeners();
	public PropertyChangeListener[] getPropertyChangeListeners(String propertyName);
	
	public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener);
	public void removePropertyChangeListener(PropertyChangeListener listener);
	
	
	
	
	
	public TpProto getProto();
	
	public TpRemote getRemote();
	
	public TpProp getUsrProp();
	
	
	
	
	
	public String getUuid();
	public void setUuid(String uuid);
	
	public String getName();
	public void setName(String name);
	
	public String getDisplayName();
	public void setDisplayName(String displayName);
	
	public String getShortDescription();
	public void setShortDescription(String shortDescription);
	
	
	
	
	
	public String getHost();
	public void setHost(String host);
	
	public int getPort();
	public void setPort(int port);
	
	
	
	
	
	public String getUser();
	public void setUser(String user);
	
	public String getPass();
	public void setPass(String pass);
	
	
	
	
	/**
	 * load takes the TpProp to read from and returns a boolean; store takes the TpProp to write
	 * into and returns nothing.
	 */
	public boolean load(TpProp prop);
	
	public void store(TpProp prop);
	

}
