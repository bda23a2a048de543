/*
 * Counts batches of audit events and the individual audit records inside them, in two parallel
 * sets of four counters: processed, committed, failed and retried. Each counter is an AtomicLong,
 * so concurrent increments from worker threads are not lost. toString writes all eight values in a
 * fixed text layout, and the static fromString finds that layout in a string and builds a new bean
 * from it. A stats line written out earlier can therefore be rebuilt later. reset zeroes every
 * counter, and the copy constructor takes a snapshot of another bean.
 */
package com.talrero.sc.auditing.queue;

import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.MatchResult;

public class QueuePusherStatsBean
{
   // number of times a bunch of audit event recs were successfully processed
   private AtomicLong _eventsCommitted = new AtomicLong(0);

   // number of times a bunch of audit event recs failed _on the retry queue_
   private AtomicLong _eventsFailed = new AtomicLong(0);

   // how many times a bunch of audit event recs was pulled off the queue
   private AtomicLong _eventsProcessed = new AtomicLong(0);

   // number of times a bunch of audit event recs was retried _on the retry queue_
   private AtomicLong _eventsRetried = new AtomicLong(0);

   /**
    * Record counters mirror the event counters but count individual audit records, so one batch
    * can add many at once through the increment methods that take a count.
    */
   private AtomicLong _recsCommitted = new AtomicLong(0);
   private AtomicLong _recsFailed = new AtomicLong(0);
   private AtomicLong _recsProcessed = new AtomicLong(0);
   private AtomicLong _recsRetried = new AtomicLong(0);

   public QueuePusherStatsBean()
   {
      this(0, 0, 0, 0);
   }

   /**
    * Arguments arrive in processed, committed, failed, retried order, which differs from the order
    * the fields are set here; all four record counters start at zero.
    */
   public QueuePusherStatsBean(long inEventsProcess, long inEventsCommit, long inEventsFail, long inEventsRetry)
   {
      _recsCommitted.set(0);

      _eventsCommitted.set( inEventsCommit );
      _recsFailed.set(0);

      _eventsFailed.set( inEventsFail );
      _recsProcessed.set(0);

      _eventsProcessed.set( inEventsProcess );
      _recsRetried.set(0);
      _eventsRetried.set( inEventsRetry );
   }

   /**
    * Both groups take processed, committed, failed, retried order, matching the order fromString
    * reads its capture groups in.
    */
   public QueuePusherStatsBean(long inEventsProcess,
                               long inEventsCommit,
                               long inEventsFail,
                               long inEventsRetry,

                               long inRecsProcess,
                               long inRecsCommit,
                               long inRecsFail,
                               long inRecsRetry)
   {
      _eventsCommitted.set( inEventsCommit );
      _eventsFailed.set( inEventsFail );
      _eventsProcessed.set( inEventsProcess );
      _eventsRetried.set( inEventsRetry );

      _recsCommitted.set( inRecsCommit );
      _recsFailed.set( inRecsFail );
      _recsProcessed.set( inRecsProcess );
      _recsRetried.set( inRecsRetry );
   }

   /**
    * Each of the eight counters is read separately, so a copy taken while other threads are
    * incrementing may combine values from slightly different moments.
    */
   public QueuePusherStatsBean(QueuePusherStatsBean inBean)
   {
      this( inBean.getEventsProcessed(),
            inBean.getEventsCommitted(),
            inBean.getEventsFailed(),
            inBean.getEventsRetried(),

            inBean.getRecordsProcessed(),
            inBean.getRecordsCommitted(),
            inBean.getRecordsFailed(),
            inBean.getRecordsRetried() );
   }

   /**
    * Counters are zeroed one at a time, so an increment racing with reset can survive in one
    * counter while another is already cleared.
    */
   public void reset()
   {
      _eventsCommitted.set(0);
      _eventsFailed.set(0);
      _eventsProcessed.set(0);
      _eventsRetried.set(0);

      _recsCommitted.set(0);
      _recsFailed.set(0);
      _recsProcessed.set(0);
      _recsRetried.set(0);
   }

   public long getEventsCommitted()
   {
      return _eventsCommitted.get();
   }

   public void incrementEventsCommitted()
   {
      _eventsCommitted.incrementAndGet();
   }

   /**
    * inIncr is added in one atomic step; a negative value lowers the count.
    */
   public void incrementEventsCommitted(long inIncr)
   {
      _eventsCommitted.addAndGet( inIncr );
   }

   public long getEventsFailed()
   {
      return _eventsFailed.get();
   }

   public void incrementEventsFailed()
   {
      _eventsFailed.incrementAndGet();
   }

   public void incrementEventsFailed(long inIncr)
   {
      _eventsFailed.addAndGet( inIncr );
   }

   public long getEventsRetried()
   {
      return _eventsRetried.get();
   }

   public void incrementEventsRetried()
   {
      _eventsRetried.incrementAndGet();
   }

   public void incrementEventsRetried(long inIncr)
   {
      _eventsRetried.addAndGet( inIncr );
   }

   public long getEventsProcessed()
   {
      return _eventsProcessed.get();
   }

   public void incrementEventsProcessed()
   {
      _eventsProcessed.incrementAndGet();
   }

