package com.talrero.sc.l10n;

/**
 * This is a class that helps the developer derive information about himself.
 * For example, it builds resource names, and tracks down ClassLoaders.
 */
public class ResourceHelper {
    /**
     * Base name appended to the package, giving e.g. "my.package.messages".
     */
    private static final String _DEFAULT_FILE_NAME = "messages";
    
    /**
     * Uses the instance's class to determine the package.
     */
    public static String getPackageName(Object inObj) {
        // Overloads are chosen by static type: a Class held in an Object variable resolves to the
        // package of java.lang.Class itself.
        return (inObj == null) ? null : getPackageName(inObj.getClass());
    }
    
    /**
     * Determines the package based on the class.
     */
    public static String getPackageName(Class<?> inCls) {
        String returnStr = null;
        // This should not happen, so for now just return null.
        if(inCls != null) {
            // getPackage can return null for classes from some loaders, so the name is then taken
            // from the class name.
            Package pkg = inCls.getPackage();
            returnStr = (pkg == null) ? getPkgName(inCls) : pkg.getName();
        }
        return returnStr;
    }
    
    private static String getPkgName(Class<?> inClass) {
        String className = inClass.getName();
        // "a.b.Outer$Inner" yields "a.b". A name with no dot is in the default package and yields "".
        int lastDotNdx = className.lastIndexOf(".");
        return (lastDotNdx < 0) ? "" : className.substring(0, lastDotNdx);
    }
    
    /**
     * Create a package name from an object; typically called on 'this' by the developer.
     * Supports scenarios like the following:
     * <code><pre>
     *     String packageName = ResourceHelper.getPackageFileName(this, "messages");
     *         // Returns "my.package.messages" if instance is in 'my.package'
     * </pre></code>
     * @param       inObj Instance.  Typically 'this'.
     * @param       inName The file name.  
     * @return      The full name.
     */
    public static String getPackageFileName(Object inObj, String inName) {
        return (inObj == null) ? null : getPackageFileName(inObj.getClass(), inName);
    }
    
    /**
     * Create a package name from the class' package and a name; typically called on 'this' by the developer.
     * Supports scenarios like the following:
     * <code><pre>
     *     String packageName = ResourceHelper.getPackageFileName(this.getClass(), "messages");
     *         // Returns "my.package.messages" if class is 'my.package.MyClazz'
     * </pre></code>
     * @param       inCls Class.  Typically 'this' instance's class.
     * @param       inName The file name.  
     * @return      The full name.
     */
    public static String getPackageFileName(Class<?> inCls, String inName) {
        // A null inName is appended as the text "null", e.g. "my.package.null".
        if(inCls == null) {
            return null;
        }
        String pkgName = getPackageName(inCls);
        return pkgName.isEmpty() ? String.valueOf(inName) : pkgName + '.' + inName;
    }

    /**
     * Create a fully qualified name from a bundle name (messages).
     * Supports scenarios like the following:
     * <code><pre>
     *     String packageName = ResourceHelper.getBundleName(this);
     *         // Returns "my.package.messages" if instance is in 'my.package'
     * </pre></code>
     * @param   inObj Object that is providing the name.
     * @return fully-qualified name, e.g. "com.talrero.sc.l10n.messages".
     */
    public static String getBundleName(Object inObj) {
        return getPackageFileName(inObj, _DEFAULT_FILE_NAME);
    }
    
    /**
     * Create a fully qualified name from a bundle name (messages).
     * Supports scenarios like the following:
     * <code><pre>
     *     String packageName = ResourceHelper.getBundleName(this.getClass());
     *         // Returns "my.package.messages" if class is 'my.package.MyClazz'
     * </pre></code>
     * @param   inCls Class that is providing the name.
     * @return fully-qualified name, e.g. "com.talrero.sc.l10n.messages".
     */
    public static String getBundleName(Class<?> inCls) {
        return getPackageFileName(inCls, _DEFAULT_FILE_NAME);
    }
    
    /**
     * Get the context ClassLoader of the current Thread.
     * @return current ClassLoader, or null if the Thread has none.
     */
    public static final ClassLoader getClassLoader() {
        // May be null when the thread has no context loader.
        return Thread.currentThread().getContextClassLoader();
    }

    /**
     * Get a ClassLoader for the specified object.
     * @param   inObj Object that is providing the ClassLoader.
     * @return  ClassLoader of the object's class, or the current Thread's one if the object is null.
     * @see #getClassLoader(Class)
     * @see #getClassLoader()
     */
    public static final ClassLoader getClassLoader(Object inObj) {
        // As with getPackageName, a Class passed as an Object yields the loader of
        // java.lang.Class, not of that class.
        return (inObj == null) ? getClassLoader() : getClassLoader(inObj.getClass());
    }

    /**
     * Get a ClassLoader for the specified class.
     * @param   inCls Class that is providing the ClassLoader.
     * @return  ClassLoader of the class, or the current Thread's one if the class is null.
     * @see #getClassLoader()
     */
    public static final ClassLoader getClassLoader(Class<?> inCls) {
        // Classes from the bootstrap loader return null here, with no fallback to the thread's
        // loader.
        return (inCls == null) ? getClassLoader() : inCls.getClassLoader();
    }
}
