/*
 * Reads fixed-width audit records from every file in one directory and turns them into
 * AuditRecordBean lists or AuditContextNode trees. Each line starts with a record-type column,
 * then the DestinationUtils.INTERNAL_TYPES columns, then the user columns of its record type;
 * every column is cut by its configured length and trimmed. Filtered listings scan files forward
 * with SequentialReader or backward byte by byte, while tree building first indexes every line by
 * file offset with RandomReader and ContextIndex, then re-reads lines by seeking. The constructor
 * must run first because it sets the type manager, the shared record-type field and the
 * backward-read buffer size. Static counters collect statistics that fetchAuditNodeTree(String)
 * prints and then resets.
 */
package com.talrero.sc.auditing.destination;

import com.softwareag.g11n.text.DateUtils;
import com.talrero.sc.auditing.api.IWmAuditFieldType;
import com.talrero.sc.auditing.api.IWmAuditRecordType;
import com.talrero.sc.auditing.api.IWmAuditTypeManager;
import com.talrero.sc.auditing.api.WmAuditingComponent;
import com.talrero.sc.auditing.api.config.IWmDestinationConfig;
import com.talrero.sc.auditing.api.destination.WmAuditDestinationException;
import com.talrero.sc.auditing.api.ws.AuditContextNode;
import com.talrero.sc.auditing.api.ws.AuditMessageId;
import com.talrero.sc.auditing.api.ws.AuditRecordBean;
import com.talrero.sc.auditing.api.ws.RootAuditContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

/**
 * Every lookup lists the target directory on each call and reads all files in it. No state is kept
 * between queries apart from the static fields.
 */
public class WmFileReader implements IWmAuditReader {
    /**
     * Shared by all instances and set once. Its length is the width of the leading record-type
     * column, which every parser skips or reads first.
     */
    private static IWmAuditFieldType _recTypeFld = null;
    /**
     * Size of the byte buffer used by the backward scan in fetchRecords(String, int). Values below
     * 1 mean it has not been computed yet.
     */
    private static int _maxBufSz = 0;
    private IWmAuditTypeManager _typeMgr;
    private File _targetDir;
    
    /**
     * Resolves the directory from the config and fails fast if it is missing. Only then does it
     * fill in the instance type manager and, on first use, the two static fields.
     */
    public WmFileReader(IWmDestinationConfig cfg) {
        // When the configured URI names a file rather than a directory, the reader uses the
        // directory part of that path. Records are then read from every file beside it.
        String dirPath = (cfg.isDirectory()) ? cfg.getUriPath() : DestinationUtils.getDirPart(cfg.getUriPath());
        System.out.println("Attempting to open directory: " + dirPath);
        _targetDir = new File(dirPath);
        if (_targetDir.exists() && _targetDir.isDirectory()) {
            _typeMgr = WmAuditingComponent.getTypeManager();
            synchronized(this) {
                // The checks make the static setup happen once. Later instances reuse the
                // record-type field and buffer size already computed.
                if (_recTypeFld ==  null) {
                    _recTypeFld = _typeMgr.getAuditFieldType("com.talrero.sc.auditing.types.AuditRecordNameFieldType");
                }
                if (_maxBufSz < 1) {
                    // computeMaxBufferSize reads _typeMgr, so this call depends on the assignment
                    // above it.
                    _maxBufSz = computeMaxBufferSize();
                }
            }
        } else {
            // A missing path, or a path that is a plain file, stops construction. In that case no
            // reader instance exists.
            throw new RuntimeException("Bad dir");
        }
    }

    /* (non-Javadoc)
     * @see com.talrero.sc.auditing.destination.IWmAuditReader#closeReader()
     */
    @Override
    public void closeReader() {
    }

    /* (non-Javadoc)
     * @see com.talrero.sc.auditing.destination.IWmAuditReader#getURL()
     */
    @Override
    public String getURL() throws WmAuditDestinationException {
        String url = null;
        try {
            // Any failure to build the URL is swallowed, so callers get null instead of an
            // exception.
            url = _targetDir.toURL().toString();
        } catch (Exception e) {}
        return url;
    }

    /* (non-Javadoc)
     * @see com.talrero.sc.auditing.destination.IWmAuditReader#getContextCount(java.lang.String)
     */
    @Override
    public int getContextCount(String type) throws WmAuditDestinationException {
        // Returns a constant zero whatever type is passed.
        return 0;
    }

