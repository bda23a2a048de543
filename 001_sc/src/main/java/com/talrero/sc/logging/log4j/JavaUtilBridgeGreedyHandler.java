/*
 * Sends every java.util.logging record to log4j by taking over the JUL root logger. install saves
 * the root's level and handlers, sets the root to ALL and makes this handler its only handler;
 * uninstall puts the saved state back. Each record goes to a log4j logger of the same name, found
 * through a WeakCache keyed by JUL logger name. When a mirror is first created, its effective
 * log4j level is copied onto the JUL logger, and refresh copies those levels again. The cache's
 * open or closed state decides whether publish and refresh do anything.
 */
package com.talrero.sc.logging.log4j;

import com.talrero.sc.logging.log4j.api.bridge.JavaUtilLoggingBridge;
import com.talrero.sc.logging.log4j.config.LoggingConfigParams;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Function;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.apache.log4j.helpers.LogLog;

public class JavaUtilBridgeGreedyHandler extends Handler implements JavaUtilLoggingBridge {
	/**
	 * Maps each standard JUL level to a log4j level for publish: CONFIG folds into INFO, and FINER
	 * and FINEST fold into TRACE. Lookups go through nearestLog4jLevel, so non-standard levels
	 * still resolve.
	 */
	private static final Map<Level, org.apache.log4j.Level> LOG4J_LEVELS;

	/**
	 * Reverse table used to set JUL logger levels from log4j effective levels. A log4j level with
	 * no key here, FATAL among them, gives null, which makes the JUL logger inherit its parent's
	 * level.
	 */
	private static final Map<org.apache.log4j.Level, Level> JUL_LEVELS;

	/**
	 * Log4j mirrors keyed by JUL logger name. The JUL Logger is held only weakly, so an entry is
	 * dropped once that Logger is collected.
	 */
	private final WeakCache<String, Logger, org.apache.log4j.Logger> mirrors = new WeakCache<>(new Function<Logger, String>() {
		@Override
		public String apply(final Logger inKeyProvider) {
			return inKeyProvider.getName();
			}
		});

	private final Set<Handler> julHandlersBackup = new HashSet<>();

	/**
	 * Set by install; a non-null value marks the bridge as installed, and uninstall resets it to
	 * null.
	 */
	private Level julRootLevelBackup;

	@Override
	public synchronized void install(final LoggingConfigParams inCfg) {
		// A second install would overwrite the saved level and handlers with the bridge's own
		// settings, so it is refused.
		if (julRootLevelBackup != null) {
			warn("JavaUtilBridgeGreedyHandler.install called, but backup Level is non-null: {0}", julRootLevelBackup);
			return;
		}

		// uninstall closes the cache, so it must be reopened before a reinstall can cache mirrors
		// again.
		if (mirrors.isClosed()) {
			warn("JavaUtilBridgeGreedyHandler.install found mirrored loggers cache closed, open it");
			mirrors.open();
		}

		final Logger julRoot = Logger.getLogger("");
		julRootLevelBackup = julRoot.getLevel();
		// With the root at ALL, loggers without their own level pass every record to this handler.
		// Filtering then rests on the levels copied from log4j.
		julRoot.setLevel(Level.ALL);

		// The array is taken before this handler is added, so the loop below never removes this
		// handler.
		final Handler[] handlers = julRoot.getHandlers();
		julRoot.addHandler(this);

		for (final Handler h : handlers) {
			julHandlersBackup.add(h);
			julRoot.removeHandler(h);
			}
		}

	@Override
	public synchronized void refresh(final LoggingConfigParams inCfg) {
		if (!mirrors.isClosed()) {
			// Runs under the cache's read lock. Each mirrored JUL logger gets the JUL form of its
			// mirror's current effective level.
			mirrors.map(new Function<Map.Entry<String, org.apache.log4j.Logger>, Void>() {

				@Override
				public Void apply(Map.Entry<String, org.apache.log4j.Logger> e) {
					final String jul = e.getKey();
					final Logger mirrored = Logger.getLogger(jul);
					mirrored.setLevel(JUL_LEVELS.get(e.getValue().getEffectiveLevel()));
					return null;
				}

				});
		} else {
			warn("JavaUtilBridgeGreedyHandler.refresh was called while mirrors cache was closed - no-op");
			}
		}

	@Override
	public synchronized void uninstall() {
		// Without a saved level there is nothing to restore, so the call is reported with a stack
		// trace and ignored.
		if (julRootLevelBackup == null) {
			warn("JavaUtilBridgeGreedyHandler.uninstall called, but backup Level is null");
			new Exception("Who called uninstall when backup level in null?").printStackTrace();
			return;
			}

		final Logger julRoot = Logger.getLogger("");
		julRoot.setLevel(julRootLevelBackup);
		mirrors.map(new Function<Map.Entry<String, org.apache.log4j.Logger>, Void>() {

			@Override
			public Void apply(final Map.Entry<String, org.apache.log4j.Logger> e) {
				final String jul = e.getKey();
				final Logger mirrored = Logger.getLogger(jul);
				// Mirrored loggers carry levels copied from log4j; here they take the saved root
				// level instead.
				mirrored.setLevel(julRootLevelBackup);
				return null;
				}

			});

		for (final Handler h : julHandlersBackup) {
			julRoot.addHandler(h);
			}

		julRoot.removeHandler(this);
		julHandlersBackup.clear();

		julRootLevelBackup = null;

		// Closing empties the cache and stops its cleaner thread; publish and refresh then do
		// nothing until install reopens it.
		mirrors.close();
		}

