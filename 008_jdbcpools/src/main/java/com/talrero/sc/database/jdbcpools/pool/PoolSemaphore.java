package com.talrero.sc.database.jdbcpools.pool;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Simple instrumentation of Semaphore used just
 * to keep track of the number of blocked requests and available
 * resources.
 */
class PoolSemaphore extends Semaphore {

	private static final long serialVersionUID = 1066L;

	PoolSemaphore() {
		// The semaphore starts with zero permits, so every wait blocks or times out until openPool
		// releases the ceiling.
		super(0);
	}
	
	void openPool(int ceiling) {
		release(ceiling);
	}
	
	int closePool() {
		// grab up all available permits to close the pool
		int rc = availablePermits();
		
		// Returns how many permits were taken.
		reducePermits(rc);
		return(rc);
	}
	
	boolean waitForResource(long tout) {
		boolean gotPermit = false;
		
		try {
			// A negative timeout waits indefinitely. Zero or more waits at most that many
			// milliseconds.
			if (tout < 0L) {
				acquire();
				gotPermit = true;
			}
			else {
				gotPermit = tryAcquire(tout, TimeUnit.MILLISECONDS);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			
		}
		return(gotPermit);
	}

	void releaseResource() {
		release();
	}
	
	int getNumBlockedRequests() {
		return getQueueLength();
	}
	
	int getNumAvailableResources() {
		return availablePermits();
	}
	
}
