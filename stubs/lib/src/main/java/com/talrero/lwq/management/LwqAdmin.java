// Stand-in for the queue library (LWQ) used by 003_auditing: administration of a configuration's
// stores.
package com.talrero.lwq.management;

import com.talrero.lwq.LwqException;
import com.talrero.lwq.Message;
import com.talrero.lwq.QueueStoreFactory;

public class LwqAdmin {
    private final String cfgName;

    private LwqAdmin(String cfgName) { this.cfgName = cfgName; }

    public static LwqAdmin getInstance(String cfgName) { return new LwqAdmin(cfgName); }

    /** Names of the queues held in the guaranteed (on disk) store. */
    public String[] getGuaranteedQueueNames() throws LwqException {
        return QueueStoreFactory.getInstance().getQueueStore(cfgName, Message.StorageType.Guaranteed).getQueueNames();
    }
}
