/*
 * Reports status and statistics for all configured pools, or for one named pool, as monitor beans.
 * Each bean is built in two passes: poolToBean fills the name and min/max sizes from the
 * configuration file with status "Closed" and zero counters, then updateBeanStatus overwrites
 * state and counters from the live pool registered under the same name. When the pools subsystem
 * is not initialized or no live pool has that name, the static values stand. Configuration files
 * are reread on every call.
 */
package com.talrero.sc.database.jdbcpools.pool;

import com.talrero.sc.database.jdbcpools.JDBCPools;
import com.talrero.sc.database.jdbcpools.JDBCPoolsAdmin;
import com.talrero.sc.database.jdbcpools.JDBCPoolsException;
import com.talrero.sc.database.jdbcpools.PoolNotInitializedException;
import com.talrero.sc.database.jdbcpools.ws.IJDBCConnectionPoolMonitor;
import com.talrero.sc.database.jdbcpools.ws.JDBCConnectionPoolMonitorBean;

import java.io.Serializable;

public class JDBCConnectionPoolMonitor implements IJDBCConnectionPoolMonitor, Serializable {

    public static final long serialVersionUID = 1234L;

    public JDBCConnectionPoolMonitor() {
        
    }

    /**
     * One bean per configuration file, in listing order.
     */
    public JDBCConnectionPoolMonitorBean[] getAllPoolsStatus() throws JDBCPoolsException {
        JDBCConnectionPoolConfig pools[] = getPoolConfigs();
        JDBCConnectionPoolMonitorBean beans[] = new JDBCConnectionPoolMonitorBean[pools.length];

        // inital conversion from static properties only
        for (int i = 0; i < beans.length; i++) {
            beans[i] = poolToBean(pools[i]);
        }

        // fill in dynamic properties if possible
        if (beans.length > 0) {
            try {
                // possible to look up in JDBCPools 
                JDBCPoolsAdmin poolAdmin = JDBCPools.getPoolsAdmin();
                for (int i = 0; i < beans.length; i++) {
                    // A null lookup leaves the bean unchanged; if PoolNotInitializedException is
                    // thrown, any beans not yet reached keep their static values.
                    beans[i] = updateBeanStatus(beans[i], poolAdmin.lookupPool(beans[i].getPoolName()));
                }
            } catch (PoolNotInitializedException e) {
                /* ok to ignore here */
            }
        }
        return (beans);
    }

    /**
     * Returns null for a null name or a name no configuration file carries; the first file whose
     * name matches is used.
     */
    public JDBCConnectionPoolMonitorBean getPoolStatus(String poolName) throws JDBCPoolsException {
        JDBCConnectionPoolMonitorBean bean = null;

        if (poolName != null) {
            JDBCConnectionPoolConfig pools[] = getPoolConfigs();
    
            for (JDBCConnectionPoolConfig pool : pools) {
                if (poolName.equals(pool.getName())) {
                    bean = poolToBean(pool);
                    break;
                }
            }
            if (bean != null) { /* found the named pool, now update dynamic status */    
                try {
                    JDBCPoolsAdmin poolAdmin = JDBCPools.getPoolsAdmin();
                    bean = updateBeanStatus(bean, poolAdmin.lookupPool(poolName));
                } catch (PoolNotInitializedException e) {
                    /* ok to ignore here */
                }
            }
        }
        return bean;
    }

    
    // ------------------ Private methods ------------------------
    
    
    private JDBCConnectionPoolConfig[] getPoolConfigs() throws PoolConfigException {
        JDBCConnectionPoolConfig cfg = new JDBCConnectionPoolConfig();
        String cfgFiles[] = cfg.listConfigFiles();
        // A null listing counts as zero files and gives an empty array.
        int len = (cfgFiles != null ? cfgFiles.length : 0);
        JDBCConnectionPoolConfig cfgs[] = new JDBCConnectionPoolConfig[len];
        
        for (int i = 0; i < cfgs.length; i++) {
            cfgs[i] = new JDBCConnectionPoolConfig(cfgFiles[i]);
        }
        return (cfgs);
    }

    /**
     * The "Closed" status and zero counters are what callers see for a pool that has no live
     * instance.
     */
    private JDBCConnectionPoolMonitorBean poolToBean(JDBCConnectionPoolConfig cfg) {
        JDBCConnectionPoolMonitorBean bean = null;
        
        if (cfg != null) {
            bean = new JDBCConnectionPoolMonitorBean();
    
            bean.poolName = cfg.getName();
            bean.status = "Closed";
            bean.minConnections = cfg.getMinConnections();
            bean.maxConnections = cfg.getMaxConnections();
            bean.availableConnections = 0;
            bean.activeConnections = 0;
            bean.idleConnections = 0;
            bean.blockedRequestors = 0;
            bean.connectionsServed = 0;
            bean.requestTimeouts = 0;
            bean.connectionCreateErrors = 0;
            bean.connectionUsageErrors = 0;
        }
        return (bean);
    }
    
    /**
     * State 0 gives "Closed" or "Unused", 1 gives "Closing", 2 gives "Open", and any other value
     * keeps the earlier status; counters are copied whatever the state. For example, state 2 with
     * three outstanding connections gives "Open" and activeConnections 3.
     */
    private JDBCConnectionPoolMonitorBean updateBeanStatus(JDBCConnectionPoolMonitorBean bean, IJDBCConnectionPoolAdmin pool) {
        
        if (pool != null) {
            // check overall running state 
            int poolState = pool.getState();
            
            switch (poolState) {
            case 0: /* closed */
                // a closed pool without an associated alias is reported as unused
                bean.status = hasAlias(pool.getName()) ? "Closed" : "Unused";
                break;
            case 1: /* closing */
                bean.status = "Closing";
                break;
            case 2: /* open */
                bean.status = "Open";
                break;
            default: /* Leave status as-is here for unknown pool state */
                break;
            }

            // pool is there, get statistics
            bean.availableConnections = pool.numAvailableConnections();
            bean.activeConnections = pool.numOutstandingConnections();
            bean.idleConnections = pool.numIdleConnections();
            bean.blockedRequestors = pool.numBlockedRequestors();
            bean.connectionsServed = pool.numConnectionsServed();
            bean.requestTimeouts = pool.numConnectRequestTimeOuts();
            bean.connectionCreateErrors = pool.numConnectionCreateErrors();
            bean.connectionUsageErrors = pool.numConnectionUsageErrors();
        } 
        return bean;
    }
    
    private boolean hasAlias(String poolName) {
        // A new configurator per call; hasAssociatedAlias uses none of its fields.
        JDBCConnectionPoolConfigurator cfg = new JDBCConnectionPoolConfigurator();
        return cfg.hasAssociatedAlias(poolName);
    }
}
