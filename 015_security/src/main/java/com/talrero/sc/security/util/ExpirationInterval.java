package com.talrero.sc.security.util;

import java.util.Calendar;
import java.util.Date;

/**
 * An interval of 0 days means the interval never expires and never raises an alarm.
 */
public class ExpirationInterval
{
	private static final int MAX_ALARM_INTERVAL = 30;
	private static final int LONG_EXPIRE_INTERVAL = 60;
	private static final int SHORT_EXPIRE_INTERVAL = 12;
	private static final int HALF_SHORT_INTERVAL = 6;
	
	private Date _startDate;
	private Date _endDate;
	private Date _alarmDate;
	private int _expireInterval;
	
	/**
	 * Constructs an ExpirationInterval for a date with a 0 - day expiration
	 * interval (never expires)
	 */
	public ExpirationInterval(Date inDate)
	{
		_endDate = calculateExpirationDate(inDate, 0);
		_startDate = new Date(inDate.getTime());
		_alarmDate = null;
		_expireInterval = 0;
	}

	/**
	 * Constructs an ExpirationInterval for a date with an expiration interval in
	 * days
	 */
	public ExpirationInterval(Date inDate, int inInterval)
	{
		// A null date throws here, before the negative check is reached.
		_endDate = calculateExpirationDate(inDate, inInterval);
		_startDate = new Date(inDate.getTime());
		_alarmDate = null;
		if (inInterval < 0)
		{
			throw new IllegalArgumentException("interval");
		}
		_expireInterval = inInterval;
	}

	/**
	 * Constructs an ExpirationInterval object, specifying the start and end
	 * dates.
	 */
	public ExpirationInterval(Date inStartDate, Date inEndDate)
	{
		// If the end date falls on or before the start day, the interval is 0, so it never
		// expires.
		_expireInterval = calculateExpirationInterval(inStartDate, inEndDate);
		_startDate = new Date(inStartDate.getTime());
		_endDate = new Date(inEndDate.getTime());
		_alarmDate = null;
	}

	public Date getStartDate()
	{
		return (_startDate == null ? null : new Date(_startDate.getTime()));
	}

	public Date getEndDate()
	{
		return (_endDate == null ? null : new Date(_endDate.getTime()));
	}

	public Date getAlarmDate()
	{
		return (_alarmDate == null ? calculateAlarmDate() 
		                           : new Date(_alarmDate.getTime()));
	}

	public int getInterval()
	{
		return _expireInterval;
	}

	/**
	 * @param inDate
	 *            - current date
	 * @return true if an expiration interval is set and the current date is
	 *         at or past the expiration date
	 */
	public boolean isExpired(Date inDate)
	{
		if (inDate == null)
		{
			throw new NullPointerException("date");
		}
		// Expired from the end instant on, including that instant itself.
		return (_expireInterval == 0 ? false : !_endDate.after(inDate));
	}

	/**
	 * @param inDate
	 *            - current date
	 * @return days until expiration
	 */
	public int daysTilExpiration(Date inDate)
	{
		int returnInt = 0;
		if (isExpired(inDate))
		{
			returnInt = 0;
		}
		else
		{
			if (_expireInterval == 0)
			{
				// A never-expiring interval reports the largest int.
				returnInt = Integer.MAX_VALUE;
			}
			else
			{
				returnInt = calculateExpirationInterval(inDate, _endDate);
			}
		}
		return returnInt;
	}

	/**
	 * @param inDate
	 *            - current date
	 * @return true if an expiration interval is set and the current date is
	 *         at or past the alarm date
	 */
	public boolean isAboutToExpire(Date inDate)
	{
		boolean returnBool = false;
		if (isExpired(inDate) || _expireInterval == 0)
		{
			returnBool = false;
		}
		else
		{
			// A one-day interval counts as about to expire for as long as it has not expired.
			if (_expireInterval == 1)
			{
				returnBool = true;
			}
			else
			{
				if (_alarmDate == null)
				{
					// Cached after the first call, because the start date and interval never
					// change.
					_alarmDate = calculateAlarmDate();
				}
				returnBool = !_alarmDate.after(inDate);
			}
		}
		return returnBool;
	}

	/**
	 * @param inStart
	 *            - start date
	 * @param inInterval
	 *            - duration in days
	 * @return expiration date
	 */
	public static Date calculateExpirationDate(Date inStart, int inInterval)
	{
		if (inStart == null)
		{
			throw new NullPointerException("date");
		}
		if (inInterval < 0)
		{
			inInterval = 0;
		}
		Calendar returnCal = Calendar.getInstance();
		returnCal.setTime(inStart);
		returnCal.add(Calendar.DAY_OF_YEAR, inInterval);
		return returnCal.getTime();
	}

	/**
	 * @param inStart
	 *            - start date
	 * @param inEnd
	 *            - end date
	 * @return number of days between dates (at day boundaries)
	 */
	public static int calculateExpirationInterval(Date inStart, Date inEnd)
	{
		if (inStart == null)
		{
			throw new NullPointerException("start date");
		}
		if (inEnd == null)
		{
			throw new NullPointerException("end date");
		}
		Calendar tempCal = Calendar.getInstance();
		tempCal.setTime(inStart);
		truncateToDay(tempCal);
		Calendar endCal = Calendar.getInstance();
		endCal.setTime(inEnd);
		truncateToDay(endCal);
		int returnInt = 0;
		while (tempCal.before(endCal))
		{
			tempCal.add(Calendar.DAY_OF_MONTH, 1);
			returnInt++;
		}
		return returnInt;
	}

	/**
	 * Sets a calendar's hour, min, sec and ms to zero.
	 */
	private static void truncateToDay(Calendar inCal)
	{
		inCal.set(Calendar.HOUR_OF_DAY, 0);
		inCal.set(Calendar.MINUTE, 0);
		inCal.set(Calendar.SECOND, 0);
		inCal.set(Calendar.MILLISECOND, 0);
	}

	/**
	 * @return alarm date
	 */
	private Date calculateAlarmDate()
	{
		// The alarm falls alarmingInterval days before the end date. Example: a 90-day interval
		// alarms on day 60.
		int alarmingInterval = calculateAlarmingInterval();
		Calendar tempCal = Calendar.getInstance();
		tempCal.setTime(_startDate);
		tempCal.add(Calendar.DAY_OF_MONTH, _expireInterval - alarmingInterval);
		return tempCal.getTime();
	}

	/**
	 * @return interval in days
	 */
	private int calculateAlarmingInterval()
	{
		int returnInt = 0;
		if (_expireInterval == 0)
		{
			returnInt = 0;
		}
		else
		{
			// Over 60 days the alarm comes 30 days ahead. From 13 to 60 days it comes at half the
			// interval, and up to 12 days it comes at most 6 days ahead. Example: for 4 days the
			// alarm is the start date.
			returnInt = MAX_ALARM_INTERVAL;
			if (_expireInterval <= LONG_EXPIRE_INTERVAL)
			{
				if (_expireInterval > SHORT_EXPIRE_INTERVAL)
				{
					returnInt = _expireInterval / 2;
				}
				else
				{
					returnInt = Math.min(_expireInterval, HALF_SHORT_INTERVAL);
				}
			}
		}
		return returnInt;
	}
}