	@Override
	public synchronized void publish(final LogRecord inRecord) {
		// The cache is closed after uninstall, and its get would throw IllegalStateException.
		if (mirrors.isClosed()) {
			return;
			}

		final String name = inRecord.getLoggerName();
		String mirrorMessage = inRecord.getMessage();

		// With a bundle, the message is treated as a key. If the lookup or formatting fails, the
		// raw message is kept. Without a bundle, parameters are substituted as JUL's formatters do.
		if (inRecord.getResourceBundle() != null) {
			try {
				// If only the MessageFormat call throws, the bundle text already stored here is
				// kept unformatted.
				mirrorMessage = inRecord.getResourceBundle().getString(mirrorMessage);
				if(inRecord.getParameters() != null) {
					mirrorMessage = MessageFormat.format(mirrorMessage, inRecord.getParameters());
					}
			} catch (final IllegalArgumentException | MissingResourceException e) {}
		} else if (inRecord.getParameters() != null && inRecord.getParameters().length > 0) {
			mirrorMessage = JavaUtilBridgeHandler.PARAMETER_FORMATTER.formatMessage(inRecord);
			}

		final Throwable mirrorExc = inRecord.getThrown();

		// A record without a logger name goes to the log4j root logger, which is never cached.
		org.apache.log4j.Logger mirror = name == null ? org.apache.log4j.Logger.getRootLogger() : mirrors.get(name);
		// First record from this JUL name: create the same-named log4j logger, cache it against
		// the JUL Logger, and copy its effective level onto the JUL logger.
		if(mirror == null) {
			final Logger mirrored = Logger.getLogger(name);

			mirror = org.apache.log4j.Logger.getLogger(name);
			mirrors.put(mirrored, mirror);

			final org.apache.log4j.Level mirrorLevel = mirror.getEffectiveLevel();
			mirrored.setLevel(JUL_LEVELS.get(mirrorLevel));
			}

		// Example: SEVERE (1000) gives ERROR; a custom level of 850 falls to INFO (800), the
		// nearest key at or below it.
		final org.apache.log4j.Level mirrorLevel = JavaUtilBridgeHandler.nearestLog4jLevel(LOG4J_LEVELS, inRecord.getLevel());

		mirror.log(mirrorLevel, mirrorMessage, mirrorExc);
		}

	@Override
	public void flush() {}

	@Override
	public void close() {}

	private static void warn(final String inPattern, final Object... inSubstitutes) {
		LogLog.warn(format(inPattern, inSubstitutes));
		}

	private static void warn(final String inMsg) {
		LogLog.warn(inMsg);
		}

	private static String format(final String inPattern, final Object... inSubstitutes) {
		return MessageFormat.format(inPattern, inSubstitutes);
		}

	static {
		LOG4J_LEVELS = new HashMap<>();

		LOG4J_LEVELS.put(Level.ALL, org.apache.log4j.Level.ALL);

		LOG4J_LEVELS.put(Level.SEVERE, org.apache.log4j.Level.ERROR);

		LOG4J_LEVELS.put(Level.WARNING, org.apache.log4j.Level.WARN);

		LOG4J_LEVELS.put(Level.INFO, org.apache.log4j.Level.INFO);
		LOG4J_LEVELS.put(Level.CONFIG, org.apache.log4j.Level.INFO);

		LOG4J_LEVELS.put(Level.FINE, org.apache.log4j.Level.DEBUG);

		LOG4J_LEVELS.put(Level.FINER, org.apache.log4j.Level.TRACE);
		LOG4J_LEVELS.put(Level.FINEST, org.apache.log4j.Level.TRACE);

		LOG4J_LEVELS.put(Level.OFF, org.apache.log4j.Level.OFF);

		JUL_LEVELS = new HashMap<>();

		JUL_LEVELS.put(org.apache.log4j.Level.ALL, Level.ALL);

		JUL_LEVELS.put(org.apache.log4j.Level.ERROR, Level.SEVERE);

		JUL_LEVELS.put(org.apache.log4j.Level.WARN, Level.WARNING);

		JUL_LEVELS.put(org.apache.log4j.Level.INFO, Level.INFO);

		JUL_LEVELS.put(org.apache.log4j.Level.DEBUG, Level.FINE);

		JUL_LEVELS.put(org.apache.log4j.Level.TRACE, Level.FINEST);

		JUL_LEVELS.put(org.apache.log4j.Level.OFF, Level.OFF);
		}

