package com.welrator.tp.v1;

import com.welrator.tp.TpProtoListener;

/**
 * Protocol listener interface.
 * <p>
 *
 */
public interface TpV1ProtoListener extends TpProtoListener {
    /**
     * This method will be called on EIB subgroup events.
     * <p>
     * @param address KNX address
     * @param eis eis identifier
     * @param datapoint datapoint
     */
    public void onEventEibSubGroup(String address, String eis, Object datapoint);

    /**
     * This method will be called on UI analog events.
     * <p>
     * @param id object id
     * @param percent value
     */
    public void onEventUiAnalog(int id, double percent);

    /**
     * This method will be called on UI date events.
     * <p>
     * @param id object id
     * @param gmt gmt time
     */
    public void onEventUiDate(int id, long gmt);

    /**
     * This method will be called on UI state events.
     * <p>
     * @param id object id
     * @param state new objects state
     */
    public void onEventUiState(int id, int state);

    /**
     * This method will be called on UI text events.
     * <p>
     * @param id object id
     * @param text
     */
    public void onEventUiText(int id, String text);

    /**
     * This method will be called on UI time events.
     * @param id object id
     * @param gmt gmt time
     */
    public void onEventUiTime(int id, long gmt);

    /**
     * This method will be called on variable events.
     */
    public void onEventVariable(String var, String scope, Object value);
}
