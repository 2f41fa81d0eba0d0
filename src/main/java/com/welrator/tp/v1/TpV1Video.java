/*
 * Plays a control's video stream. On protocol connect it asks the controller for the stream url,
 * format and no-zoom flag, each answer calling startVideo again. A worker thread starts only when
 * the control is shown, all three values are known and no worker exists. The worker connects
 * through AVFactory, queues frames in a buffer of at most MAX_FRAMES and tells a RenderListener;
 * on errors it retries after a pause. Hiding or disconnecting interrupts the worker, which keeps
 * the worker field until it exits; a start asked for in the meantime is remembered in restart and
 * made by the exiting worker. Consumers take frames with getNextFrame or getLastFrame.
 */
package com.welrator.tp.v1;

import com.welrator.tp.TpAsync;
import com.welrator.tp.comp.Logger;
import com.welrator.tp.ev.TpEvent;
import com.welrator.tp.ev.TpEventListener;
import com.welrator.tp.ev.TpProtoEvent;
import com.welrator.tp.ev.TpUiEvent;
import com.welrator.video.AVFactory;
import com.welrator.video.AVFrame;
import com.welrator.video.AVFramer;
import com.welrator.video.AVProtocol;

import java.io.IOException;
import java.net.URL;
import java.util.LinkedList;

public class TpV1Video extends TpV1Object
{
    //----- Logger -----

    protected final static Logger log = Logger.getLogger(TpV1Video.class);

    //----- Config -----

    protected final static int MAX_FRAMES = 4;

    //----- Interfaces -----

    public static interface RenderListener
    {
        /**
         * Called on the worker thread each time a framer is created, so once per successful
         * connection.
         */
        public void onStartVideo(TpV1Video video, Object context);
        
        /**
         * Called on the worker thread after the frame has been queued, so the same frame also
         * stays in the buffer.
         */
        public void onNewFrame(TpV1Video video, Object context, AVFrame frame);
        
        /**
         * Called once when the worker ends, even if onStartVideo never ran for it.
         */
        public void onStopVideo(TpV1Video video, Object context);
    }

    //----- Transients -----

    protected transient String streamUrl = null;

    /**
     * Each stream value is fetched only while null, so values from an earlier connection are kept
     * across reconnects.
     */
    protected transient String streamFormat = null;

    protected transient Boolean streamNoZoom = null;

    /**
     * Read by the worker without locking; it copies the value to a local before each call.
     */
    protected transient RenderListener renderListener = null;
    
    protected transient Object renderContext = null;

    /**
     * Guarded by its own monitor; framesCount always matches its size under that lock.
     */
    protected final transient LinkedList<AVFrame> frames = new LinkedList<AVFrame>();

    protected transient int framesCount = 0;

    /**
     * Set and cleared by the UI events; one of the startVideo conditions.
     */
    protected transient boolean shown = false;

    /**
     * Guarded by the object monitor; non-null from start until the thread clears it on exit.
     */
    protected transient Thread worker = null;

    /**
     * Guarded by the object monitor. Set when a start finds the old worker still ending, so that
     * it starts again once that worker has exited; a stop clears it.
     */
    protected transient boolean restart = false;

    //----- Constructor -----

    public TpV1Video()
    {
        // Both listeners are installed here, so events before construction ends are not missed.
        initialize();
    }

    //----- Init -----

    private void initialize()
    {
        this.addEventListener(new TpEventListener()
            {
            @Override
            public void onEvent(TpEvent event)
              {
            // Only Connected and Disconnected are handled; other proto event ids are ignored.
            TpProtoEvent evt = (TpProtoEvent)event;
            switch (evt.getId())
            {
               case Connected:
                   onProtoConnect((TpV1Proto)evt.getProto());
                   break;
               case Disconnected:
                   onProtoDisconnect();
                   break;
            }
            }
            }, TpEvent.Type.TpProto);

        this.addEventListener(new TpEventListener()
            {
            @Override
            public void onEvent(TpEvent event)
              {
            // Only Shown and Hidden are handled; other UI event ids are ignored.
            TpUiEvent evt = (TpUiEvent)event;
            switch (evt.getId())
            {
               case Shown:
                   onUiShown();
                   break;
               case Hidden:
                   onUiHidden();
                   break;
            }
            }
            }, TpEvent.Type.TpUi);
    }