	/**
	 * A map whose entries live only as long as a key-provider object. put derives the key from the
	 * provider and queues a weak reference to it, and a daemon cleaner thread removes that key
	 * once the provider is collected. Map access goes through a read-write lock, and a closed
	 * cache rejects get, put, remove and map with IllegalStateException.
	 */
	public static class WeakCache<K, KP, V> {
		private final java.util.function.Function<KP, K> keyDeriver;
		private final HashMap<K, V> cache;
		private final ReferenceQueue<KP> cleanPending;
		private final ReadWriteLock lock;
		/**
		 * Keeps each CacheReference strongly reachable; a weak reference that is itself collected
		 * is never enqueued, so the cleaner would not see it.
		 */
		private final Set<CacheReference<K, KP>> references = Collections.synchronizedSet(new HashSet<>());
		private Thread cleaner;
		/**
		 * Read by the cleaner thread and by callers outside the lock, hence volatile.
		 */
		private volatile boolean closed;

		/**
		 * Remembers the derived key, because the provider is already gone by the time the
		 * reference is dequeued.
		 */
		private static class CacheReference<K, KP> extends WeakReference<KP> {
			public final K key;

			public CacheReference(final K inKey, final KP inKeyProvider, final ReferenceQueue<KP> inQ) {
				super(inKeyProvider, inQ);
				key = inKey;
				}

			public K getKey() {
				return key;
				}
			}

		/**
		 * The cleaner starts here, so a new cache is open and already has its thread.
		 */
		public WeakCache(final java.util.function.Function<KP, K> inKeyDeriver) {
			if(inKeyDeriver == null) {
				throw new NullPointerException("keyDeriver can't be null");
				}

			keyDeriver = inKeyDeriver;

			cache = new HashMap<>();
			lock = new ReentrantReadWriteLock();
			cleanPending = new ReferenceQueue<>();

			startCleaner();
			}

		private void startCleaner() {
			cleaner = new Thread("Log4J mirrors cache cleaner") {

				@Override
				public void run() {
					try {
						// The blocking remove waits for a collected provider; close interrupts it,
						// and the InterruptedException ends the thread.
						while(!isClosed()) {
							final CacheReference<K, KP> ref =
									(CacheReference<K, KP>) cleanPending.remove(); // Blocking

							references.remove(ref);
							remove(ref.getKey());
							}
					} catch(final InterruptedException e) {}
				}

				};
			// A daemon thread, so a blocked cleaner does not keep the JVM alive.
			cleaner.setDaemon(true);
			cleaner.start();
			}

		public V put(final KP inKeyProvider, final V inCached) {
			assertNotClosed();

			lock.writeLock().lock();
			try {
				final K key = keyDeriver.apply(inKeyProvider);

				references.add(new CacheReference<K, KP>(key, inKeyProvider, cleanPending));
				return cache.put(key, inCached);
			} finally {
				lock.writeLock().unlock();
				}
			}

		public V get(final K inKey) {
			assertNotClosed();

			lock.readLock().lock();
			try {
				return cache.get(inKey);
			} finally {
				lock.readLock().unlock();
				}
			}

		public V remove(final K inKey) {
			assertNotClosed();

			lock.writeLock().lock();
			try {
				return cache.remove(inKey);
			} finally {
				lock.writeLock().unlock();
				}
			}

		/**
		 * Applies inMapper to each entry under the read lock and returns the non-null results in a
		 * HashSet, so equal results collapse. Mappers that return null give an empty set.
		 */
		public <R> Collection<R> map(final java.util.function.Function<Map.Entry<K, V>, R> inMapper) {
			assertNotClosed();

			if(inMapper == null) {
				throw new NullPointerException("processor function can't be null");
				}

			lock.readLock().lock();
			try {
				final Collection<R> res = new HashSet<>();
				for(final Map.Entry<K, V> e : cache.entrySet()) {
					final R val = inMapper.apply(e);
					if(val != null) {
						res.add(val);
						}
					}

				return res;
			} finally {
				lock.readLock().unlock();
				}
			}

		public <R> Collection<R> clear(final java.util.function.Function<Map.Entry<K, V>, R> InPostProcessor) {
			lock.writeLock().lock();

			try {
				// map takes the read lock while this thread holds the write lock, which
				// ReentrantReadWriteLock allows for the same thread.
				final Collection<R> res = InPostProcessor != null ? map(InPostProcessor) : null;
				cache.clear();
				return res;
			} finally {
				lock.writeLock().unlock();
				}
			}

		public int size() {
			if(isClosed()) {
				// -1 tells a closed cache apart from an empty one.
				return -1;
				}
			lock.readLock().lock();
			try {
				return cache.size();
			} finally {
				lock.readLock().unlock();
				}
			}

		public void open() {
			if(!isClosed()) {
				return;
				}

			closed = false;
			// The previous cleaner ended when close interrupted it, so reopening needs a new
			// thread.
			startCleaner();
			}

		public void close() {
			if(isClosed()) {
				return;
				}

			// Entries are dropped first; the interrupt then ends the cleaner's blocking wait.
			clear(null);
			closed = true;
			cleaner.interrupt();
			}

		public boolean isClosed() {
			return closed;
			}

		private void assertNotClosed() {
			if(closed) {
				throw new IllegalStateException("Cache is closed");
				}
			}

		}

	}
