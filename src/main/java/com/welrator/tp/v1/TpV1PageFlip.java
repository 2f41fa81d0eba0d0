package com.welrator.tp.v1;

import com.welrator.tp.TpGroup;
import com.welrator.tp.comp.Point;
import com.welrator.tp.ev.TpEvent;
import com.welrator.tp.ev.TpEventListener;
import com.welrator.tp.ev.TpMouseEvent;

/**
 * Represents an Object that points to a page of the Remote.
 * If the Object points to the page it is included in, its currentState
 * is always 1 and mouse presses are not handled.
 */
public class TpV1PageFlip extends TpV1Button {
    public static final String PROP_FLIPTOPAGE = "flipToPage";

    // members persistent
    /** Name of the Remote Page it points to */
    protected String flipToPage;

    // members transient
    protected transient boolean pointsToSelf = false;

    public TpV1PageFlip() {
        super();

        initialize();
    }

    /**
     * Initialize
     */
    private void initialize() {
        // keep track of changes to detect page flip to itself
        addEventListener(new TpEventListener() {
            @Override
            public void onEvent(TpEvent event) {
                // Any model event, from any sender, triggers a recheck, because the parent chain
                // or the page's file name may have changed.
                updatePageFlipDestination();
            }
        }, TpEvent.Type.TpModel);
    }

    private void updatePageFlipDestination() {
        // With no target, or no TpV1Page ancestor, it does not point to its own page.
        pointsToSelf = false;
        if (flipToPage != null) {
            TpGroup parent = getParent();

            while ((parent != null) && !(parent instanceof TpV1Page)) {
                parent = parent.getParent();
            }

            if (parent != null) {
                String relFileName = ((TpV1Page) parent).getRelFileName();
                // Only the target is normalized to forward slashes, and the comparison ignores
                // case. "Pages\\Home" matches a relFileName of "pages/home", but not one of
                // "pages\\home".
                String s = flipToPage.replace('\\', '/');

                if (s.equalsIgnoreCase(relFileName)) {
                    pointsToSelf = true;
                } else {
                    pointsToSelf = false;
                }
            }
        }
    }

    public String getFlipToPage() {
        return flipToPage;
    }

    public void setFlipToPage(String flipToPage) {
        String oldFlipToPage = this.flipToPage;
        this.flipToPage = flipToPage;
        firePropertyChange(PROP_FLIPTOPAGE, oldFlipToPage, flipToPage);
        updatePageFlipDestination();
    }

    public boolean isPointsToSelf() {
        return pointsToSelf;
    }

    /**
     * If this Object points to the same page it's included in, its currentState
     * will always be 1.
     *
     * @return <code>1</code> if the Object points to its own page, otherwise the current state of the button.
     */
    @Override
    public int getCurrentState() {
        // The stored state is still kept by the superclass and shows again once pointsToSelf
        // becomes false.
        return pointsToSelf ? 1 : super.getCurrentState();
    }

    @Override
    protected boolean onMousePressed(Point pos, TpMouseEvent.Button but) {
        boolean result = true;

        if (pointsToSelf) {
            // A press on a self-pointing flip is reported as not handled and leaves the state
            // alone.
            result = false;
        } else {
            setCurrentStateSafe(1);
        }

        return result;
    }

    @Override
    protected boolean onMouseReleased(Point pos, TpMouseEvent.Button but) {
        boolean result = false;

        if (!pointsToSelf) {
            // The release resets the state that the press set to 1.
            setCurrentStateSafe(0);
            result = true;
        }

        return result;
    }
}
