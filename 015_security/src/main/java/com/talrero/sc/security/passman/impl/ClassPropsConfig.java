package com.talrero.sc.security.passman.impl;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Store configuration parameter information.
 */
class ClassPropsConfig
{
  /** Implementation class name of the target DataStore. */
  private String  _className;

  /** Unordered set of name=>value mapping of parameters. */
  private Map<String, String>  _props;


  /**
   * Creates a pre-configured instance of ClassPropsConfig.
   */
  ClassPropsConfig ()
  {
    // Leaves the class name null and the parameter map empty.
    this(null);
  }

  /**
   * Creates a pre-configured instance of ClassPropsConfig.
   * @param   inName   implementation class name.
   */
  ClassPropsConfig
    (
    final String  inName
    )
  {
    this(inName, null);
  }

  /**
   * Creates a pre-configured instance of ClassPropsConfig.
   * @param   inName    implementation class name.
   * @param   inProps   parameter name=>value mappings.
   */
  ClassPropsConfig
    (
    final String          inName,
    final Map<String, String>  inProps
    )
  {
    setClassName(inName);
    // When inProps is null, setProps still creates an empty map, so getProps never returns null.
    setProps(inProps);
  }


  /**
   * Retrieve the implementation class name of the target DataStore.
   *
   * @return  The DataStore class name.
   */
  String getClassName ()
  {
    return  _className;
  }

  /**
   * Set the implementation class name of the target DataStore.
   *
   * @param   inName   The DataStore class name.
   */
  void setClassName
    (
    final String  inName
    )
  {
    _className = inName;
  }


  /**
   * Retrieves the value corresponding to the parameter name.
   * @param   inKey   property key.
   * @return  value corresponding to the parameter name.
   */
  String getProperty
    (
    final String  inKey
    )
  {
    return  _props.get(inKey);
  }

  /**
   * Sets a parameter name=>value mapping.
   * @param   inKey   property key.
   * @param   inValue property value.
   */
  void setProperty
    (
    final String  inKey,
    final String  inValue
    )
  {
    // A null key is ignored. A null value removes an existing key, but for a new key it is stored
    // as a null mapping.
    if (inKey != null)
    {
      // See if it's there..
      if (_props.containsKey(inKey))
      {
        if (inValue == null)
        {
          _props.remove(inKey);
        }
        else
        {
          _props.put(inKey, inValue);
        }
      }
      else
      {
        _props.put(inKey, inValue);
      }
    }
  }


  /**
   * Retrieve the parameter name=>value mappings.
   *
   * @return  The Map of parameter name=>value mappings.
   */
  Map<String, String> getProps ()
  {
    // Returns the live map, not a copy, so changes made by the caller alter this configuration.
    // The result is never null.
    return  _props;
  }

  /**
   * Configures the parameter name=>value mappings for the DataStore implementation.
   * Copies the given Map; does not store the reference.
   *
   * @param   inProps   The Map of parameter name=>value mappings.
   */
  void setProps
    (
    final Map<String, String> inProps
    )
  {
    // Passing the map already held leaves _props untouched.
    if (inProps != _props  ||  _props == null)
    {
      // A new map on every call, so later changes to the caller's map do not reach this
      // configuration. A null or empty argument leaves an empty map.
      _props = new HashMap<String, String>();

      // Copy the entries
      if (inProps != null  &&  inProps.size() > 0)
      {
        String  nextKey;
        for (Iterator<String> iter = inProps.keySet().iterator(); iter.hasNext();)
        {
          nextKey = iter.next();
          _props.put(nextKey, inProps.get(nextKey));
        }
      }
    }
  }

  /**
   * Dump this object's contents to the given buffer.
   * @param   inBuff  The target StringBuffer
   * @param   inTitle Title for this object.
   * @param   inPrefix The indicator prefixed to each line.
   */
  void dump(
      StringBuffer inBuff,
      String inTitle,
      String inPrefix) 
  {
    if (inBuff != null)
    {
      inBuff.append(inPrefix);
      inBuff.append("class: ");
      inBuff.append(getClassName());
      inBuff.append(PassManConfig.NL);
      Map<String, String> params = getProps();
      if (params == null)
      {
        inBuff.append(inPrefix);
        inBuff.append("params: NULL");
        inBuff.append(PassManConfig.NL);
      }
      else
      {
        inBuff.append(inPrefix);
        inBuff.append("params:");
        inBuff.append(PassManConfig.NL);
        // Doubling indents each parameter one level deeper than the class line, so "...." becomes
        // "........".
        String nuPrefix = inPrefix + inPrefix;
        for (Iterator<String> paramsIter = params.keySet().iterator(); paramsIter.hasNext();)
        {
          String nextKey = paramsIter.next();
          inBuff.append(nuPrefix);
          inBuff.append(nextKey);
          inBuff.append("=>");
          inBuff.append(params.get(nextKey));
          inBuff.append(PassManConfig.NL);
        }
      }
    }
  }
}
