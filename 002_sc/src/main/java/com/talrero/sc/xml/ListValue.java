package com.talrero.sc.xml;

/**
 * <p>An immutable class that represents an object created from one
 * node in a node list.  The class captures errors during construction
 * instead of throwing an exception.</p>
 *
 * <p>Callers of XPathHelper.getList(String,Class) will generally use some code like
 * the following to test the result from a particular item.
 * 
 * <pre>
 * [...]
 * List<ListValue<String>> attrs = helper.getList("query", String.class);
 * 
 * for(ListValue<String> sv : attrs)
 * {
 *   if(sv.getException() != null)
 *   {
 *     // choose to rethrow or log
 *     throw sv.getException();
 *   }
 *   
 *   // returned value can be safely used
 *   System.out.println(sv.getValue());
 * }
 * [...]
 * </pre></p><p>
 *
 */
public class ListValue<T>
{
  // class is parameterized so that the compiler can elide casts when a ListValue is yielded from a list
  
  private T _value;
  /**
   * Each constructor sets the fields once and nothing else assigns them, so an instance never
   * changes.
   */
  private Exception _exception;
  
  /**
   * Constructs a normal instance of ListValue, containing the given object.
   */
  public ListValue(T t)
  {
    // A null value is allowed, so a null from getValue does not mean failure; check getException
    // instead.
    _value = t;
    _exception = null;
  }
  
  /**
   * Constructs a defective instance of ListValue, containing the given exception.
   */
  public ListValue(Exception e)
  {
    _value = null;
    _exception = e;
  }
  
  /**
   * Returns the value of this instance, if it is nondefective.
   * If this instance is defective (has an exception), getValue()
   * returns null.
   */
  public T getValue()
  {
    return _value;
  }
  
  /**
   * Returns the exception that caused this ListValue to be defective.
   * If this instance has a value (is nondefective), null is returned.
   */
  public Exception getException()
  {
    return _exception;
  }

  
}
