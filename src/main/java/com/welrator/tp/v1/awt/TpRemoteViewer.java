/*
 * Swing component that shows one page of a TpRemote, scaled to fit and centred. setTpRemote
 * subscribes to button and async events and shows the start page, while setTpPage swaps pages,
 * sends Hidden and Shown UI events and registers for invalidations. Invalidated page areas become
 * repaints through the shared page-to-component transform. paintComponent renders the dirty page
 * area at page resolution into an offscreen buffer, then scales it onto the component. onEvent
 * switches pages on page-flip clicks and answers dialog requests with option panes, reporting
 * results through the request's TpAsync.
 */
package com.welrator.tp.v1.awt;

import com.welrator.tp.DrawManagerListener;
import com.welrator.tp.Render;
import com.welrator.tp.RenderManager;
import com.welrator.tp.TpObject;
import com.welrator.tp.TpPage;
import com.welrator.tp.TpAsync;
import com.welrator.tp.TpRemote;
import com.welrator.tp.comp.Logger;
import com.welrator.tp.comp.Rect;
import com.welrator.tp.comp.Ref;
import com.welrator.tp.comp.Size;
import com.welrator.tp.comp.Transform;
import com.welrator.tp.ev.TpButtonEvent;
import com.welrator.tp.ev.TpEvent;
import com.welrator.tp.ev.TpEventListener;
import com.welrator.tp.ev.TpUiEvent;
import com.welrator.tp.v1.TpV1Analog;
import com.welrator.tp.v1.TpV1DialogEvent;
import com.welrator.tp.v1.TpV1MultiState;
import com.welrator.tp.v1.TpV1PageFlip;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

