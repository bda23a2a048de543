package com.talrero.sc.auditing;

import java.sql.Types;

import com.talrero.sc.auditing.api.IWmAuditFieldType;
import com.talrero.sc.auditing.api.WmAuditFieldType;
import com.talrero.sc.auditing.api.WmAuditRecordType;

/** The caller's record type for the tests: table AUDIT_ORDERS with an order id and an amount. */
public class OrderRecord extends WmAuditRecordType {

    public static class OrderId extends WmAuditFieldType {
        public OrderId() { super("ORDERID", Types.VARCHAR, false, 20); }
    }

    public static class Amount extends WmAuditFieldType {
        public Amount() { super("AMOUNT", Types.INTEGER, true, 10); }
    }

    public OrderRecord() { super("AUDIT_ORDERS", new IWmAuditFieldType[] {new OrderId(), new Amount()}); }
}