    /* (non-Javadoc)
     * @see com.talrero.sc.auditing.destination.IWmAuditReader#fetchContexts(java.lang.String, int, int)
     */
    @Override
    public ArrayList<RootAuditContext> fetchContexts(String type, int startRow,
            int endRow) throws WmAuditDestinationException {
        /*
         * not implemented
         */
        return null;
    }

    /**
     * Returns null for any node.
     */
    public AuditContextNode fetchAuditNodeTree(AuditContextNode rootNode)
            throws WmAuditDestinationException {
        /*
         * Not implemented.
         */
        return null;
    }
    
    /* (non-Javadoc)
     * @see com.talrero.sc.auditing.destination.IWmAuditReader#fetchAuditNodeTree(com.talrero.sc.auditing.api.ws.RootAuditContext)
     */
    @Override
    public AuditContextNode fetchAuditNodeTree(RootAuditContext rootCtx)
            throws WmAuditDestinationException {
        /*
         * Not implemented. Use fetchAuditNodeTree(String) instead.
         */
        return null;
    }

    /* (non-Javadoc)
     * @see com.talrero.sc.auditing.destination.IWmAuditReader#fetchRecord(java.lang.String)
     */
    @Override
    public AuditRecordBean fetchRecord(String msgId)
            throws WmAuditDestinationException {
        /*
         * Not implemented.
         */
        return null;
    }

    /**
     * Builds the context tree for ctxId in two passes. The first pass reads every line of every
     * file once, recording each line's offset in a ContextIndex grouped by the second internal
     * field, and collects the root's message IDs from lines whose third internal field equals
     * ctxId. The second pass recurses from the root, revisiting only the indexed lines. It returns
     * null when no line matches ctxId; it prints timing and counter statistics either way.
     */
    public AuditContextNode fetchAuditNodeTree(String ctxId) {
        System.out.println("Looking for context ID: " + ctxId);
        long t0 = System.currentTimeMillis();
        int recsReadBeforeRecurse = 0;
        HashMap<String, ContextList> ctxMap = new HashMap<String, ContextList>();
        AuditContextNode rootNode = null;
        // File.list returns file names relative to _targetDir. Subdirectories are passed along too
        // but are rejected by openFile.
        String[] fNames = _targetDir.list();        
        for (String fn : fNames) {
            // Each file gets its own RandomReader. All ContextIndex entries made from that file
            // share it, so it must stay open after this loop.
            RandomReader reader = new RandomReader(_targetDir);
            if (reader.openFile(fn)) {
                boolean indexed = false;
                try {
                    String rec = null;
                    while (true) {
                        // offset of the record start, taken before reading it
                        long offset = reader.getFileOffset();
                        rec = reader.readRecord();
                        if (rec == null) {
                            break;
                        }
                        // getRecordType and the field parser both assume the line is long enough.
                        // A short line throws, which the catch below turns into the end of that
                        // file's scan.
                        String recType = getRecordType(rec);
                        String[] flds = processRecord(rec);                        
                        // The offset was captured before readRecord moved the pointer. This lets
                        // the index seek back to the start of this exact line later.
                        ContextIndex ci = new ContextIndex(reader, offset);
                        // Lines are grouped by the second internal field. The recursive pass looks
                        // up a node's context ID in this map to find its child lines.
                        ContextList cl = ctxMap.get(flds[1]);
                        if (cl == null) {
                            cl = new ContextList();
                            ctxMap.put(flds[1], cl);
                        }
                        cl.add(ci);
                        indexed = true;
                        // Several lines may share the root context ID. The node is created from
                        // the first one, its type and fifth field, and each further line only adds
                        // its message ID from the fourth field.
                        if (flds[2].equals(ctxId)) {
                            if (rootNode == null) {
                                // No node created yet. Create one now
                                rootNode = new AuditContextNode(flds[2], recType, flds[5]);
                                numNodesCreated++;
                            }
                            rootNode.addMessageId(new AuditMessageId(flds[3]));
                        }
                    }
                } 
                catch (Throwable t) {
                    System.out.println("Throwable: " + t.getMessage());
                    t.printStackTrace();                    
                } 
                finally {
                    // A file with at least one indexed line keeps its reader open for the second
                    // pass, and that reader is closed through closeAllReaders below. Files that
                    // indexed nothing are closed here.
                    if (!indexed) reader.closeFile();
                }
            }
        }
        // numRecordsRead was counted by every RandomReader in the first pass. Saving and zeroing
        // it here lets the recursive pass be counted apart.
        recsReadBeforeRecurse = numRecordsRead;
        numRecordsRead = 0;
        if (rootNode != null) {
            // The recursion adds child nodes under rootNode in place. Its return value is not
            // needed.
            fetchAuditNodeTree(ctxMap, rootNode);
        }
        // Each ContextIndex closes its shared reader, so a file's reader gets closeFile once per
        // indexed line. All reads are finished by this point.
        for (ContextList cl : ctxMap.values().toArray(new ContextList[0])) {
            cl.closeAllReaders();
        }
        long t1 = System.currentTimeMillis();
        System.out.println("\nfetchAuditNodeTree operation required: " + (t1-t0) + " msecs.");
        System.out.println("\tNo. of RandomReader objects created = " + numReadersCreated);
        System.out.println("\tNo. of AuditContextNode objects created = " + numNodesCreated);
        System.out.println("\tNo. of ContextIndex objects created = " + numIndexesCreated);
        System.out.println("\tNo. of records read initially = " + recsReadBeforeRecurse);
        System.out.println("\tNo. of records read recursively = " + numRecordsRead);
        if (rootNode != null) {
            System.out.println("\tNo. of nodes in result tree = " + rootNode.size());
            System.out.println("\tNo. of messages in result tree = " + rootNode.getMessageCount());
        }
        // The counters are static. Resetting them here makes the next call's statistics start from
        // zero.
        numReadersCreated = 0;
        numNodesCreated = 0;
        numIndexesCreated = 0;
        numRecordsRead = 0;
        return rootNode;
    }
    