public class TpRemoteViewer extends JComponent implements DrawManagerListener,
                                                          TpEventListener,
                                                          ComponentListener {
  protected static final Logger log = Logger.getLogger(TpRemoteViewer.class);

  protected TpRemote tpRemote = null;
  protected TpPage tpPage = null;

  /**
   * Also handed to eventManager in the constructor, so both hold the same object; calcTransform
   * rebuilds it in place rather than replacing it.
   */
  protected final Transform transform = new Transform();

  /**
   * Offscreen image sized to the page, plus its Graphics2D; they are replaced together when the
   * page size changes and are guarded by this object's lock.
   */
  private BufferedImage doubleBuffer = null;
  private int doubleBufferWidth = 0;
  private int doubleBufferHeight = 0;
  private Graphics2D doubleBufferGraphics = null;

  protected AwtEventManager eventManager = new AwtEventManager(this);

  public TpRemoteViewer() {
    super();

    eventManager.setTransform(transform);

    initComponent();
  }

  private void initComponent() {
    setOpaque(true);

    addComponentListener(this);
  }

  public TpRemote getTpRemote() {
    return tpRemote;
  }

  /**
   * Switching remotes moves the button listener and shows the new remote's start page; null shows
   * no page.
   */
  public void setTpRemote(TpRemote newTpRemote) {
    if (tpRemote != newTpRemote) {
      if (tpRemote != null) {
        tpRemote.removeEventListener(this);
      }
      tpRemote = newTpRemote;

      if (tpRemote != null) {
        tpRemote.addEventListener(this, TpEvent.Type.TpButton);
        tpRemote.addEventListener(this, TpEvent.Type.TpAsync);
      }

      setTpPage(newTpRemote != null ? newTpRemote.getStartPage() : null);
    }
  }

  public TpPage getTpPage() {
    return tpPage;
  }

  /**
   * The old page gets Hidden before the new one gets Shown; null shows no page. The
   * transform is recomputed before Shown and before the repaint, so the first paint uses the new
   * page size.
   */
  public void setTpPage(TpPage newTpPage) {
    if (tpPage != newTpPage) {
      if (tpPage != null) {
        tpPage.removeDrawManagerListener(this);

        TpEvent evt = new TpUiEvent(TpUiEvent.ID.Hidden, tpPage);
        tpPage.dispatchEvent(evt);
      }
      tpPage = newTpPage;

      eventManager.setConsumer(tpPage);

      // calcTransform reads tpPage, so it must follow the assignment. Until the component has a
      // nonzero size it leaves the transform cleared, and componentResized recomputes it later.
      calcTransform();

      if (tpPage != null) {
        tpPage.addDrawManagerListener(this);

        Size newSize = tpPage.getSize();
        setPreferredSize(new Dimension(newSize.width, newSize.height));

        TpEvent evt = new TpUiEvent(TpUiEvent.ID.Shown, tpPage);
        tpPage.dispatchEvent(evt);
      }

      if (EventQueue.isDispatchThread()) {
        repaint();
      }
      else {
        EventQueue.invokeLater(new Runnable() {
          public void run() {
            TpRemoteViewer.this.repaint();
          }
        });
      }
    }
  }

  /* (non-Javadoc)
  * @see com.welrator.tp.DrawManagerListener#invalidate(com.welrator.tp.TpObject, com.welrator.tp.comp.Rect)
  */
  public void invalidate(TpObject source, Rect invalidArea) {
    // The page-space area is mapped into component pixels first, so the repaint covers the scaled,
    // offset area on screen. Off the dispatch thread, the mapped rect reaches the posted task
    // through a Ref.
    final Rect transformedInvalidArea = new Rect();
    transform.transform(invalidArea, transformedInvalidArea);

    if (EventQueue.isDispatchThread()) {
      repaint(transformedInvalidArea.x, transformedInvalidArea.y,
              transformedInvalidArea.width, transformedInvalidArea.height);
    }
    else {
      final Ref<Rect> refInvalidArea = new Ref<Rect>(transformedInvalidArea);
      EventQueue.invokeLater(new Runnable() {
        public void run() {
          Rect r = refInvalidArea.get();
          repaint(r.x, r.y, r.width, r.height);
        }
      });
    }
  }

  /**
   * Reallocates only when the requested size differs from the last one, disposing the old
   * Graphics2D and applying quality hints to the new one. Otherwise the same image is reused
   * across paints, so areas outside a repaint keep their last content.
   */
  private synchronized BufferedImage getDoubleBuffer(int width, int height) {
    if (width != doubleBufferWidth
        || height != doubleBufferHeight) {
      if (doubleBufferGraphics != null) {
        doubleBufferGraphics.dispose();
      }

      doubleBuffer = AwtRendersRegistry.createDoubleBuffer(width, height);

      doubleBufferWidth = width;
      doubleBufferHeight = height;

      doubleBufferGraphics = doubleBuffer.createGraphics();
      doubleBufferGraphics.setRenderingHints(AwtRendersRegistry.getQualityRenderingHints());
    }
    return doubleBuffer;
  }

  /**
   * Shares the lock with getDoubleBuffer, so the returned Graphics2D belongs to the image of the
   * requested size.
   */
  private synchronized Graphics2D getDoubleBufferGraphics(int width, int height) {
    getDoubleBuffer(width, height);
    return doubleBufferGraphics;
  }

  /* (non-Javadoc)
   * @see javax.swing.JComponent#paintComponent(java.awt.Graphics)
   */
  @Override
  protected void paintComponent(Graphics graphics) {
    super.paintComponent(graphics);

    if (tpPage != null) {
      Graphics2D g2d = (Graphics2D) graphics;

      Rectangle clipBounds = g2d.getClipBounds();
      Rect clip;
      if (clipBounds != null) {
        // The dirty area is widened by one pixel per side, mapped back to page coordinates and cut
        // to the page bounds. An empty result means it lies outside the page, and nothing is
        // drawn, not even the background clear below.
        clipBounds.grow(1, 1);
        clip = new Rect(clipBounds.x, clipBounds.y, clipBounds.width, clipBounds.height);
        transform.inverse(clip, clip);
        clip = clip.intersection(tpPage.getBounds());
        if (clip.isEmpty()) {
          return;
        }
      }
      else {
        // Without a clip, the whole page is rendered and the whole component is cleared.
        clip = tpPage.getBounds();
        clipBounds = new Rectangle(0, 0, getSize().width, getSize().height);
      }

      Size pageSize = tpPage.getSize();
      // The buffer is page-sized, so the page renders at its own resolution and scaling happens
      // only when the image is copied out.
      Graphics2D bg2d = getDoubleBufferGraphics(pageSize.width, pageSize.height);
      bg2d.setClip(clip.x, clip.y, clip.width, clip.height);

      Render render = RenderManager.get(RenderManager.Mode.View, RenderManager.Engine.AwtGraphics2D,
                                        tpPage.getClass());
      // With no render registered for the page class, the failure is logged and the component
      // keeps only the background from super.paintComponent.
      if (render == null) {
        log.fatal("No suitable render for Mode.View for class " + tpPage.getClass().getSimpleName());
        return;
      }

      render.render(RenderManager.Mode.View, tpPage, bg2d, clip);

      Image img = getDoubleBuffer(pageSize.width, pageSize.height);

      g2d.setRenderingHints(AwtRendersRegistry.getQualityRenderingHints());

      Rect dst = new Rect();
      transform.transform(clip, dst);

      g2d.setBackground(getBackground());
      // Clearing the whole component clip with the background paints the margins that the centred,
      // fitted page leaves uncovered.
      g2d.clearRect(clipBounds.x, clipBounds.y, clipBounds.width, clipBounds.height);

      g2d.drawImage(img,
                    dst.x, dst.y, dst.x + dst.width, dst.y + dst.height,
                    clip.x, clip.y, clip.x + clip.width, clip.y + clip.height,
                    null);
    }
  }

  /* (non-Javadoc)
  * @see com.welrator.tp.ev.TpEventListener#onEvent(com.welrator.tp.ev.TpEvent)
  */
  public void onEvent(TpEvent event) {
    // Page-flip clicks switch pages; unknown page names are ignored. Dialog requests are answered
    // on the event thread, and the user's answer arrives later through the event's TpAsync.
    if (event instanceof TpButtonEvent && event.getSender() instanceof TpV1PageFlip) {
      TpButtonEvent evt = (TpButtonEvent) event;
      if (evt.getId() == TpButtonEvent.ID.Clicked) {
        String newPageName = ((TpV1PageFlip) evt.getSender()).getFlipToPage();
        // The target page is looked up on the current remote by the name stored on the flip
        // object.
        TpPage newPage = tpRemote.getPage(newPageName);
        if (newPage != null) {
          setTpPage(newPage);
        }
      }
    }
    else if (event instanceof TpV1DialogEvent) {
      final TpV1DialogEvent evt = (TpV1DialogEvent) event;
      EventQueue.invokeLater(new Runnable() {
        public void run() {
          switch (evt.getId()) {
          case MultiStateDialog:
            showMultiStateDialog((TpV1MultiState) evt.getSender(), evt.getAsync());
            break;
          case AnalogDialog:
            showAnalogDialog((TpV1Analog) evt.getSender(), evt.getAsync());
            break;
          case PasswordDialog:
            showPasswordDialog(evt.getAsync());
          }
        }
      });
      // The event is consumed right away, before the posted dialog has been shown or answered.
      event.consume(tpRemote);
    }
  }

  private void showMultiStateDialog(TpV1MultiState obj, TpAsync async) {
    String title = obj.getKeypadTitle();
    // Blank titles and state names get defaults; a blank name becomes "State#" plus its index,
    // e.g. "State#2".
    if (title == null || title.isEmpty()) title = "Select Multi State Value";
    String[] items = new String[obj.getNumberOfStates()];
    for (int i = 0; i < items.length; i++) {
      items[i] = obj.getState(i).getName();
      if (items[i] == null || items[i].isEmpty()) items[i] = "State#" + i;
    }
    // The list hands back the picked index, so two states with the same name stay apart.
    JList<String> list = new JList<String>(items);
    list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    // The current state is preselected; OK with no selection counts as a cancel.
    list.setSelectedIndex(obj.getCurrentState());
    int option = JOptionPane.showConfirmDialog(this, new JScrollPane(list), title, JOptionPane.OK_CANCEL_OPTION,
                                               JOptionPane.QUESTION_MESSAGE);
    if (option != JOptionPane.OK_OPTION || list.getSelectedIndex() < 0) {
      async.failure("Canceled");
    }
    else {
      // Success carries the picked index, not the state name.
      async.success(list.getSelectedIndex());
    }
  }

  private void showAnalogDialog(TpV1Analog obj, TpAsync async) {
    String title = obj.getKeypadTitle();
    if (title == null || title.isEmpty()) title = "Select Analog Value";
    // The input starts from the object's dynamic text; the dialog returns null on cancel or close.
    Object text = JOptionPane.showInputDialog(this, null, title, JOptionPane.QUESTION_MESSAGE, null,
                                              null, obj.getDynamicText());
    if (text == null) {
      async.failure("Canceled");
      return;
    }
    double newValue;
    try {
      newValue = Double.parseDouble(text.toString());
    }
    catch (NumberFormatException nfe) {
      // The async fails with the parse exception before the warning appears, so the failure is
      // delivered even while the warning is open.
      async.failure(nfe);
      showInformationDialog("Value is not a valid number!");
      return;
    }
    // Both limits are inclusive; an out-of-range value is refused, not clamped.
    if (newValue < obj.getMinValue() || newValue > obj.getMaxValue()) {
      async.failure("Out of Range!");
      showInformationDialog("Value must be in range from " + obj.getMinValue() + " to " + obj.getMaxValue() + "!");
    }
    else {
      async.success(newValue);
    }
  }

  private void showInformationDialog(String message) {
    JOptionPane.showMessageDialog(this, message, "Information", JOptionPane.WARNING_MESSAGE);
  }

  private void showPasswordDialog(TpAsync async) {
    // A 12-column masked field: on OK the typed chars go to success as a String, and any other
    // choice fails with "Canceled".
    JPasswordField field = new JPasswordField(12);
    int res = JOptionPane.showConfirmDialog(this, field, "Enter Password", JOptionPane.OK_CANCEL_OPTION,
                                            JOptionPane.PLAIN_MESSAGE);
    if (res == JOptionPane.OK_OPTION) {
      async.success(new String(field.getPassword()));
    }
    else {
      async.failure("Canceled");
    }
  }

  /**
   * Fits the page uniformly and centres it: the scale is the smaller of the two size ratios, and
   * the leftover space is split evenly. A component of 800x600 and a page of 400x400 give scale
   * min(2, 1.5) = 1.5, a 600x600 page, offsetX (800 - 600) / 2 = 100 and offsetY 0. With no page
   * or any zero size, the transform is cleared instead.
   */
  private void calcTransform() {
    TpPage p = getTpPage();
    if (p == null) {
      transform.clear();
    }
    else {
      Size pageSize = p.getSize();
      Dimension compSize = getSize();

      if (compSize.height <= 0 || compSize.width <= 0 || pageSize.height <= 0 || pageSize.width <= 0) {
        transform.clear();
      }
      else {
        double scale = Math.min((double) compSize.width / (double) pageSize.width,
                                (double) compSize.height / (double) pageSize.height);

        double offsetX = (compSize.width - pageSize.width * scale) / 2d;
        double offsetY = (compSize.height - pageSize.height * scale) / 2d;

        transform.clear();
        transform.translate(offsetX, offsetY);
        transform.scale(scale, scale);
      }
    }
  }

  /* (non-Javadoc)
  * @see java.awt.event.ComponentListener#componentResized(java.awt.event.ComponentEvent)
  */
  public void componentResized(ComponentEvent e) {
    calcTransform();
    // A full repaint follows, since the scale and offset behind every pixel may have changed.
    repaint();
  }

  /* (non-Javadoc)
  * @see java.awt.event.ComponentListener#componentMoved(java.awt.event.ComponentEvent)
  */
  public void componentMoved(ComponentEvent e) {
  }

  /* (non-Javadoc)
  * @see java.awt.event.ComponentListener#componentShown(java.awt.event.ComponentEvent)
  */
  public void componentShown(ComponentEvent e) {
  }

  /* (non-Javadoc)
  * @see java.awt.event.ComponentListener#componentHidden(java.awt.event.ComponentEvent)
  */
  public void componentHidden(ComponentEvent e) {
  }

}
