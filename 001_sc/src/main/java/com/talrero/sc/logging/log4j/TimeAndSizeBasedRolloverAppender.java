package com.talrero.sc.logging.log4j;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.helpers.CountingQuietWriter;
import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.helpers.OptionConverter;
import org.apache.log4j.spi.ErrorCode;
import org.apache.log4j.spi.LoggingEvent;

/**
 * <p>
 * A file appender that rolls over to a new file on the schedule given by the
 * date pattern, and also when the current file reaches the maximum file size.
 * File names are built from the base file name, the formatted date and a
 * counter that restarts at 1 on each time-based rollover.
 * </p>
 */
public class TimeAndSizeBasedRolloverAppender
	extends FileAppender {

	protected static final String TIMER_NAME =
		"TimeAndSizeBasedRolloverAppenderTimer";

	/**
	 * With this pattern, base "app.log" gives "app.log.<yyyy-MM-dd>1", then "...2" after the first
	 * size rollover. No separator comes before the counter.
	 */
	protected static final String DEFAULT_DATE_PATTERN = "'.'yyyy-MM-dd";

	protected long counter = 1;
	/**
	 * 10 * 1024 * 1024 = 10485760 bytes.
	 */
	protected long maxFileSize = 10 * 1024 * 1024;

	private String baseFilename;
	private Date nextCheckDate = new Date();
	private SimpleDateFormat dateFormatter;
	private TimePeriod period = new TimePeriod();
	private Date prevRollDate = new Date();
	private Timer timer;

	// allow only one thread in at a time per the rolling schedule
	// and the current file size
	private final Semaphore mutex = new Semaphore(1, true);

	/**
	 * The default constructor uses the default date pattern.
	 */
	public TimeAndSizeBasedRolloverAppender() {
		super();
		// Applies the default pattern, so the formatter and period are never unset.
		setDatePattern(null);
	}

	/**
	 * Instantiate a TimeAndSizeBasedRolloverAppender with the given layout,
	 * base file name and date pattern, and activate it.
	 */
	public TimeAndSizeBasedRolloverAppender(
		Layout layout, String filename, String datePattern) throws IOException {
		super();
		this.setLayout(layout);
		this.setBaseFilename(filename);
		this.setFile(filename);
		// Must come before activateOptions, which formats the file name with dateFormatter.
		this.setDatePattern(datePattern);
		activateOptions();
	}

	/**
	 * The <b> BaseFilename</b> option is the filename WITHOUT the date suffix
	 * and counter.
	 * 
	 * @param filename
	 */
	public void setBaseFilename(String filename) {
		baseFilename = filename;
	}

	/**
	 * The <b>DatePattern</b> takes a string in the same format as expected by
	 * {@link SimpleDateFormat}. This options determines the rollover schedule.
	 */
	public void setDatePattern(String datePattern) {

		if (datePattern == null) {
			LogLog.warn("Date pattern null.  Defaulting to default date pattern.");
			datePattern = DEFAULT_DATE_PATTERN;
		}

		nextCheckDate.setTime(System.currentTimeMillis());
		dateFormatter = new SimpleDateFormat(datePattern);
		period.setType(datePattern);
	}

	/**
	 * Once the options have been set we can activate the underlying
	 * appender.
	 */
	@Override
	public void activateOptions() {
		// The file is opened by the rollover step, which also starts the timer.
		performDailyRollover();
	}

	public long getMaximumFileSize() {
		return maxFileSize;
	}

	/**
	 * @param maxFileSize
	 */
	public void setMaximumFileSize(long maxFileSize) {
		this.maxFileSize = maxFileSize;
	}

	public void setMaxFileSize(String value) {
		// Accepts values such as "512KB" (524288 bytes). An unparsable value yields the current
		// size plus one.
		maxFileSize = OptionConverter.toFileSize(value, maxFileSize + 1);
	}

	/**
	 * Cancels the current timer and schedules the next time-based rollover.
	 */
	protected void resetTimer() {

		// stop the runtime
		clearTimer();

		// deltaMillis is the gap from now to the next rollover. The task uses it as its lateness
		// limit.
		prevRollDate.setTime(System.currentTimeMillis());
		nextCheckDate = period.getNextCheckDate(prevRollDate);

		long deltaMillis = nextCheckDate.getTime() - prevRollDate.getTime();

		// Timer(String) runs a non-daemon thread, which keeps the JVM alive until clearTimer
		// cancels it.
		timer = new Timer(TIMER_NAME);
		timer.schedule(new TimedRolloverTask(deltaMillis), nextCheckDate);
	}

	@Override
	public synchronized void close() {
		clearTimer();
		super.close();
	}

	protected void clearTimer() {
		if (timer != null) {
			try {
				// Cancelling drops the old schedule, so only one timer ever drives rollovers.
				timer.cancel();
			} catch (IllegalStateException ise) {
				LogLog.warn(
					"attempt to cancel timer threw this: type(" +
						ise.getClass().getName() + "), msg(" +
						ise.getMessage() + ")");
			}
		}

		timer = null;
	}

	/**
	 * Performs the time-based rollover. A run that starts more than
	 * <code>deltaM</code> milliseconds after its scheduled execution time
	 * is skipped.
	 */
	class TimedRolloverTask
		extends TimerTask {

		long deltaM;

		TimedRolloverTask(long targetDelta) {
			deltaM = targetDelta;
		}

		@Override
		public void run() {

			// A run started later than deltaM after its scheduled time is skipped.
			if ((System.currentTimeMillis() - scheduledExecutionTime()) >
				deltaM) {
				return;
			}

			synchronized (TimeAndSizeBasedRolloverAppender.this) {
			try {
				// Fair semaphore shared with size-based rollover, so the two never switch files at
				// the same time.
				mutex.acquire();
				try {
					performDailyRollover();
				} finally // ensure no permanent lockout
				{
					mutex.release();
				}
			} catch (InterruptedException e) {
				// allow files to roll based on file size.
				LogLog
					.warn(
						"Time-based rollover thread interrupted " +
							"during mutex acquisition.");
			}
			}
		}
	}

	/**
	 * Resets the counter and opens the first file for the current period.
	 */
	protected void setFileForFirstLogOfToday() {
		counter = 1;

		// Needs the File option set as well, even though the name itself is built from
		// baseFilename.
		if (super.fileName != null) {
			try {
				// nextCheckDate still holds the boundary that triggered this rollover, so the file
				// is dated by the period just starting. resetTimer advances it afterwards.
				String firstFileNameForToday =
					baseFilename + dateFormatter.format(nextCheckDate) + counter;
				setFile(
					firstFileNameForToday, super.fileAppend, super.bufferedIO,
					super.bufferSize);
			} catch (IOException e) {
				errorHandler.error(
					"setFile(" + super.fileName + "," + super.fileAppend +
						") call failed.", e, ErrorCode.FILE_OPEN_FAILURE);
			}
		} else {
			LogLog.warn("File option not set for appender [" + name + "].");
			LogLog
				.warn("Are you using FileAppender instead of ConsoleAppender?");
		}
	}

	/**
	 * Rollover the current file to a new file and reschedule the timer.
	 */
	protected void performDailyRollover() {

		if (baseFilename != null) {
			// Must run before resetTimer, which replaces nextCheckDate and prevRollDate.
			setFileForFirstLogOfToday();
		} else {
			LogLog.error("File option is not set for appender [" + name + "].");
		}

		resetTimer();
	}

	/**
	 * Ensures that file operations get a counting writer, so the file size
	 * can be tracked.
	 * 
	 * @param writer
	 */
	protected void
		setQWForFiles(Writer writer) {
		// isFileTooBig and performSizeBasedRollover cast qw to CountingQuietWriter, which requires
		// this writer.
		this.qw = new CountingQuietWriter(writer, errorHandler);
	}

	@Override
	protected void subAppend(LoggingEvent event) {

		super.subAppend(event);

		// The cheap check avoids taking the lock on every event. The check is repeated under the
		// lock because another thread may have rolled the file in between.
		if (isFileTooBig()) {
			try {
				mutex.acquire();
				try {
					if (isFileTooBig()) {
						performSizeBasedRollover();
					}
				} finally {
					mutex.release();
				}
			} catch (InterruptedException e) {
				LogLog
					.warn(
						"Size-based rollover thread interrupted " +
							"during mutex acquisition.");
			}
		}
	}

	private boolean isFileTooBig() {
		return ((baseFilename != null) &&
			(((CountingQuietWriter) super.qw).getCount() >= maxFileSize));
	}

	/**
	 * Closes the current file and opens the next one for the current period,
	 * with the counter incremented.
	 */
	protected void performSizeBasedRollover() {

		LogLog.debug(
			"rolling over count=" + ((CountingQuietWriter) qw).getCount());

		// get the writer, close it, set to null
		closeFile();

		// now change the file to which we are writing
		try {
			// Size rollovers keep the date of the last time-based rollover, so only the counter
			// changes within a period.
			counter += 1;
			String targetFileName =
				baseFilename + dateFormatter.format(prevRollDate) + counter;

			// append is false, so any existing file with this name is overwritten.
			setFile(targetFileName, false, bufferedIO, bufferSize);

		} catch (IOException e) {
			LogLog.error(
				"setFile(" + baseFilename + ", false) call failed.", e);
		}
	}

	/**
	 * Opens the file with this appender's buffering settings; when appending,
	 * the byte count starts at the current file length.
	 */
	@Override
	public synchronized void setFile(
		String fileName, boolean append, boolean bufferedIO, int bufferSize)
		throws IOException {

		// The buffering arguments are ignored in favour of this appender's own settings.
		super.setFile(
			fileName, append, super.bufferedIO, super.bufferSize);

		// Counting starts at the existing length. A reopened 8 MiB file then rolls after 2 MiB
		// more at the 10 MiB default.
		if (append) {
			((CountingQuietWriter) qw).setCount(new File(fileName).length());
		}
	}
}
