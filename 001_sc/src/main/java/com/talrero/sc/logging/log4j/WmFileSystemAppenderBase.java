package com.talrero.sc.logging.log4j;

import com.talrero.sc.LocalizedMessage;
import com.talrero.sc.l10n.ResourceHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.helpers.OptionConverter;

/**
 * Base class for file system appenders that roll their log file over,
 * either by renaming the file or by moving on to a new directory.
 */
public class WmFileSystemAppenderBase extends FileAppender {
    // various statics and final (read-only) member variables
    private static final Class<?> MY_CLASS = WmFileSystemAppenderBase.class;
    private static final String BUNDLE_NAME = ResourceHelper.getBundleName(MY_CLASS);
    private static final ClassLoader LOADER = ResourceHelper.getClassLoader(MY_CLASS);
    private static final String NULL_PATTERN_MSG_KEY = "WmTimeOrSizeAppender.NullDatePattern";

    // type constants for "type" option attribute
    protected static final String FILE_TYPE = "FILE";
    protected static final String DIRECTORY_TYPE = "DIRECTORY";

    // Constants
    public static final String FORWARD_SLASH = "/";

    // member variables
    protected String scheduledFilename;

    /**
     * Quoted '.' is literal text, so the pattern yields a dot followed by the date.
     */
    protected static final String DEFAULT_DATE_PATTERN = "'.'yyyy-MM-dd";
    protected String datePattern;
    // delay determination of previous period date 'til needed:
    protected Date nextCheckDate = null;
    /**
     * Z adds the numeric zone offset, so names from different zones do not collide.
     */
    private static final String FILENAME_DATE_FMT = "yyyyMMdd_HHmmssSSSZ";

    protected TimePeriod period;
    protected long maxFileSize = -1;
    protected int maxLogLimit = -1;
    protected String type;
    protected String hostName = "localhost";
    protected String logDirectory = ".";
    protected String dateFormatString = "yyyy-MM-dd";
    protected String timeFormatString = "HH-mm";

    StringBuilder pathBuffer = new StringBuilder();

    /**
     * Flag that is set while rollFileOver() is in progress. Its use
     * must be handled at subclass level. <br/>
     * When doing file renames from within process where this flag
     * is true, <b>DO NOT</b> toggle the flag, or it will stay in the
     * wrong state afterwards.
     */
    protected boolean           isRolling    = false;
    
    // Constants used to handle rollover failure
    protected static final long NAP_BETWEEN_ATTEMPTS = 60*1000;
    /**
     * Together with NAP_BETWEEN_ATTEMPTS this bounds a failing roll to ten tries, one minute
     * apart.
     */
    protected static final int  MAX_ROLLOVER_ATTEMPTS = 10;

    /**
     * Empty constructor, used for inheritance
     */
    protected WmFileSystemAppenderBase() {
    }
    
    protected WmFileSystemAppenderBase(final Layout layout,
                final String filename,
                final boolean append)
            throws IOException {
        // set up file name, layout, and other base class stuff
        super(layout, filename, append);
    }
    
    
    /**
     * Performs the part of activation that is common to the
     * subclassed appenders.
     */
    protected void commonActivation() {
        // if they didn't set datePattern, give them sane default:
        String patternUsed;
        // period must already be set by the subclass; it is dereferenced below either way.
        if (null == datePattern) {
              final LocalizedMessage msg = new LocalizedMessage(
                        NULL_PATTERN_MSG_KEY,
                        new String[] { this.name, DEFAULT_DATE_PATTERN },
                        BUNDLE_NAME, LOADER);
              LogLog.debug(msg.getMessage());
              patternUsed = DEFAULT_DATE_PATTERN;
              // Stored back so getDatePattern reports the pattern actually in use.
              datePattern = DEFAULT_DATE_PATTERN;
        } else {
              patternUsed = datePattern;
        }
        period.setType(patternUsed);
    	printPeriodicity(period);
    }
    
