/*
 * Keeps an AbstractReaderSet's reader threads at the right count by calling adjustReaders in a
 * loop, sleeping napMillis between passes. The loop ends when the reader set reports it is no
 * longer up, when halt() is called, or when anything is thrown, which is logged.
 */
package com.talrero.sc.auditing.queue;

/**
 * The <code>ReaderMonitor</code> makes sure that an AbstractReaderSet has the correct number of reader threads running. It
 * periodically calls AbstractReaderSet.adjustReaders().
 */
public class ReaderMonitor implements Runnable
{
   protected PackageJournalLogger _pjl = new PackageJournalLogger();
   
   private AbstractReaderSet readers;
   long napMillis;
   /**
    * volatile so a halt() from another thread is seen by the loop in run.
    */
   volatile boolean up;
   
   /*==========================================
    * ctors
    *========================================*/
   ReaderMonitor( AbstractReaderSet inReaders, long inInterval )
   {
      readers = inReaders;
      napMillis = inInterval;
   }
   
   /*==========================================
    * operations
    *========================================*/
   @Override
   public void run()
   {
      // Because run sets up to true on entry, a halt() made before run starts does not stop the
      // monitor.
      up = true;
      try
      {
         while ( up )
         {
            if ( !readers.stillUp() )
            {
               up = false;
               _pjl.getLogger().trace("2455", readers.getQueueId());
            }
            else
            {
               _pjl.getLogger().trace( "2454",
                                       new Object[] { readers.getQueueId(),
                                                      readers.activeReadersCount(),
                                                      readers.getTargetReadersCount() } );
               readers.adjustReaders();
               // halt() takes effect only after this nap ends, so stopping can lag by up to
               // napMillis.
               nap();
            }
         }
      }
      catch ( Throwable t )
      {
         Object[] params = { readers.getQueueId(),
                             t.getClass().getName(),
                             t.getLocalizedMessage() };
         _pjl.getLogger().error("2069", params, t);
      }
      finally
      {
         up = false;
         _pjl.debug("ReaderMonitor for queue {0} ends", readers.getQueueId());
      }
   }
   
   public void halt()
   {
      up = false;
   }

   void nap()
   {
      try
      {
	Thread.sleep( napMillis );
      }
      catch ( InterruptedException ie )
      {
         // An interrupt only cuts the nap short and is logged; it does not end the loop.
         _pjl.getLogger().trace( "2453",
                                 new Object[] { readers.getQueueId(), ie} );
      }
   }
}
