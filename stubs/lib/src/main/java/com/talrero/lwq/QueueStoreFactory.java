// Stand-in for the queue library (LWQ) used by 003_auditing: hands out store handles per
// configuration name and storage type. Guaranteed stores live under the directory named by the
// system property com.talrero.lwq.storeDir (default ./lwq), in <storeDir>/<config name>/<queue>/.
package com.talrero.lwq;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class QueueStoreFactory {
    public static final String STORE_DIR_PROP = "com.talrero.lwq.storeDir";

    private static final QueueStoreFactory INSTANCE = new QueueStoreFactory();

    private final Map<String, QueueStore.Backing> stores = new HashMap<>();

    public static QueueStoreFactory getInstance() { return INSTANCE; }

    public synchronized QueueStore getQueueStore(String cfgName, Message.StorageType type) throws LwqException {
        final String key = type + "/" + cfgName;
        QueueStore.Backing b = stores.get(key);
        if (b == null) {
            b = new QueueStore.Backing(type == Message.StorageType.Volatile ? null
                    : new File(System.getProperty(STORE_DIR_PROP, "lwq"), cfgName));
            stores.put(key, b);
        }
        return new QueueStore(b);
    }
}
