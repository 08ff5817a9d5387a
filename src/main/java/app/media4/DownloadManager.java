/*
 * Runs a single shared download queue. enqueue files tasks into a priority-ordered pending list. A
 * worker thread repeatedly takes the first ready task and moves it to the active list. The
 * executor then runs the task on a pool thread. All list access goes through lock, which is waited
 * on and notified whenever the lists change. close stops the worker, clears both lists and drops
 * the singleton.
 */
package app.media4;

import logging.Logger;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DownloadManager implements Runnable, Closeable
{
	/**
	 * Holds the shared instance. close sets it back to null so that the next getInstance builds a
	 * new manager.
	 */
	private static DownloadManager instance;
	
	private final Object lock = new Object();
	private ThreadPoolExecutor executor;
	private Thread workerThread;
	private volatile boolean running;
	/**
	 * Sets how many tasks may be in the active list at once before the worker stops taking more.
	 */
	private int maxConcurrent = 5;
	private ArrayList<DownloadTask> pendingQueue = new ArrayList<DownloadTask>();
	private ArrayList<DownloadTask> activeQueue = new ArrayList<DownloadTask>();
	
	private DownloadManager()
	{
		// Core size 0 with a SynchronousQueue means each execute call hands the task to an idle
		// thread or starts a new one. Idle threads end after 60 seconds.
		executor = new TaskExecutor(0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS, new SynchronousQueue<Runnable>()); 
		executor.setThreadFactory(new NamedThreadFactory());
		workerThread = new Thread(this, "DownloadManager");
		// Set before the worker starts: a worker that found it unset would end at once, and no
		// download would ever start.
		running = true;
		workerThread.start();
	}
	
	private void cancelAll()
	{
		synchronized (lock)
		{
			for (DownloadTask  download : pendingQueue)
				download.cancel();
			
			for (DownloadTask  download : activeQueue)
				download.cancel();
		}
	}
	
	public static synchronized DownloadManager getInstance()
	{
		if (DownloadManager.instance == null)
			DownloadManager.instance = new DownloadManager();
		
		return DownloadManager.instance;
	}
	
	/**
	 * Blocks the worker until some pending task can start or until running turns false, in which
	 * case it returns null. It wakes on notifyAll or every 500 ms to check canDownload again.
	 */
	private DownloadTask takeNextDownload()
	{
		synchronized(lock)
		{
			while(running)
			{
				if (!pendingQueue.isEmpty() && activeQueue.size() < maxConcurrent)
				{
					for (DownloadTask download : pendingQueue)
					{
						if (download.canDownload())
						{
							// Returns right after the removal, so the for-each loop never
							// continues over the changed list.
							pendingQueue.remove(download);
							return download;
						}
					}				
					
				}
				
				try {
					lock.wait(500);
				} catch (InterruptedException e)
				{
				}
			}
		}
		
		return null;
	}
	
	public void removeDownload(DownloadTask download)
	{
		synchronized(lock)
		{
			pendingQueue.remove(download);
			// Wakes the worker only when an active slot is freed, since that may let a waiting
			// task start.
			if (activeQueue.remove(download))
				lock.notifyAll();
		}		
	}
	
	public void cancelDownload(DownloadTask download, boolean deleteFiles)
	{
		removeDownload(download);
	}
	
	@Override
	public void close() throws IOException
	{
		Logger.e( "RP-Transfer", "closing Download Manager");		
		running = false;
		cancelAll();
		synchronized (lock)
		{
			pendingQueue.clear();
			activeQueue.clear();
			lock.notifyAll();
		}
		try
		{
			workerThread.interrupt();
			// Joins the worker thread before the executor shuts down, so that no new task is
			// handed to it afterwards.
			workerThread.join();
		} catch (InterruptedException e)
		{
		}
		workerThread = null;
		executor.shutdownNow();
		executor = null;
		synchronized (DownloadManager.class)
		{
			DownloadManager.instance = null;
		}
	}
	
	public void enqueue(DownloadTask download)
	{
		Logger.e( "RP-Transfer", "queuing download: " + download);
			
		synchronized(lock)
		{
			boolean added = false;
			// Inserts before the first task with a strictly lower priority, so equal priorities
			// keep FIFO order. For example, with priorities [5,3,3], a new 3 goes to index 3 and a
			// new 4 goes to index 1.
			for(int i = 0; i < pendingQueue.size(); i++)
			{
				DownloadTask d1 = pendingQueue.get(i);				
				if (download.priority > d1.priority )
				{
					pendingQueue.add(i, download);
					added = true;	
					break;
				}				
			}
			if (!added)
				pendingQueue.add(download);
		
			download.setState(0);	
		
			lock.notifyAll();
		}
	}
	
	@Override
	public void run()
	{
		while(true)
		{
			DownloadTask next = takeNextDownload();
			// A null task means close has set running to false, so the worker ends.
			if (next == null)
				return;
			next.setState(1);
			synchronized (lock)
			{
				activeQueue.add(next);
				Logger.e( "RP-Transfer", "active download queue size = " + activeQueue.size());
			}
			executor.execute(next);
			Logger.e( "RP-Transfer", "starting download: " + next);
		}
	}
	
	private class TaskExecutor extends ThreadPoolExecutor
	{
		TaskExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue)
		{
			super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
		}
		
		@Override
		protected void afterExecute(Runnable r, Throwable t)
		{
			super.afterExecute(r, t);
			((TransferTask)r).markDone();
		}
		
		@Override
		protected void beforeExecute(Thread t, Runnable r)
		{
			super.beforeExecute(t, r);
			((TransferTask)r).start();
		}
	}
	
	private static class NamedThreadFactory implements ThreadFactory
	{
		private static int threadCounter = 1;
		
		@Override
		public Thread newThread(Runnable r)
		{
			String name = "Download-" + threadCounter++;
			return new Thread(r, name);
		}
	}	
}
