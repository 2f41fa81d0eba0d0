/*
 * Draws a TpV1Video as a plain object with the latest decoded frame scaled over its bounds. The
 * first render creates a Context and registers this renderer as the video's listener. After that,
 * each new frame queues the Context, and one shared background thread decodes the video's last
 * frame to a Bitmap, swaps it into the Context and asks the object to redraw. The Context's
 * monitor guards the Bitmap, so it is not recycled while render is drawing it.
 */
package com.welrator.tp.v1.and.rndr;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.welrator.tp.RenderManager;
import com.welrator.tp.comp.Logger;
import com.welrator.tp.v1.TpV1Video;
import com.welrator.video.AVCodec;
import com.welrator.video.AVFactory;
import com.welrator.video.AVFrame;

import java.util.LinkedList;

public class TpV1VideoRender extends TpV1ObjectRender implements TpV1Video.RenderListener
{
	protected static final Logger log = Logger.getLogger(TpV1VideoRender.class);
	private static final android.graphics.Rect dstRect = new android.graphics.Rect();

	/**
	 * Per-video state: codec is created on the first frame, and img holds the most recent decoded
	 * Bitmap, replaced or cleared under this object's lock.
	 */
	private static class Context
	{
		TpV1Video obj;
		AVCodec codec = null;
		Bitmap img = null;
	}

	/**
	 * Queue of contexts with a frame to decode, guarded by its own monitor; a context is queued at
	 * most once, so frames arriving before the worker runs collapse into one decode of the latest
	 * frame.
	 */
	private static final LinkedList<Context> jobs = new LinkedList<>();
	private static boolean started = false;

	private static final Thread worker = new Thread(new Runnable()
	{
		public void run()
		{
			log.debug("Start AVCodec worker thread!");
			for(;;)
			{
				if(Thread.interrupted()) break;
				Context ctx;
				synchronized(jobs)
				{
					if(jobs.isEmpty())
					{
						try
						{
							// The timed wait lets the loop recheck for an interrupt every 5 s even
							// when no work arrives.
							jobs.wait(5000);
						}
						catch(InterruptedException e)
						{
							break;
						}
						continue;
					}
					ctx = jobs.removeFirst();
				}
				AVFrame frame = ctx.obj.getLastFrame();
				if(frame!=null)
				{
					try
					{
						// The frame is decoded in place; on success its encoded field holds the
						// Bitmap, which replaces and recycles the previous one.
						if(ctx.codec.codec(frame,frame))
						{
							synchronized(ctx)
							{
								if(ctx.img!=null) ctx.img.recycle();
								ctx.img = (Bitmap)frame.encoded;
							}
							ctx.obj.forceInvalidate();
						}
					}
					catch(Throwable th)
					{
						log.debug("Unable to decode frame: "+th.getMessage());
					}
					// The frame is disposed whether decoding succeeded, returned false or threw.
					frame.dispose();
				}
			}
			synchronized(jobs)
			{
				jobs.clear();
			}
			log.debug("Stop AVCodec worker thread!");
		}
	});

	public void render(RenderManager.Mode mode,Object object,Object graphics,com.welrator.tp.comp.Rect clip)
	{
		super.render(mode,object,graphics,clip);
		TpV1Video obj = (TpV1Video)object;
		// No video image is drawn on the first call for a video, since the context and listener
		// are only set up then.
		Context ctx = (Context)obj.getRenderContext();
		if(ctx==null)
		{
			ctx = new Context();
			ctx.obj = obj;
			obj.setRenderListener(this,ctx);
		}
		else
		{
			synchronized(ctx)
			{
				Bitmap img = ctx.img;
				if(img!=null)
				{
					Canvas gr = (Canvas)graphics;
					com.welrator.tp.comp.Rect bounds = obj.getBounds();
					AndRendersRegistry.rect2rect(bounds,dstRect);
					gr.drawBitmap(img,null,dstRect,null);
				}
			}
		}
	}

	public void onNewFrame(TpV1Video obj,Object context,AVFrame refFrame)
	{
		Context ctx = (Context)context;
		if(ctx.codec==null)
		{
			ctx.codec = AVFactory.createCodec(refFrame.type,"android.graphics.Bitmap");
			if(ctx.codec==null)
			{
				log.debug("No Suitable codec for format '"+refFrame.type+"' to 'android.graphics.Bitmap'! Stop Video Stream!");
				obj.stopVideo();
				return;
			}
		}
		synchronized(jobs)
		{
			if(!jobs.contains(ctx))
			{
				jobs.addLast(ctx);
				jobs.notifyAll();
			}
		}
		startWorker();
	}

	public void onStartVideo(TpV1Video obj,Object context)
	{
		startWorker();
	}

	public void onStopVideo(TpV1Video obj,Object context)
	{
		Context ctx = (Context)context;
		synchronized(jobs)
		{
			jobs.remove(ctx);
		}
		if(ctx!=null && ctx.img!=null)
		{
			Bitmap b;
			synchronized(ctx)
			{
				b = ctx.img;
				ctx.img = null;
			}
			b.recycle();
		}
	}

	/**
	 * Double-checked start, so the single static Thread is started at most once; it runs as a
	 * low-priority daemon so it does not keep the process alive.
	 */
	private static void startWorker()
	{
		if(!started)
		{
			synchronized(worker)
			{
				if(!started)
				{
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
