/*
 * Serves configuration files kept under one root directory: callers read, write, delete and list
 * them by slash-separated paths relative to that root, and register listeners with wildcard
 * filename patterns. Reads, writes, deletes, URL lookups and listings pass through validatePath,
 * which rejects parent references, backslashes, leading separators and empty paths before joining
 * the path onto the root; the exists-style queries use a normalizing containment check instead.
 * Writes and deletes made here notify matching listeners at once with the local flag set. When
 * out-of-band detection is on, a timer-driven FileMonitorTask rescans the root and calls
 * handleOOBFileChange, which drops changes this agent made itself (recorded in _recentDeltas) and
 * reports the rest with the local flag cleared.
 */
package com.talrero.sc.config;

import com.talrero.sc.PropertyHelper;
import com.talrero.sc.l10n.ResourceHelper;
import com.talrero.sc.config.api.ConfigurationEvent;
import com.talrero.sc.config.api.ConfigurationException;
import com.talrero.sc.config.api.ConfigurationListener;
import com.talrero.sc.io.FileUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.Timer;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public class FileConfigurationAgent 
    extends ConfigurationAgentBase 
    implements ConfigurationListener, OobConfigurationListener
{

    private final String BUNDLE_NAME = ResourceHelper.getBundleName(this);
    private final ClassLoader CLASS_LOADER = ResourceHelper.getClassLoader(this);
    
    /**
     * Read once in the constructor, with true passed to PropertyHelper as the fallback, so
     * monitoring is on unless the property turns it off.
     */
    static final String DETECT_OOB_PROP =
            "com.talrero.sc.config.detectOOB";
    

	private static final long INITIAL_TIMER_DELAY = 1000L;

    private static final long DEFAULT_TIMER_INTERVAL = 60000L;

    /**
     * Milliseconds between rescans; DEFAULT_TIMER_INTERVAL is used when the property is absent.
     */
    private static final String TIMER_INTERVAL_PROP =
            "com.talrero.sc.config.fileMonitorInterval";

    /**
     * Checked against the trimmed path before '/' is converted, so any backslash is refused even
     * on platforms where it is the separator, and a name such as "v1..2.xml" is refused too
     * because it contains "..".
     */
    private static final String[] VERBOTEN = {"..", "\n", "\t", "\\"};

    private File _configRoot;

    /**
     * Each listener maps to the patterns it registered; a listener is notified when any one of
     * them matches. A plain HashMap, so every access happens while this object's lock is held.
     */
    private Map<ConfigurationListener, Set<FilenamePattern>> _listeners;

    /**
     * Files this agent has just written or deleted. The monitor's next report for such a file
     * removes the entry and is dropped, because listeners were already told synchronously. It is
     * synchronized because the timer thread reads it outside the lock.
     */
    private Set<File> _recentDeltas;

    private boolean _detectOOB;


    public FileConfigurationAgent(File root) 
        throws ConfigurationException
    {

        if (root == null) {
            throw new ConfigurationException(BUNDLE_NAME, "0102", CLASS_LOADER);
        }
        // A missing root is created below, but an existing regular file at that path cannot serve
        // as the root.
        if (root.isFile()) {
            throw new ConfigurationException(BUNDLE_NAME, "0104", 
                    root.getPath(), CLASS_LOADER);
        }
        if (!root.exists() && !root.mkdirs()) {
            throw new ConfigurationException(BUNDLE_NAME, "0105", 
                    root.getPath(), CLASS_LOADER);
        }
        if (!isValidFilePath(root)) {
            throw new ConfigurationException(BUNDLE_NAME, "0101", CLASS_LOADER);
        }

        _configRoot = root;
        _listeners = new HashMap<ConfigurationListener, Set<FilenamePattern>>();
        _recentDeltas = Collections.synchronizedSet(new HashSet<File>());
        _detectOOB = PropertyHelper.stringToBool(
                System.getProperty(DETECT_OOB_PROP), true);
        // FileMonitorTask scans the whole root here, in its constructor, so only files that appear
        // or change after construction are reported later. The Timer is a daemon, so it will not
        // keep the JVM alive; the first scan runs one second after construction.
        if (_detectOOB) {
            FileMonitorTask fmt = new FileMonitorTask(this, _configRoot);
            Timer timer = new Timer(true);
            long timerInterval = PropertyHelper.stringToLong(
                    System.getProperty(TIMER_INTERVAL_PROP), 
                    DEFAULT_TIMER_INTERVAL);
            _logger.log("010", ConfigurationLogger.INFO, 
                    String.valueOf(timerInterval));
            timer.schedule(fmt, INITIAL_TIMER_DELAY, timerInterval);
        }
        else {
            _logger.log("011", ConfigurationLogger.INFO);
        }
    }

	/**
	 * Instance field initializers run before the constructor body whatever their position in the
	 * class, so _logger is ready for the constructor's log calls; BUNDLE_NAME is declared earlier
	 * and is already set when this runs.
	 */
	private ConfigurationLogger _logger = new ConfigurationLogger(
	        BUNDLE_NAME);

    @Override
    public String getConfigRoot()
    {
        return _configRoot.getAbsolutePath();
    }

    /**
     * Only the root field is replaced; none of the constructor's checks are repeated. Later path
     * resolution, listing and URI relativization use the new root.
     */
    public void setConfigRoot(String path)
    {
        _configRoot = new File(path);
    }


    @Override
	public String[] listFiles(final String subdir) 
		throws IOException
	{
        File dir = getDir(subdir);
		// Returns bare names, not paths, of entries directly in the directory whose names end in
		// ".xml" or ".XML", with no recursion. A directory named that way is listed as well.
		FilenameFilter ff = new FilenameFilter() {
		    public boolean accept(File dir, String name) {
		        return (name.endsWith(".xml") || name.endsWith(".XML"));
		    }
		};
		return dir.list(ff);
	}


    @Override
    public String[] listFiles(String subdir, boolean recurse)
        throws IOException 
    {
        ArrayList<String> al = new ArrayList<String>(); 
        File dir = getDir(subdir);
        // The cast holds because collectFiles creates a HashSet when given null. Results are
        // absolute paths of regular files in hash order, so callers must not rely on their order.
        HashSet<File> hs = (HashSet<File>) collectFiles(dir, null, null, recurse);
        Iterator<File> i = hs.iterator();
        while (i.hasNext()) {
            al.add((i.next()).getAbsolutePath());
        }
        return al.toArray(new String[0]);
    }


    @Override
	public String[] listFiles(String subdir, String pattern, boolean recurse)
		throws IOException 
	{
	    ArrayList<String> al = new ArrayList<String>(); 
	    File dir = getDir(subdir);
        // A null pattern means no filter, so every regular file is returned. The pattern is tested
        // against each file's own name only, not its path under the root.
        ConfigFileFilter ff = (pattern != null) ?
                new ConfigFileFilter(new FilenamePattern(pattern)) : null;
	    HashSet<File> hs = (HashSet<File>) collectFiles(dir, null, ff, recurse);
        Iterator<File> i = hs.iterator();
	    while (i.hasNext()) {
	    	al.add((i.next()).getAbsolutePath());
	    }
	    return al.toArray(new String[0]);
	}


    /**
     * Directories are always accepted so collectFiles can descend into them; collectFiles keeps
     * only regular files, so directories never reach the result.
     */
    class ConfigFileFilter
        implements FileFilter
    {

        private FilenamePattern _pattern;

        ConfigFileFilter(FilenamePattern p)
        {
            _pattern = p;
        }

        @Override
        public boolean accept(File f)
        {
            return (f.isDirectory() || _pattern.matches(f.getName()));
        }
    }


    @Override
	public synchronized byte[] read(String path) 
		throws IOException
	{
        File file = getFile(path);
		_logger.log("012", ConfigurationLogger.DEBUG, path);
        return FileUtil.readFully(file);
	}


    @Override
    public synchronized byte[] read(URI uri)
        throws IOException {

        if (uri == null) {
            throw new ConfigurationException(BUNDLE_NAME, "0108", CLASS_LOADER);
        }
        _logger.log("012", ConfigurationLogger.DEBUG, uri.getPath());
        // A URI under the root becomes its relative path, e.g. root file:/cfg/ and
        // file:/cfg/app/a.xml give "app/a.xml". A URI outside the root comes back unchanged, so
        // its path starts with "/" and validatePath rejects it.
        String path = _configRoot.toURI().relativize(uri).getPath();
        return read(path);
    }


    @Override
	public boolean exists(String path)
	{
	    // Unlike the read and write methods, these queries report false instead of throwing when
	    // the path is null or resolves outside the root.
	    File f = (path != null ? resolveInRoot(path) : null);
	    return (f != null) ? f.exists() : false;
	}


    @Override
    public boolean isDirectory(String path)
    {
        File f = (path != null ? resolveInRoot(path) : null);
        return (f != null ? f.isDirectory() : false);
    }


    @Override
    public boolean isFile(String path)
    {
        File f = (path != null ? resolveInRoot(path) : null);
        return (f != null ? f.isFile() : false);
    }


    @Override
	public boolean makeDirectory(String path)
	{
        File f = (path != null ? resolveInRoot(path) : null);
        // True when the directory already exists or mkdirs created it, so calling it twice
        // succeeds both times.
        return (f != null ? (f.isDirectory() || f.mkdirs()) : false);
	}


    @Override
	public synchronized void write(String path, byte[] data) 
		throws IOException
	{

		File file = getFile(path);

        if (! isValidFilePath(file)) {
            throw new ConfigurationException(BUNDLE_NAME, "0101", CLASS_LOADER);
        }

		_logger.log("013", ConfigurationLogger.DEBUG, path);

		ConfigurationListener.EventType type = null;
		if (_detectOOB) {
	        // Recorded before the file is touched, so a monitor scan that runs during the write
	        // already finds the entry and drops its report.
	        _recentDeltas.add(file);
		}

		// The event type is decided before writing: a missing file is created together with its
		// parent directories and reported as CREATED; an existing one is reported as UPDATED.
		if (file.exists()) {
			type = ConfigurationListener.EventType.UPDATED;
		}
		else {
			file.getParentFile().mkdirs();
			file.createNewFile();
			type = ConfigurationListener.EventType.CREATED;
		}

		FileUtil.write(file, data);

		// Listeners are told synchronously, with the local flag true, while this agent's
		// lock is held.
		handleConfigurationEvent(
				new ConfigurationEvent(path, type, data, null, true));
	}


    @Override
    public synchronized void write(URI uri, byte[] data)
        throws IOException {

        if (uri == null) {
            throw new ConfigurationException(BUNDLE_NAME, "0108",  CLASS_LOADER);
        }
        String path = _configRoot.toURI().relativize(uri).getPath();
        write(path, data);
    }


    @Override
	public synchronized boolean delete(String path)
	{
        File file = getFile(path);

		_logger.log("014", ConfigurationLogger.DEBUG, path);

		// A missing file returns false without an event.
		if (file.exists()) {
			if (_detectOOB) {
				_recentDeltas.add(file);
			}
			// Returns true only when the delete succeeded, and only then is the DELETED event
			// sent.
			if (file.delete()) {
				handleConfigurationEvent(
						new ConfigurationEvent(path, 
								ConfigurationListener.EventType.DELETED,
								null, null, true));
				return true;
			}
			// Removing the entry after a failed delete keeps the record from swallowing a later
			// external change to the same file.
			_recentDeltas.remove(file);
		}
		return false;
	}


    @Override
    public synchronized boolean delete(URI uri) {

        if (uri == null) {
            throw new ConfigurationException(BUNDLE_NAME, "0108",  CLASS_LOADER);
        }
        _logger.log("014", ConfigurationLogger.DEBUG, uri.getPath());
        String path = _configRoot.toURI().relativize(uri).getPath();
        return delete(path);
    }


    @Override
    public synchronized URL getURL(String path)
    {
        try {
            // getFile refuses an existing directory, so this only returns URLs for files or
            // not-yet-existing paths under the root.
            return getFile(path).toURI().toURL();
        }
        catch (MalformedURLException e) {
            throw new ConfigurationException(BUNDLE_NAME, "0106", path, e, CLASS_LOADER);
        }
    }


    @Override
	public synchronized void startListening(
            String pattern, ConfigurationListener listener)
	{
        if (listener == null) {
            throw new ConfigurationException(BUNDLE_NAME, "0110", CLASS_LOADER);
        }
		_logger.log("015", ConfigurationLogger.DEBUG, pattern);
		// The pattern is built before the listener's set is looked up, so an invalid pattern
		// throws without leaving an empty entry behind. FilenamePattern does not override equals,
		// so registering the same text twice stores two entries.
		FilenamePattern fnp = new FilenamePattern(pattern);
		getPatternSet(listener).add(fnp);
	}


    /**
     * Starts listening for the given collections of patterns. If no patterns
     * are specified, a null pattern is passed on, which is rejected.
     *
     * @param patterns the names of files to listen to (may include wildcards)
     * @param listener the object to notify when the given patterns are matched
     */
    @Override
    public synchronized void startListening(String[] patterns, 
            ConfigurationListener listener) {

        // Patterns are registered in order; if one is rejected, those before it stay registered.
        if ((patterns != null) && (patterns.length >= 1)) {
            for (String s : patterns) {
                startListening(s, listener);
            }
        }
        else {
            startListening((String) null, listener);
        }
    }


    @Override
	public synchronized void stopListening(ConfigurationListener listener)
	{
        if (listener == null) {
            throw new ConfigurationException(BUNDLE_NAME, "0110", CLASS_LOADER);
        }
        _logger.log("016", ConfigurationLogger.DEBUG);
		// Drops every pattern of the listener at once.
		if (_listeners.remove(listener) == null) {
			_logger.log("022",  ConfigurationLogger.WARN);
		}
	}


    @Override
	public synchronized void stopListening(String pattern,
			ConfigurationListener listener)
	{
        if ((pattern != null) && (pattern.length() >= 1)) {
            if (listener == null) {
                throw new ConfigurationException(BUNDLE_NAME, "0110", CLASS_LOADER);
            }
            _logger.log("021", ConfigurationLogger.DEBUG, pattern);
            // For a listener never registered, this leaves it in the map with an empty set, which
            // matches nothing.
            Set<FilenamePattern> patterns = getPatternSet(listener);
            boolean removed = false;
            Iterator<FilenamePattern> i = patterns.iterator();
            while (i.hasNext()) {
                FilenamePattern fnp = i.next();
                if (pattern.equals(fnp.getPattern())) {
                    removed = patterns.remove(fnp);
                    // The loop must stop here: the element was removed from the set directly
                    // rather than through the iterator, so advancing further would fail.
                    break;
                }
            }
            if (!removed) {
                _logger.log("023",  ConfigurationLogger.WARN, pattern);
            }
        }
        else {
            throw new ConfigurationException(BUNDLE_NAME, "0109", CLASS_LOADER);
        }
	}


    /**
     * Listeners run on the caller's thread while this lock is held. Events that are null or have
     * an empty path are ignored, and the result is always null.
     */
    @Override
	public synchronized byte[] handleConfigurationEvent(ConfigurationEvent event)
	{
		if (event != null) {
			String path = event.getPath();
			if ((path != null) && (path.length() > 0)) {
				_logger.log("017", ConfigurationLogger.DEBUG,
						new String[] {event.getType().toString(), path}
						);
				List<ConfigurationListener> listeners = findListenersFor(path);
				notifyListeners(listeners, event);
			}
		}
		return null;
	}


	/**
	 * Callers must hold this object's lock because _listeners is unsynchronized. The break adds
	 * each listener at most once, however many of its patterns match.
	 */
	private List<ConfigurationListener> findListenersFor(String inFileName) {

		ArrayList<ConfigurationListener> returnList =
			new ArrayList<ConfigurationListener>();

		if (inFileName != null) {
			for (ConfigurationListener listener : _listeners.keySet()) {
				for (FilenamePattern pattern : getPatternSet(listener)) {
					if (pattern.matches(inFileName)) {
						returnList.add(listener);
						break;
					}
				}
			}
		}
		return returnList;
	}


	private void notifyListeners(List<ConfigurationListener> inListeners, 
			ConfigurationEvent event) {

		if (event != null) {
			inListeners.stream().forEach( (nextListener) -> notifyOneListener(nextListener, event) );
		}
	}


	/**
	 * Catching Throwable means an exception or error in one listener is logged and the remaining
	 * listeners are still notified.
	 */
	private void notifyOneListener( ConfigurationListener inListener,
			ConfigurationEvent event) {

		try {

			inListener.handleConfigurationEvent(event);
		}
		catch ( Throwable t ) {

			// a failing listener is logged and does not stop the others

			_logger.log("020", ConfigurationLogger.ERROR, new Object[] {
					inListener.getClass().getName(), t.getMessage()});
		}
	}


    /**
     * Runs on the timer thread. Only the listener lookup is done under the lock; the file is read
     * and listeners are called outside it, so a slow listener does not block writers.
     */
    @Override
	public void handleOOBFileChange(File file, ConfigurationListener.EventType type)
	{
		// One entry consumes one report. For example, write("app/a.xml") records the file, the
		// next scan reports UPDATED for it, remove returns true and the report is only logged.
		if (! _recentDeltas.remove(file)) {
			String filePath = getPath( file, _configRoot );
			List<ConfigurationListener> listeners;
			synchronized (this) {
				listeners = findListenersFor(filePath);
			}
			if (!listeners.isEmpty()) {
				notifyListeners(file, type, listeners);
			}
		}
		else {
			_logger.log("025", ConfigurationLogger.DEBUG, file.getPath());
		}
	}


	private void notifyListeners(File file, ConfigurationListener.EventType type,
			List<ConfigurationListener> inListeners) {

		// Out-of-band events carry false as their last argument, where write and delete pass true.
		// CREATED and UPDATED include the file's current bytes.
		ConfigurationEvent evt = null;

		try {
			switch (type) {
			case CREATED: {
				byte[] data = FileUtil.readFully(file);
				evt = new ConfigurationEvent(getPath(file, _configRoot),
						ConfigurationListener.EventType.CREATED, data, null, false);
				break;
			}
			case UPDATED: {
				byte[] data = FileUtil.readFully(file);
				evt = new ConfigurationEvent(getPath(file, _configRoot),
						ConfigurationListener.EventType.UPDATED, data, null, false);
				break;
			}
			case DELETED:
				evt = new ConfigurationEvent(getPath(file, _configRoot),
						ConfigurationListener.EventType.DELETED, null, null, false);
				break;
			}

			notifyListeners(inListeners, evt);
		}
		catch (Exception e) {
			Object[] params = {file.getPath(), _configRoot.getAbsolutePath(),
					e.toString()};
			_logger.log("024", ConfigurationLogger.WARN, params);
		}
	}


	/**
	 * Builds the slash-separated relative path that patterns are matched against, e.g. root /cfg
	 * and file /cfg/app/a.xml give "app/a.xml". Joining name elements with "/" keeps it the same
	 * on platforms whose separator is a backslash.
	 */
	private String getPath(File file, File rootDir) {

		Path rootPath = Paths.get(rootDir.toURI());
		Path otherPath = Paths.get(file.toURI());
		Path relPath = rootPath.relativize(otherPath); // path of the file relative to the root
		return stringFromPath(relPath); // name elements joined with "/"
	}


	private String stringFromPath(Path inPath) {

	        String slash = "/";
	        return streamFromPath(inPath)
	                .map( e -> e.toString() )
	                .collect( Collectors.joining(slash) );
	}


	private Stream<Path> streamFromPath(Path inPath) {

	        return StreamSupport.stream(
	                Spliterators.spliteratorUnknownSize(inPath.iterator(), Spliterator.ORDERED),
	                false);  // true = parallel
	}


    /**
     * The file does not have to exist; only an existing directory is refused.
     */
    private File getFile(String userPath)
    {
        File f = validatePath(userPath);
        if (f.isDirectory()) {
            throw new ConfigurationException(BUNDLE_NAME, "0103", userPath, CLASS_LOADER);
        }
        return f;
    }


    /**
     * Unlike getFile, the directory must already exist.
     */
    private File getDir(String userPath)
    {
        File f = validatePath(userPath);
        if (! f.isDirectory()) {
            throw new ConfigurationException(BUNDLE_NAME, "0104", userPath, CLASS_LOADER);
        }
        return f;
    }


	private File validatePath(String userPath)
	{
        // A null path trims to empty, passes the forbidden checks and is then rejected by the
        // empty check below.
        userPath = (userPath == null ? "" : userPath.trim());

        // check for verboten sequences

        for (String s : VERBOTEN) {
            if (userPath.indexOf(s) >= 0) {
                throw new ConfigurationException(BUNDLE_NAME, "0107", userPath, CLASS_LOADER);
            }
        }

        // make any "/" into the platform separator

        userPath = userPath.replace('/', File.separatorChar);

        // reject a leading separator, trim trailing separators

        if (userPath.startsWith(File.separator)) {
            throw new ConfigurationException(BUNDLE_NAME, "0107", userPath, CLASS_LOADER);
        }

        // Example: "app/sub/" on a "/" platform becomes "app/sub", giving root/app/sub; "/" alone
        // trims to nothing but has already failed the leading-separator check.
        while (userPath.endsWith(File.separator)) {
            userPath = userPath.substring(0, 
                    userPath.length() - File.separator.length());
        }

        // is there anything left?

        if (userPath.length() == 0) {
            throw new ConfigurationException(BUNDLE_NAME, "0107", 
                    userPath, CLASS_LOADER);
        }

        return new File(_configRoot, userPath);
    }


    private File resolveInRoot(String path)
    {
        // Resolves "." and ".." segments before comparing, so "a/../../x" lands outside the root
        // and yields null, while "a/../b" is accepted as root/b.
        File f = new File(_configRoot, path);
        try {
            Path rootPath = _configRoot.toPath().toAbsolutePath().normalize();
            Path target = f.toPath().toAbsolutePath().normalize();
            return target.startsWith(rootPath) ? f : null;
        }
        catch (InvalidPathException e) {
            return null;
        }
    }


	/**
	 * Creates and stores an empty set on first use, so callers get a set they can modify in place;
	 * callers hold the lock.
	 */
	private Set<FilenamePattern> getPatternSet(ConfigurationListener l)
	{
		Set<FilenamePattern> patternSet = _listeners.get(l);
		if (patternSet == null) {
			patternSet = new HashSet<FilenamePattern>();
			_listeners.put(l, patternSet);
		}
		return patternSet;
	}


    /**
     * Accepts any non-empty path string; it does not check that the path exists.
     */
    private boolean isValidFilePath(File f) {

        String path = f.getPath();
        if (path == null || path.length() == 0) {
            return false;
        }
        return true;
    }


    private Set<File> collectFiles(File root, Set<File> files, FileFilter filter, boolean recurse)
        throws IOException {

        try {
            if (files == null) {
                files = new HashSet<File>();
            }
            // listFiles returns null when the entry is not a readable directory. The resulting
            // NullPointerException is caught in that call only, so an unreadable subdirectory
            // loses just its own entries. Without recursion, subdirectories are skipped because
            // they fail the isFile test.
            for (File sub : root.listFiles(filter)) {
                if (sub.isDirectory() && recurse) {
                    collectFiles(sub, files, filter, recurse);
                }
                else if (sub.isFile()) {
                    files.add(sub);
                }
            }
        }
        catch (NullPointerException e) {
            // if root.listFiles is null
            // Not an error. no immediate files.
        }
        return files;
    }


}
