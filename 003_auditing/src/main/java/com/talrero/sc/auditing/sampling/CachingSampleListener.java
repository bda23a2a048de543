package com.talrero.sc.auditing.sampling;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps every posted result in memory until it is read, drained or cleared. Posts can arrive from
 * another thread, so the list is always a synchronized wrapper.
 */
public class CachingSampleListener
    implements IWmAuditSampleListener
{
    /*
     * The list will be replaced with an empty list after each drain.
     */
    List<SamplingDataResult> _samples;
    
    public CachingSampleListener()
    {
        // _samples must never be null, because posted, getSamples and clearSamples use it without
        // a check.
        initSamples();
    }


    @Override
    public void posted(SamplingDataResult inResult)
    {
        _samples.add(inResult);
    }
    
    /**
     * Returns a <strong>copy</strong> of the current list.
     * @return The current list collected (so far).
     */
    public List<SamplingDataResult> getSamples()
    {
        // The ArrayList copy takes its snapshot through the wrapper's toArray, which holds the
        // list's lock, so a concurrent post cannot tear it.
        return copyList(_samples);
    }
   
    /**
     * Returns a <strong>copy</strong> of the current list
     * and replaces with a new (empty) list
     * @return The current list collected (so far).
     */
    public List<SamplingDataResult> drainSamples()
    {
        List<SamplingDataResult> savedList = null;
        // This is the same lock that the wrapper's add uses, so no post lands in the old list
        // while it is being swapped out.
        synchronized(_samples)
        {
            savedList = _samples;
            initSamples();
        }
        
        /*
         * There may be a few extra entries added between the
         * time is was obtained and the synch, above.
         * These entries should be added to copy.
         */
        List<SamplingDataResult> returnList = copyList(savedList);
        List<SamplingDataResult> currentList = _samples;
        synchronized(currentList)
        {
            returnList.addAll(currentList);
            currentList.clear();
        }
        return returnList;
    }
    
    /**
     * Removes any samples collected (so far).
     * The saved list should still be a valid, empty list - available for next caching.
     */
    public void clearSamples()
    {
        _samples.clear();
    }
    
    /**
     * Always builds a new list, so a reference taken earlier keeps pointing at the old contents.
     */
    private void initSamples()
    {
        List<SamplingDataResult> backingList = new ArrayList<SamplingDataResult>();    
        _samples = Collections.synchronizedList(backingList);
    }
    
    private List<SamplingDataResult> copyList(List<SamplingDataResult> inList)
    {
        List<SamplingDataResult> returnList = new ArrayList<SamplingDataResult>();
        returnList.addAll(inList);
        return returnList;
    }
    
}
