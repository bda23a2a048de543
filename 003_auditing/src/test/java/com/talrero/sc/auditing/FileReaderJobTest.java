/*
 * Writes three records through a synchronous logger into a directory destination, shuts the
 * component down, and reads the output back with a WmFileReader built from that destination's
 * configuration. The first record sits in a root context and the other two in a child context, so
 * the tree fetched for the root counts all three.
 */
package com.talrero.sc.auditing;

import static com.talrero.sc.auditing.AuditTestSupport.FAILED;
import static com.talrero.sc.auditing.AuditTestSupport.RETRY_QUEUES;
import static com.talrero.sc.auditing.AuditTestSupport.ROLL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.UUID;

import org.junit.Test;

import com.talrero.sc.auditing.api.IWmAuditField;
import com.talrero.sc.auditing.api.IWmAuditRecord;
import com.talrero.sc.auditing.api.IWmAuditTypeManager;
import com.talrero.sc.auditing.api.IWmAuditingAdministrator;
import com.talrero.sc.auditing.api.WmAuditingComponent;
import com.talrero.sc.auditing.api.logger.IWmAuditLogger;
import com.talrero.sc.auditing.api.ws.AuditContextNode;
import com.talrero.sc.auditing.api.ws.AuditRecordBean;
import com.talrero.sc.auditing.destination.WmFileReader;

/**
 * Job 8: WmFileReader over the fixed-width output of a directory destination. The reader finds a
 * record's type by the name at the start of the line, so the type keeps its class's simple name.
 */
public class FileReaderJobTest {

    /**
     * Builds a record of the Shipment type holding only an ORDERID field; no amount is set.
     */
    private static IWmAuditRecord shipment(String id) throws Exception {
        final IWmAuditTypeManager tm = WmAuditingComponent.getTypeManager();
        return tm.createAuditRecord(Shipment.class.getName(),
                new IWmAuditField[] {tm.createAuditField(id, OrderRecord.OrderId.class.getName())});
    }

    @Test
    public void readsBackRecordsAndTheContextTree() throws Exception {
        // The only logger writes synchronously to a directory destination under logs/readdir.
        AuditTestSupport.config("reader.xml", "<logDestinations>" + FAILED
                + "<logDestination><name>AuditDir</name><uri>dir:logs/readdir</uri>" + ROLL + "</logDestination>"
                + "</logDestinations><queues>" + RETRY_QUEUES + "</queues><loggers>"
                + "<logger><name>SyncLogger</name><destination>AuditDir</destination></logger></loggers>");
        final IWmAuditingAdministrator admin = AuditTestSupport.admin();
        new Shipment();
        admin.configure("reader.xml", AuditTestSupport.CTX);
        admin.startAuditing();
        final IWmAuditLogger l = WmAuditingComponent.getLoggerProvider().getAuditLogger("SyncLogger");
        l.pushContext();
        final UUID root = l.getContextStack()[0];
        final IWmAuditRecord a = shipment("R-1");
        l.logRecord(a);
        l.pushContext();
        l.logRecord(shipment("R-2"));
        l.logRecord(shipment("R-3"));
        // Shutdown comes before reading; the destination's configuration is still taken from the
        // admin afterwards.
        admin.shutdownAuditing();

        final WmFileReader reader = new WmFileReader(admin.getAuditDestinationAdmin("AuditDir").getConfiguration());
        final AuditContextNode tree = reader.fetchAuditNodeTree(root.toString());
        assertEquals(3, tree.getTotalMessageCount());
        // Asked for up to 10 records, the reader returns all three; a limit of 2 cuts the result
        // to two.
        final ArrayList<AuditRecordBean> recs = reader.fetchRecords(Shipment.class.getName(), 10);
        assertEquals(3, recs.size());
        assertEquals(2, reader.fetchRecords(Shipment.class.getName(), 2).size());
        // The field comes from fixed-width output, so its value is converted to a string and
        // trimmed before comparing.
        final AuditRecordBean bean = reader._fetchRecord(a.getMessageId());
        assertEquals("R-1", String.valueOf(bean.getUserField("ORDERID")).trim());
    }
}
