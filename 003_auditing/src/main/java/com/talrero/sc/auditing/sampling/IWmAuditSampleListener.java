package com.talrero.sc.auditing.sampling;

/**
 * SamplingManager calls each registered listener in turn on the reporting thread. A slow or
 * throwing listener delays or cuts off the ones after it.
 */
public interface IWmAuditSampleListener
{
    /**
     * When an async sampler has new sampling data,
     * it can call this listener.
     * 
     * <p>In the example of Scheduled Samplers, 
     * a listener could register itself with a 
     * SampleManager, to receive continual updates.
     * The updates could be used to calculate moving averages
     * for sample sizes (in bytes), counts, etc., over time.
     * 
     * @param inResult The newly available SamplingDataResult
     */
    void posted(SamplingDataResult inResult);
}