   public void incrementEventsProcessed(long inIncr)
   {
      _eventsProcessed.addAndGet( inIncr );
   }

   public long getRecordsCommitted()
   {
      return _recsCommitted.get();
   }

   public void incrementRecordsCommitted()
   {
      _recsCommitted.incrementAndGet();
   }

   public void incrementRecordsCommitted(long inIncr)
   {
      _recsCommitted.addAndGet( inIncr );
   }

   public long getRecordsFailed()
   {
      return _recsFailed.get();
   }

   public void incrementRecordsFailed()
   {
      _recsFailed.incrementAndGet();
   }

   public void incrementRecordsFailed(long inIncr)
   {
      _recsFailed.addAndGet( inIncr );
   }

   public long getRecordsRetried()
   {
      return _recsRetried.get();
   }

   public void incrementRecordsRetried()
   {
      _recsRetried.incrementAndGet();
   }

   public void incrementRecordsRetried(long inIncr)
   {
      _recsRetried.addAndGet( inIncr );
   }

   public long getRecordsProcessed()
   {
      return _recsProcessed.get();
   }

   public void incrementRecordsProcessed()
   {
      _recsProcessed.incrementAndGet();
   }

   public void incrementRecordsProcessed(long inIncr)
   {
      _recsProcessed.addAndGet( inIncr );
   }

   /**
    * MessageFormat renders each Long with the default locale's number format, so 12345 appears as
    * "12,345" in an English locale; the fromString pattern and parser below must accept those
    * separators.
    */
   private static final String TO_STR_PATT = "events: p({0}), c({1}), f({2}), r({3}); recs: p({4}), c({5}), f({6}), r({7}))";

   @Override
   public String toString()
   {
      Object[] formatParams = { _eventsProcessed.get(),
                              _eventsCommitted.get(),
                              _eventsFailed.get(),
                              _eventsRetried.get(),

                              _recsProcessed.get(),
                              _recsCommitted.get(),
                              _recsFailed.get(),
                              _recsRetried.get() };

      // Placeholders {0} to {7} follow the array order: four event counters, then four record
      // counters.
      return MessageFormat.format(TO_STR_PATT, formatParams);
   }

   /**
    * Each group captures digits plus dots and commas because toString output carries locale
    * grouping separators; groups 1 to 4 are event counts and groups 5 to 8 are record counts.
    */
   private static final String FROM_STR_LINE_SCAN =
     "events: p\\(([0-9.,]+)\\), " +
     "c\\(([0-9.,]+)\\), " +
     "f\\(([0-9.,]+)\\), " +
     "r\\(([0-9.,]+)\\); " +
     "recs: p\\(([0-9.,]+)\\), " +
     "c\\(([0-9.,]+)\\), " +
     "f\\(([0-9.,]+)\\), " +
     "r\\(([0-9.,]+)\\)";

   /**
    * Returns null instead of throwing when the layout is not found; text around the layout is
    * ignored because the pattern is searched for, not matched against the whole string.
    */
   public static QueuePusherStatsBean fromString(String inStr)
   {
      QueuePusherStatsBean returnBean = null;

      Scanner sc = new Scanner(inStr);
      try
      {
         // findInLine searches only up to the next line separator, so the stats text must sit on
         // the first line of inStr; it returns null when there is no match.
         String found = sc.findInLine(FROM_STR_LINE_SCAN);
         // match() is called only after a successful find, because calling it when nothing matched
         // throws IllegalStateException.
         MatchResult result = (found == null) ? null : sc.match();

         if (result == null)
         {
            System.err.println("Ignoring an unparsable worker stats line; can't find (" + FROM_STR_LINE_SCAN +
                               ") in (" + inStr + ")");
         }
         else
         {
            // group 0 is the entire match, group 1 the first parenthetical exp, etc
            // parseLong will emit a complaint on parsing failure; but at least it won't cause another exception
            int ndx = 1;
            // A group that fails to parse becomes -1 rather than aborting, so the bean is still
            // built with that counter set to -1.
            long eProc = parseLong(result.group(ndx++));
            long eCommit = parseLong(result.group(ndx++));
            long eFail = parseLong(result.group(ndx++));
            long eRetry = parseLong(result.group(ndx++));

            long rProc = parseLong(result.group(ndx++));
            long rCommit = parseLong(result.group(ndx++));
            long rFail = parseLong(result.group(ndx++));
            long rRetry = parseLong(result.group(ndx++));

            returnBean = new QueuePusherStatsBean(eProc, eCommit, eFail, eRetry, rProc, rCommit, rFail, rRetry);
         }
      }
      finally
      {
         if (sc != null)
         {
            sc.close();
         }
      }

      return returnBean;
   }

   /**
    * Uses the default locale, so "12,345" parses to 12345 in an English locale; text that does not
    * parse yields -1 after the error is printed.
    */
   private static long parseLong(String inStr)
   {
      long rc = -1;
      try
      {
         // parse stops at the first character it cannot use, so trailing text is ignored, and
         // longValue drops any fraction: "3.7" gives 3 in an English locale.
         rc = NumberFormat.getInstance().parse(inStr).longValue();
      }
      catch (ParseException pe)
      {
         System.err.println("Unable to parse long from (" + inStr + "); caught: " + pe.toString());
      }
      return rc;
   }
}
