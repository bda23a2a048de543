/*
 * Measures elapsed milliseconds, summed across start/stop runs; a _start of 0 marks stopped, and
 * the constructor leaves the watch running.
 */
package com.talrero.sc.security.util;

public class StopWatch
{
	long _duration = 0, _start = 0;
	
	public StopWatch() { reset(); }
	/**
	 * Does nothing while already running.
	 */
	public void start() { if (_start == 0) _start = System.currentTimeMillis(); }
	public long stop() 
	{ 
		if (_start != 0) _duration += (System.currentTimeMillis() - _start);
		_start = 0;
		return _duration;
	}
	
	public void reset() { _start = System.currentTimeMillis(); _duration = 0; } 
	public void clear() { _start = 0; _duration = 0; }
	public long getDuration()
	{
		long d = 0;
		if (_start != 0) d = (System.currentTimeMillis() - _start);  // running
		return (_duration + d);
	}
}
