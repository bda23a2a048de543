package com.talrero.sc.auditing.sampling;

import com.talrero.sc.auditing.logger.WmAuditLogEvent;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;

/**
 * The class used for calculating sizes of the events.
 */
public class SizeCalculator
{
    
    /* Message logger */
    protected static PackageJournalLogger _pjl = new PackageJournalLogger();


    /**
     * Hiding constructor,
     * because this class works solely
     * with statics.
     */
    private SizeCalculator()
    {        
        // Empty
    }
    
    /**
     * Primary entry point.
     * 
     * @param inEvent The event to gauge
     * @return The number of bytes reported from serialization
     */
    public static long fromSerialization(WmAuditLogEvent inEvent)
    {
        // Java serialization adds a stream header and class descriptors, so the size exceeds the
        // event's own data.
        long rc = 0;
        
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try (ObjectOutputStream oos = new ObjectOutputStream(baos))
        {
            /* Throws IOException */
            oos.writeObject(inEvent);
            rc = baos.toByteArray().length;
        } catch (Exception e)
        {
            // Any failure, such as a non-serializable field, is logged and yields 0, which
            // SamplingDataResult skips.
            _pjl.getLogger().error("6401", e, e);
            rc = 0;
        }
        
        return rc;
    }

}