    //----- Methods -----
    
    public void forceInvalidate()
    {
        this.invalidate();
    }
    
    public void setRenderListener(RenderListener listener, Object context)
    {
        // The listener is cleared before the context changes and set after, so a read of
        // renderListener between these steps finds null rather than the old listener.
        this.renderListener = null;
        this.renderContext = context;
        this.renderListener = listener;
    }

    public Object getRenderContext()
    {
        return renderContext;
    }

    protected void onProtoConnect(TpV1Proto proto)
    {
        try
        {
            // Each answer arrives asynchronously and calls startVideo; only the last of the three
            // to arrive passes its checks.
            if (this.streamUrl == null)
            {
                proto.cmdVdevGet(this.getPeerId(), "surl", new TpAsync()
                    {
                    @Override
                    protected void onSuccess(Object result)
                      {
                        // The result is cast; a value of another type throws in this callback.
                        streamUrl = (String)result;
                        startVideo();
                      }

                    @Override
                    protected void onFailure(Object error)
                      {
                    	log.debug("Unable to get StreamUrl: " + error);
                      }
                    });
            }
            if (this.streamFormat == null)
            {
                proto.cmdVdevGet(this.getPeerId(), "sfrm", new TpAsync()
                    {
                    @Override
                    protected void onSuccess(Object result)
                      {
                        streamFormat = (String)result;
                        startVideo();
                      }

                    @Override
                    protected void onFailure(Object error)
                      {
                    	log.debug("Unable to get StreamFormat: " + error);
                      }
                    });
            }
            if (this.streamNoZoom == null)
            {
                proto.cmdVdevGet(this.getPeerId(), "snoz", new TpAsync()
                    {
                    @Override
                    protected void onSuccess(Object result)
                      {
                          streamNoZoom = (Boolean)result;
                          startVideo();
                      }

                    @Override
                    protected void onFailure(Object error)
                      {
                    	log.debug("Unable to get StreamNoZoom: " + error);
                      }
                    });
            }
        }
        catch (IOException ioe)
        {
        	// A send failure is only logged; startVideo below still runs with whatever values are
        	// known.
        	log.debug("Unable to comunicate with controller: " + ioe.getMessage());
        }

        // Starts at once when all three values are left from an earlier connection.
        startVideo();
    }

    protected void onProtoDisconnect()
    {
        // Stopping does not clear the stream values, so a reconnect can start without fetching
        // them again.
        stopVideo();
    }

    protected void addFrame(AVFrame frame)
    {
        synchronized (this.frames)
        {
            // Example: adding a fifth frame makes the count 5 > 4, so the oldest frame is removed
            // and disposed, leaving the newest four.
            frames.addLast(frame);
            framesCount++;
            if (framesCount > MAX_FRAMES)
            {
                frames.removeFirst().dispose();
                framesCount--;
            }
        }
    }
    
    public AVFrame getNextFrame()
    {
        synchronized (this.frames)
        {
            if (framesCount == 0)
            {
                return null;
            }
            else
            {
                // Oldest first; the caller now owns the frame.
                AVFrame frame = frames.removeFirst();
                framesCount--;
                return frame;
            }
        }
    }
    
    public AVFrame getLastFrame()
    {
        synchronized (this.frames)
        {
            if (framesCount == 0)
            {
                return null;
            }
            else
            {
                // Returns the newest frame and disposes all older ones: with three queued, the
                // third is returned and the first two are disposed.
                AVFrame frame = frames.removeLast();
                framesCount--;
                while (framesCount > 0)
                {
                    frames.remove().dispose();
                    framesCount--;
                }
                return frame;
            }
        }
    }
    
    protected void removeAllFrames()
    {
        // Empties the buffer by taking the newest frame and disposing it too.
        AVFrame frame = getLastFrame();
        if (frame != null)
        {
            frame.dispose();
        }
    }

    protected void onUiShown()
    {
        shown = true;
        startVideo();
    }

    /**
     * Stop is only requested, but the buffer is emptied at once.
     */
    protected void onUiHidden()
    {
        shown = false;
        stopVideo();
        removeAllFrames();
    }

