package com.talrero.sc.logging.log4j;

import com.talrero.sc.LocalizedMessage;
import com.talrero.sc.l10n.ResourceHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Layout;
import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.spi.LoggingEvent;

/**
 * WmTimeOrSizeAppender is a time or size based rolling file log appender. This
 * appender combines the Wm(Daily|Size)RollingFileAppenders. It creates a
 * directory structure in this format:
 *
 * YYYY-MM-DD/HOST/Hours_Minutes/type.<date>
 */

public class WmTimeOrSizeAppender extends WmFileSystemAppenderBase
{
	private static final String BUNDLE_NAME = ResourceHelper.getBundleName(WmTimeOrSizeAppender.class);
	private static final ClassLoader LOADER = ResourceHelper.getClassLoader(WmTimeOrSizeAppender.class);
	private static final String NULL_FILENAME_MSG_KEY = "WmTimeOrSizeAppender.NullFileName";
	private static final String NULL_TYPE_MSG_KEY = "WmTimeOrSizeAppender.NullType";
	private static final String TIMER_ERROR_MSG_KEY = "WmTimeOrSizeAppender.CancelTimerError";
	private static final String CLEANUP_ERROR_MSG_KEY = "WmTimeOrSizeAppender.CleanupTaskError";
	private static final String NO_OVERLAP_MSG_KEY = "WmTimeOrSizeAppender.NoRollOverlap";
	private static final String CANON_PATH_ERROR_MSG_KEY = "WmTimeOrSizeAppender.CanonicalPathError";
	private static final String TIMER_NAME = "DailyFileAppenderTimer";
	private static final String CLEANUP_TASK_NAME = "FileCleanupTask";
	
	/**
	 * Time at which the timer was last reset.
	 */
	protected Date prevRollDate = new Date();
	
	/** Timer instance for rolling the logs by date/time. */
	private Timer timer = null;
	
	/**
	 * A task to cleanup old logs based on maxLogLimit.
	 */
	private LogCleanup cleanupTask;

	/**
	 * Default constructor.
	 */
	public WmTimeOrSizeAppender()
	{
		super();
		period = new TimePeriod();
	}
	
	/**
	 * Constructor to create logging file for appender.
	 * 
	 * @param filename	full path of log file
	 * @throws java.io.IOException	error creating log file
	 */
	public WmTimeOrSizeAppender(Layout layout, String filename, String inDatePattern)
		throws IOException
	{
		super(layout, filename, true);
		setDatePattern(inDatePattern);
		period = new TimePeriod();
	}
		
	/**
	 * Constructor to create logging file for appender.
	 * 
	 * @param filename	full path of log file
	 * @throws java.io.IOException	error creating log file
	 */
	public WmTimeOrSizeAppender(Layout layout, String filename, String inDatePattern, String type)
		throws IOException
	{
		super(layout, filename, true);
		setDatePattern(inDatePattern);
		setType(type);
		period = new TimePeriod();
	}
	
	/**
	 * Instantiate an WmTimeOrSizeAppender with the specified parameters.
	 *
	 * @param type appender type.
	 * @param filename fully qualified file name where log data should be written.
	 * @param layout log message layout.
	 * @throws IOException on failures to create the file or the file's
	 *         parent directories.
	 */
	public WmTimeOrSizeAppender (String type, String filename, Layout layout) throws IOException
	{
		super(layout, filename, true);
		setDatePattern(null);
		setType(type);
		period = new TimePeriod();
	}
	
	/**
	 * Closes the current log file and performs cleanup operations,
	 * stops and removes time and cleanup tasks. 
	 */
	public void close()
	{
		// The timer is stopped first so no timed roll can fire while the file is closing.
		clearTimer();
		
		if (cleanupTask != null)
		{
			cleanupTask.exit();
		}
		
		super.close();
	}
	
	/**
	 * sub-appender method for roll based on size.
	 */
	protected void subAppend(LoggingEvent event)
	{
		super.subAppend(event);
		
		// Checked after the write, so the event that pushes the file past the limit triggers the
		// roll.
		if (maxFileSize > 0)
		{
			rollForSize();
		}
	}
	
