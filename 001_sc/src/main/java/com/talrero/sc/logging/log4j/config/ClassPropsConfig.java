package com.talrero.sc.logging.log4j.config;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ClassPropsConfig {
    static final String NL = System.getProperty("line.separator");
    private String _className;
    private Map<String, String> _props;

    public ClassPropsConfig() {
        this(null, null);
    }

    public ClassPropsConfig(String inName) {
        this(inName, null);
    }
/**
 * Full Constructor
 */
    public ClassPropsConfig(String inName, Map<String, String> inProps) {
        setClassName(inName);
        _props = new HashMap<String, String>();
        setProps(inProps);
    }

/**
 * Returns the class name represented by the receiving configuration object
 */
    public String getClassName() {
        return(_className);
    }

/**
 * Sets the class name of this configuration object
 */
    public void setClassName(String inName) {
        _className = inName;
    }

    public String getProperty(String inKey) {
        return(_props.get(inKey));
    }

    /**
     * A null key is ignored. A null value removes a key that already exists, but a new key with a
     * null value is stored mapping to null.
     */
    public void setProperty(String inKey, String inValue) {
        if(inKey != null) {
            if(_props.containsKey(inKey)) {
                if(inValue == null) {
                    _props.remove(inKey);
                } else {
                    _props.put(inKey, inValue);
                }
            } else {
                _props.put(inKey, inValue);
            }
        }
    }
/**
 * Returns the properties defined in this configuration object
 */
    public Map<String, String> getProps() {
        // Returns the live map, so changes to it go straight into this config.
        return(_props);
    }

/**
 * Copies the provided Map properties to this configuration object by
 * building a new Map and copying all keys of the provided Map
 */
    public void setProps(Map<String, String> inProps) {
        // Passing in this object's own map changes nothing. Any other map, including null, is
        // replaced by a new copy, so _props is never null.
        if(inProps != _props) {
            _props = new HashMap<String, String>();
            if(inProps != null && inProps.size() > 0) {
                String nextKey;
                for(Iterator<String> i=inProps.keySet().iterator(); i.hasNext();) {
                    nextKey = i.next();
                    _props.put(nextKey, inProps.get(nextKey));
                }
            }
        }
    }

/**
 * Instantiates a new ClassPropsConfig object and copies all configuration
 * data to it from the receiving object, building a new Map object and
 * copying all keys of the original Map
 */
    public Object clone() {
        // The constructor copies the map again through setProps. A shallow copy is enough because
        // keys and values are strings.
        Map<String, String> propsCopy = new HashMap<String, String>();
        propsCopy.putAll(_props);
        return(new ClassPropsConfig(_className, propsCopy));
    }

    void dump(StringBuilder inBuff) {
        dump(inBuff, "");
    }

    /**
     * Does nothing for a null buffer. Params are indented by the prefix twice: "...." gives
     * "........". With the empty prefix, params are not indented.
     */
    void dump(StringBuilder inBuff, String inPrefix) {
        if(inBuff != null) {
            inBuff.append(inPrefix);
            inBuff.append("class: ");
            inBuff.append(getClassName());
            inBuff.append(NL);
            Map<String,String> params = getProps();
            if(params == null) {
                inBuff.append(inPrefix);
                inBuff.append("params: NULL");
                inBuff.append(NL);
            } else {
                inBuff.append(inPrefix);
                inBuff.append("params:");
                inBuff.append(NL);
                String nuPrefix = inPrefix + inPrefix;
                String nextKey;
                // Key order follows the HashMap and is not fixed.
                for(Iterator<String> itr = params.keySet().iterator(); itr.hasNext();) {
                    nextKey = itr.next();
                    inBuff.append(nuPrefix);
                    inBuff.append(nextKey);
                    inBuff.append("=>");
                    inBuff.append(params.get(nextKey));
                    inBuff.append(NL);
                }
            }
        }
    }
}
