/*
 * Converts between JDBCFunctionalAliasConfigBean objects and JDBCFunctionalAliasConfig, which does
 * all parsing, validation and file access. Loading builds a config from the file and copies its
 * values into a bean that also records the file name. Saving and validating go the other way
 * through bean2Config. Delete and list calls build an empty config only to reach its file
 * operations.
 */
package com.talrero.sc.database.jdbcpools.alias;

import com.talrero.sc.l10n.ResourceHelper;
import com.talrero.sc.database.jdbcpools.ws.IJDBCFunctionalAliasConfigurator;
import com.talrero.sc.database.jdbcpools.ws.JDBCFunctionalAliasConfigBean;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

public class JDBCFunctionalAliasConfigurator implements IJDBCFunctionalAliasConfigurator, Serializable
{

    private final String BUNDLE_NAME = ResourceHelper.getBundleName(this);
    /**
     * Transient because a class loader is not serializable; readObject restores it after
     * deserialization.
     */
    private transient ClassLoader CLASS_LOADER = ResourceHelper.getClassLoader();
    public static final long serialVersionUID = 1234L;
    
    @Override
    public JDBCFunctionalAliasConfigBean createAliasConfig() throws AliasConfigException
    {
        return new JDBCFunctionalAliasConfigBean();
    }

    @Override
    public JDBCFunctionalAliasConfigBean loadAliasConfig(String fileName) throws AliasConfigException
    {
        // The file-based constructor parses and validates, so a missing name or an unknown
        // isolation string fails here rather than in config2Bean.
        JDBCFunctionalAliasConfig cfg = new JDBCFunctionalAliasConfig(fileName);
        return config2Bean(cfg,fileName);
    }
    
    @Override
    public void saveAliasConfig(JDBCFunctionalAliasConfigBean bean) throws AliasConfigException
    {
        JDBCFunctionalAliasConfig cfg = bean2Config(bean);
        // storeToXML validates again and rejects a null or empty name, a leading "/" or any ".."
        // segment before writing.
        cfg.storeToXML(bean.fileName);
    }

    @Override
    public void deleteAliasConfig(String fileName) throws AliasConfigException
    {
        JDBCFunctionalAliasConfig cfg = new JDBCFunctionalAliasConfig();
        
        // deleteConfig returns false, and does not throw, for a null or empty name, so those also
        // end in the "0123" error.
        if( ! cfg.deleteConfig(fileName) ) {
            throw new AliasConfigException(BUNDLE_NAME,"0123",fileName,CLASS_LOADER);
        }
    }

    @Override
    public void deleteAliasConfig(JDBCFunctionalAliasConfigBean bean) throws AliasConfigException
    {
        JDBCFunctionalAliasConfig cfg = new JDBCFunctionalAliasConfig();
        
        if( ! cfg.deleteConfig(bean.fileName) ) {
            throw new AliasConfigException(BUNDLE_NAME,"0123",bean.fileName,CLASS_LOADER);
        }
    }

    @Override
    public JDBCFunctionalAliasConfigBean[] getAliasConfigs() throws AliasConfigException
    {
        JDBCFunctionalAliasConfig cfg = new JDBCFunctionalAliasConfig();
        // Lists only the top directory, without recursion; one file that fails to load aborts the
        // whole call.
        String[] beanFiles = cfg.listConfigFiles();
        JDBCFunctionalAliasConfigBean[] beans = new JDBCFunctionalAliasConfigBean[ beanFiles.length ];

        for( int i = 0; i < beans.length; ++i ) {
            beans[i] = loadAliasConfig(beanFiles[i]);
        }
        return beans;
    }
    
    @Override
    public JDBCFunctionalAliasConfigBean[] getFilteredAliasConfigs(Object filter) throws AliasConfigException
    {
        // Filtering not implemented
        return getAliasConfigs();
    }
    
    @Override
    public void validate(JDBCFunctionalAliasConfigBean bean) throws AliasConfigException
    {
        JDBCFunctionalAliasConfig cfg = bean2Config(bean);
        cfg.validate();
    }
    
    
    /*
     * Internal helper methods
     */
    
    private JDBCFunctionalAliasConfig bean2Config(JDBCFunctionalAliasConfigBean bean)
    {
        JDBCFunctionalAliasConfig cfg = new JDBCFunctionalAliasConfig();
        // The name is set first, so a null or empty bean name throws before any other field is
        // copied.
        cfg.setName(bean.name);
        cfg.setPoolName(bean.poolName);
        cfg.setDescription(bean.description);
        cfg.setVersion(bean.version);
        cfg.setAutocommit(bean.isAutoCommit);
        cfg.setReadonly(bean.isReadOnly);
        cfg.setCatalog(bean.catalogName);
        // The string overload maps null or empty to UNDEFINED, matches case-insensitively and
        // throws on any other unknown value.
        cfg.setTxnIsolationLevel(bean.txnIsolationLevel);
        return cfg;
    }

    private JDBCFunctionalAliasConfigBean config2Bean(JDBCFunctionalAliasConfig cfg, String fileName)
    {
        JDBCFunctionalAliasConfigBean bean = new JDBCFunctionalAliasConfigBean();
        bean.name = cfg.getName();
        bean.fileName = fileName;
        bean.poolName = cfg.getPoolName();
        bean.description = cfg.getDescription();
        bean.version = cfg.getVersion();
        bean.catalogName = cfg.getCatalog();
        bean.isAutoCommit = cfg.getAutocommit();
        bean.isReadOnly = cfg.getReadonly();
        // The enum constant name is stored, which the string setter accepts, so a bean survives a
        // load and save round trip.
        bean.txnIsolationLevel = cfg.getTxnIsolationLevel().toString();
        return bean;
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        CLASS_LOADER = ResourceHelper.getClassLoader();
    }
    

}