    /**
     * Diagnostic counters shared by all instances. RandomReader, ContextIndex and the tree
     * builders increment them.
     */
    static int numReadersCreated = 0;
    static int numNodesCreated = 0;
    static int numIndexesCreated = 0;
    static int numRecordsRead = 0;
    
    /**
     * Depth-first expansion of parentNode. Every indexed line whose second internal field equals
     * the node's context ID becomes or joins a child keyed by its third field, and each child is
     * then expanded the same way. Exceptions are caught per level, so a failure stops only the
     * remaining lines of this node.
     */
    private void fetchAuditNodeTree(HashMap<String, ContextList> ctxMap, AuditContextNode parentNode) {
        try {
            String rec = null;
            // No entry means no line names this node as its parent, so the node stays a leaf.
            ContextList cl = ctxMap.get(parentNode.getContextId());
            if (cl != null) {
                // Local to one parent. When several lines map to the same child, that child is
                // expanded only after its first line, and the later lines just add message IDs.
                HashMap<String, Object> processedNodes = new HashMap<String, Object>();
                for (int i=0; i<cl.size(); i++) {
                    ContextIndex ci = cl.get(i);
                    // ContextIndex.readRecord seeks before reading, because the shared reader's
                    // pointer was left wherever the last read through it ended.
                    rec = ci.readRecord();
                    if (rec == null) {
                        System.out.println("Hmmm... indexed record is null: not good!");
                    } else {
                        String recType = getRecordType(rec);
                        String[] flds = processRecord(rec);                        
                        // A further record of a context already added joins that node.
                        AuditContextNode newNode = parentNode.findChildNode(flds[2]);
                        if (newNode == null) {
                            newNode = new AuditContextNode(flds[2], recType, flds[5]);
                            parentNode.addChildNode(newNode.getContextId(), newNode);
                            numNodesCreated++;
                        }
                        newNode.addMessageId(new AuditMessageId(flds[3]));
                        if (!processedNodes.containsKey(newNode.getContextId())) {
                            fetchAuditNodeTree(ctxMap, newNode);
                            processedNodes.put(newNode.getContextId(), null);
                        }
                    }
                }
            }
        }
        catch (Throwable t) {
            // The catch sits outside the loop over cl. One bad line ends the expansion of this
            // node but leaves the parent's loop running.
            System.out.println("Throwable: " + t.getMessage());
            t.printStackTrace();
        }
    }
    
