/*
 * Models one page of a remote as a group of child objects and keeps those children subscribed to
 * UI events on the protocol only while the page is shown. A TpUi listener tracks Shown and Hidden
 * through the pageIsShown flag and calls onPageShown or onPageHidden, which by default queue a
 * subscribe or unsubscribe pass. A TpProto listener queues a fresh subscribe pass on each
 * Connected event while the page is shown. Each pass runs later on the event manager, finds the
 * enclosing TpV1Remote and its TpV1Proto, and sends one command per child keyed by its peerId.
 */
package com.welrator.tp.v1;

import com.welrator.tp.AbstractTpGroup;
import com.welrator.tp.TpObject;
import com.welrator.tp.TpPage;
import com.welrator.tp.TpRemote;
import com.welrator.tp.comp.Color;
import com.welrator.tp.comp.Logger;
import com.welrator.tp.ev.TpEvent;
import com.welrator.tp.ev.TpEventListener;
import com.welrator.tp.ev.TpEventManager;
import com.welrator.tp.ev.TpProtoEvent;
import com.welrator.tp.ev.TpUiEvent;

import java.io.IOException;
import java.util.Enumeration;

/**
 * Represents a physical page (file) of the Remote.
 * <p>
 */
public class TpV1Page extends AbstractTpGroup implements TpPage {
    public static final String PROP_BGCOLOR = "bgColor";
    public static final String PROP_BGIMAGE = "bgImage";
    public static final String PROP_RELFILENAME = "relFileName";

    /**
     * Shared across the package; TpV1PressReleaseButton also logs its protocol errors through it.
     */
    protected final static Logger log = Logger.getLogger(TpV1Page.class);

    // members persistent
    protected Color bgColor = null;

    protected Image bgImage = null;

    /**
     * Page file path; TpV1PageFlip compares it case-insensitively, after turning backslashes into
     * slashes, to decide whether it points to its own page.
     */
    protected String relFileName = null;

    // members transient
    private transient boolean pageIsShown = false;

    public TpV1Page() {
        super();

        initialize();
    }

    /**
     * Initialize
     */
    private void initialize() {
        // Shown and Hidden are filtered through pageIsShown, so a repeated Shown does not queue a
        // second subscribe pass, and a Hidden without a prior Shown sends no unsubscribe.
        addEventListener(new TpEventListener() {
            @Override
            public void onEvent(TpEvent event) {
                TpUiEvent evt = (TpUiEvent) event;

                switch (evt.getId()) {
                    case Shown:

                        if (!pageIsShown) {
                            pageIsShown = true;
                            onPageShown();
                        }

                        break;

                    case Hidden:

                        if (pageIsShown) {
                            pageIsShown = false;
                            onPageHidden();
                        }

                        break;
                }
            }
        }, TpEvent.Type.TpUi);

        // On each Connected event a shown page queues a new subscribe pass, since passes that ran
        // while disconnected sent nothing; a hidden page waits for its next Shown instead.
        addEventListener(new TpEventListener() {
            @Override
            public void onEvent(TpEvent event) {
                TpProtoEvent evt = (TpProtoEvent) event;

                switch (evt.getId()) {
                    case Connected:
                        if (pageIsShown) {
                            subscribeForUiEvents();
                        }

                        break;
                }
            }
        }, TpEvent.Type.TpProto);
    }

    /**
     * Walks up the parent chain and returns the first TpRemote ancestor, or null when the page is
     * not attached under one; the subscribe passes cast this result to TpV1Remote.
     */
    @Override
    public TpRemote getRemote() {
        TpObject cur = getParent();

        // search for remote in parents
        while (cur != null) {
            if (cur instanceof TpRemote) {
                return (TpRemote) cur;
            }

            cur = cur.getParent();
        }

        return null;
    }

    public Color getBgColor() {
        return bgColor;
    }

    /**
     * Unlike TpV1Object.setBgColor there is no equality check, so the change event and invalidate
     * happen on every call, even with the same colour.
     */
    public void setBgColor(Color bgColor) {
        Color oldBgColor = this.bgColor;
        this.bgColor = bgColor;
        firePropertyChange(PROP_BGCOLOR, oldBgColor, bgColor);
        invalidate();
    }

    public Image getBgImage() {
        return bgImage;
    }

    public void setBgImage(Image bgImage) {
        Image oldBgImage = this.bgImage;
        this.bgImage = bgImage;
        firePropertyChange(PROP_BGIMAGE, oldBgImage, bgImage);
        invalidate();
    }

    /**
     * Returns the file the page belongs to.
     * <p>
     * @return The file the page belongs to.
     */
    public String getRelFileName() {
        return relFileName;
    }

    /**
     * Unlike the background setters this does not call invalidate.
     */
    public void setRelFileName(String relFileName) {
        String oldRelFileName = this.relFileName;
        this.relFileName = relFileName;
        firePropertyChange(PROP_RELFILENAME, oldRelFileName, relFileName);
    }

    /**
     * Causes all ui object in page to sent ui events.
     */
    private void subscribeForUiEvents() {
        // Deferred through invokeLater, so the remote, protocol and connection state are read when
        // the pass runs, not when the page was shown.
        TpEventManager.invokeLater(new Runnable() {
            @Override
            public void run() {
                TpV1Remote r = (TpV1Remote) getRemote();

                if (r != null) {
                    TpV1Proto p = (TpV1Proto) r.getProto();

                    if ((p != null) && p.isConnected()) {
                        try {
                            // Every child is treated as a TpV1Object; commands go out in child
                            // order, and an IOException ends the loop, so later children receive
                            // no cmdUiEvtAdd.
                            Enumeration<TpV1Object> iter = (Enumeration<TpV1Object>) (Enumeration) children();

                            while (iter.hasMoreElements()) {
                                TpV1Object o = iter.nextElement();

                                p.cmdUiEvtAdd(o.getPeerId(), null);
                            }
                        } catch (IOException ioe) {
                            log.debug("Protocol Error: " + ioe);
                        }
                    }
                }
            }
        });
    }

    /**
     * Causes all ui object in page to sent no more ui events.
     */
    private void unsubscribeFromUiEvents() {
        // Mirrors subscribeForUiEvents with cmdUiEvtDel; if the protocol is not connected when the
        // pass runs, nothing is sent.
        TpEventManager.invokeLater(new Runnable() {
            @Override
            public void run() {
                TpV1Remote r = (TpV1Remote) getRemote();

                if (r != null) {
                    TpV1Proto p = (TpV1Proto) r.getProto();

                    if ((p != null) && p.isConnected()) {
                        try {
                            Enumeration<TpV1Object> iter = (Enumeration<TpV1Object>) (Enumeration) children();

                            while (iter.hasMoreElements()) {
                                TpV1Object o = iter.nextElement();

                                p.cmdUiEvtDel(o.getPeerId(), null);
                            }
                        } catch (IOException ioe) {
                            log.debug("Protocol Error: " + ioe);
                        }
                    }
                }
            }
        });
    }

    /**
     * This method is called if page is shown. Override to achieve subclass-specific behavior.
     */
    protected void onPageShown() {
        // Overrides that skip this call leave the children without a subscribe pass.
        subscribeForUiEvents();
    }

    /**
     * This method is called if page is hidden. Override to achieve subclass-specific behavior.
     */
    protected void onPageHidden() {
        unsubscribeFromUiEvents();
    }
}
