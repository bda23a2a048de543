/*
 * Keeps directory principals in an insertion-ordered map keyed by DN, so each DN appears once, and
 * serves the List API from that map. Indexed operations read an ArrayList snapshot of the map
 * values that is built on first use. Every mutating method discards the snapshot through
 * invalidateListView, so the next indexed read rebuilds it. A paging cookie and opaque instance
 * data travel with the list, and release drops the instance data as well as the entries.
 */
package com.talrero.sc.directory.impl;

import com.talrero.portal.PortalException;
import com.talrero.portal.resources.Kernel;
import com.talrero.portal.service.dir.IDirPrincipal;
import com.talrero.portal.service.dir.IDirPrincipalList;
import com.talrero.portal.service.view.IPagingCookie;
import com.talrero.portal.system.PortalRuntimeException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * This implements a list view into a directory search.
 * As data is retrieved from the directory it is placed into this collection.
 * The purpose of this collection is to allow the caller to manage paging
 * of directory search results and cache the results between directory accesses.
 *
 */
public class DirPrincipalListView implements IDirPrincipalList
{
	protected Object m_instanceData;

	protected IPagingCookie m_cookie;

	/**
	 * Adding a principal whose DN is already present replaces the stored object but keeps its
	 * original position, as LinkedHashMap does for an existing key.
	 */
	protected LinkedHashMap<String, IDirPrincipal> m_map =
		new LinkedHashMap<String, IDirPrincipal>();

	/**
	 * Snapshot of the map values for indexed access; null means stale, and because the field is
	 * transient it is not serialized and is rebuilt on first use.
	 */
	protected transient List<IDirPrincipal> m_currentList;

  private Map<String, String> exceptions = new HashMap<String, String>();

  public Map<String, String> getExceptions()
  {
    return this.exceptions;
  }

  public void setExceptions(Map<String, String> exceptions)
  {
    this.exceptions = exceptions;
  }

  public Object getInstanceData()
  {
      return m_instanceData;
  }

  public void setInstanceData(Object instanceData)
  {
      this.m_instanceData = instanceData;
  }

  public void release()
  {
  	m_instanceData = null;
    m_map.clear();
    invalidateListView();
  }

  public int size()
  {
    return m_map.size();
  }

  public void clear()
  {
    m_map.clear();
    invalidateListView();
  }

  public boolean isEmpty()
  {
    return m_map.isEmpty();
  }

  public IDirPrincipal get(int index)
  {
    return getListView().get(index);
  }

  public IDirPrincipal remove(int index)
  {
    // Resolves the index through the snapshot and then removes by equality, so remove(Object)
    // drops the first stored entry equal to that element.
    IDirPrincipal o = get(index);
    remove(o);
    return o;
  }

  public void add(int index, IDirPrincipal element)
  {
    // The index is not used, and the element is stored the same way as with add(element), keyed by
    // DN.
    add(element);
  }

  public IDirPrincipal set(int index, IDirPrincipal element)
  {
    // Replacing an element by position is not supported and always throws.
    throw new PortalRuntimeException(Kernel.class,
    	"POP.001.0001", new Object[] { "set" });
  }

  /*
   * (non-Javadoc)
   *
   * @see com.talrero.portal.service.dir.IDirPrincipalList#indexOf(java.lang.Object)
   */
  public int indexOf(Object o)
  {
    return getListView().indexOf(o);
  }

  public int lastIndexOf(Object o)
  {
    return getListView().lastIndexOf(o);
  }

  public IDirPrincipal lookupPrincipal(String dn)
  {
    return m_map.get(dn);
  }

  public boolean add(IDirPrincipal o)
  {
     try
    {
      // A null element is refused with false instead of an exception.
      if (null == o)
      {
        return false;
      }

      IDirPrincipal dirPrincipal = o;
      m_map.put(dirPrincipal.getDN(), dirPrincipal);
      invalidateListView();
      return true;
    }
    catch (PortalException e)
    {
      // getDN can throw the checked PortalException, which is rethrown unchecked because the List
      // signature declares none.
      throw new RuntimeException(e);
    }
  }

  public boolean contains(Object o)
  {
    try
    {
        // A non-principal argument makes this cast throw ClassCastException, and membership is by
        // DN, not equals, so a different object with the same DN counts as contained.
        IDirPrincipal dirPrincipal = (IDirPrincipal) o;
        if (dirPrincipal == null)
        {
          return false;
        }
        return m_map.containsKey(dirPrincipal.getDN());
    }
    catch (PortalException e)
    {
      throw new RuntimeException(e);
    }
  }

