/*
 * A group that also exposes pages by id, its start page, protocol and controller.
 */
package com.welrator.tp;

public interface TpRemote extends TpGroup{
    public TpPage getPage(String id);
    public TpProto getProto();
    public TpPage getStartPage();
    public TpCtrl getCtrl();

}
