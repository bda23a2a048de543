package com.talrero.sc.config;

import com.talrero.sc.l10n.ResourceHelper;
import com.talrero.sc.config.api.ConfigurationListener;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TimerTask;

/**
 * Scans the specified directory on each run, looking for changed, deleted
 * and newly appearing files. Manages keeping track of recently changed file
 * timestamps so that files which have previously been discovered are only
 * reported if they're new or have newer timestamps.
 */
class FileMonitorTask
    extends TimerTask
{

    private final String BUNDLE_NAME = ResourceHelper.getBundleName(this);
    
    private OobConfigurationListener _listener;

    private File _rootDir;

    private HashSet<File> _startSet;

    private HashMap<String, Long> _fileTimes;


    /**
     * Timestamps of the files present at start are recorded. The first run then reports only later
     * changes, not every existing file as created.
     */
    @SuppressWarnings("unchecked")
	FileMonitorTask(OobConfigurationListener listener, File root)
    {
    	_listener = listener;
    	_rootDir = root;
        _startSet = (HashSet<File>) collectFiles(_rootDir, null);
        _fileTimes = new HashMap<String, Long>();
        Iterator<File> i = _startSet.iterator();
        while (i.hasNext()) {
            File f = i.next();
            _fileTimes.put(f.getPath(), Long.valueOf(f.lastModified()));
        }
    }


    @SuppressWarnings("unchecked")
    @Override
	public void run()
    {
        HashSet<File> nowSet = null;
        try {
            // Order per run: updates for files known from the last scan, then deletions, then
            // additions. Deletions and additions are found by set difference against a fresh scan.
            Iterator<File> i = _startSet.iterator();
            while (i.hasNext()) {
                File f = i.next();
                Long recordedTime = _fileTimes.get(f.getPath());
                // A file with no recorded time counts as changed if it has any timestamp.
                long prevTime = (recordedTime != null ? recordedTime.longValue() : 0L);
                long lastMod = f.lastModified();
                // A deleted file reports lastModified 0, and exists() keeps it from being reported
                // as updated. The deletion is picked up below.
                if (f.exists() && lastMod > prevTime) {
                    _listener.handleOOBFileChange(f, 
                            ConfigurationListener.EventType.UPDATED);
                    _fileTimes.put(f.getPath(), Long.valueOf(lastMod));
                }
            }

            nowSet = (HashSet<File>) collectFiles(_rootDir, null);

            HashSet<File> deletedSet = (HashSet<File>) _startSet.clone();
            deletedSet.removeAll(nowSet);
            Iterator<File> deletedIterator = deletedSet.iterator();
            while (deletedIterator.hasNext()) {
                File f = deletedIterator.next();
                _listener.handleOOBFileChange(f, 
                        ConfigurationListener.EventType.DELETED);
                _fileTimes.remove(f.getPath());
                _startSet.remove(f);
            }

            HashSet<File> addedSet = (HashSet<File>) nowSet.clone();
            addedSet.removeAll(_startSet);
            Iterator<File> addedIterator = addedSet.iterator();
            while (addedIterator.hasNext()) {
                File f = addedIterator.next();
                _listener.handleOOBFileChange(f, 
                        ConfigurationListener.EventType.CREATED);
                _fileTimes.put(f.getPath(), Long.valueOf(f.lastModified()));
                _startSet.add(f);
            }
        }
        catch (Throwable t) {
            // keep the timer alive; just log the failure
            _logger.log("019", ConfigurationLogger.WARN, t.getMessage());
            nowSet = null;
        }
        // The known set is replaced only when the fresh scan and all its reports completed.
        // Otherwise it holds the changes reported so far and the next run compares against it.
        if (nowSet != null) {
            _startSet = nowSet;
        }
    }


	private FileMonitorTask()
	{
		// a listener and a directory are always required
	}


    /**
     * Walks every subdirectory and keeps every file, whatever its extension.
     */
    private Set<File> collectFiles(File root, Set<File> files) {
        try {
            if (files == null) {
                files = new HashSet<File>();
            }
            for (File sub : root.listFiles()) {
                if (sub.isDirectory()) {
                    collectFiles(sub, files);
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


    private ConfigurationLogger _logger = new ConfigurationLogger(
            BUNDLE_NAME);

}