    /**
     * Linear search across all files for the first line whose fourth internal field equals msgId.
     * The line is parsed with its own record type. It returns null when no file holds a match.
     */
    public AuditRecordBean _fetchRecord(String msgId) {
        AuditRecordBean arb = null;
        String[] fNames = _targetDir.list();
        boolean foundIt = false;
        for (String fn : fNames) {
            SequentialReader reader = new SequentialReader(_targetDir);
            if (reader.openFile(fn)) {
                try {
                    String rec = null;
                    while((rec = reader.readRecord()) != null) {
                        // With a null type every line is accepted and its type is looked up from
                        // its first column. processRecord returns null early for any line whose
                        // message ID differs.
                        arb = processRecord(rec, null, msgId);
                        if (arb != null) {
                            foundIt = true;
                            break;
                        }
                    }
                    if (foundIt) return arb;
                } catch (Throwable t) {
                    System.out.println("Throwable: " + t.getMessage());
                    t.printStackTrace();                    
                } finally {
                    reader.closeFile();
                }
            }
        }
        // Reached only when nothing matched. arb then holds the last processRecord result, which
        // is null.
        return arb;
    }

    /**
     * Returns records of one type, read from the end of each file toward its start, so later lines
     * come first. The limit maxRecs applies to each file separately, so the list can hold up to
     * maxRecs entries per file. Files that cannot be opened, or are empty, are skipped.
     */
    public ArrayList<AuditRecordBean> fetchRecords(String type, int maxRecs) {
        String[] fNames = _targetDir.list();        
        ArrayList<AuditRecordBean> recs = new ArrayList<AuditRecordBean>();
        for (String fn : fNames) {
            File f = new File(_targetDir, fn);
            RandomAccessFile raf = null;
            try {
                raf = new RandomAccessFile(f, "r");
            } catch (FileNotFoundException e) {
                continue;
            }
            // Empty files are closed and skipped. Otherwise the scan below would start at a
            // negative position and find nothing.
            if (f.length() < 1) {
                try {
                    raf.close();
                } catch (IOException ioe) {}
                continue;
            }
            System.out.println("Processing file " + fn + "...");
            int iRecs = 0;
            try {
                long fLen = raf.length();
                // Starts one byte before the end so a final LF is not read first. Reading it first
                // would give zero bytes and end the loop at once.
                long iStart = fLen - 2;
                // Sized by computeMaxBufferSize to twice the widest record layout. Each line is
                // gathered into this buffer right-aligned.
                byte[] buf = new byte[_maxBufSz];
                String rec = null;
                // read records backwards, from the end of the file
                outerloop:
                while (true) {
                    // Refilling with spaces clears bytes left from a longer previous line. Only
                    // the slice from iOff is used anyway.
                    Arrays.fill(buf, (byte) 0x20);
                    int iOff = 0;
                    int iCnt = 0;
                    // Bytes are read one at a time, moving backward, and stored from the buffer's
                    // end. Example: for a file holding A B LF C D LF, the scan starts at D, stores
                    // D and C, then hits the LF and yields CD. The next pass yields AB when the
                    // position drops below zero. The third pass reads nothing and stops.
                    for (int i=buf.length-1; i>=0; i--) {
                        // Reaching the start of the file ends the current line like an LF does.
                        // The line is then the bytes stored so far.
                        if (iStart < 0) {
                            iOff = i+1;
                            break;
                        }
                        raf.seek(iStart--);
                        byte b = raf.readByte();
                        if (b == 0x0A) {
                            // LF: end of record
                            iOff = i+1;
                            break;
                        }
                        buf[i] = b;
                        iCnt++;
                    }
                    // Zero bytes means the position was already before the file start, or two LFs
                    // were adjacent. Either way the file's scan ends here.
                    if (iCnt < 1) {
                        break outerloop;
                    }
                    // Decodes with the platform default charset. The line is then parsed like a
                    // forward-read line, and lines of another type give null and are not counted.
                    rec = new String(buf, iOff, iCnt);
                    AuditRecordBean arb = processRecord(rec, type, null);
                    if (arb != null) {
                        iRecs++;
                        recs.add(arb);
                    }
                    // The count is checked after every line, matching or not. With maxRecs of 0 or
                    // less the scan stops after the first line read.
                    if (iRecs >= maxRecs) break outerloop;
                }
            }
            catch (IOException ioe) {
                System.out.println("IOException: " + ioe.getMessage());
                ioe.printStackTrace();
            } 
            catch (Throwable t) {
                System.out.println("Throwable: " + t.getMessage());
                t.printStackTrace();
            }
            finally {
                try {
                    if (raf != null) raf.close();
                } catch (IOException ioe) {}
            }
        }
        return recs;
    }
    
