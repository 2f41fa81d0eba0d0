package com.welrator.tp.v1.awt;

import com.welrator.tp.RenderManager;
import com.welrator.tp.comp.Logger;
import com.welrator.tp.comp.Rect;
import com.welrator.tp.v1.TpV1Video;
import com.welrator.video.AVCodec;
import com.welrator.video.AVFactory;
import com.welrator.video.AVFrame;

import java.awt.Graphics2D;
import java.awt.Image;
import java.util.LinkedList;

/**
 * Video render implementation drawing decoded frames onto a Graphics2D context.
 */
public class TpV1VideoRender extends TpV1ObjectRender implements TpV1Video.RenderListener {
    protected static final Logger log = Logger.getLogger(TpV1VideoRender.class);

    /**
     * Per-video state, held as the object's render context. The worker writes img and render reads
     * it.
     */
    private class Context {
        TpV1Video obj;
        AVCodec codec = null;
        Image img = null;
    }

    /**
     * All videos share one queue and one worker thread. A context is held in the queue at most
     * once.
     */
    private static final LinkedList<Context> jobs = new LinkedList<Context>();
    private static boolean started = false;
    // background thread decoding the queued video frames
    private static final Thread worker = new Thread(new Runnable() {
        @Override
        public void run() {
            log.debug("Start AVCodec worker thread!");
            while (!Thread.interrupted()) {
                AVFrame frame = null;
                Context ctx;
                synchronized (jobs) {
                    if (jobs.isEmpty()) {
                        try {
                            // The timed wait lets the loop re-check the interrupt flag at least
                            // every 5 seconds, even when no frames arrive.
                            jobs.wait(5000);
                        } catch (InterruptedException e) {
                            break;
                        }
                        continue;
                    } else {
                        ctx = jobs.removeFirst();
                    }
                }
                // Decoding runs outside the lock so new frames can be queued meanwhile. Only the
                // object's last frame is decoded, so frames arriving while the context waits are
                // coalesced.
                frame = ctx.obj.getLastFrame();
                try {
                    // Decodes in place. On success the frame's encoded field holds the Image and
                    // the object is invalidated.
                    if (ctx.codec.codec(frame, frame))
                    {
                        ctx.img = (Image) frame.encoded;
                        ctx.obj.forceInvalidate();
                    }
                }
                catch(Throwable t)
                {
                    // Failures are only logged, so one bad frame cannot stop the shared worker.
                    log.debug("Unable to decode frame: "+t.getMessage());
                }
                // The frame is disposed whether or not decoding succeeded.
                frame.dispose();
            }
            synchronized (jobs)
            {
                jobs.clear();
            }
            log.debug("Stop AVCodec worker thread!");
        }
    });

    /**
     * Rendering the video into the graphics context.
     * Depends of object property {@link com.welrator.tp.v1.TpV1Video#getRenderContext()}
     * it create new rendering context, or exists context. First it starts listening  for
     * new frames. When new frame comes form video stream, content of the video is encoded to
     * java.awt.Image and the new object is used to draw the video on the client graphics context.
     *
     * @param mode - Rendering mode.
     * @param object - Object to be rendered
     * @param graphics - Graphics context
     * @param clip - Clip area
     */
    @Override
    public void render(RenderManager.Mode mode, Object object, Object graphics, Rect clip) {
        super.render(mode, object, graphics, clip);
        TpV1Video obj = (TpV1Video)object;
        Context ctx = (Context)obj.getRenderContext();
        // The first render only registers the listener and shows no video. Later renders draw the
        // last decoded image scaled to the bounds.
        if (ctx == null)
        {
            ctx = new Context();
            ctx.obj = obj;
            obj.setRenderListener(this, ctx);
        }
        else
        {
            // Read once, since the worker may replace it at any moment.
            Image img = ctx.img;
            if (img != null)
            {
                Graphics2D g2d = (Graphics2D) graphics;
                Rect bounds = obj.getBounds();
                g2d.drawImage(img, bounds.x, bounds.y, bounds.width, bounds.height, null);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onNewFrame(TpV1Video obj, Object context, AVFrame refFrame) {
        Context ctx = (Context)context;
        if (ctx.codec == null)
        {
            // The codec is created from the first frame's type and reused afterwards. Without a
            // codec the stream is stopped.
            ctx.codec = AVFactory.createCodec(refFrame.type, "java.awt.Image");
            if (ctx.codec == null)
            {
                log.debug("No Suitable codec for format '"+refFrame.type+"' to 'java.awt.Image'! Stop Video Stream!");
                obj.stopVideo();
                return;
            }
        }
        synchronized (jobs)
        {
            // A context that is already queued is not added again, so a burst of frames costs one
            // decode.
            if (!jobs.contains(ctx))
            {
                jobs.addLast(ctx);
                jobs.notifyAll();
            }
        }

        startWorker();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStartVideo(TpV1Video obj, Object context) {
        startWorker();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStopVideo(TpV1Video obj, Object context) {
        Context ctx = (Context)context;

        synchronized (jobs)
        {
            // Only a queued job is dropped; a decode already running still completes.
            jobs.remove(ctx);
        }
    }

    private static void startWorker()
    {
        // A Thread can be started only once, so the flag is checked again under the lock. Daemon
        // status keeps the worker from holding the JVM open.
        if (!started) {
            synchronized (worker) {
                if (!started) {
                    started = true;
                    worker.setDaemon(true);
                    worker.setPriority(Thread.MIN_PRIORITY);
                    worker.setName("AV Codec Worker");
                    worker.start();
                }
            }
        }
    }
}
