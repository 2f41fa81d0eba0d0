package com.welrator.tp.v1.awt;

import com.welrator.tp.DrawManagerListener;
import com.welrator.tp.Render;
import com.welrator.tp.RenderManager;
import com.welrator.tp.TpObject;
import com.welrator.tp.TpPage;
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

/**
 * Shows one page of a TpRemote, scaled uniformly to fit and centered. The page is drawn unscaled
 * into an offscreen buffer of the page's size, then copied scaled. Page flips come from the
 * remote's button events and repaints from the page's invalidations.
 */
public class TpRemoteViewer extends JComponent implements DrawManagerListener,
                                                          TpEventListener,
                                                          ComponentListener {
  protected static final Logger log = Logger.getLogger(TpRemoteViewer.class);

  protected TpRemote tpRemote = null;
  protected TpPage tpPage = null;

  protected final Transform transform = new Transform();

  private BufferedImage doubleBuffer = null;
  private int doubleBufferWidth = 0;
  private int doubleBufferHeight = 0;
  private Graphics2D doubleBufferGraphics = null;

  protected AwtEventManager eventManager = new AwtEventManager(this);

  public TpRemoteViewer() {
    super();

    // The event manager shares this transform, so input is mapped with the same scale and offset
    // as drawing.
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

      calcTransform();

      if (tpPage != null) {
        tpPage.addDrawManagerListener(this);

        Size newSize = tpPage.getSize();
        // The preferred size is the unscaled page size.
        setPreferredSize(new Dimension(newSize.width, newSize.height));

        TpEvent evt = new TpUiEvent(TpUiEvent.ID.Shown, tpPage);
        tpPage.dispatchEvent(evt);
      }

      // repaint is called directly on the event thread, else posted to it.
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
    // invalidArea is in page coordinates and is mapped to component coordinates before repainting.
    // This may be called off the event thread.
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
   * The buffer is reallocated only when the requested size changes, and the old graphics is
   * disposed first. Buffer and graphics always change together under this lock.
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
        // Widened by one pixel per side so rounding in the inverse scale does not lose edge
        // pixels.
        clipBounds.grow(1, 1);
        clip = new Rect(clipBounds.x, clipBounds.y, clipBounds.width, clipBounds.height);
        // Now in page coordinates; a dirty area outside the page paints nothing.
        transform.inverse(clip, clip);
        clip = clip.intersection(tpPage.getBounds());
        if (clip.isEmpty()) {
          return;
        }
      }
      else {
        // Without a clip the whole page is drawn and the whole component cleared.
        clip = tpPage.getBounds();
        clipBounds = new Rectangle(0, 0, getSize().width, getSize().height);
      }

      Size pageSize = tpPage.getSize();
      Graphics2D bg2d = getDoubleBufferGraphics(pageSize.width, pageSize.height);
      // Only the clipped part of the buffer is redrawn; the rest keeps earlier content.
      bg2d.setClip(clip.x, clip.y, clip.width, clip.height);

      Render render = RenderManager.get(RenderManager.Mode.View, RenderManager.Engine.AwtGraphics2D,
                                        tpPage.getClass());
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
      // Cleared first so that areas beside the scaled page show the background.
      g2d.clearRect(clipBounds.x, clipBounds.y, clipBounds.width, clipBounds.height);

      // Copies the clip region of the buffer, scaled to its transformed place.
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
    // Only page-flip senders are handled, and their events are taken to be TpButtonEvents. Unknown
    // page names are ignored.
    if (event.getSender() instanceof TpV1PageFlip) {
      TpButtonEvent evt = (TpButtonEvent) event;
      if (evt.getId() == TpButtonEvent.ID.Clicked) {
        String newPageName = ((TpV1PageFlip) evt.getSender()).getFlipToPage();
        TpPage newPage = tpRemote.getPage(newPageName);
        if (newPage != null) {
          setTpPage(newPage);
        }
      }
    }
  }

  /**
   * Fit with uniform scale, centered. Example: component 800x400, page 400x300 gives scale min(2,
   * 1.333) = 1.333 and offsets (800 - 533.3) / 2 = 133.3 and 0. Any zero or negative size gives a
   * cleared transform.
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

        double offsetX = ((double) compSize.width - (double) pageSize.width * scale) / 2d;
        double offsetY = ((double) compSize.height - (double) pageSize.height * scale) / 2d;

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
    // Resizing changes the scale and offset, so everything is repainted.
    calcTransform();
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