    /**
     * Forward scan returning records of the given type whose audit time falls in the range tested
     * by timeWithinRange. The count spans all files, so the total never exceeds maxRecs. The
     * method returns as soon as the limit is reached.
     */
    public ArrayList<AuditRecordBean> fetchRecords(String type, long from, long to, int maxRecs) {
        String[] fNames = _targetDir.list();
        ArrayList<AuditRecordBean> recs = new ArrayList<AuditRecordBean>();
        int recCnt = 0;
        for (String fn : fNames) {
            SequentialReader reader = new SequentialReader(_targetDir);
            if (reader.openFile(fn)) {
                try {
                    String rec = null;
                    // The limit is checked before each read, so no line is consumed once maxRecs
                    // records are collected.
                    while(recCnt < maxRecs && ((rec = reader.readRecord()) != null)) {
                        AuditRecordBean arb = processRecord(rec, type, null);
                        if (arb != null) {
                            // An audit time that fails to parse becomes -1. It is then rejected by
                            // any from of 0 or more.
                            if (timeWithinRange(parseTimeStamp(arb.getAuditTime()), from, to)) {
                                recCnt++;
                                recs.add(arb);
                            }
                        }
                    }
                    // Returning inside the try still runs the finally, so the current file is
                    // closed.
                    if (recCnt >= maxRecs) return recs;
                } 
                catch (Throwable t) {
                    System.out.println("Throwable: " + t.getMessage());
                    t.printStackTrace();                    
                } 
                finally {
                    reader.closeFile();
                }
            }
        }
        return recs;
    }
    
    /**
     * Always returns a new empty list whatever type is given.
     */
    public ArrayList<AuditContextNode> fetchContexts(String type) {
        // not implemented
        return new ArrayList<AuditContextNode>();
    }
    
    /**
     * Lists context nodes built from lines whose first and third internal fields are equal. The
     * counter restarts for each file, and the method returns as soon as one file supplies maxRecs
     * nodes. Nodes from earlier files stay in the result.
     */
    public ArrayList<AuditContextNode> fetchContexts(int maxRecs) {
        String[] fNames = _targetDir.list();        
        ArrayList<AuditContextNode> recs = new ArrayList<AuditContextNode>();
        for (String fn : fNames) {
            SequentialReader reader = new SequentialReader(_targetDir);
            if (reader.openFile(fn)) {
                try {
                    String rec = null;
                    int recCnt = 0;
                    while(recCnt < maxRecs && ((rec = reader.readRecord()) != null)) {
                        String recType = getRecordType(rec);
                        String[] flds = processRecord(rec);
                        // The line is parsed without its type, so only the record-type column and
                        // the internal fields are cut. User columns are ignored.
                        if (flds[0].equals(flds[2])) {
                            AuditContextNode acn = new AuditContextNode(flds[2], recType, flds[5]);
                            recs.add(acn);
                            recCnt++;
                        }
                    }
                    if (recCnt >= maxRecs) return recs;
                } catch (Throwable t) {
                    System.out.println("Throwable: " + t.getMessage());
                    t.printStackTrace();                    
                } finally {
                    reader.closeFile();
                }
            }
        }
        return recs;
    }
    
    /**
     * Same selection as fetchContexts(int), with the added test that the fifth internal field,
     * parsed as a timestamp, falls within from and to.
     */
    public ArrayList<AuditContextNode> fetchContexts(long from, long to, int maxRecs) {
        String[] fNames = _targetDir.list();
        ArrayList<AuditContextNode> recs = new ArrayList<AuditContextNode>();
        for (String fn : fNames) {
            SequentialReader reader = new SequentialReader(_targetDir);
            if (reader.openFile(fn)) {
                try {
                    String rec = null;
                    int recCnt = 0;
                    while(recCnt < maxRecs && ((rec = reader.readRecord()) != null)) {
                        String recType = getRecordType(rec);
                        String[] flds = processRecord(rec);
                        if (flds[0].equals(flds[2])) {
                            // The fifth internal field is the same value passed to
                            // AuditContextNode as its third constructor argument.
                            if (timeWithinRange(parseTimeStamp(flds[5]), from, to)) {
                                AuditContextNode acn = new AuditContextNode(flds[2], recType, flds[5]);
                                recs.add(acn);
                                recCnt++;
                            }
                        }
                    }
                    if (recCnt >= maxRecs) return recs;
                } 
                catch (Throwable t) {
                    System.out.println("Throwable: " + t.getMessage());
                    t.printStackTrace();                    
                } 
                finally {
                    reader.closeFile();
                }
            }
        }
        return recs;
    }
    
