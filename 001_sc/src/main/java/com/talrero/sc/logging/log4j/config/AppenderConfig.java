package com.talrero.sc.logging.log4j.config;

import java.util.ArrayList;

public class AppenderConfig {

    static final String NL = System.getProperty("line.separator");
    private ClassPropsConfig appenderCfg;
    private ClassPropsConfig layoutCfg;
    private String name;
    private String description;

    // List of Appender name Strings
    private ArrayList<String> appenderRefs;  

    public AppenderConfig() {
        this(null);
    }

    AppenderConfig(String inName) {
        setName(inName);
    }

    public String getName() {
        return(name);
    }

    public void setName(String inName) {
        name = inName;
    }

    public String getDescription() {
        return(description);
    }

    public void setDescription(String inDesc) {
        description = inDesc;
    }

    public String getClassName() {
        // Gives an empty string when no appender config is set. A set config may still hold a null
        // class name.
        return(appenderCfg == null ? "" : appenderCfg.getClassName());
    }

    /**
     * Returns appender configuration data
     * @return ClassPropsConfig wrapper for appender configuration data
     */
    public ClassPropsConfig getAppenderConfig() {
        return(appenderCfg);
    }

    /**
     * Sets appender configuration data
     * @param inCfg ClassPropsConfig wrapper for appender configuration data
     */
    public void setAppenderConfig(ClassPropsConfig inCfg) {
        appenderCfg = inCfg;
    }

    /**
     * Returns appender layout configuration data
     * @return ClassPropsConfig wrapper for appender layout configuration data
     */
    public ClassPropsConfig getLayoutConfig() {
        return(layoutCfg);
    }

    /**
     * Sets appender layout configuration data
     * @param inCfg ClassPropsConfig wrapper for appender layout configuration data
     */
    public void setLayoutConfig(ClassPropsConfig inCfg) {
        layoutCfg = inCfg;
    }


    /**
     * Returns the array of Strings that represent the names of the appenders
     * configured for the receiving appender configuration
     */
    public String[] getAppenderNames() {
        // Never returns null. Gives an empty array when no references were saved.
        return(appenderRefs == null ? new String[0] :
            appenderRefs.toArray(new String[appenderRefs.size()]));
    }

    /**
     * Saves the supplied List of Strings that represent the names of the
     * appenders configured for the receiving appender configuration
     */
    public void saveAppenders(java.util.List<String> inApps) {
        // Always replaces the list with a new copy, so later changes to the caller's list do not
        // show here. Null or empty input leaves an empty list.
        appenderRefs = new ArrayList<String>();
        if(inApps != null && inApps.size() > 0) {
            appenderRefs.addAll(inApps);
        }
    }

    /**
     * Returns a copy of the receiving AppenderConfig object using
     * utility classes provided by the configuration classes. All
     * constituent appenders (and it's layout) in the receiving
     * object will be copied
     */
    public Object clone() {
        // Only the two ClassPropsConfig objects are cloned. Name and description strings are
        // shared, since strings are immutable. A null reference list comes back as an empty list,
        // which getAppenderNames reports the same way.
        AppenderConfig returnCfg = new AppenderConfig(name);
        returnCfg.saveAppenders(appenderRefs);
        returnCfg.setDescription(getDescription());
        returnCfg.setAppenderConfig(appenderCfg == null ? null : (ClassPropsConfig) appenderCfg.clone());
        returnCfg.setLayoutConfig(layoutCfg == null ? null : (ClassPropsConfig) layoutCfg.clone());
        return(returnCfg);
    }

    /**
     * Does nothing for a null buffer. The appender and layout labels carry no newline, so each
     * child dump goes on straight after its label.
     */
    void dump(StringBuilder inBuff) {
        if(inBuff != null) {
            String prefix = "..";
            inBuff.append("name: ");
            inBuff.append(getName());
            inBuff.append(NL);
            inBuff.append("class: ");
            inBuff.append(getClassName());
            inBuff.append(NL);
            inBuff.append("description: ");
            inBuff.append(getDescription());
            inBuff.append(NL);
            // Child configs get "....", which is the prefix twice. ClassPropsConfig.dump doubles
            // it again for its params, giving eight dots.
            String CfgPrefix = prefix + prefix;
            if(appenderCfg == null) {
                inBuff.append(prefix);
                inBuff.append("appender config: NULL");
                inBuff.append(NL);
            } else {
                inBuff.append(prefix);
                inBuff.append("appender config:");
                appenderCfg.dump(inBuff, CfgPrefix);
            }
            if(layoutCfg == null) {
                inBuff.append(prefix);
                inBuff.append("layout config: NULL");
                inBuff.append(NL);
            } else {
                inBuff.append(prefix);
                inBuff.append("layout config:");
                layoutCfg.dump(inBuff, CfgPrefix);
            }
        }
    }
}
