package com.talrero.sc.auditing.destination;

import com.talrero.sc.auditing.api.destination.WmAuditDestinationException;
import com.talrero.sc.auditing.api.ws.AuditContextNode;
import com.talrero.sc.auditing.api.ws.AuditRecordBean;
import com.talrero.sc.auditing.api.ws.RootAuditContext;

import java.util.ArrayList;

/**
 * An audit reader implementation retrieves audit records and their contexts from a specific storage facility
 * on a destination basis.
 *
 */
public interface IWmAuditReader {

    /**
     * Get a URL pointing to the reader's storage facility (i.e. the DB server, file system, etc.)
     *
     * @return URL to the storage facility, i.e <code>jdbc:mysql://127.0.0.1:3306/WM_AUDITING_AUDIT_ERROR_REC</code> or
     *         <code>&lt;install-dir&gt;/IntegrationServer/logs</code>
     * @throws WmAuditDestinationException
     *             in case of any error.
     */
    String getURL() throws WmAuditDestinationException;


    /**
     * Fetch number of root contexts for an audit record.
     *
     * @param recordName
     *            Name of the audit record to filter by.
     * @return Count of root contexts.
     */
    int getContextCount(String recordName) throws WmAuditDestinationException;


    /**
     * Fetch root contexts for an audit record.
     *
     * @param recordName
     *            Name of the audit record to filter by.
     * @param start
     *            Start index relative to the beginning of the filtered list.
     * @param pageSize
     *            Number of records of type <code>recordName</code> to return in the list.
     * @return List of root contexts.
     */
    ArrayList<RootAuditContext> fetchContexts(String recordName, int start, int pageSize) throws WmAuditDestinationException;


    /**
     * Fetch the entire context-audit tree for a single root context audit node.
     *
     * @param ctxRoot
     *            Previously fetched root context, populated by {@link #fetchContexts(String, int, int)}.
     * @return Root {@link AuditContextNode}.
     */
    AuditContextNode fetchAuditNodeTree(RootAuditContext ctxRoot) throws WmAuditDestinationException;


    /**
     * Fetch a single audit record.
     *
     * @param recordId
     *            ID of the record that needs to be retrieved.
     */
    AuditRecordBean fetchRecord(String recordId) throws WmAuditDestinationException;

    /**
     * Close down resources, connections, etc.
     */
    void closeReader();
}