    /**
     * Lower bound is inclusive and always applied. Upper bound is inclusive and applied only when
     * to is positive. Example: with from 0 and to 0, a time of 5 is in range, and a time of -1 is
     * not.
     */
    private boolean timeWithinRange(long t, long from, long to) {
        boolean inRange = true;
        if (t < from) inRange = false;
        if ((to > 0) && (t > to)) inRange = false;
        return inRange;
    }
    
    /**
     * Parses the string with DateUtils.get8601Date and returns epoch milliseconds. A
     * ParseException gives -1 rather than an exception.
     */
    private long parseTimeStamp(String tsStr) {
        long ts = -1;
        try {
            Date d = DateUtils.get8601Date(tsStr);
            ts = d.getTime();
        } catch (ParseException pe) {}
        return ts;
    }
    
    /**
     * Parses one line into an AuditRecordBean, or returns null if it does not match. With fullType
     * set, the line must start with the stripped type name and is parsed with that type's layout.
     * With fullType null, the layout comes from the type named in the line's first column. A
     * non-null msgId also requires the fourth internal field to match.
     */
    private AuditRecordBean processRecord(String recStr, String fullType, String msgId) {
        AuditRecordBean arb = null;
        if (recStr != null) {
            String partialType = DestinationUtils.stripPath(fullType);                
            // Computed before the type test. A line shorter than the record-type column throws
            // here, and the caller's catch handles it.
            String typeInRec = recStr.substring(0, _recTypeFld.getLength()).trim();
            if (fullType == null || recStr.startsWith(partialType)) {
                IWmAuditRecordType art = (fullType != null) ? 
                                         _typeMgr.getAuditRecordType(fullType) :
                                         _typeMgr.getAuditRecordType(typeInRec, true);
                if (art != null) {
                    char[] rec = recStr.toCharArray();
                    ArrayList<String> iFlds = new ArrayList<String>();
                    // The bean's internal array starts with the record type. It is therefore one
                    // longer than INTERNAL_TYPES, and each internal field sits one index later
                    // than in processRecord(String).
                    iFlds.add(new String(rec, 0, _recTypeFld.getLength()).trim());
                    int iStart = _recTypeFld.getLength();
                    for (int i=0; i<DestinationUtils.INTERNAL_TYPES.length; i++) {
                        int len = DestinationUtils.INTERNAL_TYPES[i].getLength();
                        String fld = new String(rec, iStart, len).trim();
                        // Returns null as soon as the message ID column differs. The user columns
                        // of a non-matching line are never parsed.
                        if (i == 3 && msgId != null && !fld.equals(msgId)) return arb;
                        iFlds.add(fld);
                        iStart += len;
                    }
                    HashMap<String,Object> uFlds = new HashMap<String,Object>();
                    IWmAuditFieldType[] userTypes = art.getFieldTypes();
                    // A line shorter than its type's full layout keeps the user fields read before
                    // the shortfall. The bean is still built, with the later columns absent from
                    // the map.
                    try {
                        for (int i=0; i<userTypes.length; i++) {
                            int len = userTypes[i].getLength();
                            uFlds.put(userTypes[i].getColumnName(), new String(rec, iStart, len).trim());
                            iStart += len;
                        }
                    } catch (IndexOutOfBoundsException e) {
                        System.out.println("Missing user field in record: " + recStr);
                        System.out.println(e.getMessage());
                        e.printStackTrace();
                    }
                    // User fields are keyed by each field type's column name. Values are trimmed
                    // strings, not converted to other types.
                    arb = new AuditRecordBean(iFlds.toArray(new String[0]), uFlds);
                } else {
                    System.out.println("Failed to find record type... skipping record");
                }
            }
        }
        return arb;
    }
    