    /**
     * Logs the output periodicity for the current appender in
     * a boilerplate string.
     */
    public void printPeriodicity(final TimePeriod inHelper) {
        final LocalizedMessage msg = new LocalizedMessage("WmFileSystemAppenderBase.PrintPeriodicity",
                                new String[] { name, inHelper.getPeriodicityLabel() },
                                BUNDLE_NAME, LOADER);  
        LogLog.debug(msg.getMessage());
    }
    
    /**
     * Build the file timestamp string
     * 
     * @return string containing the current date and time to append
     * to the daily file.
     */
    protected String buildFileTimestamp() {
        return buildFileTimestamp(new Date());
    }
    /**
     * Build the file timestamp string for daily log file; time-of-day
     * component is filled based on the period resolution.
     * 
     * @return string containing timestamp to append
     * to the daily file.
     */
    protected String buildFileTimestamp(final Date inDate) {
        final Date fullDate = period.fillOutPeriodDate(inDate);
        // A fresh formatter per call because SimpleDateFormat is not thread-safe.
        final SimpleDateFormat df = new SimpleDateFormat(FILENAME_DATE_FMT);
        // Result is "_" + 8 date digits + "_" + 9 time digits + zone offset, for example
        // "_yyyyMMdd_HHmmssSSS+0000". The time part reflects whatever fillOutPeriodDate filled in.
        return "_" + df.format(fullDate);
    }
    /**
     * Rolls the file over, using either the file-based or the
     * directory-based approach depending on the configured type.
     */
    protected void rollFileOver(final boolean isTimeBasedRollover) {
        // Flipped on entry and again on exit, so the flag reads true during the roll only if it
        // was false on entry.
        toggleRollingFlag();
        // type must be set before rolling, since it is dereferenced here. A value other than the
        // two constants skips the roll but still toggles the flag twice.
        if (type.equalsIgnoreCase(FILE_TYPE)) {
          // set log file to new name
          rollOverFile(isTimeBasedRollover);
        } else if (type.equalsIgnoreCase(DIRECTORY_TYPE)){
          // create new directory and place log file in there.
          rollOverDirectory(isTimeBasedRollover);
        }
        toggleRollingFlag();
    }
    
    protected void toggleRollingFlag() {
        isRolling = !isRolling;
    }
    
    /**
     * Roll the file over. The name of the rollover file is built
     * from the next check date for time-based rollovers, or from the
     * previous check date for size-based rollovers. If that name is
     * taken, ".x" is appended, where x is a number beginning with 1
     * and incrementing upward, until the filename is unique.
     * <P>
     * A time-based rollover whose target already exists is skipped.
     * If renaming fails, the original log file is reopened in append
     * mode and the attempt is repeated after a pause, up to
     * MAX_ROLLOVER_ATTEMPTS times.
     */
    protected synchronized void rollOverFile(final boolean timeBasedRollover) {
        // need a base file to start with
        String targetFilename = createRollTargetName(timeBasedRollover);
        // Time-based only: an existing target means this period was already rolled, so the current
        // file is left alone. Size-based rolls fall through to the ".x" suffixing in
        // createNewFile.
        if (timeBasedRollover && alreadyRolled(targetFilename)) {
            // done, nothing else to do here.
            return;
        }

        boolean rollWorked = false;
        // Each failed attempt sleeps NAP_BETWEEN_ATTEMPTS, so ten failures hold this synchronized
        // method for about ten minutes. log4j's doAppend locks the same appender, so logging calls
        // wait until it finishes.
        for (int attempts = 0; attempts < MAX_ROLLOVER_ATTEMPTS; attempts += 1) {
            rollWorked = attemptToRoll(targetFilename);
            if (rollWorked) break;
            nap();
            if (Thread.currentThread().isInterrupted()) break;
        }
        if (rollWorked) {
            // get scheduled filename ready for next scheduled run
            if (timeBasedRollover) {
                 scheduledFilename = targetFilename;
            }
        } else {
            final LocalizedMessage msg =
                    new LocalizedMessage("WmFileSystemAppenderBase.RolloverFailed", BUNDLE_NAME, LOADER);
            LogLog.warn(msg.getMessage());
        }
    }

