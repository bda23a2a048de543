package com.talrero.sc.auditing.destination;

import com.talrero.sc.auditing.WmAuditTypeManager;
import com.talrero.sc.auditing.api.IWmAuditField;
import com.talrero.sc.auditing.api.IWmAuditRecord;
import com.talrero.sc.auditing.api.IWmAuditRecordType;
import com.talrero.sc.auditing.api.WmAuditException;
import com.talrero.sc.auditing.api.config.IWmDestinationConfig;
import com.talrero.sc.auditing.api.destination.WmAuditDestinationException;
import com.talrero.sc.auditing.logger.WmAuditLogEvent;

/**
 * Turns the records of a failed event into delimited text without writing any file.
 */
public class WmFailedDestination extends WmFileDestination {

    public WmFailedDestination(IWmDestinationConfig inDestination,
            String inAuditServerId) throws WmAuditException {
        // Passing false disables pruning for this destination.
        super(inDestination, inAuditServerId, false);
    }
    
    /**
     * Format the records of a failed event as delimited lines.
     * Errors are logged, not thrown; entries not reached stay null.
     *
     * @param inEvent The event to take action on.
     * @return one line per record, each ending with a line separator.
     */
    public String[] dumpFailedEvent(WmAuditLogEvent inEvent)
            throws WmAuditDestinationException {
        // If getAuditRecords returns null, the length access throws inside the try and null is
        // returned.
        String[] recStrings = null;
        IWmAuditRecord[] recs = inEvent.getAuditRecords();
        IWmAuditField[] internalFlds = getInternalAuditFields(inEvent);
        
        try {
            int recNum = 0;
            recStrings = new String[recs.length];
            for (IWmAuditRecord rec : recs) {
                IWmAuditRecordType art = WmAuditTypeManager.getInstance()
                        .getAuditRecordType(rec.getTypeName());
                String recAsString = this.formatDelimit(rec, art, internalFlds);
                // The platform separator is "\n" on Unix-like systems and "\r\n" on Windows.
                recStrings[recNum] = recAsString + System.lineSeparator();
                recNum++;
            }
        } catch (Throwable t) {
            _pjl.getLogger().error("1701", t);
        }

        return recStrings;
    }
}
