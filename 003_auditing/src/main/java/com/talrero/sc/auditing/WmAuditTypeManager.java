/*
 * Keeps one shared registry of audit record types and field types, each keyed by its type name in
 * a Hashtable, and builds audit records and fields from them. When a name is not registered, a
 * lookup treats it as a class name. It loads the class through the given class loader or
 * Class.forName and instantiates it with its no-argument constructor. Failures are logged and
 * yield null rather than throwing. Registering a record type also registers its field types, and
 * the create methods resolve the type first and return null when it cannot be found. Callers reach
 * the registry through getInstance, and clearTypes empties both maps.
 */
package com.talrero.sc.auditing;

import com.talrero.sc.auditing.api.IWmAuditField;
import com.talrero.sc.auditing.api.IWmAuditFieldType;
import com.talrero.sc.auditing.api.IWmAuditRecord;
import com.talrero.sc.auditing.api.IWmAuditRecordType;
import com.talrero.sc.auditing.api.IWmAuditTypeManager;
import com.talrero.sc.auditing.api.WmAuditException;
import com.talrero.sc.auditing.api.WmAuditFieldType;
import com.talrero.sc.auditing.api.WmAuditRecordType;

import java.util.Hashtable;

/**
 * This class implements the IWmAuditTypeManager interface, and implements a single instance
 * that can be shared among all code in the current classloader.  It contains a set of
 * Audit "Type" objects, and methods for managing them.
 */