    /**
     * Starts only when shown, all three stream properties are known and no worker is running.
     * While a worker is still running, the start is left for it to make when it exits.
     */
    private synchronized void startVideo()
    {
        // All five must hold; otherwise a running worker turns this call into a restart request.
        if (   shown 
            && streamUrl != null 
            && streamFormat != null
            && streamNoZoom != null
            && worker == null)
        {
        	log.debug("StartVideo: " + streamUrl);
            worker = new Thread(new Runnable()
                {
                @Override
                public void run()
                {
                    // Outer loop: one pass per connection attempt, left on interrupt or when no
                    // protocol or framer fits.
                    while (!Thread.interrupted())
                    {
                        // connect to stream url
                        AVProtocol avProto;
                        try
                        {
                            URL avUrl = new URL(streamUrl); // exceptions before first connect -> infinite
                            avProto = AVFactory.createProtocol(avUrl);
                            if (avProto == null)
                            {
                            	log.debug("Unsupported AVProtocol for video stream '" + streamUrl + "'. Stop player!");
                                // An unsupported url scheme ends the worker with no retry.
                                break;
                            }
                            else
                            {
                                avProto.connect();
                            }
                        }
                        catch (IOException ioe)
                        {
                        	log.debug("Unable to connect to video stream '" + streamUrl + "'. " + ioe.getMessage());
                            // After a failed connect it waits ten seconds and tries again; an
                            // interrupt during the wait ends the worker.
                            if (!Thread.currentThread().isInterrupted())
                            {
                                try { Thread.sleep(10000); } catch (InterruptedException e) { break; }
                                continue;
                            }
                            else
                            {
                                break;
                            }
                        }

                        // connect framer
                        AVFramer avFramer = AVFactory.createFramer(avProto);
                        if (avFramer == null)
                        {
                        	log.debug("Unsupported AVFramer for video stream '" + streamUrl + "'. Stop player!");
                            avProto.close();
                            // The opened protocol is closed before leaving, since no framer will
                            // use it.
                            break;
                        }
                        RenderListener l = renderListener;
                        if (l != null)
                        {
                            l.onStartVideo(TpV1Video.this, renderContext);
                        }

                        // read frame
                        while (!Thread.currentThread().isInterrupted())
                        {
                            try
                            {
                                // A null frame is skipped and reading goes on.
                                AVFrame frame = avFramer.readFrame();
                                if (frame != null)
                                {
                                    addFrame(frame);
                                    l = renderListener;
                                    if (l != null)
                                    {
                                    	l.onNewFrame(TpV1Video.this, renderContext, frame);
                                    }
                                }
                            }
                            catch (IOException ioe)
                            {
                            	log.debug("Stream is closed: " + ioe.getMessage());
                                // Set to null so it is not closed a second time after the loop.
                                avProto.close();
                                avProto = null;
                                if (!Thread.currentThread().isInterrupted())
                                {
                                    // keep the stop request for the outer loop
                                    try { Thread.sleep(5000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
                                }
                                break;
                            }
                        }

                        // Reached when an interrupt ends the read loop with the stream still open.
                        if (avProto != null)
                        {
                            avProto.close();
                        }
                    }
                    RenderListener l = renderListener;
                    if (l != null)
                    {
                    	l.onStopVideo(TpV1Video.this, renderContext);
                    }
                    // Cleared under the same lock as startVideo, so a new worker can start only
                    // after this one has ended. A start made meanwhile is made now.
                    synchronized (TpV1Video.this)
                    {
                        worker = null;
                        if (restart)
                        {
                            restart = false;
                            // The lock is re-entrant, so startVideo runs here with worker already
                            // null and starts a new thread if its conditions still hold.
                            startVideo();
                        }
                    }
                }
                });
            // A daemon thread does not keep the JVM running.
            worker.setDaemon(true); // allow jvm to exit
            worker.start();
        }
        else if (worker != null)
        {
            // Remembers the start; the exiting worker makes it unless a stopVideo clears it first.
            restart = true;
        }
    }

    public synchronized void stopVideo()
    {
        if (worker != null)
        {
        	log.debug("StopVideo: " + streamUrl);
            // Only requests a stop. worker stays set until the thread exits, so a startVideo until
            // then only marks the restart.
            restart = false;
            // Interrupting ends the loops at their next check, sleep or interruptible call.
            worker.interrupt();
        }
    }
}