	/** Roll based on size. */
	protected void rollForSize()
	{
		// Size rolling applies only to FILE type. Directory mode also sets maxFileSize to -1.
		if ((getType().equalsIgnoreCase(FILE_TYPE)) && needSizeBasedRollover())
		{
			rollOver(false);
		}
	}
	
	/**
	 * Actuall start the appending. We have to do this in a "lazy" fashion
	 * as we need to put a Configurator in between 'configuration' and
	 * activation of the options.
	 */
	public void activateOptions()
	{
		commonActivation();

		if ((fileName != null) && (fileName.length() > 0))
		{
			// Without a type nothing is activated, including the cleanup task.
			if (getType() == null)
			{
				LocalizedMessage	msg = new LocalizedMessage(NULL_TYPE_MSG_KEY, new String[] {name}, BUNDLE_NAME, LOADER);
				
				LogLog.error(msg.getMessage());
				return;
			}

			// Started before mode activation so the checkMaxLogLimit call at the end of activation
			// finds it alive.
			if (maxLogLimit > 0)
			{
				activateCleanupTask();
			}
			
			if (getType().equalsIgnoreCase(DIRECTORY_TYPE))
			{
				activateDirectoryOptions();
			}
			else if (getType().equalsIgnoreCase(FILE_TYPE))
			{
				activateFileOptions();
			}
		}
		else
		{	
			LocalizedMessage	msg = new LocalizedMessage(NULL_FILENAME_MSG_KEY, new String[] {name}, BUNDLE_NAME, LOADER);
			
			LogLog.error(msg.getMessage());
		}
	}
	
	private void activateCleanupTask()
	{
		// A Thread cannot be restarted, so a new one is made when the previous one has ended.
		if ((cleanupTask == null) || (!cleanupTask.isAlive()))
		{
			cleanupTask = new LogCleanup(CLEANUP_TASK_NAME);
			// Non-daemon, so the JVM keeps running until close() calls exit().
			cleanupTask.setDaemon(false);
			cleanupTask.start();
		}
	}

	/**
	 * Activate the file's options by setting date/time-based roll
	 * times/trigger.
	 */
	private void activateDirectoryOptions()
	{
		// Directory mode rolls by time only.
		maxFileSize = -1;
		
		if (fileName != null)
		{
			// Already past by the time it is read. resetTimer below replaces it with the real next
			// check.
			nextCheckDate = new Date(System.currentTimeMillis() - 1);
			fileName = prepFileName();
			setFile(fileName);
		}
		else
		{
			nextCheckDate = new Date();
		}
		
		super.activateOptions();
		resetTimer();
		
		checkMaxLogLimit();
	}

	/**
	 * Activate the file's options by setting date/time-based roll
	 * times/trigger.
	 */
	protected void activateFileOptions()
	{
		boolean	needToRollover = false;
		
		if (fileName != null)
		{
			File	file = new File(fileName);
			
			if (needInitFromFile(file))
			{
				needToRollover = initFromFile(file);
			}
			else
			{
				Date	now = new Date();
				
				scheduledFilename = constructFileName(fileName, now);
				nextCheckDate = period.getNextCheckDate(now);
				needToRollover = false;
			}
		}
		
		// Rolls now if the existing file belongs to an earlier period or is already over size.
		// rollOver reschedules the timer itself.
		if (needToRollover || needSizeBasedRollover())
		{
			rollOver(true);
		}
		else
		{
			resetTimer();
		}
		
		super.activateOptions();
		checkMaxLogLimit();
	}
	
	/**
	 * Examine the file and answer if its data needs to be used (or discarded)
	 * when the appender's options are copmleted.
	 *
	 * @param   inFile  log file to examine.
	 * @return  true if the file exists, has a modification time and is
	 *          not empty; false otherwise.
	 */
	protected boolean needInitFromFile(File inFile)
	{
		// An empty file is not used to restore roll dates, so it is named for the current period.
		return (inFile.exists() && (inFile.lastModified() > 0) && (inFile.length() > 0));
	}
	
	/**
	 * Utility method to generate the timestamped log name
	 * 
	 * @param inNamePrefix	filename prefix
	 * @param inDate		date timestamp
	 * @return filename + datetimestamp
	 */
	private String constructFileName(String inNamePrefix, Date inDate)
	{
		return inNamePrefix + buildFileTimestamp(inDate);
	}
	