    protected String createRollTargetName(final boolean inTimeBasedRollover) {
        final Date dateToAppend;
        if (inTimeBasedRollover) {
            // nextCheckDate starts out null and must be set before any roll.
            dateToAppend = nextCheckDate;
        } else {
            dateToAppend = period.getPreviousCheckDate(nextCheckDate);
        }
        return fileName + buildFileTimestamp(dateToAppend);
    }

    protected static boolean alreadyRolled(final String inFileName) {
        return new File(inFileName).exists();
    }

    private static void nap() {
        try {
            Thread.sleep(NAP_BETWEEN_ATTEMPTS);
        } catch (InterruptedException ie) {
            final LocalizedMessage msg = new LocalizedMessage(
                                "WmFileSystemAppenderBase.NapInterrupted",
                                BUNDLE_NAME, LOADER);

            // An interrupt ends the pause early and is kept set, so the caller stops retrying.
            LogLog.debug(msg.getMessage());
            Thread.currentThread().interrupt();
        }
    }

    protected synchronized boolean attemptToRoll(final String inNewFileName) {
        // The file is closed before the rename and reopened after it. On failure it reopens with
        // append true, so the original file keeps growing and nothing written so far is truncated.
        closeFile();
        final boolean result = renameTo(inNewFileName);
        final boolean appendFlag;
        if (result) {
            // renamed original; start a fresh file
            appendFlag = false;
        } else {
            // didn't rename original; keep appending to it
            appendFlag = true;
        }
        resetLogFileName(appendFlag);
        return result;
    }

    protected boolean renameTo(final String inNewFileName) {
        final File targetFile = createNewFile(inNewFileName);
        final File cFile;
        try {
            // Canonicalizing only affects the name used below. If it fails, the plain file is
            // still tried.
            cFile = targetFile.getCanonicalFile();
        } catch (final IOException ioe) {
            LogLog.error("Unable to canonicalize (" + targetFile.getAbsolutePath() +
                            "); caught: " + ioe);
            // fall back to the non-canonical file
            return renameFile(targetFile);
        }
        return renameFile(cFile);
    }

    protected File createNewFile(final String inNewFileName) {
        // Find a unique target filename
        File target = new File(inNewFileName);
        if (target.exists()) {
            int counter = 0;
            do {
                // Counter is pre-incremented, so the first candidate is ".1". If "app.log_T" and
                // "app.log_T.1" exist, "app.log_T.2" is chosen.
                target = new File(inNewFileName + "." + ++counter);
            } while (target.exists());
        }
        return target;
    }

    protected boolean renameFile(final File inTargetFile) {
        final Path oldPath = FileSystems.getDefault().getPath(fileName);
        boolean rc = false;

        try {
            // Only the target's name is used: resolveSibling places it beside the current log
            // file, whatever directory the target path named. ATOMIC_MOVE makes the move fail
            // instead of falling back to copy-and-delete, and any exception counts as a failed
            // roll.
            Files.move(oldPath, oldPath.resolveSibling(inTargetFile.getName()), StandardCopyOption.ATOMIC_MOVE);
            rc = true;

            final String[] params = {fileName, inTargetFile.getAbsolutePath()};
            final LocalizedMessage msg =
                    new LocalizedMessage("WmFileSystemAppenderBase.RenameSuccessful", params, BUNDLE_NAME, LOADER);
            LogLog.debug(msg.getMessage());
        } catch(final Exception e){
            final String[] params = {fileName, inTargetFile.getAbsolutePath()};
            final LocalizedMessage msg =
                    new LocalizedMessage("WmFileSystemAppenderBase.RenameFailed", params, BUNDLE_NAME, LOADER);
            LogLog.error(msg.getMessage());
            rc = false;
        }
        return rc;
    }

