/*
 * Tests the type manager's lifecycle for a caller-supplied record type in one ordered test. The
 * steps are: lookup by class name, then repeated lookups that must return the same instance, then
 * record creation, then removal. Each step depends on the state the previous one left in the
 * shared manager.
 */
package com.talrero.sc.auditing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.talrero.sc.auditing.api.IWmAuditRecord;
import com.talrero.sc.auditing.api.IWmAuditRecordType;
import com.talrero.sc.auditing.api.IWmAuditTypeManager;
import com.talrero.sc.auditing.api.WmAuditException;
import com.talrero.sc.auditing.api.WmAuditingComponent;

/** Job 3: record and field types supplied by the caller. */
public class TypeManagerJobTest {

    @Test
    public void typesRegisterFindByNameCreateRecordsAndRemove() throws Exception {
        final IWmAuditTypeManager tm = WmAuditingComponent.getTypeManager();
        final String type = OrderRecord.class.getName();
        // not registered yet: made from its class name, and its constructor registers it
        final IWmAuditRecordType rt = tm.getAuditRecordType(type);
        // The record type's own name differs from the class name used to look it up.
        assertEquals("AUDIT_ORDERS", rt.getName());
        new OrderRecord(); // the first registration stays
        assertSame(rt, tm.getAuditRecordType(type));
        // A lookup by the simple class name, with the flag set, resolves to the same instance as
        // the full name.
        assertSame(rt, tm.getAuditRecordType("OrderRecord", true));
        assertEquals(20, tm.getAuditFieldType(OrderRecord.OrderId.class.getName()).getLength());

        final IWmAuditRecord rec = tm.createAuditRecord(type);
        assertEquals(2, rec.getAuditFields().length);
        assertEquals(36, rec.getMessageId().length());
        // An unknown type name yields null rather than an exception.
        assertNull(tm.createAuditRecord("no.such.Type"));

        tm.removeAuditRecordType(type);
        try {
            // Removal is not repeatable: a second remove of the same type throws WmAuditException
            // with key 5112.
            tm.removeAuditRecordType(type);
            fail();
        } catch (WmAuditException e) {
            assertEquals("5112", e.getMessageKey());
        }
    }
}