public class WmAuditTypeManager
    implements IWmAuditTypeManager
{
    /**
     * The only instance of this type manager.
     */
    private static WmAuditTypeManager _theOnlyTypeMgr    = null;

    /**
     * The map of the recognized record types, by type name.
     */
    private Hashtable<String, IWmAuditRecordType> _recTypeMap;

    /**
     * The map of the recognized field types, by type name.
     */
    private Hashtable<String, IWmAuditFieldType> _fldTypeMap;

    /**
     * The package journal logger.
     */
    private PackageJournalLogger _pjl = new PackageJournalLogger();

    /**
     * Constructor (private) only to ensure the singleton design is enforced.
     */
    private WmAuditTypeManager()
    {
        _theOnlyTypeMgr = this;
        _recTypeMap = new Hashtable<String, IWmAuditRecordType>();
        _fldTypeMap = new Hashtable<String, IWmAuditFieldType>();
    }

    /**
     * Returns the only instance of this object.
     *
     * @return the audit type manager
     */
    public static synchronized IWmAuditTypeManager getInstance()
    {
        // Synchronized on the class, so concurrent first calls build only one instance; every
        // later call returns that same object.
        if (_theOnlyTypeMgr == null)
        {
            _theOnlyTypeMgr = new WmAuditTypeManager();
        }
        return _theOnlyTypeMgr;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IWmAuditFieldType getAuditFieldType(String typeName)
    {
        // A null loader makes the two-argument lookup fall back to Class.forName.
        return getAuditFieldType(typeName, null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IWmAuditFieldType getAuditFieldType(String typeName, ClassLoader cl)
    {
        IWmAuditFieldType aft = null;
        if (typeName != null)
        {
            // A name not yet in the map is treated as a class name to load and instantiate; for
            // example "com.x.MyFieldType" is loaded, built with its no-argument constructor and
            // then cached.
            if (!_fldTypeMap.containsKey(typeName))
            {
                try
                {
                    Class c = null;
                    if (cl != null)
                    {
                        c = cl.loadClass(typeName);
                    }
                    else
                    {
                        c = Class.forName(typeName);
                    }
                    aft = (IWmAuditFieldType)c.newInstance();
                    // Only instances that are not a WmAuditFieldType are cached; a
                    // WmAuditFieldType is returned to this caller, but a later lookup of the same
                    // name loads and builds a new one.
                    if (!(aft instanceof WmAuditFieldType))
                    {
                        _fldTypeMap.put(typeName, aft);
                    }
                }
                catch (ClassCastException e)
                {
                    // The loaded class does not implement IWmAuditFieldType; nothing is cached and
                    // null is returned.
                    _pjl.getLogger().info("5103", typeName);
                }
                catch (ClassNotFoundException e)
                {
                    _pjl.getLogger().info("5104", typeName);
                }
                catch (Exception e)
                {
                    // Any other failure, such as an abstract class or no accessible no-argument
                    // constructor, is logged with its message and null is returned.
                    _pjl.getLogger().info("5105", new Object[]{e.toString(), typeName});
                }
            }
            else
            {
                aft = _fldTypeMap.get(typeName);
            }
        }
        else
        {
            // A null name is logged rather than thrown, and the method returns null.
            _pjl.getLogger().info("5106");
        }
        return aft;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IWmAuditFieldType[] getAuditFieldTypes()
    {
        // Returns a snapshot array; later changes to the map do not alter it, and its order
        // follows the Hashtable's iteration order.
        return _fldTypeMap.values().toArray(new IWmAuditFieldType[0]);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addAuditFieldType(IWmAuditFieldType aft)
        throws WmAuditException
    {
        if (aft != null)
        {
            // A name that is already registered is ignored silently, so the first registration for
            // a name wins.
            if (!_fldTypeMap.containsKey(aft.getTypeName()))
            {
                _fldTypeMap.put(aft.getTypeName(), aft);
            }
        }
        else
        {
            throw new WmAuditException("5101", getClass());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeAuditFieldType(String typeName)
        throws WmAuditException
    {
        if (typeName != null)
        {
            // Hashtable.remove returns null when no entry exists, so removing an unknown name
            // throws instead of passing silently.
            if (_fldTypeMap.remove(typeName) == null)
            {
                throw new WmAuditException("5111", typeName, getClass());
            }
        }
        else
        {
            throw new WmAuditException("5113", getClass());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IWmAuditRecordType getAuditRecordType(String typeName)
    {
        return getAuditRecordType(typeName, (ClassLoader) null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IWmAuditRecordType getAuditRecordType(String typeName, boolean fuzzy)
    {
        IWmAuditRecordType art = getAuditRecordType(typeName, (ClassLoader) null);
        // The fuzzy search runs only after the exact lookup, which may already have tried to load
        // typeName as a class and logged a failure.
        if (art == null && fuzzy && typeName != null)
        {
            String[] keys = _recTypeMap.keySet().toArray(new String[0]);
            for (int i = 0; i < keys.length; i++)
            {
                // Takes the first registered name ending with typeName, so "Order" finds
                // "com.x.Order" but also "com.x.ReturnOrder"; with several matches, which one wins
                // depends on Hashtable iteration order.
                if (keys[i].endsWith(typeName))
                {
                    art = _recTypeMap.get(keys[i]);
                    break;
                }
            }
        }
        return art;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IWmAuditRecordType getAuditRecordType(String typeName, ClassLoader cl)
    {
        IWmAuditRecordType art = null;
        if (typeName != null)
        {
            if (!_recTypeMap.containsKey(typeName))
            {
                try
                {
                    Class c = null;
                    if (cl != null)
                    {
                        c = cl.loadClass(typeName);
                    }
                    else
                    {
                        c = Class.forName(typeName);
                    }
                    art = (IWmAuditRecordType)c.newInstance();
                    // As with field types, WmAuditRecordType instances are returned to the caller
                    // but not cached.
                    if (!(art instanceof WmAuditRecordType))
                    {
                        _recTypeMap.put(typeName, art);
                    }
                }
                catch (ClassCastException e)
                {
                    // The loaded class is not an IWmAuditRecordType; the failure is logged and
                    // null returned.
                    _pjl.getLogger().info("5107", typeName);
                }
                catch (ClassNotFoundException e)
                {
                    _pjl.getLogger().info("5104", typeName);
                }
                catch (Exception e)
                {
                    _pjl.getLogger().info("5105", new Object[]{e.toString(), typeName});
                }
            }
            else
            {
                art = _recTypeMap.get(typeName);
            }
        }
        else
        {
            _pjl.getLogger().info("5108");
        }
        return art;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IWmAuditRecordType[] getAuditRecordTypes()
    {
        return _recTypeMap.values().toArray(new IWmAuditRecordType[0]);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addAuditRecordType(IWmAuditRecordType arts[])
        throws WmAuditException
    {
        if (arts != null)
        {
            // Each element goes through the single-type method in order; a null element throws
            // there, and the elements before it stay registered.
            for (int i = 0; i < arts.length; i++)
            {
                addAuditRecordType(arts[i]);
            }
        }
        else
        {
            throw new WmAuditException("5115", getClass());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addAuditRecordType(IWmAuditRecordType art)
        throws WmAuditException
    {
        if (art != null)
        {
            // Field types are added only when the record type is new, so re-adding a known record
            // type does not register its fields again.
            if (!_recTypeMap.containsKey(art.getTypeName()))
            {
                // The record type is stored before its fields. If a field type is null,
                // addAuditFieldType throws, and the record type stays registered with only the
                // earlier fields added.
                _recTypeMap.put(art.getTypeName(), art);
                IWmAuditFieldType[] flds = art.getFieldTypes();
                for (int i = 0; i < flds.length; i++)
                {
                    addAuditFieldType(flds[i]);
                }
            }
        }
        else
        {
            throw new WmAuditException("5102", getClass());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeAuditRecordType(String typeName)
        throws WmAuditException
    {
        if (typeName != null)
        {
            if (_recTypeMap.remove(typeName) == null)
            {
                throw new WmAuditException("5112", typeName, getClass());
            }
        }
        else
        {
            throw new WmAuditException("5114", getClass());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IWmAuditRecord createAuditRecord(String typeName)
    {
        return createAuditRecord(typeName, (ClassLoader) null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IWmAuditRecord createAuditRecord(String typeName, ClassLoader cl)
    {
        IWmAuditRecord rec = null;
        IWmAuditRecordType recType = getAuditRecordType(typeName, cl);
        if (recType != null)
        {
            IWmAuditFieldType[] fldTypes = recType.getFieldTypes();
            // Builds one field per field type in the same order; each field is named after its
            // type and created without a value.
            IWmAuditField[] flds = new IWmAuditField[fldTypes.length];
            for (int i = 0; i < fldTypes.length; i++)
            {
                flds[i] = new WmAuditField(fldTypes[i].getTypeName());
            }
            // The record is given the name the caller passed, not the name reported by the record
            // type.
            rec = new WmAuditRecord(typeName, flds);
        }
        else
        {
            // An unknown type is logged at error level, and null is returned instead of throwing.
            _pjl.getLogger().error("5109", typeName);
        }
        return rec;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IWmAuditRecord createAuditRecord(String typeName, IWmAuditField[] fields)
    {
        return createAuditRecord(typeName, fields, (ClassLoader) null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IWmAuditRecord createAuditRecord(String typeName, IWmAuditField[] fields, ClassLoader cl)
    {
        IWmAuditRecord rec = null;
        IWmAuditRecordType recType = getAuditRecordType(typeName, cl);
        // The record type only has to resolve; the supplied fields are not compared with its field
        // types.
        if (recType != null)
        {
            rec = new WmAuditRecord(typeName, fields);
        }
        else
        {
            _pjl.getLogger().error("5109", typeName);
        }
        return rec;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IWmAuditField createAuditField(Object val, String typeName)
    {
        return createAuditField(val, typeName, null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IWmAuditField createAuditField(Object val, String typeName, ClassLoader cl)
    {
        IWmAuditField fld = null;
        // The name is resolved like any lookup, so an unregistered class name may be loaded here;
        // the field keeps the value and the name, not the type object.
        IWmAuditFieldType fldType = getAuditFieldType(typeName, cl);
        if (fldType != null)
        {
            fld = new WmAuditField(val, typeName);
        }
        else
        {
            _pjl.getLogger().error("5110", typeName);
        }
        return fld;
    }

    /**
     * Removes all registered field and record types.
     */
    public void clearTypes()
    {
        // Only the registries are emptied; the shared instance remains, and later lookups of class
        // names load them again.
        _fldTypeMap.clear();
        _recTypeMap.clear();
    }
}
