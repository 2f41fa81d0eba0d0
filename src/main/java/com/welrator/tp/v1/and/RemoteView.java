/*
 * Shows one page of a remote panel model inside an Android view, scaled to fit and centered, and
 * turns touches into mouse events on that page. The page is set through setTpRemote, which shows
 * the remote's start page, or through setTpPage, and later changes when a page-flip button is
 * clicked. Listener registration and the Shown/Hidden UI events depend on window attachment: the
 * setters do them only while attached, and otherwise onAttachedToWindow and onDetachedFromWindow
 * do them. Drawing renders the dirty part of the page into a page-sized bitmap and then copies it
 * to the screen through the shared transform, whose inverse maps touch points back to page
 * coordinates. Dialog events from the remote open Android dialogs whose answers complete the
 * request's async object.
 */
package com.welrator.tp.v1.and;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.welrator.tp.DrawManagerListener;
import com.welrator.tp.Render;
import com.welrator.tp.RenderManager;
import com.welrator.tp.TpAsync;
import com.welrator.tp.TpObject;
import com.welrator.tp.TpPage;
import com.welrator.tp.TpRemote;
import com.welrator.tp.comp.Logger;
import com.welrator.tp.comp.Point;
import com.welrator.tp.comp.Size;
import com.welrator.tp.comp.Transform;
import com.welrator.tp.ev.TpButtonEvent;
import com.welrator.tp.ev.TpEvent;
import com.welrator.tp.ev.TpEventListener;
import com.welrator.tp.ev.TpEventManager;
import com.welrator.tp.ev.TpMouseEvent;
import com.welrator.tp.ev.TpUiEvent;
import com.welrator.tp.v1.TpV1Analog;
import com.welrator.tp.v1.TpV1DialogEvent;
import com.welrator.tp.v1.TpV1MultiState;
import com.welrator.tp.v1.TpV1PageFlip;
import com.welrator.tp.v1.and.rndr.AndRendersRegistry;

