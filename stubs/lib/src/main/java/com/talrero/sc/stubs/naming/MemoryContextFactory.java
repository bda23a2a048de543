// Stand-in for the host's naming service provider: the InitialContextFactory of the in-memory
// MemoryContext. Every InitialContext made with it (java.naming.factory.initial set to this
// class) sees the one shared root, as in a host's JVM-wide naming service.
package com.talrero.sc.stubs.naming;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.spi.InitialContextFactory;

public class MemoryContextFactory implements InitialContextFactory {

    private static final MemoryContext ROOT = new MemoryContext(null);

    @Override
    public Context getInitialContext(Hashtable<?, ?> environment) {
        return ROOT;
    }
}