    /**
     * Returns the trimmed leading column, or "<unknown>" for null. A line shorter than the column
     * width throws StringIndexOutOfBoundsException.
     */
    private String getRecordType(String recStr) {
        return (recStr != null) ? recStr.substring(0,_recTypeFld.getLength()).trim() : "<unknown>";
    }
    
    /**
     * Light parse for tree and context lookups. It returns only the internal fields, indexed from
     * 0 and skipping the record-type column. A null line gives an array of nulls, and callers then
     * fail on the first equals call.
     */
    private String[] processRecord(String recStr) {
        String[] flds = new String[DestinationUtils.INTERNAL_TYPES.length];
        if (recStr != null) {
            char[] rec = recStr.toCharArray();
            int iStart = _recTypeFld.getLength();
            for (int i=0; i<DestinationUtils.INTERNAL_TYPES.length; i++) {
                int len = DestinationUtils.INTERNAL_TYPES[i].getLength();
                flds[i] = new String(rec, iStart, len).trim();
                iStart += len;
            }
        }
        return flds;
    }
    
    /**
     * Finds the widest layout among all registered record types, counting the internal fields plus
     * that type's user fields. Example: internal widths totalling 100 and a widest user set of 60
     * give (100 + 60) * 2 = 320 bytes.
     */
    private int computeMaxBufferSize() {
        int mbs = 0;
        IWmAuditRecordType[] recs = _typeMgr.getAuditRecordTypes();
        for (IWmAuditRecordType rt : recs) {
            IWmAuditFieldType[] flds = rt.getFieldTypes();
            int thisRecSz = 0;
            // The internal fields are the same for every type. They are summed again inside each
            // pass because thisRecSz restarts at zero for every type.
            for (IWmAuditFieldType fld : DestinationUtils.INTERNAL_TYPES) {
                thisRecSz += fld.getLength();
            }
            for (IWmAuditFieldType fld : flds) {
                thisRecSz += fld.getLength();
            }
            if (thisRecSz > mbs) mbs = thisRecSz;
        }
        // Doubling gives the backward-read buffer room beyond the widest layout computed above.
        mbs *= 2;
        System.out.println("Max buffer size = " + mbs);
        return mbs;
    }
    
    /**
     * Forward, line-by-line access to one file, used by the filtered scans. Call openFile first,
     * then readRecord until it returns null, then closeFile.
     */
    class SequentialReader {
        File _dir;
        FileInputStream _fis;
        BufferedReader _br;
        String _fName;
        
        SequentialReader(File dir) {
            _dir = dir;
        }
        
        /**
         * Returns false without opening anything for directories, unreadable files and empty
         * files. Callers only read and close when this returns true.
         */
        boolean openFile(String fName) {
            boolean isOpen = false;
            _fName = fName;
            File f = new File(_dir, _fName);
            // Non-files are rejected quietly. Unreadable or empty files are reported by the branch
            // below.
            if (!f.isFile()) return isOpen;
            if (f.canRead() && f.length() >= 1) {
                try {
                    _fis = new FileInputStream(f);
                    _br = new BufferedReader(new InputStreamReader(_fis));
                    System.out.println("Processing file " + _fName + "...");
                    isOpen = true;
                } catch (FileNotFoundException e) {
                    System.out.println("Failed to open file: " + _fName);
                    System.out.println("\tReason: " + e.getMessage());
                }
            } else {
                System.out.println("File " + _fName + " is unreadable or empty");
            }
            return isOpen;
        }
        
        /**
         * Lines are decoded with the platform default charset. A null return means end of file or
         * a failed read, and the NullPointerException branch covers a reader that was never
         * opened.
         */
        String readRecord() {
            String rec = null;
            try {
                rec = _br.readLine();
            } catch (NullPointerException npe) {
                System.out.println("Failed to read record from file: " + _fName);
                System.out.println("\tReason: " + npe.getMessage());            
            } catch (IOException ioe) {
                System.out.println("Failed to read record from file: " + _fName);
                System.out.println("\tReason: " + ioe.getMessage());
            }
            return rec;
        }
        
        /**
         * Closing the underlying stream releases the file handle. A never-opened reader logs a
         * NullPointerException instead of throwing.
         */
        void closeFile() {
            try {
                _fis.close();
            } catch (NullPointerException npe) {
                System.out.println("Failed to close file: " + _fName);
                System.out.println("\tReason: " + npe.getMessage());            
            } catch (IOException ioe) {
                System.out.println("Failed to close file: " + _fName);
                System.out.println("\tReason: " + ioe.getMessage());
            }            
        }
    }
    
