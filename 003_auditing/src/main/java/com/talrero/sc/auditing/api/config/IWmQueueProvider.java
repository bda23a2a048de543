package com.talrero.sc.auditing.api.config;

/**
 * Queue provider used for Audit Queue Listening. Output of configured Loggers will be sent to 
 *   queue, and Audit Queue Listeners will then be listening. Queue can be local or it can 
 *   be external, on a foreign server or another machine. 
 * <br><br>
 *   For the latter cases, a URI provides the information necessary to access 
 *   a remote/external queue, along with a local queue name to be used. Audit Queue 
 *   Listener will extract messages from remote directly into the local named queue.
 *    
 */
public interface IWmQueueProvider{
	
	/**
	 * Define queue provider that can be configured for auditing.
	 * 
	 * In order to define a new queue provider type, add another item to this enum
	 * as well as to QueueProviderTypeNames
	 */
	public static enum QueueProviderType{			
		/**
		 * Provider names come from QueueProviderTypeNames, so UM's toString() is
		 * "UniversalMessaging". A new provider must be added to both enums.
		 */
		LWQ (QueueProviderTypeNames.LWQ.name()),
		UM (QueueProviderTypeNames.UniversalMessaging.name());

		private QueueProviderType(String providerName){
			_providerName = providerName;
			// initMcSupport returns true for every name, so every provider type reports
			// multi-channel support.
			_multiChannelSupport = initMcSupport(providerName);
		}
		
		private boolean initMcSupport(String providerName) {
			return true;
		}

		/*
		 * Return an enum based on the String passed in.  Case does not matter. 
		 * If no match is found, null is returned.  If null or and empty String is
		 * passed into this entry, it will be treated as no match with no exceptions 
		 * being thrown. 
		 */
		public static QueueProviderType fromString(String name){
			if (name != null){
				// Compares against the provider names, so "lwq" and "universalmessaging" match in
				// any letter case, but "UM" returns null.
				if (name.equalsIgnoreCase(QueueProviderType.LWQ.toString()))
					return QueueProviderType.LWQ;
				if (name.equalsIgnoreCase(QueueProviderType.UM.toString()))
					return QueueProviderType.UM;
			}
			return null;
		}

		/*
		 * Overriden toString returns the provider name
		 * @return the provider name
		 */
		public String toString(){
			return _providerName;
		}
		
		/*
		 * Returns a nice comma separated string of the list of queue provider types
		 * @return a string list of queue provider types
		 */
		public static String displayString(){
			QueueProviderType[] types = QueueProviderType.values();
			StringBuffer sb = new StringBuffer();
			for(int i = 0; i < types.length; i++){
				sb.append(types[i].toString() + ", ");
			}
			// Drops the final separator. For example, "LWQ, UniversalMessaging, " becomes "LWQ,
			// UniversalMessaging".
			sb.delete(sb.lastIndexOf(", "), sb.length());
			return sb.toString();			
		}
		
		
		public boolean supportsMultiChannels() {
			return _multiChannelSupport;
		}

		private String _providerName;
		private boolean _multiChannelSupport;
	}
	
    /**
     * Supplies the names that QueueProviderType's toString() and fromString() use; keep both enums
     * in step.
     */
    public enum QueueProviderTypeNames {LWQ, UniversalMessaging};

	/**
	 * Method for setting the queue provider type
	 * @param providerType is of type QueueProviderType
	 */
	public void setProviderType(IWmQueueProvider.QueueProviderType providerType);
	
	/**
	 * @return the queue provider type (one of QueueProviderType)
	 */
	public QueueProviderType getProviderType(); 
	
	/**
	 * Method for setting the URI for queue provider
	 * @param URI is the location of a queue provider
	 */
	public void setURI(String URI);
	
	/**
	 * @return the URI (Universal Resource Identifier) to access queue
	 */
	public String getURI(); 
	
	/**
	 * Method for setting the number of reader threads
	 * @param numReaderThreads is the number of reader threads
	 */
	public void setNumReaderThreads(int numReaderThreads);
	
	/**
	 * @return the number of reader threads
	 */
	public int getNumReaderThreads(); 
	
	/**
	 * Method for setting the local queue name
	 * @param queueName is the local queue name
	 */
	public void setLocalQueueName(String queueName);
	
	/**
	 * @return the name of the local queue
	 */
	public String getLocalQueueName(); 
}