public class RemoteView extends View
    implements DrawManagerListener, TpEventListener {

    protected static final Logger log = Logger.getLogger(RemoteView.class);
    
    protected TpRemote tpRemote = null;
    protected TpPage   tpPage   = null;
    protected ViewEventManager eventManager = null;
    /**
     * Maps page coordinates to view pixels. It is rebuilt by calcTransform whenever the page or
     * the view size changes, and it is read by drawing, by invalidation and, inverted, by touch
     * handling.
     */
    protected final Transform transform = new Transform();
    /**
     * Stays 0x0 until the first onSizeChanged, and until then calcTransform leaves the transform
     * cleared.
     */
    protected final Size viewSize = new Size(0, 0);
    /**
     * Decides whether the setters register listeners and send Shown/Hidden events themselves, or
     * leave that to the attach and detach callbacks.
     */
    protected transient boolean isAttachedToWindow = false;
    
    public RemoteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        eventManager = new ViewEventManager();
    }
    
    public TpRemote getTpRemote() {
        return tpRemote;
    }
    
    /**
     * Passing the current remote again does nothing. The old remote stops sending button and async
     * events to this view, and the new one gets them only while the view is attached. The view
     * then shows the new remote's start page, or no page when null is passed.
     */
    public void setTpRemote(TpRemote newTpRemote) {
        if (this.tpRemote != newTpRemote) {
            if (this.tpRemote != null) {
                tpRemote.removeEventListener(this, TpEvent.Type.TpButton);
                tpRemote.removeEventListener(this, TpEvent.Type.TpAsync);
            }
            this.tpRemote = newTpRemote;
            if (this.tpRemote != null) {
                if (isAttachedToWindow) {
                    tpRemote.addEventListener(this, TpEvent.Type.TpButton);
                    tpRemote.addEventListener(this, TpEvent.Type.TpAsync);
                }
                setTpPage(newTpRemote.getStartPage());
            } else {
                setTpPage(null);
            }
        }
    }
    
    public TpPage getTpPage() {
        return tpPage;
    }
    
    /**
     * The old page loses this view as its draw listener and, while the view is attached, receives
     * Hidden. The new page receives Shown only after the touch consumer and the transform are set
     * for it. When detached, the draw listener and Shown are left to onAttachedToWindow. Passing
     * the current page again does nothing.
     */
    public void setTpPage(TpPage newTpPage) {
        if (this.tpPage != newTpPage) {
            if (this.tpPage != null) {
                tpPage.removeDrawManagerListener(this);
                
                if (isAttachedToWindow) {
                    TpEvent evt = new TpUiEvent(TpUiEvent.ID.Hidden, tpPage);
                    TpEventManager.dispatchEvent(evt, tpPage);
                }
            }
            this.tpPage = newTpPage;
            if (this.tpPage != null) {
                if (isAttachedToWindow) {
                    tpPage.addDrawManagerListener(this);
                }
                tpPage.getSize();
                // From here on, touches that ViewEventManager translates go to this page.
                eventManager.setConsumer(tpPage);
                calcTransform();
                                
                if (isAttachedToWindow) {
                    TpEvent evt = new TpUiEvent(TpUiEvent.ID.Shown, tpPage);
                    TpEventManager.dispatchEvent(evt, tpPage);
                }
            }
            // postInvalidate is used because this setter can also run off the UI thread, for
            // example from onEvent.
            postInvalidate();
        }
    }

    /**
     * A page-flip button click switches to the page it names, and a name the remote does not know
     * leaves the current page unchanged. A dialog event is consumed at once, while the dialog is
     * only posted to the UI thread, where Android dialogs must be built. The user's answer arrives
     * later through the event's async object.
     */
    @Override
    public void onEvent(TpEvent event) {
        if (event instanceof TpButtonEvent) {
            if (event.getSender() instanceof TpV1PageFlip) {
                TpButtonEvent evt = (TpButtonEvent)event;
                if (evt.getId() == TpButtonEvent.ID.Clicked) {
                    String newPageName = ((TpV1PageFlip)evt.getSender()).getFlipToPage();
                    TpPage newPage = tpRemote.getPage(newPageName);
                    if (newPage != null) {
                        setTpPage(newPage);
                    }
                }
            }
        } else if (event instanceof TpV1DialogEvent) {
            final TpV1DialogEvent evt = (TpV1DialogEvent)event;
            this.post(new Runnable() {
                @Override
                public void run() {

                    // An id other than these three opens no dialog. The password case passes the
                    // sender uncast because showPasswordDialog accepts any TpObject.
                    switch (evt.getId()) {
                    case MultiStateDialog:
                        showMultiStateDialog((TpV1MultiState)evt.getSender(), evt.getAsync());
                        break;
                    case AnalogDialog:
                        showAnalogDialog((TpV1Analog)evt.getSender(), evt.getAsync());
                        break;
                    case PasswordDialog:
                        showPasswordDialog(evt.getSender(), evt.getAsync());
                    }
                }
            });
            event.consume(tpRemote);
        }
    }

    /**
     * Fits the whole page into the view, keeping its aspect ratio, and centers it. Example: for a
     * 1000x600 view and a 500x500 page, scale = min(2.0, 1.2) = 1.2, so the scaled page is 600x600
     * with offsetX = (1000 - 600) / 2 = 200 and offsetY = 0.
     */
    private void calcTransform() {
        // No page
        TpPage p = getTpPage();
        if (p == null) {
           transform.clear();
        }
        
        else {
            // Calc scale and translate
            Size pageSize = p.getSize();
            // Any zero size leaves the transform cleared instead of computing a zero or infinite
            // scale. This happens, for example, before the first layout.
            if (viewSize.height > 0 && viewSize.width > 0 &&
                    pageSize.height > 0 && pageSize.width > 0) {
                final double scale = Math.min(
                        (double)viewSize.width / (double)pageSize.width, 
                        (double)viewSize.height / (double)pageSize.height); 
                final double offsetX = (viewSize.width - pageSize.width * scale) / 2;
                final double offsetY = (viewSize.height - pageSize.height * scale) / 2;
                // Calc transform
                transform.clear();
                transform.translate(offsetX, offsetY);
                transform.scale(scale, scale);
            } else {
                // Clear
                transform.clear();
            }
        }
    }

    /**
     * The page calls this, as a draw manager listener, with a dirty rectangle in page coordinates.
     * That rectangle is mapped to view pixels and only that region is redrawn. postInvalidate
     * takes right and bottom edges, not a size, so x + width and y + height are passed.
     */
    @Override
    public void invalidate(TpObject source, com.welrator.tp.comp.Rect invalidArea) {
        com.welrator.tp.comp.Rect transformedInvalidArea = new com.welrator.tp.comp.Rect();
        transform.transform(invalidArea, transformedInvalidArea);
        postInvalidate(transformedInvalidArea.x, transformedInvalidArea.y, 
                transformedInvalidArea.x + transformedInvalidArea.width,
                transformedInvalidArea.y + transformedInvalidArea.height);
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewSize.width = w;
        viewSize.height = h;
        calcTransform();
        postInvalidate();
    }

    /**
     * Down, up and move are handled by ViewEventManager and return true. Any other action, such as
     * cancel, falls back to the default View handling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = eventManager.onTouchEvent(event);
        if (!result) result = super.onTouchEvent(event);
        return result;
    }
    
    /**
     * Does the registrations and the Shown event that the setters skip while the view is detached.
     */
    @Override
    protected void onAttachedToWindow() {
        log.debug("onAttachedToWindow()");
        super.onAttachedToWindow();
        isAttachedToWindow = true;
        TpRemote remote = this.tpRemote;
        if (remote != null) {
            remote.addEventListener(this, TpEvent.Type.TpButton);
            remote.addEventListener(this, TpEvent.Type.TpAsync);
        }
        TpPage page = tpPage;
        if (page != null) {
            page.addDrawManagerListener(this);
            TpEvent evt = new TpUiEvent(TpUiEvent.ID.Shown, page);
            TpEventManager.dispatchEvent(evt, page);
        }
    }

    /**
     * Hidden is sent before the draw listener is removed, mirroring the order used in setTpPage.
     */
    @Override
    protected void onDetachedFromWindow() {
        log.debug("onDetachedFromWindow()");
        super.onDetachedFromWindow();
        isAttachedToWindow = false;
        TpPage page = this.tpPage;
        if (page != null) {
            TpEvent evt = new TpUiEvent(TpUiEvent.ID.Hidden, page);
            TpEventManager.dispatchEvent(evt, page);            
            page.removeDrawManagerListener(this);
        }
        TpRemote remote = this.tpRemote;
        if (remote != null) {
            remote.removeEventListener(this);
        }
    }
    
    /**
     * An off-screen bitmap in page coordinates, sized to the page, reused across frames, plus a
     * canvas that draws into it.
     */
    private Bitmap doubleBuffer = null;
    private int doubleBufferWidth  = 0;
    private int doubleBufferHeight = 0;
    private Canvas doubleBufferGraphics = null;
    /**
     * A new bitmap and canvas are made only when the requested size differs from the current one,
     * and the replaced bitmap is recycled to free its pixels at once.
     */
    private synchronized Bitmap getDoubleBuffer(int width, int height) {
        if (width != doubleBufferWidth || height != doubleBufferHeight) {
            if (doubleBuffer != null) {
                doubleBuffer.recycle();
            }
            doubleBuffer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            doubleBufferWidth = width;
            doubleBufferHeight = height;
            doubleBufferGraphics = new Canvas(doubleBuffer);
        }
        return doubleBuffer;
    }
    private synchronized Canvas getDoubleBufferGraphics(int width, int height) {
        getDoubleBuffer(width, height);
        return doubleBufferGraphics;
    }
    /**
     * Scratch rectangles kept as fields so that onDraw does not allocate on every frame.
     */
    private final Rect tmpASrc = new Rect();
    private final Rect tmpADst = new Rect();
    private final com.welrator.tp.comp.Rect tmpDst = new com.welrator.tp.comp.Rect();
    
    @Override
    protected void onDraw(Canvas canvas) {
    	
        super.onDraw(canvas);
        // Read once, so a page set from another thread meanwhile takes effect on the next frame.
        final TpPage tpPage = this.tpPage;
        if (tpPage != null) {
            
        	Rect clipBounds = canvas.getClipBounds();
            com.welrator.tp.comp.Rect clip;

        	// An empty clip bounds falls to the else branch, which draws the whole page.
        	if (!clipBounds.isEmpty()) {
        		
        		// Grows the dirty area by one pixel on each side, so pixels cut by rounding when
        		// mapped back through the scale are still redrawn.
        		clipBounds.inset(-1, -1);
        		
	            // Clip
        		clip = AndRendersRegistry.rect2rect(clipBounds);
	            // Maps the view clip back to page coordinates and crops it to the page. If none of
	            // the page lies in the dirty area, nothing is drawn.
	            transform.inverse(clip, clip);
	            clip = clip.intersection(tpPage.getBounds());
	            if (clip.isEmpty()) return;
        		
        	} else {
        		
        		clip = tpPage.getBounds();
        		AndRendersRegistry.rect2rect(clip, clipBounds);
        		
        	}

            // Draw to bitmap
            Size pageSize = tpPage.getSize();
            Canvas bg2d = getDoubleBufferGraphics(pageSize.width, pageSize.height);
            // The buffer canvas is reused, so its clip is saved here and put back after the frame;
            // otherwise intersecting would keep shrinking the clip left from earlier frames.
            bg2d.save();
            // Restricts the render to the dirty area, so parts of the bitmap outside it keep their
            // earlier pixels.
            bg2d.clipRect(clip.x, clip.y, clip.x + clip.width, clip.y + clip.height);
            Render render = RenderManager.get(RenderManager.Mode.View, RenderManager.Engine.Android, tpPage.getClass());
            if (render == null) {
                // Without a render for this page class, nothing is drawn and only a fatal log
                // entry remains.
                log.fatal("No suitable render for Mode.View for class " + tpPage.getClass().getSimpleName());
            } else {
                render.render(RenderManager.Mode.View, tpPage, bg2d, clip);
                Bitmap img = getDoubleBuffer(pageSize.width, pageSize.height);
                // The same clip is both the source in the page-sized bitmap and, once transformed,
                // the destination on screen, so drawBitmap scales that one region.
                transform.transform(clip, tmpDst);
                canvas.drawBitmap(img,
                        AndRendersRegistry.rect2rect(clip, tmpASrc),
                        AndRendersRegistry.rect2rect(tmpDst, tmpADst), null);
            }
            bg2d.restore();
        }
    }

    /**
     * Translates touch events into mouse events for the consumer set in setTpPage. Every touch
     * counts as Button1, and one Point is reused for all events.
     */
    private class ViewEventManager extends TpEventManager {

        private Point p = new Point();


        public boolean onTouchEvent(MotionEvent event) {
            boolean result = false;
            switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Coordinates are truncated to ints before being mapped back through the inverse
                // transform to page coordinates.
                p.x = (int)event.getX();
                p.y = (int)event.getY();
                transform.inverse(p, p);
                dispatchMousePressed(p.x, p.y, TpMouseEvent.Button.Button1, 0L);
                result = true;
                break;
            case MotionEvent.ACTION_UP:
                p.x = (int)event.getX();
                p.y = (int)event.getY();
                transform.inverse(p, p);
                dispatchMouseReleased(p.x, p.y, TpMouseEvent.Button.Button1, 0L);
                result = true;
                break;
            case MotionEvent.ACTION_MOVE:
                p.x = (int)event.getX();
                p.y = (int)event.getY();
                transform.inverse(p, p);
                // Moves pass the Button1 mask instead of the button itself, reporting a move with
                // Button1 held down.
                dispatchMouseMoved(p.x, p.y, TpMouseEvent.Button.Button1.getMask(), 0L);
                result = true;
                break;
            }
            
            return result;
        }        
    }
    
    /**
     * Without an Activity context, no dialog is shown and the async object is left untouched.
     */
    private void showMultiStateDialog(TpV1MultiState obj, final TpAsync async) {
        Context ctx = getContext();
        if (ctx instanceof Activity) {

            final Activity activity = (Activity)ctx;
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            String title = obj.getKeypadTitle();
            if (title == null || title.isEmpty()) title = "Select Multi State Value";
            builder.setTitle(title);
            builder.setIcon(R.drawable.dark_content_edit);
            
            // Each state is labeled with its name, or with "State#" and its index when the name is
            // null or empty, for example State#2.
            String[] items = new String[obj.getNumberOfStates()];
            for (int i = 0; i < obj.getNumberOfStates(); i++) {
                items[i] = obj.getState(i).getName();
                if (items[i] == null || items[i].isEmpty()) items[i] = "State#" + i;
            }
            
            // The current state is preselected. Picking any row reports its index and closes the
            // dialog at once, so there is no OK button.
            builder.setSingleChoiceItems(items, obj.getCurrentState(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    async.success(i);
                    dialogInterface.dismiss();
                }
            });
            // Cancel, Back and a touch outside the dialog all report failure with the same
            // "Canceled" message.
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                   async.failure("Canceled");
                }
            });
            
            // Back or a touch outside cancels the request, as the Cancel button does.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                   async.failure("Canceled");
                }
            });
            builder.show();
         }
    }
    
    /**
     * Without an Activity context, no dialog is shown and the async object is left untouched. The
     * field starts with the object's current dynamic text.
     */
    private void showAnalogDialog(final TpV1Analog obj, final TpAsync async) {
        Context ctx = getContext();
        if (ctx instanceof Activity) {

            final Activity activity = (Activity)ctx;
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            String title = obj.getKeypadTitle();
            if (title == null || title.isEmpty()) title = "Select Analog Value";
            builder.setTitle(title);
            builder.setIcon(R.drawable.dark_content_edit);
            
            View view = activity.getLayoutInflater().inflate(R.layout.dialog_analog, null);
            
            final EditText analogEditText = (EditText) view.findViewById(R.id.analog_value);
            
            analogEditText.setText(obj.getDynamicText());
            
            builder.setView(view);
            
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                	// Text that is not a number fails the request with the parse exception and is
                	// followed by an information dialog.
                	double newValue;
                	try {
                		newValue = Double.parseDouble(analogEditText.getText().toString());
                	} catch (NumberFormatException nfe) {
                		async.failure(nfe);
                		dialogInterface.dismiss();
                		showInformationDialog("Value is not a valid number!");
                		return;
                	}
                	
                	// Both bounds are inclusive. For example, with limits 0 and 100, entering 150
                	// fails with "Out of Range!" and shows the allowed range, while entering 100
                	// succeeds.
                	if (newValue < obj.getMinValue() || newValue > obj.getMaxValue()) {
                		async.failure("Out of Range!");
                		dialogInterface.dismiss();
                		showInformationDialog("Value must be in range from " + obj.getMinValue() + " to " + obj.getMaxValue() + "!");
                	} else {
                		async.success(newValue);
                	}
                }
            });
            
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                   async.failure("Canceled");
                }
            });
            
            // Back or a touch outside cancels the request, as the Cancel button does.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                   async.failure("Canceled");
                }
            });
            builder.show();
         }
    }
    
    /**
     * Shows a one-button message dialog after a failed analog entry. Without an Activity context
     * it shows nothing.
     */
    private void showInformationDialog(String message) {
    	Context ctx = getContext();
    	if (ctx instanceof Activity) {
    		final Activity activity = (Activity)ctx;
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("Information");
            builder.setIcon(R.drawable.dark_alerts_and_states_warning);
            builder.setMessage(message);
            builder.setPositiveButton("Dismiss", null);
            builder.show();
    	}
    }
    
    /**
     * The entered text is returned as typed, and empty text counts as a success. The dialog is
     * dismissed before the result is reported.
     */
    private void showPasswordDialog(TpObject obj, final TpAsync async) {
        Context ctx = getContext();
        if (ctx instanceof Activity) {
 
            final Activity activity = (Activity) ctx;
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("Enter Password");
            builder.setIcon(R.drawable.dark_device_access_accounts);

            View view = activity.getLayoutInflater().inflate(R.layout.dialog_password, null);

            final EditText passwordEditText = (EditText) view.findViewById(R.id.password_value);
            
            builder.setView(view);
            
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    String pass = passwordEditText.getText().toString();
                    dialogInterface.dismiss();
                    async.success(pass);
                }
            });

            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                   async.failure("Canceled");
                }
            });

            // Back or a touch outside cancels the request, as the Cancel button does.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                   async.failure("Canceled");
                }
            });
            builder.show();
        }
    }
}