    protected void resetLogFileName(final boolean inAppendFlag) {
        try {
            // Reopens the base fileName. Errors go to the errorHandler instead of being thrown, so
            // the appender may be left without an open file.
            setFile(fileName, inAppendFlag, bufferedIO, bufferSize);
        } catch (final IOException e) {
            final LocalizedMessage msg = new LocalizedMessage("WmFileSystemAppenderBase.SetFileException", new String[] {fileName}, BUNDLE_NAME, LOADER);
            errorHandler.error(msg.getMessage());
        }
    }
    
    /**
     * Roll the file over. This is based on hour dirs and minute files.
     */
    protected synchronized void rollOverDirectory(final boolean timeBasedRollover) {
        // Size-based rollovers are ignored for DIRECTORY type, so the file keeps growing until the
        // next time-based roll.
        if (!timeBasedRollover) {
            // Only handle time-based rollover for a directory strategy.
            return;
        }

        final String sTimeDrivenFullFilename = prepFileName();
        final File tgtFile = new File(sTimeDrivenFullFilename);

        // Attempt to use the target directory. 
        try {
            // Opening a FileOutputStream creates the file, or truncates it if present. If this
            // fails the file may not exist, and the check below then keeps the appender on its
            // current file.
            final FileOutputStream m_LogOutStream = new FileOutputStream(tgtFile);
            m_LogOutStream.close();
        } catch (final IOException e) {
            final LocalizedMessage msg = new LocalizedMessage("WmFileSystemAppenderBase.FileOpenException", new String[] {tgtFile.getName()}, BUNDLE_NAME, LOADER);
            errorHandler.error(msg.getMessage());
        }

        // Switch the appender to the new log file
        try {
            if (tgtFile.exists()) {
                // append false: the new period's file starts empty.
                setFile(sTimeDrivenFullFilename, false, bufferedIO, bufferSize);
            }
        } catch (final IOException e) {
            final LocalizedMessage msg = new LocalizedMessage("WmFileSystemAppenderBase.SetFileException", new String[] {fileName}, BUNDLE_NAME, LOADER);
            errorHandler.error(msg.getMessage());
        }
    }
    
    protected String prepFileName() {
        final String newLogPath = findNewLogPath();
        prepLogPath(newLogPath);
        return newLogPath + getLastPathSegment(fileName);
    }

    private String findNewLogPath() {
        final SimpleDateFormat dateFmt = new SimpleDateFormat(dateFormatString);
        // Uses nextCheckDate, so the directory is named for the period being started.
        final String ymd = dateFmt.format(nextCheckDate); // we're building next file, so use next date
        // pathBuffer is a shared field cleared on every call. The path is only valid until the
        // next call.
        pathBuffer.setLength(0);
        pathBuffer.append(getLogDirectory());
        pathBuffer.append(FORWARD_SLASH);
        pathBuffer.append(ymd);
        pathBuffer.append(FORWARD_SLASH);
        pathBuffer.append(getHostName());
        final Calendar hourDirCal = findTargetHourDirectoryTime(pathBuffer.toString(), ymd);
        // Truncation happens after choosing the directory time, so the name reflects the period
        // start.
        roundToPeriod(hourDirCal);
        final SimpleDateFormat timeFmt = new SimpleDateFormat(timeFormatString);
        final String hourDirName = timeFmt.format(hourDirCal.getTime());
        pathBuffer.append(FORWARD_SLASH);
        pathBuffer.append(hourDirName);
        pathBuffer.append(FORWARD_SLASH);
        // With defaults the result is "./<yyyy-MM-dd>/localhost/<HH-mm>/", and the trailing slash
        // lets prepFileName append the bare file name.
        return pathBuffer.toString();
    }

