package com.talrero.sc.auditing.destination;

import com.talrero.sc.auditing.api.IWmAuditField;
import com.talrero.sc.auditing.api.IWmAuditRecord;
import com.talrero.sc.auditing.api.IWmAuditRecordType;
import com.talrero.sc.auditing.api.config.IWmDestinationConfig;
import com.talrero.sc.auditing.api.config.IWmRolloverConfig;
import com.talrero.sc.auditing.api.config.WmAuditConfigException;
import com.talrero.sc.auditing.api.destination.WmAuditDestinationException;
import com.talrero.sc.auditing.logger.EventUtils;
import com.talrero.sc.auditing.logger.WmAuditLogEvent;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A <code>WmFileSystemDestination</code> directs output to a rollover-capable
 * file. The target file will rollover either as governed by a file size
 * threshold or by a time threshold, or both, at the user's option.
 * <p>
 * Log file names get a timestamp attached to the configured base file name.
 * 
 */
abstract class WmFileSystemDestination extends WmBaseAuditDestination 
{
   static final String LOG_FILE_SUFFIX = ".log";  // file extension of log files
   static final String FILE_PRUNER_PREFIX = "AuditFileDestPruner_";
   /**
    * 3,600,000 ms; a day is 86,400,000 ms.
    */
   static final long MILLIS_PER_HOUR = (1000 * 60 * 60);
   static final long MILLIS_PER_DAY = MILLIS_PER_HOUR * 24;
   /**
    * Read with Boolean.getBoolean in open(), so only the system property value "true" (any case)
    * enables reuse.
    */
   static final String REUSE_LOG_FILE_PROP_KEY = "com.talrero.sc.auditing.continueWithLogFileNames";
  
   protected boolean reuseLogFileName = false;
  
   /** Date format part of every log file name */
   protected static final String FILENAME_DATE_FMT = "yyyyMMdd_HHmmss";
  
   /** The following pattern matches date-time string (group 1) present in log file names */
   protected static final Pattern FILENAME_DATE_PATT = Pattern.compile("\\.*_(\\d{8}_\\d{6}).log");
  
   /** Global timer to drive rollover tasks */
   private static Timer _rolloverTimer = new Timer(true);
   
   /** Task controlling the timed rollover behavior */
   protected TimerTask _timedRolloverTask = null;
   
   /** String used to delimit fields in messages being output */
   protected String _fldDelimString;
   
   /** String used to delimit records in messages being output */
   protected String _recDelimString;
   
   /** Describes when time-based rollover is to occur */
   protected IWmRolloverConfig _timedRollover = null;
   
   /** Describes when size-based rollover is to occur */
   protected IWmRolloverConfig _sizedRollover = null;
   
   /** Size threshold that triggers a rollover */
   protected long _sizeThreshold = Long.MAX_VALUE;

   /** Count of the maximum number of files per implied rollover interval */
   protected int _maxFiles = 0;

   /** Whether old log files may be pruned */
   protected boolean _pruningAllowed = true;
   
   /** Thread that handles pruning (removing too-old) log files */
   protected FilesPruner _prunerThread = null;
   


