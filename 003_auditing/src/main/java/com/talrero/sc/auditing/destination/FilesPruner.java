package com.talrero.sc.auditing.destination;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Queue;

/**
 * {@link FilesPruner} purges excessive files that {@link WmFileSystemDestination} might log due to rollovers.
 * This is an auxiliary thread spawned by the destination.
 * <p>
 * The thread takes a log file path from a queue which is going to be logged to next, and removes excessive
 * files which might have been left over due to prior rollovers.
 * 
 */
class FilesPruner extends Thread {

	private PackageJournalLogger _pjl = new PackageJournalLogger();
	private boolean exit = false;
	private int filesLimit;
	/**
	 * Thread sleep ms between attempts to consult the queue. The lower the value the more often the checks are.
	 */
	private long napMs = 1000;
	private Queue<String> queuedFileNames = null;

	/**
	 * C'tor with default nap interval
	 * 
	 * @param inThreadName
	 *            Name of the thread.
	 * @param inMaxFilesLimit
	 *            Maximum number of allowable files that may reside on disk.
	 *            If more files exist on disk then older files are to be purged.
	 */
	public FilesPruner(String inThreadName, int inMaxFilesLimit) {
		this(inThreadName, inMaxFilesLimit, 1000);
	}

	/**
	 * C'tor with a custom nap interval
	 * 
	 * @param inNapMs
	 *            Thread nap interval between queue check attempts for a {@link File} in the {@link #queuedFileNames} queue.
	 *            Low value introduces higher CPU usage, but allows removing files faster at the same time.
	 */
	public FilesPruner(String inThreadName, int inMaxFilesLimit, long inNapMs) {
		super(inThreadName);
		filesLimit = inMaxFilesLimit;
		napMs = inNapMs;
		queuedFileNames = new ArrayDeque<String>();
	}

	public int getFilesLimit() {
		return filesLimit;
	}

	@Override
	public void run() {
		// exit() sets the flag and interrupts a pending sleep, so the loop ends after its current
		// step.
		while (!exit) {
			// Takes one queued name per pass and naps only when the queue is empty.
			String nextFileName;
			synchronized (queuedFileNames) {
				nextFileName = queuedFileNames.poll();
			}
			if (nextFileName != null) {
				cleanupFile(nextFileName);
			} else {
				snooze(napMs);
			}
		}
	}

	/**
	 * Deletes the oldest log files belonging to the given log file name that exceed the files limit.
	 * 
	 * @param inFileName
	 *            Current log file name used by the {@link WmFileSystemDestination} log writer.
	 */
	synchronized private void cleanupFile(String inFileName) {

		// A limit of zero or less turns pruning off.
		if (filesLimit > 0) {
			List<File> purgableLogFiles = getPurgableFileLogs(inFileName);

			// Enforce older-file-first order before deletion:
			Collections.sort(purgableLogFiles, new AuditLogFileNameComparator(true));

			// Deletes only the oldest surplus. For example, 12 matching files with a limit of 10
			// removes the two oldest.
			int filesToDelete = purgableLogFiles.size() - filesLimit;
			if (filesToDelete > 0) {
				_pjl.getLogger().info("1220", new Object[] { inFileName, purgableLogFiles.size(), filesLimit, filesToDelete });

				for (int ndx = 0; ndx < filesToDelete; ndx++) {
					File nextFile = purgableLogFiles.get(ndx);
					_pjl.getLogger().info("1219", new Object[] { inFileName, nextFile.getAbsolutePath() });
					nextFile.delete();
				}
			}
		}
	}

	/**
	 * List files in the current directory which are eligible for purge.
	 * 
	 * @return Excessive log files that may have resulted after rollovers occurred.
	 *         Return an empty list if no files can be deleted.
	 */
	private List<File> getPurgableFileLogs(String inFileName) {
		ArrayList<File> returnList = new ArrayList<File>();
		if (inFileName == null) {
			return returnList;
		}

		File file = new File(inFileName);
		String baseFileName = file.getName();
		File parent = file.getParentFile();

		// Candidates come only from the file's own directory, matched by the directory name and
		// the file's base name. A null listing counts as no files.
		if (parent != null && parent.isDirectory()) {
			String parentName = parent.getName();
			AuditLogFileNameFilter filter = new AuditLogFileNameFilter(parentName, baseFileName);
			File[] logFiles = parent.listFiles(filter);

			if (logFiles != null) {
				for (File nextFile : logFiles) {
					returnList.add(nextFile);
				}
			}

		} else {
			_pjl.debug("FilesPruner.getPurgableFileLogs({0}) - parent {1} is either null or NOT a directory!", inFileName, parent);
		}

		return returnList;
	}

	/**
	 * Tell {@link FilesPruner} to prune excessive log files for the file.
	 * 
	 * @param inFileName
	 *            Log file that had a rollover and might have more files with the same name pattern
	 *            that are taking up disk space.
	 */
	public void prune(String inFileName) {
		// ArrayDeque rejects null, so a null name throws NullPointerException here and never
		// reaches the pruner thread.
		synchronized (queuedFileNames) {
			queuedFileNames.add(inFileName);
		}
	}

	/**
	 * Sleep this thread for a number of milliseconds.
	 */
	protected void snooze(long msecs) {
		// An interrupt only ends the nap early; the loop then rechecks the exit flag.
		try {
			sleep(msecs);
		} catch (InterruptedException ie) {
			// The thread might've been woken up ahead of time
			_pjl.debug("FilesPruner thread {0} - sleep({1}) interrupted: {2}", this.getName(), napMs, ie);
		}
	}

	/**
	 * Stop the pruner thread
	 */
	public void exit() {
		this.exit = true;
		this.interrupt(); // wake up the thread.
	}
}
