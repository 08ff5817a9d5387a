/*
 * Resolves a hostname to an address on a shared cached thread pool so the caller can limit how
 * long it waits. resolveHost creates the pool on first use, submits a HostResolver task whose run
 * performs the lookup and stores the result through the synchronized setter, then waits up to the
 * given timeout and reports whether an address was stored. shutdown interrupts the pool and clears
 * the field, so the next resolveHost builds a new pool.
 */
package app.media4;

import android.os.SystemClock;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import logging.Logger;

public class HostResolver implements Runnable {
	private static ExecutorService executor;
	
	private String host;
	private InetAddress address;
	private long startTime;

	public HostResolver(String hostname) {
		host = hostname;
	}

	public static boolean resolveHost(String hostname, int maxTimeoutMs)
	{
		Logger.info("RP-Transfer", "Resolving " + hostname);
		
		if (executor == null) {
			executor = Executors.newCachedThreadPool(new ResolverThreadFactory());
		}
		
		try
		{
			HostResolver hostResolver = new HostResolver(hostname);

			// A timeout throws TimeoutException, which the catch below turns into false. The
			// lookup keeps running on its pool thread and may still set the address later.
			executor.submit(hostResolver).get(maxTimeoutMs, TimeUnit.MILLISECONDS);

			return hostResolver.getAddress() != null;
		}
		catch(Exception e)
		{
			Logger.warn ("RP-Transfer", "DNS Failure: " + e.getMessage());
		}
		
		return false;
	}

	public static void shutdown() {
		if (executor != null) {
			// This method does not wait for running lookups.
			executor.shutdownNow();
			executor = null;
		}
	}
	
	/**
	 * The address is written on a pool thread and read on the caller's thread, so both accessors
	 * share the instance lock.
	 */
	public synchronized InetAddress getAddress() {
		return address;
	}

	public synchronized void setAddress(InetAddress address) {
		this.address = address;
	}
	
	@Override
	public void run() {
		try {
			startTime = SystemClock.elapsedRealtime();

			InetAddress address = InetAddress.getByName(host);
			
			Logger.info("RP-Transfer", "DNS resolve succeeded; elapsed time = " + (SystemClock.elapsedRealtime() - startTime));
					
			setAddress(address);
		} catch (UnknownHostException e) {
			Logger.info("RP-Transfer", "DNS resolve failed; elapsed time = " + (SystemClock.elapsedRealtime() - startTime));
		}
	}
	
	private static class ResolverThreadFactory implements ThreadFactory {
	    private static int count = 1; 

	    @Override
	    public Thread newThread(Runnable r) {
	      // Threads are numbered in creation order across all factories, because the counter is
	      // static.
	      String name = "Resolver-" + count++;
	      return new Thread(r, name);
	    }
	}
}
