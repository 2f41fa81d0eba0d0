/*
 * Holds the outcome of a task that completes on another thread. success and failure record the
 * result and flags under the object lock, run the subclass hook outside it, then wake threads
 * blocked in waitForFinish. Progress calls pass the percent and message to overridable hooks and
 * keep the last values in volatile fields for polling.
 */
package com.welrator.tp;

public abstract class TpAsync<CT> {
	
	
	
	protected Object result = null;
	
	protected boolean finished = false;
	
	protected boolean failured = false;
	
	protected volatile int lastPercent = 0;
	
	protected volatile String lastMessage = null;
	
	protected CT context;
	
	
	
	
	public TpAsync() {
		
		this.context = null;
		
	}
	
	public TpAsync(CT context) {
		
		this.context = context;
		
	}
	
	
	
	
	protected abstract void onFailure(Object error);
	protected abstract void onSuccess(Object result);
	
	protected void onProgress(String message) {}
	protected void onProgress(int percent) {}
	
	
	
	
	
	public CT getContext() {
		
		return this.context;
	
	}




	public synchronized Object getResult() {
		
		return this.result;
	
	}
	
	public synchronized boolean isFinished() {
		
		return this.finished;
	
	}
	
	public synchronized boolean isFailured() {
		
		return this.failured;
	
	}
	
	public synchronized boolean isSuccessed() {
		
		return this.finished && !this.failured;
	
	}
	
	
	/**
	 * Waits at most once: a timeout or early wakeup returns false if the task is not yet finished,
	 * and a millis of 0 waits until notified.
	 */
	public synchronized boolean waitForFinish(long millis) throws InterruptedException {
		
		boolean done;
		
		if (this.finished) {
			
			done = true;
		
		} else {
			
			this.wait(millis);
			
			done = this.finished;
		
		}
		
		return done;
	
	}
	
	
	
	public int getLastProgress() {
		
		return this.lastPercent;
	
	}
	
	public String getLastMessage() {
		
		return this.lastMessage;
		
	}



	/**
	 * The hook runs before the value is stored, so inside onProgress getLastMessage still returns
	 * the previous message.
	 */
	public void progress(String message) {
		
		this.onProgress(message);
		
		this.lastMessage = message;
	
	}
	
	public void progress(int percent) {
		
		this.onProgress(percent);
		
		this.lastPercent = percent;
	
	}
	
	public void progress(int percent, String message) {

		this.progress(percent);
		
		this.progress(message);
	
	}



	public void success(Object result) {
		
		synchronized (this) {
			
			this.finished = true;
			this.failured = false;
			
			this.result = result;
	
		}
		
		// Called without the lock, so the hook may call the synchronized getters; waiters wake
		// only after it returns.
		this.onSuccess(result);
	
		synchronized (this) {
			
			this.notifyAll();
			
		}
		
	}
	
	public void failure(Object error) {
		
		synchronized (this) {
			
			this.finished = true;
			this.failured = true;
			
			this.result = error;
		
		}
		
		this.onFailure(error);
		
		synchronized (this) {
			
			this.notifyAll();
			
		}
		
	}
	
	
	
	

}