	/**
	 * Answer whether the active log file has reached maxFileSize.
	 * @return true when a size-based roll-over is needed
	 */
	protected boolean needSizeBasedRollover()
	{
		// Rolls once the size reaches the limit. For example, maxFileSize 1048576 triggers at
		// exactly 1048576 bytes.
		return (maxFileSize > 0) && (fileName != null) 
				&& ((new File(fileName)).length() >= maxFileSize);
	}
	
	/**
	 * Init any roll-over dates from the file's lastModified
	 * 
	 * @param inFile	file instance for active log
	 * @return	true when the log needs to be rolled immediately
	 */
	private boolean initFromFile(File inFile)
	{
		long	lmdMs = inFile.lastModified();
		Date	lmd = new Date(lmdMs);
		Date	lmdRounded = period.roundToType(lmd);
		Date	now = new Date();
		Date	nowRounded = period.roundToType(now);
		// True when the file was last written in an earlier period than now. The rolled name uses
		// the rounded last-modified time, so old data is named after the period it was written in.
		boolean	rc = (nowRounded.getTime() != lmdRounded.getTime());
		
		scheduledFilename = constructFileName(fileName, lmdRounded);
		nextCheckDate = period.getNextCheckDate(nowRounded);
		
		return rc;
	}
	
	/**
	 * Perform an immediate rolling of the physical file, without regards to
	 * time or size triggers.
	 */
	protected void rollFileOver()
	{
		rollOver(true);
	}
	
	/**
	 * Rolls the log over. A time-based roll-over only reschedules the timer
	 * when no date pattern is set and size-based rolling is active.
	 *
	 * @param isTimeBasedRollover true when triggered by time, false when
	 *        triggered by size.
	 */
	protected void rollOver(boolean isTimeBasedRollover)
	{
		// With no date pattern and size rolling active, a timer firing only reschedules, so the
		// file rolls by size alone.
		if (isTimeBasedRollover && ((datePattern == null) && (maxFileSize > 0)))
		{
			// waiting for next scheduled time rollover
			resetTimer();
			return;
		}
		
		// Skips a nested roll while one is in progress, but the timer is still reset below.
		if (!isRolling)
		{
			rollFileOver(isTimeBasedRollover);
		}
		
		if (isTimeBasedRollover)
		{
			resetTimer();
		}
	   
		checkMaxLogLimit();
	}

	protected void checkMaxLogLimit()
	{
		// Only wakes the cleanup thread. Deletion happens on that thread, after this returns.
		if ((maxLogLimit > 0) && (cleanupTask != null))
		{
			if (cleanupTask.isAlive())
			{
				cleanupTask.cleanup();
			}
		}
	}
	
	/**
	 * Clears the existing timer.
	 */
	protected void clearTimer()
	{
		if (timer != null)
		{
			try
			{
				timer.cancel();
			}
			catch (IllegalStateException ise)
			{
			    LocalizedMessage	msg = 
			    		new LocalizedMessage(
			    				TIMER_ERROR_MSG_KEY,
			    				new String[] {ise.getClass().getName(), ise.getMessage()},
			    				BUNDLE_NAME,
			    				LOADER);
				
				LogLog.warn(msg.getMessage());
			}
		}
		
		// Cleared even when cancel threw, so the next resetTimer always creates a new Timer.
		timer = null;
	}
	
	/**
	 * Resest the timer to the next scheduled point in time.
	 */
	protected void resetTimer()
	{
	    clearTimer();
	    
	    prevRollDate.setTime(System.currentTimeMillis());
	    nextCheckDate = period.getNextCheckDate(prevRollDate);
	    
	    // Length of the period just scheduled. TimedRolloverTask uses it as the limit on how late
	    // it may run.
	    long	deltaMillis = nextCheckDate.getTime() - prevRollDate.getTime();
	    
	    timer = new Timer(TIMER_NAME);
	    // Scheduled at the absolute next check date. A single run then calls rollOver, which
	    // schedules the next run.
	    timer.schedule(new TimedRolloverTask(deltaMillis), nextCheckDate);
	}
	
	/**
	 * Utility class: Roll the log files when a time based filter has triggered.
	 */
	class TimedRolloverTask extends TimerTask
	{
		long deltaM;
		
