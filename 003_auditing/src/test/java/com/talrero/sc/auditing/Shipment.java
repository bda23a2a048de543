package com.talrero.sc.auditing;

import com.talrero.sc.auditing.api.IWmAuditFieldType;
import com.talrero.sc.auditing.api.WmAuditRecordType;

/** A caller's record type named after its class (file Shipment_*.log), as WmFileReader expects. */
public class Shipment extends WmAuditRecordType {
    public Shipment() { super(null, new IWmAuditFieldType[] {new OrderRecord.OrderId()}); }
}