   /**
    * Creates a destination whose old vestigial log files may be pruned.
    * 
    * @param inCfg
    * @param inServerId
    */
   protected WmFileSystemDestination(IWmDestinationConfig inCfg,
                                     String               inServerId) 
      throws WmAuditDestinationException
   {
      this(inCfg, inServerId, true);
   }
   
   
   /**
    * If <i>inAllowPrune</i> is <code>true</code>, then old vestigial log files
    * will be pruned
    * 
    * @param inCfg
    * @param inServerId
    * @param inAllowPrune
    */
   protected WmFileSystemDestination(IWmDestinationConfig inCfg,
                                     String               inServerId,
                                     boolean              inAllowPrune) throws WmAuditDestinationException
   {
      super(inServerId);
      // Must be set before configure(), because extractMaxFiles() reads it while configuring.
      this._pruningAllowed = inAllowPrune;
      // Configure the new destination
      configure(inCfg);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void configure(IWmDestinationConfig cfg) 
   throws WmAuditDestinationException
   {
      // Call baseclass method to save config object
      super.configure(cfg);
      
      // Process the rollover info
      try {
         this._cfg.setRolloverConfig(cfg.getRolloverConfig());
         this._timedRollover = this._cfg.getTimeBasedRolloverConfig();
         this._sizedRollover = this._cfg.getSizeBasedRolloverConfig();
         // Long.MAX_VALUE means no size-based rollover can trigger when only time-based rollover
         // is configured.
         this._sizeThreshold = this._sizedRollover != null
                                                  ? this._sizedRollover.getThreshold()
                                                  : Long.MAX_VALUE;
         _maxFiles = extractMaxFiles(_timedRollover, this._sizedRollover);
         // Cancel the old task before rescheduling, so reconfiguring never leaves two timed tasks
         // firing.
         if (_timedRolloverTask != null)
            _timedRolloverTask.cancel();
         if (_timedRollover != null)
            scheduleTimedRollovers();
         
         // Set global strings from cfg record (default) values
         this._cfg.setFieldDelimiterString(cfg.getFieldDelimiterString());
         this._fldDelimString = this._cfg.getFieldDelimiterString();
         this._cfg.setRecordDelimiterString(cfg.getRecordDelimiterString());
         this._recDelimString = this._cfg.getRecordDelimiterString();
      } catch (WmAuditConfigException e) {
         // Any config error is wrapped as message 1201 with the destination name.
         throw new WmAuditDestinationException("1201", this._cfg.getName(), e, this.getClass());
      }      
   }
   
   
   /**
    * Figures out the maximum number of log files we want to leave hanging 
    * around per each implied rollover. NB: No matter what the input 
    * parameters tell us, the returned result will be zero if the 
    * _pruningAllowed flag is false.
    * 
    * @param inTimedRollover
    * @param inSizedRollover
    * @return the maximum number of files to retain, perhaps zero if the
    * <i>_pruningAllowed</i> flag is false
    */
   private int extractMaxFiles(IWmRolloverConfig inTimedRollover, IWmRolloverConfig inSizedRollover)
   {
      // Zero means no pruning. If only one config sets a limit, it wins; if both do, the larger
      // wins and 1216 is logged. Example: timed 3, sized 7 gives 7.
      int rc = 0;
      int timedMax = inTimedRollover == null ? 0 : inTimedRollover.getMaxFiles();
      int sizedMax = inSizedRollover == null ? 0 : inSizedRollover.getMaxFiles();
      if (this._pruningAllowed) {
         if (timedMax == 0)
            rc = sizedMax;
         else if (sizedMax == 0)
            rc = timedMax;
         else {
            rc = Math.max(timedMax, sizedMax);
            _pjl.getLogger().info("1216", new Object[]{Integer.valueOf(timedMax), Integer.valueOf(sizedMax), Integer.valueOf(rc)});
         }
      }
      return rc;
   }
   
   
   
   /**
    * {@inheritDoc}
    */
   @Override
   public boolean validateEvent(WmAuditLogEvent evt)
   {
      boolean result = true;
      // The initial value is overwritten, and a null root context then forces rejection even if
      // the base check passed.
      result = super.validateEvent(evt);
      if (evt.getRootContext() == null)
         {
         _pjl.getLogger().warn("1123", this._cfg.getName());
         result = false;
         }         
      return result;
   }
   
   
   
   
   @Override
   public void open() throws WmAuditDestinationException
   {
      // Let the base dest do what it needs to
      super.open();
      
      // Should this dest keep on using the latest, possibly old log file name?
      // Property has to be read for each open() since it may have been
      // given a new value since last open()
      reuseLogFileName = Boolean.getBoolean(REUSE_LOG_FILE_PROP_KEY);
      
      // If no rollover task (e.g., daily/hourly), a timed rollover might've been configged anyway
      if ((_timedRolloverTask == null) && (_timedRollover != null))
            scheduleTimedRollovers();
      
      // The pruner runs only with a positive file limit and pruning allowed.
      if (allowsPruning())
         _prunerThread = startPruner();
   }


   private boolean allowsPruning()
   {
      return 0 < _maxFiles  &&  _pruningAllowed;
   }
   
   
   protected FilesPruner startPruner()
   {
      // The thread name carries the prefix plus the destination name.
      FilesPruner returnPruner =  new FilesPruner(FILE_PRUNER_PREFIX+_cfg.getName(), getMaxFilesLimit());
      returnPruner.start();
      return returnPruner;
   }


   @Override
   public void close() throws WmAuditDestinationException
   {
      if (_timedRolloverTask != null)
         _timedRolloverTask.cancel();
      // Nulling both lets the next open() reschedule the task and start a new pruner.
      _timedRolloverTask = null;
      if (_prunerThread != null)
         _prunerThread.exit();
      _prunerThread = null;
   }
   
   
   /**
    * {@inheritDoc}
    */
   @Override
   public abstract void logEvents(WmAuditLogEvent[] inEvts) 
   throws WmAuditDestinationException;
   
   
   /**
    * {@inheritDoc}
    */
   @Override
   public abstract void logEvent(WmAuditLogEvent inEvt) 
   throws WmAuditDestinationException;

   
   
   int getMaxFilesLimit()
   {
      return _maxFiles;
   }
   
   
   String getFieldDelimiterString() { return _fldDelimString; }
   String getRecordDelimiterString() { return _recDelimString; }
   
   
   /**
    * @return forms a string representing the file to write to: either the
    * most recent existing log file, if reusable, or a newly built file name.
    */
   protected String determineLogFilePath(String inBasePath)
   {
      String returnPath = null;
      
      // The most recent log file is only looked for when timed rollovers are configured
      if (reuseLogFileName  &&  (null != _timedRollover)) {
         File mostRecent = findMostRecentLogFile(inBasePath);
         if (null != mostRecent) {
            String fileDateStr = extractLogFileDate(mostRecent.getName());
            Date fileDate = strToDate(fileDateStr, inBasePath);
            long fileTime = fileDate.getTime();
            // The newest file is reused only if written since the last intended rollover;
            // otherwise a new name is built.
            if (useMostRecent(fileTime))  
            {
               returnPath = mostRecent.getAbsolutePath();
               _pjl.debug("FileSystemDestination finds most recent log file ({0}) is recent enough use; no new name generated", returnPath);
            }
            else {
               returnPath = buildFilePath(inBasePath);
               _pjl.debug("FileSystemDestination finds most recent log file ({0}) is old enough to make a new file name: {1}", mostRecent.getAbsolutePath(), returnPath);
            }
         }
      }
      
      // If no valid find resulted, then just make up a new name 
      // (perhaps the first usage ever in the session)
      if (null == returnPath)
         returnPath = buildFilePath(inBasePath);
      return returnPath;
   }
   
   
   protected File findMostRecentLogFile(String inBasePath)
   {
      // Get list of matching and vestigial log files
      File[] logFiles = findMatchingLogFiles(inBasePath);
      
      // Sort the list by file-writing date, with most recent date first
      Arrays.sort(logFiles, new AuditLogFileNameComparator(false));
      
      // Sorted newest first; returns null when no matching file exists.
      return logFiles.length == 0 ? null : logFiles[0];
   }
   
   
   protected File[] findMatchingLogFiles(String inBasePath)
   {
      File baseFile = new File(inBasePath);
      String baseFileName = baseFile.getName();
      File parentFile = baseFile.getParentFile();
      final String parentName = parentFile.getName();
      
      // The filenFilter recognizes base file name and vestigial rollups (have to, 
      // to be able to sort them all)
      AuditLogFileNameFilter filter = new AuditLogFileNameFilter(parentName, baseFileName);
    
      // Get list of matching files
      File[] logFiles = parentFile.listFiles(filter) ;
      // listFiles returns null when the directory is missing or unreadable, so callers always get
      // an array.
      return (logFiles == null)  ?  new File[0] :  logFiles;
   }

   
   protected static String extractLogFileDate(String inFileName)
   {
      Matcher matcher = FILENAME_DATE_PATT.matcher(inFileName);
      
      // The name must contain the timestamp pattern, or group(1) throws IllegalStateException.
      matcher.find();
      return matcher.group(1);
   }
   

   protected Date strToDate(String inDateStr, String inFullFilePath)
   {
      Date returnDate = null;
      // A new formatter per call, since SimpleDateFormat is not thread-safe. A parse failure logs
      // 1218 and returns null.
      SimpleDateFormat df = new SimpleDateFormat(FILENAME_DATE_FMT);
      try {
         returnDate = df.parse(inDateStr);
      }
      catch (ParseException pe)
      {
         _pjl.getLogger().error("1218", new Object[]{inFullFilePath, inDateStr, pe});
      }
      return returnDate;
   }
   
   
   protected boolean useMostRecent(long inOldFileTime)
   {
      boolean rc = false;
      long now = System.currentTimeMillis();
      // A file time equal to or later than now counts as current.
      if ((now - inOldFileTime) <= 0)
         rc = true;  // old file presumably written in last millisecond
      else
      {
         long lastRolloverTime = findMostRecentIntendedRolloverTime(now);
         rc = (inOldFileTime >= lastRolloverTime);  // file written since the last intended rollover
      }
      return rc;
   }


   /**
    * Hourly with threshold 15: at 10:20 or 10:15 this gives 10:15, and at 10:10 it gives
    * 9:15. Daily with threshold 2: at 05:00 it gives today 02:00, and at 01:30 yesterday 02:00.
    * Calendar.add handles the day or month wrap.
    */
   protected long findMostRecentIntendedRolloverTime(long inNowMillis)
   {
      Date nowDate = new Date(inNowMillis);
      Calendar nowCal = Calendar.getInstance();
      nowCal.setTime(nowDate);
      Calendar returnCal = (Calendar)nowCal.clone();
      int threshold = getRolloverThreshold();
      if (_timedRollover.getFrequency().equals(IWmRolloverConfig.RolloverFreq.HOURLY)) {
         // If current minute has not reached the threshold minute, then most-recent, intended 
         // rollover time must be a previous hour's
         if (threshold > nowCal.get(Calendar.MINUTE))
            nowCal.add(Calendar.HOUR_OF_DAY, -1);
         returnCal.set(nowCal.get(Calendar.YEAR),nowCal.get(Calendar.MONTH),nowCal.get(Calendar.DAY_OF_MONTH),nowCal.get(Calendar.HOUR_OF_DAY),getRolloverThreshold(),0);
      } else // DAILY
      {
         // If current hour has not reached the threshold hour, then most-recent, intended 
         // rollover time must be a previous day's
         if (threshold > nowCal.get(Calendar.HOUR_OF_DAY))
            nowCal.add(Calendar.DAY_OF_MONTH, -1);
         returnCal.set(nowCal.get(Calendar.YEAR),nowCal.get(Calendar.MONTH),nowCal.get(Calendar.DAY_OF_MONTH),getRolloverThreshold(),0,0);
      }
      return returnCal.getTimeInMillis();
   }


   protected long getRolloverPeriod()
   {
      // Zero when no time-based rollover is configured.
      long rc = _timedRollover == null  ?  0 :
                        (_timedRollover.getFrequency().equals(IWmRolloverConfig.RolloverFreq.DAILY)
                           ? MILLIS_PER_DAY
                           : MILLIS_PER_HOUR);
      return rc;
   }
  
  
   protected int getRolloverThreshold()
   {
      // Minute of the hour for hourly rollover, hour of the day for daily.
      return (int)(_timedRollover == null ? 0 : _timedRollover.getThreshold());
   }
  
  
   /**
    * Rollover with appropriate naming as dictated by the config for this 
    * <code>WmFileSystemDestination</code>
    * @throws WmAuditDestinationException
    */
   protected abstract void rollover() throws WmAuditDestinationException;
   
   
   /**
    * Method opens the given file in output mode, appending to the file if
    * it already exists, and creating missing parent directories
    *
    * @return <code>BufferedWriter</code> which is actually an output stream
    * @throws WmAuditDestinationException
    *        I/O error creating file or other error opening it
    */
   protected BufferedWriter openFile(File file)
   throws WmAuditDestinationException
   {
      _pjl.getLogger().debug("1203", new Object[]{this._cfg.getName(), file.getPath()});
      BufferedWriter bw = null;
      try
      {
         // Make sure all directories are created
         File parent = file.getParentFile();
         // The mkdirs result is not checked; a failure surfaces when the stream is opened.
         parent.mkdirs();
         // Append mode, so reopening an existing file continues it; the content is written as
         // UTF-8.
         bw = new BufferedWriter(new OutputStreamWriter
                                    (new FileOutputStream(file,true), "UTF-8"));
         return bw;
      } catch (IOException e) {
         throw new WmAuditDestinationException("1202", file.getPath(), e, getClass());
      } catch (Exception e) {
         // Non-I/O failures are reported as 1212 with their message.
         throw new WmAuditDestinationException("1212", e.getLocalizedMessage(), e, getClass());
      }
   }
   
   
   /**
    * Method closes the file.
    * @return boolean value of success
    */
   protected boolean closeFile(BufferedWriter bw)
   {
      _pjl.getLogger().debug("1204", this._cfg.getName());
      boolean stat = false;
      try
      {
         bw.close();
         stat = true;
      } catch (IOException e) {
         // A failed close is logged only at debug level and reported through the false return.
         _pjl.getLogger().debug("1211", new Object[]{this._cfg.getName(), this._cfg.getUriPath()});
      } catch (Exception e) {
         // Thrown without a throws clause, so WmAuditDestinationException is unchecked.
         throw new WmAuditDestinationException("1213", e.getLocalizedMessage(), e, this.getClass());
      }
      return stat;
   }
   
   /**
    * Returns a time stamp string for formatting in a particular way. It is
    * provided for use in tests and within the destination classes related to
    * <code>WmAuditLogEvent</code> handling.
    *
    * @return formatted date/time
    */
   protected static String getFormattedDateTime(long inTime) 
   {
      return EventUtils.getFormattedDateTime(inTime);
   }

   
   /**
    * Returns an array of <code>IWmAuditField</code> representing audit 
    * fields that are implied by the <code>WmAuditLogEvent</code> attributes.
    *
    * @param inAuditEvent the <code>WmAuditLogEvent</code> event that triggered
    *                     this destination to attempt to log events
    * @return an array of audit fields
    */
   protected IWmAuditField[] getInternalAuditFields(WmAuditLogEvent inAuditEvent) 
   {
      return EventUtils.getInternalAuditFields(inAuditEvent, _serverId);
   }
   
   

   /**
    * @param inPath String which is the base file path as specified in 
    *               the configuration.
    * @return       String which is the name of the log file.
    */
   protected String buildFilePath(String inPath)
   {
      // A null path yields a name of just the underscore, timestamp and suffix.
      inPath = (inPath == null) ?  "" : inPath;
      
      // Take off suffix, in preparation for adding date/time and then re-adding suffix
      inPath = truncateSuffix(inPath);
           
      /* path_yyyyMMdd_HHmmss.log */
      StringBuilder sb = new StringBuilder(inPath);
      // For example, "logs/audit.log" becomes "logs/audit_yyyyMMdd_HHmmss.log" with the current
      // local time filled in.
      sb.append("_").append(buildFileTimestamp()).append(LOG_FILE_SUFFIX);
      return sb.toString();
   }
   
   
   /**
    * Format the record and other content and delimiters for publishing to pluggable
    * Destination in the subclass. Called by the subclass to get record content
    * with delimiters contributed from the cfg object.
    * @param inRec
    * @param inRecType
    * @param inInternalFlds
    * @return formatted record per the cfg object
    */
   protected String formatDelimit(IWmAuditRecord inRec,
                                  IWmAuditRecordType inRecType,
                                  IWmAuditField [] inInternalFlds)
   {
      // A non-empty record delimiter is placed both before and after the formatted record.
      return
        (neitherNullNorEmpty(this._recDelimString))
        ? this._recDelimString + AuditRecordFormatter.format(inRec,this._fldDelimString, 
                                      inRecType, inInternalFlds, this._cfg.getName())
          + this._recDelimString
        : AuditRecordFormatter.format(inRec, this._fldDelimString,
                                      inRecType, inInternalFlds, this._cfg.getName());
   }
   
   
   /** Convenient test of string non-nulness and non-emptyness */
   protected boolean neitherNullNorEmpty(String inStr) { return inStr != null && inStr.length() > 0; }
   
   
   /*
    * Truncate the log suffix
    */
   private String truncateSuffix(String inPath)
   {
      // "audit.log" becomes "audit" before the timestamp is appended.
      String returnPath = needsSuffixTruncated(inPath)
                                     ? inPath.substring(0,inPath.length() - LOG_FILE_SUFFIX.length())
                                     : inPath;
      return returnPath;                               
   }                                   


   private boolean needsSuffixTruncated(String inPath)
   {
      return (inPath.endsWith(LOG_FILE_SUFFIX))  ||  (inPath.toLowerCase().endsWith(LOG_FILE_SUFFIX));
   }
   
         
   // Return formatted "now" timestamp string
   protected String buildFileTimestamp()
   {
      // Second resolution: two names built within the same second are equal, and openFile appends
      // to that file.
      return new SimpleDateFormat(FILENAME_DATE_FMT).format(new Date());
   }
   
   
   
   // Schedules the periodic rollover task based on the _timedRollover parameters.
   void scheduleTimedRollovers()   
   {
      IWmRolloverConfig.RolloverFreq freq = _timedRollover.getFrequency();
      
      // Hour of day (daily) or minute of hour (hourly) at which to roll over
      long thresh = _timedRollover.getThreshold();
      
      // Initialize and figure out what time to make the initial rollover
      long period = 0;
      Calendar cal = Calendar.getInstance();
      if (freq == IWmRolloverConfig.RolloverFreq.DAILY) {
         period = MILLIS_PER_DAY;
         // If now's too late to start rolling over today, only add one day
         int dayOfYearBump = (cal.get(Calendar.HOUR_OF_DAY) > thresh) ? 1 : 0;
         cal = getDailyCalendar(dayOfYearBump, (int)thresh, 0, 0, 0);
         try {
            // Forces the fields to be computed. On IllegalArgumentException, the start moves to
            // one millisecond before the threshold hour, e.g. threshold 2 gives 01:59:59.999.
            cal.getTime();
         } catch (IllegalArgumentException e) {
            // Fall back to the last millisecond of the previous hour
            cal = getDailyCalendar(dayOfYearBump, ((int)thresh) - 1, 59, 59, 999); }
         _timedRolloverTask = new DailyRolloverTask(this);
      }
      else if /* HOURLY */ (freq == IWmRolloverConfig.RolloverFreq.HOURLY) {
         period = MILLIS_PER_HOUR;
         // If now's too late to start rolling over this hour, only add one hour
         int hourOfDayBump = (cal.get(Calendar.MINUTE) > thresh) ? 1 : 0;
         cal = getHourlyCalendar(hourOfDayBump, (int)thresh, 0, 0);
         _timedRolloverTask = new HourlyRolloverTask(this);
      }
      
      _pjl.getLogger().debug("1208", new Object[]{this._cfg.getName(), freq.toString(), cal.getTime().toString()});

      // Schedule periodic execution of the rollover task
      try {
          // Scheduling failures, such as a zero period throwing IllegalArgumentException, are
          // logged as 1214 and not rethrown, so configure() and open() still complete.
          _rolloverTimer.scheduleAtFixedRate(_timedRolloverTask, cal.getTime(), period);
      } catch (Exception e) {
         _pjl.getLogger().warn("1214", e.getLocalizedMessage());
      }
   }  // #scheduleTimedRollovers


   // Find day of the year that is inAddDay days from now, and
   // set its hour, minute, second, and ms to inHr, inMin, etc.
   private Calendar getDailyCalendar(int inAddDay, int inHr, int inMin, int inSec, int inMs) 
   {
     Calendar returnCal = Calendar.getInstance();
     // Adds first, then sets fields, so Calendar carries day, month and year overflow.
     returnCal.add(Calendar.DAY_OF_YEAR, inAddDay);
     returnCal.set(Calendar.HOUR_OF_DAY, inHr);
     returnCal.set(Calendar.MINUTE, inMin);
     returnCal.set(Calendar.SECOND, inSec);
     returnCal.set(Calendar.MILLISECOND, inMs);
     return returnCal;
   }


   // Find the hour that is inAddHr hours from now, and
   // set its minute, second, and ms to inMin, etc.
   private Calendar getHourlyCalendar(int inAddHr, int inMin, int inSec, int inMs) 
   {
     Calendar returnCal = Calendar.getInstance();
     // Adding hours carries into the next day when needed.
     returnCal.add(Calendar.HOUR_OF_DAY, inAddHr);
     returnCal.set(Calendar.MINUTE, inMin);
     returnCal.set(Calendar.SECOND, inSec);
     returnCal.set(Calendar.MILLISECOND, inMs);
     return returnCal;
   }

}
