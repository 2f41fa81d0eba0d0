/*
 * Keeps a registry from peer id to TpV1Object, filled by a model-event listener installed in the
 * constructor. When a page is inserted, each object from its children() enumeration is registered;
 * when a single TpV1Object is inserted, only that object is registered. Deletion removes the same
 * entries and clears the start page if the deleted page carries its name. The start page is stored
 * as a relative file name, not a reference, and getStartPage resolves it through getPage on every
 * call. getProto reaches the protocol through the controller given to setCtrl.
 */
package com.welrator.tp.v1;

import com.welrator.tp.AbstractTpGroup;
import com.welrator.tp.TpCtrl;
import com.welrator.tp.TpPage;
import com.welrator.tp.TpProto;
import com.welrator.tp.TpRemote;
import com.welrator.tp.comp.Logger;
import com.welrator.tp.ev.TpEvent;
import com.welrator.tp.ev.TpEventListener;
import com.welrator.tp.ev.TpModelEvent;

import java.util.Enumeration;
import java.util.HashMap;

// ==============================================================================
//
// remote holding the pages
// - implement registry with peer_id to object
//
public class TpV1Remote extends AbstractTpGroup implements TpRemote
{

    //----- Logger -----

    protected final static Logger log = Logger.getLogger(TpV1Remote.class);

    //----- Variables ------

    protected String startPageRelName = null;

    /**
     * Null until setCtrl is called; while it is null, getProto returns null.
     */
    protected TpCtrl ctrl = null;

    /**
     * Keyed by peer id and locked on the map itself for every access. Registering a second object
     * with the same id replaces the first and logs a warning.
     */
    private final transient HashMap<Integer, TpV1Object>  registry = new HashMap<Integer, TpV1Object>();

    //----- Constructor -----

    public TpV1Remote()
    {
        // The listener must be in place before any page is added, or the objects of earlier pages
        // are never registered.
        initialize();
    }
    
    //----- Event mngmt ------

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void initialize()
    {
        addEventListener(new TpEventListener()
        {
            @Override
            public void onEvent(TpEvent event)
            {
                TpModelEvent evt = (TpModelEvent)event;
                switch (evt.getId()) 
                {
                // Only the page's children() enumeration is walked, with no recursion, so objects
                // nested below those children are not registered by this branch.
                case Inserted:
                    if (evt.getChild() instanceof TpPage)
                    {
                        // The cast through raw Enumeration types the children as TpV1Object
                        // without a check; a child of another type throws ClassCastException when
                        // it is passed to register.
                        Enumeration<TpV1Object> iter = (Enumeration<TpV1Object>)(Enumeration)((TpPage)evt.getChild()).children();
                        while (iter.hasMoreElements())
                        {
                            register(iter.nextElement());
                        }
                    }
                    else if (evt.getChild() instanceof TpV1Object)
                    {
                        register((TpV1Object)evt.getChild());
                    }
                    break;

                case Deleted:
                    if (evt.getChild() instanceof TpV1Page)
                    {
                        Enumeration<TpV1Object> iter = (Enumeration<TpV1Object>)(Enumeration)((TpV1Page)evt.getChild()).children();
                        while (iter.hasMoreElements())
                        {
                            unregister(iter.nextElement());
                        }
                        // The name is cleared so that a page added later under the same name does
                        // not become the start page by itself. The comparison ignores case,
                        // matching getPage.
                        if (   startPageRelName != null 
                            && startPageRelName.equalsIgnoreCase(((TpV1Page)evt.getChild()).getRelFileName()))
                        {
                            setStartPage(null);
                        }
                    }
                    else if (evt.getChild() instanceof TpV1Object)
                    {
                        unregister((TpV1Object)evt.getChild());
                    }
                    break;
                }
            }
        }, TpEvent.Type.TpModel);
    }

    //----- TpV1Remote ------

    private void register(TpV1Object obj)
    {
        TpV1Object oldObj;
        synchronized (registry)
        {
            // put returns the previous mapping for the id, which is used only to detect
            // duplicates.
            oldObj = registry.put(obj.getPeerId(), obj);
        }
        if (oldObj != null) 
        {
            log.warn("Duplicate ObjID's! obj1:" + obj + " obj2:" + oldObj);
        }
    }

    private void unregister(TpV1Object obj)
    {
        synchronized (registry)
        {
            // Removal is by id alone. If a later object with the same id replaced this one, the
            // later object is removed instead.
            registry.remove(Integer.valueOf(obj.getPeerId()));
        }
    }

    /**
     * Returns null when no object is registered under objId.
     */
    public TpV1Object getRegisteredObject(int objId)
    {
        synchronized (registry)
        {
            return registry.get(objId);
        }
    }

    //----- TpRemote ------

    @Override
    public TpPage getStartPage()
    {
        // A null name returns null without a lookup; a name that no longer matches any child page
        // also gives null.
        return startPageRelName == null ? null : getPage(startPageRelName);
    }

    public void setStartPage(TpV1Page startPage)
    {
        if (startPage == null)
        {
            startPageRelName = null;
        }
        else
        {
            // Precondition: the page must already be a child, so the stored name refers to a page
            // of this remote.
            if (!contains(startPage))
            {
                throw new IllegalArgumentException("Try to set TpRemote start page, that is not part of the Remote! Add TpPage first to remote!");
            }
            else 
            {
                // Only the name is kept, so the start page follows whichever child page holds this
                // name when it is asked for.
                startPageRelName = startPage.getRelFileName();
            }
        }
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public TpPage getPage(String name)
    {
        // name must not be null. Backslashes become slashes and the match ignores case, so
        // "Pages\Main.xml" finds a page named "pages/main.xml"; page names themselves are not
        // converted.
        String s = name.replace('\\', '/'); // convert windows file separator
        Enumeration<TpV1Page> iter = (Enumeration<TpV1Page>)(Enumeration)children();
        while (iter.hasMoreElements())
        {
            TpV1Page page = iter.nextElement();
            String relFileName = page.getRelFileName();
            // The first matching child in enumeration order is returned.
            if (s.equalsIgnoreCase(relFileName))
            {
                return page;
            }
        }
        return null;
    }

    @Override
    public TpCtrl getCtrl()
    {
        return ctrl;
    }

    protected void setCtrl(TpCtrl ctrl)
    {
        this.ctrl = ctrl;
    }

    @Override
    public TpProto getProto()
    {
        TpCtrl c = this.ctrl;
        // ctrl is read once into a local so the null check and the call use the same value, even
        // if setCtrl runs in between.
        return c != null ? c.getProto() : null;
    }
}