    /**
     * Seekable access to one file, used so lines can be read again by offset during tree building.
     * _isOpen guards closeFile, so a failed open is never closed.
     */
    class RandomReader {
        File _dir;
        RandomAccessFile _raf;
        String _fName;
        boolean _isOpen;
        
        RandomReader(File dir) {
            _dir = dir;
            _isOpen = false;
            numReadersCreated++;
        }
        
        boolean openFile(String fName) {
            _fName = fName;
            File f = new File(_dir, _fName);
            // Returns _isOpen rather than false, which is still false for a new reader.
            // Directories are skipped without a message.
            if (!f.isFile()) return _isOpen;
            if (f.canRead() && f.length() >= 1) {
                try {
                    _raf = new RandomAccessFile(f, "r");
                    System.out.println("Opening file " + _fName + "...");
                    _isOpen = true;
                } catch (FileNotFoundException e) {
                    System.out.println("Failed to open file: " + _fName);
                    System.out.println("\tReason: " + e.getMessage());
                }
            } else {
                System.out.println("File " + _fName + " is unreadable or empty");
            }
            return _isOpen;
        }
        
        /**
         * RandomAccessFile.readLine maps each byte to one char and does not decode multi-byte
         * characters. The counter also rises on the end-of-file read that returns null.
         */
        String readRecord() {
            String rec = null;
            try {
                rec = _raf.readLine();
                // numRecordsRead is incremented here for every read, which is how
                // fetchAuditNodeTree(String) counts both its passes.
                numRecordsRead++;
            } catch (NullPointerException npe) {
                System.out.println("Failed to read record from file: " + _fName);
                System.out.println("\tReason: " + npe.getMessage());            
            } catch (IOException ioe) {
                System.out.println("Failed to read record from file: " + _fName);
                System.out.println("\tReason: " + ioe.getMessage());
            }
            return rec;
        }
        
        /**
         * Returns -1 if the position cannot be read, and a ContextIndex built from that value
         * would later seek to -1.
         */
        long getFileOffset() {
            long offset = -1;
            try {
                offset = _raf.getFilePointer();
            } catch (IOException ioe) {
                System.out.println("Failed to capture offset for file: " + _fName);
                System.out.println("\tReason: " + ioe.getMessage()); 
            }
            return offset;
        }
        
        /**
         * Seek failures are only logged. The next read then starts from wherever the pointer
         * already was.
         */
        void setFileOffset(long offset) {
            try {
                _raf.seek(offset);
            } catch (IOException ioe) {
                System.out.println("Failed to set offset for file: " + _fName);
                System.out.println("\tReason: " + ioe.getMessage()); 
            }
        }
        
        /**
         * Returns at once when the file was never opened. Otherwise it closes the file, with
         * errors logged rather than thrown.
         */
        void closeFile() {
            if (!_isOpen) return;
            try {
                _raf.close();
            } catch (NullPointerException npe) {
                System.out.println("Failed to close file: " + _fName);
                System.out.println("\tReason: " + npe.getMessage());            
            } catch (IOException ioe) {
                System.out.println("Failed to close file: " + _fName);
                System.out.println("\tReason: " + ioe.getMessage());
            }            
        }
    }
    
    /**
     * All indexed lines sharing one parent key, in file-scan order. The recursive pass walks them
     * in that order.
     */
    class ContextList extends ArrayList<ContextIndex> {
        
        void closeAllReaders() {
            for (ContextIndex ci : this) {
                ci.closeReader();
            }
        }
        
    }
    
    /**
     * Pairs a shared RandomReader with the offset where one line starts. Any number of indexes
     * from the same file use the same reader.
     */
    class ContextIndex {
        RandomReader _reader;
        long _offset;
        
        ContextIndex(RandomReader reader, long offset) {
            _reader = reader;
            _offset = offset;
            numIndexesCreated++;
        }
        
        /**
         * Seeking first is required because other indexes on the same reader move the file
         * pointer. Without it, the next line after the last read would be returned instead.
         */
        String readRecord() {
            _reader.setFileOffset(_offset);
            return _reader.readRecord();
        }
        
        void closeReader() {
            _reader.closeFile();
        }
    }
}