  public boolean remove(Object o)
  {
    if (o == null)
      return false;
    boolean removed = false;
    // Linear scan comparing stored values with equals; the loop stops right after removing the
    // first match from the map, so the iterator is not advanced again.
    for (Iterator<Map.Entry<String, IDirPrincipal>> it = m_map.entrySet().iterator(); it.hasNext();)
    {
      Map.Entry<String, IDirPrincipal> entry = it.next();
      if (entry.getValue().equals(o))
      {
        m_map.remove(entry.getKey());
        removed = true;
        break;
      }
    }

    invalidateListView();
    return removed;
  }

  public boolean addAll(int index, Collection<? extends IDirPrincipal> c)
  {
    for (Iterator<? extends IDirPrincipal> i = c.iterator(); i.hasNext();)
    {
      add(index++, i.next());
    }

    invalidateListView();
    // Returns true whenever c is non-empty, even if every element was null and skipped.
    return c.size() > 0;
  }

  public boolean addAll(Collection<? extends IDirPrincipal> c)
  {
    for (Iterator<? extends IDirPrincipal> i = c.iterator(); i.hasNext();)
    {
      add(i.next());
    }

    invalidateListView();
    return c.size() > 0;
  }

  public boolean containsAll(Collection<?> c)
  {
    for (Iterator<?> i = c.iterator(); i.hasNext();)
    {
      if (!contains(i.next()))
      {
        return false;
      }
    }

    return true;
  }


  public boolean removeAll(Collection<?> c)
  {
		boolean removed = false;
    for (Iterator<?> i = c.iterator(); i.hasNext();)
    {
			if (remove(i.next()))
				removed = true;
    }

    invalidateListView();
    return removed;
  }

  public boolean retainAll(Collection<?> c)
  {
    // Keeps only the elements that are also in c and reports whether anything was removed.
    boolean changed = false;
    // Removing through the values iterator also deletes the matching map entry.
    for (Iterator<IDirPrincipal> it = m_map.values().iterator(); it.hasNext();)
    {
      if (!c.contains(it.next()))
      {
        it.remove();
        changed = true;
      }
    }
    invalidateListView();
    return changed;
  }

  public Iterator<IDirPrincipal> iterator()
  {
    final Iterator<IDirPrincipal> it = m_map.values().iterator();
    // Wraps the values iterator so that a removal through it also discards the snapshot.
    return new Iterator<IDirPrincipal>()
    {
      public boolean hasNext() { return it.hasNext(); }
      public IDirPrincipal next() { return it.next(); }
      public void remove() { it.remove(); invalidateListView(); }
    };
  }

  public List<IDirPrincipal> subList(int fromIndex, int toIndex)
  {
    // Builds a separate view that holds the elements in the range and shares this list's cookie;
    // later adds or removals on either list do not change the other.
    IDirPrincipalList dirPrincipalList = new DirPrincipalListView();
    dirPrincipalList.setCookie(m_cookie);
    List<IDirPrincipal> collection = getListView().subList(fromIndex, toIndex);
    dirPrincipalList.addAll(collection);
    return dirPrincipalList;
  }

  public ListIterator<IDirPrincipal> listIterator()
  {
  	// List iterators run over the snapshot, so changes made through them do not reach the map.
  	return getListView().listIterator();
  }

  public ListIterator<IDirPrincipal> listIterator(int index)
  {
  	return getListView().listIterator(index);
  }

  public Object[] toArray()
  {
    // Arrays are built straight from the map values in insertion order and bypass the snapshot.
    return m_map.values().toArray();
  }

  public <T> T[] toArray(T[] arg)
  {
    return m_map.values().toArray(arg);
  }

  public IPagingCookie getCookie()
  {
    return this.m_cookie;
  }

  public void setCookie(IPagingCookie cookie)
  {
    this.m_cookie = cookie;
  }

	/**
	 * @see java.util.List#sort
	 */
	public void sort(Comparator comp)
	{
		// Sorting by comparator is not supported and always throws.
		throw new PortalRuntimeException(Kernel.class,
    	"POP.001.0001", new Object[] { "sort" });
	}

	public void sort() throws PortalException
	{
		// Nothing to do; entries keep their insertion order.
	}

		protected List<IDirPrincipal> getListView()
		{
			if (m_currentList == null)
				m_currentList = new ArrayList<IDirPrincipal>(m_map.values());
			return m_currentList;
		}

	protected void invalidateListView()
	{
		m_currentList = null;
	}

}