		TimedRolloverTask(long targetDelta)
		{
			deltaM = targetDelta;
		}
		
		/**
		 * Override java.util.TimerTask.run method to roll logs now.
		 */
		public void run()
		{
			// How late this run started compared with its scheduled time. The roll only happens
			// when that lateness is no more than the interval the timer was set for; for example,
			// with deltaM 60000 a run 70000 ms late is skipped.
			long	delay = System.currentTimeMillis() - scheduledExecutionTime();
			
			// Don't run if out of time bounds.
			if (delay <= deltaM)
			{
				LocalizedMessage	msg = 
						new LocalizedMessage(
								NO_OVERLAP_MSG_KEY,
								new String[] {String.valueOf(delay), String.valueOf(deltaM)},
								BUNDLE_NAME,
								LOADER);
			
				LogLog.debug(msg.getMessage());
				rollOver(true);
			}
		}
	}
	
	/**
	 * Task thread for cleaning up old logs.
	 */
	private class LogCleanup extends Thread
	{
		private boolean exit = false;
		private boolean finished = false;

		public LogCleanup(String name)
		{
			super(name);
		}

		public void run()
		{
			// Each cleanup() request gets one cleanup pass. Between requests the thread sleeps in
			// 500 ms steps until exit() is called.
			while (!exit)
			{
				if (!finished)
				{
					// Set before the pass, so a failed pass is not retried until the next
					// cleanup() request, while a request made during the pass gets its own pass.
					finished = true;
					try
					{
						if (type.equalsIgnoreCase(FILE_TYPE))
						{
							cleanupFile();
						}
						else if (type.equalsIgnoreCase(DIRECTORY_TYPE))
						{
							cleanupDirectory();
						}
					}
					catch (Throwable ex)
					{
					    LocalizedMessage	msg = 
						    		new LocalizedMessage(CLEANUP_ERROR_MSG_KEY, new Object[] {ex}, BUNDLE_NAME, LOADER);
						
					    LogLog.error(msg.getMessage());
						ex.printStackTrace(System.err);
					}
					continue;
				}
				
				snooze(500);
			}
		}

		// The active log is not considered to be a candidate for purge
		// Purging of file is defined by the situation where a set of 
		// fileName+xxxx exists in the directory the active log is located.
		private synchronized void cleanupFile()
		{
			// plus 1 to include active log
			int maxRolledFilesCount = getMaxLogLimit() - 1;

			if (maxRolledFilesCount > 0)
			{
				List<File> purgableLogFiles = getPurgableFileLogs();

				while (purgableLogFiles.size() > maxRolledFilesCount)
				{
					if (!deleteOldestFile(purgableLogFiles, false))
					{
						break;
					}
					purgableLogFiles = getPurgableFileLogs();
				}
			}
		}
		
		private List<File> getPurgableFileLogs()
		{
			ArrayList<File> returnList = new ArrayList<File>();

			if (fileName == null)
			{
				return returnList;
			}

			File file = new File(fileName);

			if (file.exists() == false)
			{
				return returnList;
			}

			File parent = file.getAbsoluteFile().getParentFile();

			if (parent.isDirectory() == true)
			{
				File[] logFiles = parent.listFiles();
				
				for (File logFile : logFiles)
				{
					if (isCandidateToPurge(logFile, file))
					{
						returnList.add(logFile);
					}
				}
			}

			return returnList;
		}

		private boolean isCandidateToPurge(File inFile, File inActiveFile)
		{
			// A candidate is a regular file whose name starts with the active log's name and is
			// not the active log itself.
			return (inFile.isFile() && inFile.getName().startsWith(inActiveFile.getName())
						&& (!samePaths(inFile, inActiveFile)));
		}

		private boolean samePaths(File inLhsFile, File inRhsFile)
		{
			String lhsPath = extractCanonicalPath(inLhsFile);
			String rhsPath = extractCanonicalPath(inRhsFile);

			return ((lhsPath != null) && (rhsPath != null) && (lhsPath.equals(rhsPath)));
		}