    /**
     * Examine the specified directory for its most recent child directory.
     * If one exists and its name parses as a time, the result is chosen
     * between that time and <CODE>nextCheckDate</CODE> according to the
     * period type. Otherwise, return <CODE>nextCheckDate</CODE>.
     * 
     * @param inDirPath path of the hour directories
     * @param inYmd formatted date of the hour directories
     * @return calendar containing date-time
     */
    private Calendar findTargetHourDirectoryTime(final String inDirPath, final String inYmd) {
        Calendar returnCal = Calendar.getInstance();
        returnCal.setTime(nextCheckDate);
        final SimpleDateFormat timeFmt = new SimpleDateFormat(timeFormatString);
        final File dir = new File(inDirPath);
        String latestDir = "";

        if (dir.exists()) {
            File[] files = dir.listFiles();

            if (files != null && files.length > 0) {
                // Take the last listed entry as the newest
                latestDir = files[files.length-1].getName();
                final String latestDateStr = inYmd + " " + latestDir;
                try {
                    // Parsing with timeFormatString alone leaves the date fields on the epoch day.
                    // Only hour and minute carry meaning; the day comes from inYmd in the path.
                    final Date latestDate = timeFmt.parse(latestDir);
                    final Calendar prevCal = Calendar.getInstance();
                    prevCal.setTime(latestDate);
                    returnCal = timeForPeriod(prevCal, returnCal);
                } catch (final ParseException pe) {
                    final LocalizedMessage msg = new LocalizedMessage(
                            "WmFileSystemAppenderBase.DateDirParseException",
                            new String[] { latestDateStr }, BUNDLE_NAME, LOADER);
                    LogLog.error(msg.getMessage());
                    returnCal.setTime(nextCheckDate);
                }
            }
        }
        return returnCal;
    }
    
    // Truncates the calendar to the start of the period given by the period type.
    protected void roundToPeriod(final Calendar inCal) {
        switch (period.getType()) {
            case TimePeriod.TOP_OF_MINUTE:
                break;
            case TimePeriod.TOP_OF_HOUR:
                inCal.set(Calendar.MINUTE, 0);
                break;
            case TimePeriod.HALF_DAY:
                // Type 2 snaps to 00:00 or 12:00 depending on AM or PM.
                final int hour = inCal.get(Calendar.AM_PM) == Calendar.AM ? 0 : 12;
                inCal.set(Calendar.HOUR_OF_DAY, hour);
                inCal.set(Calendar.MINUTE, 0);
                break;
            case TimePeriod.TOP_OF_DAY:
            case TimePeriod.TOP_OF_WEEK:
            case TimePeriod.TOP_OF_MONTH:
                inCal.set(Calendar.HOUR_OF_DAY, 0);
                inCal.set(Calendar.MINUTE, 0);
                break;
            default:
                inCal.set(Calendar.HOUR_OF_DAY, 0);
                inCal.set(Calendar.MINUTE, 0);
                break;
        }
    }
    
    private Calendar timeForPeriod(final Calendar inPrevCal, final Calendar inNextCal) {
        final int type = period.getType();
        Calendar returnCal = inPrevCal; // default

        if (type == TimePeriod.TOP_OF_HOUR) {
            // special note: might cross date boundary -- for example
            // hour 23 to 00 -- if we just grab the latest directory
            // we'll wind up writing with the wrong date based on where
            // we are hoping to get. So determine the right place:
            final int nextHour = inNextCal.get(Calendar.HOUR_OF_DAY);
            final int prevHour = inPrevCal.get(Calendar.HOUR_OF_DAY);
            // For type 1 the newest existing directory is reused only when its hour matches the
            // next check hour. Otherwise the next check time wins, so after an hour change (for
            // example 23 to 00) output moves to a new directory.
            returnCal = (prevHour == nextHour) ? inPrevCal : inNextCal;
        } else if (type == TimePeriod.HALF_DAY) {
            // Type 2 reuses the newest existing directory only within the same half of the day.
            returnCal = (inPrevCal.get(Calendar.AM_PM) == inNextCal.get(Calendar.AM_PM)) ? inPrevCal : inNextCal;
        } else if (type == TimePeriod.TOP_OF_MINUTE) {
            // Type 0 always uses the next check time. Types above 2 reuse the newest existing
            // directory's time.
            returnCal = inNextCal;
        }
        return returnCal;
    }
    
    private void prepLogPath(final String inDirPath) {
        // Create directory path as necessary
        File tgtPath = new File(inDirPath);
        // mkdirs result is not checked; a failure shows up when the file is opened in
        // rollOverDirectory.
        tgtPath.mkdirs();
    }