		private String extractCanonicalPath(File inFile)
		{
			String path = null;

			try
			{
				path = inFile.getCanonicalPath();
			}
			catch (IOException ioe)
			{
			    LocalizedMessage	msg = 
			    		new LocalizedMessage(
			    				CANON_PATH_ERROR_MSG_KEY, new Object[] {inFile.getAbsolutePath(), ioe}, 
			    				BUNDLE_NAME, LOADER);
                
			    LogLog.error(msg.getMessage());
			}

			return path;
		}

		private boolean deleteOldestFile(List<File> logFiles, boolean isDirectory)
		{
			boolean rc = false;

			if ((fileName != null) && (logFiles.size() > 0))
			{
				long   oldestDate = logFiles.get(0).lastModified();
				int    oldestNdx = 0;

				for (int ndx = 0; ndx < logFiles.size(); ndx++)
				{
					File   nextFile = logFiles.get(ndx);

					// The `<=` means the last file among equally old ones is picked.
					if (nextFile.lastModified() <= oldestDate)
					{
						oldestDate = nextFile.lastModified();
						oldestNdx = ndx;
					}
				}

				File   oldestFile = logFiles.get(oldestNdx);

				if (oldestFile.exists())
				{
					if (isDirectory == true)
					{
						// Directory mode also removes the date, host and time directories this
						// deletion leaves empty.
						return deleteFile(oldestFile);
					}
					else
					{
						LogLog.debug("cleanup oldest file: " + oldestFile.getAbsolutePath());
						rc = oldestFile.delete();
					}
				}
				else
				{
					rc = false;
				}
			}

			return rc;
		}

		/**
		 * Remove the oldest logs when the number of logfiles exceeds the
		 * maxLogLimit value.
		 */
		private synchronized void cleanupDirectory()
		{
			// Here the limit counts every matching log, including the active one. The tree is
			// scanned again on each pass so deleted files drop out.
			while (getDirectoryLogs().size() > getMaxLogLimit())
			{
				if (!deleteOldestFile(getDirectoryLogs(), true))
				{
					break;
				}
			}
		}
		
		private ArrayList<File> getDirectoryLogs()
		{
			ArrayList<File> returnList = new ArrayList<File>();

			if (fileName == null)
			{
				return returnList;
			}

			File file = new File(fileName);
			File logDir = new File(getLogDirectory());

			if (logDir.isDirectory())
			{
				// process date directories (YYYY-MM-DD)
				File[] dateFiles = logDir.listFiles();
				for (File dateDir : dateFiles)
				{
					if (dateDir.isDirectory())
					{
						// process host names
						File[] hostFiles = dateDir.listFiles();
						
						for (File hostDir : hostFiles)
						{
							if (hostDir.isDirectory())
							{
								// Only logs under this host's directory count toward the limit.
								if (!hostDir.getName().equalsIgnoreCase(getHostName()))
								{
									continue;
								}
	
								// process time directories
								File[] timeFiles = hostDir.listFiles();
								
								for (File timeDir : timeFiles)
								{
									if (timeDir.isDirectory())
									{
										File[] logFiles = timeDir.listFiles();
										
										for (File logFile : logFiles)
										{
											if (logFile.isFile() && logFile.getName().startsWith(file.getName()))
											{
												returnList.add(logFile);
											}
										}
									}
								}
							}
						}
					}
				}
			}
			return returnList;
		}

		/**
		 * Removes the file, then walks up removing parent directories. Deleting a directory that
		 * is not empty fails, so the walk stops at the first directory that still holds something.
		 */
		private boolean deleteFile(File inFile)
		{
			String parent = inFile.getParent();

			if (parent == null)
			{
				return inFile.delete();
			}
			else
			{
				File   parentDir = new File(parent);

				boolean rc = inFile.delete();

				if (rc)
				{
					if (parentDir != null)
					{
						deleteFile(parentDir);
					}
				}

				return rc;
			}
		}

		/**
		 * Clearing finished before interrupting ensures the woken thread runs a pass instead of
		 * going back to sleep.
		 */
		public void cleanup()
		{
			finished = false;
			interrupt();
		}

		protected void snooze(long msecs)
		{
			try
			{
				Thread.sleep(msecs);
			}
			catch (InterruptedException e)
			{
				// The interrupt only cuts the sleep short; the loop re-checks its flags.
				;
			}
		}

		public void exit()
		{
			exit = true;
			interrupt();
		}
	}
}