    private static final String getLastPathSegment(final String inFile) {
        final int ndx;
        if ((null == inFile) || (0 == inFile.length())) {
            ndx = -1;
        } else {
            ndx = inFile.lastIndexOf(FORWARD_SLASH);
        }
        // Splits only on "/". Null or empty input is returned as is, and "logs/app.log" gives
        // "app.log".
        return (ndx < 0) ? inFile : inFile.substring(ndx + 1);
    }
    
    /*******************************************************
     *                 Beans property handlers             *
     *******************************************************/

    /**
     * Sets the date pattern. The format of the date pattern is the
     * same as that of
     * <code>java.text.SimpleDateFormat</code>.
     */
    public void setDatePattern(final String pattern) {
        datePattern = pattern;
    }
    /**
     * Returns the current date pattern. The format of the date pattern
     * is the same as that of
     * <code>java.text.SimpleDateFormat</code>.
     */
    public String getDatePattern() {
        return datePattern;
    }
    /**
     * Returns the <b>MaximumFileSize</b> property in bytes, or -1 if
     * it is not set.
     */
    public long getMaximumFileSize() {
      return maxFileSize;
    }
    
    /**
     * Sets the <b>MaximumFileSize</b> property.
     * Values below 32kb are rejected and leave the property unset (-1).
     */
    public void setMaximumFileSize(final long maxSize) {
      maxFileSize = maxSize;
      // sanity check on the max file size: don't allow it to be set
      // below 32kb.
      if (maxFileSize < 32768) {
          final LocalizedMessage msg = new LocalizedMessage(
                                "WmFileSystemAppenderBase.MaxFileSizeError",
                                null, BUNDLE_NAME, LOADER);
          LogLog.error(msg.getMessage());
          maxFileSize = -1;
      }
    }
    /**
     * The <b>MaxFileSize</b> property takes a long integer in the range
     * 0 - 2^63. You can specify the value with the suffixes "KB", "MB" or
     * "GB" so that the integer is interpreted being expressed respectively
     * in kilobytes, megabytes or gigabytes. <p>For example, the value
     * "10KB" will be interpreted as 10240. <P><B>Values below 32kb
     * are rejected.</B>
     */
    public void setMaxFileSize( final String value) {
      final long myMaxFileSize =
              OptionConverter.toFileSize(value, maxFileSize);
      setMaximumFileSize(myMaxFileSize);
    }
    
    /**
     * Get the max number of log files to keep before discarding older
     * ones.
     */
    public int getMaxLogLimit() {
      return maxLogLimit;
    }
    
    /**
     * Set the max number of log files to keep before discarding older
     * ones.
     */
    public void setMaxLogLimit(final int filesToKeep) {
      maxLogLimit = filesToKeep;
    }

    public String getType() { return type; }
    public void setType(final String type) {
        // Prefix match after trim and upper-casing: " file " and "Directory" are accepted, but
        // "dir" is not. A rejected value leaves the previous type unchanged, and null input
        // throws.
        final String normalizedType = type.trim().toUpperCase();
        if (normalizedType.startsWith(FILE_TYPE)) {
            this.type = FILE_TYPE;
        } else if (normalizedType.startsWith(DIRECTORY_TYPE)) {
            this.type = DIRECTORY_TYPE;
        } else {
            final LocalizedMessage msg = new LocalizedMessage("WmFileSystemAppenderBase.InvalidType", new String[] {type}, BUNDLE_NAME, LOADER);
            LogLog.error(msg.getMessage());
        }
    }

    public void setHostName(final String inHost) { hostName = inHost; }
    public String getHostName() { return hostName; }
    public void setLogDirectory(final String inDir) {logDirectory = inDir; }
    public String getLogDirectory() { return logDirectory; }

    public void setDateFormatString(final String inFormat) {
       dateFormatString = inFormat;
    }

    public String getDateFormatString() { return dateFormatString; }

    public void setTimeFormatString(final String inFormat) {
       timeFormatString = inFormat;
    }

    public String getTimeFormatString() { return timeFormatString; }

}
