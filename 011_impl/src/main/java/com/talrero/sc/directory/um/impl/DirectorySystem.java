/*
 * Connects the directory system to a UM messaging server so that registered principal listeners
 * learn about principal changes. The first listener added opens a JNDI context, then a topic
 * connection built from that context's credentials and SSL settings, then a session and a consumer
 * on the cluster's events topic. Each text message is read as JSON, and its principalID and action
 * are passed to every listener. Removing the last listener, calling close or deactivating tears
 * the client down again.
 */
package com.talrero.sc.directory.um.impl;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pcbsys.nirvana.nJMS.TopicConnectionFactoryImpl;
import com.talrero.sc.directory.DirectoryException;
import com.talrero.sc.directory.IDirectoryPrincipalListener;
import com.talrero.sc.directory.IDirectoryRoleResolver;
import com.talrero.sc.directory.IDirectorySession;
import com.talrero.sc.directory.IDirectorySystem;
import com.talrero.sc.directory.IDirectoryUser;
import com.talrero.sc.directory.Transport;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.naming.Context;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;

/**
 * a class as implementation of IDirectorySystem for UM
 */
@Component(service = IDirectorySystem.class, immediate = true)
public class DirectorySystem extends com.talrero.sc.directory.impl.DirectorySystem implements ExceptionListener
{

	/**
	 * Required by checkPrerequisites; its value is the suffix of both the connection factory name
	 * and the events topic name.
	 */
	public static final String SYSTEM_PROP_MWS_CLUSTERID  = "com.talrero.sc.mws.clusterId";
	public static final String SYSTEM_PROP_MWS_JNDIPROVIDERURL = "com.talrero.sc.mws.jndiProviderUrl";
	public static final String SYSTEM_PROP_UM_PRINCIPAL = "com.talrero.sc.mws.um.principal";
	public static final String SYSTEM_PROP_UM_PASSWORD = "com.talrero.sc.mws.um.password";
	public static final String SYSTEM_PROP_UM_REMOTE_COMMAND_TIMEOUT = "com.talrero.sc.mws.um.remote.command.timeout";
	
    /**
     * The SSL settings below are not read as system properties. They are looked up in the JNDI
     * environment through toEnvKey, under their names without the com.talrero.sc.mws. prefix.
     */
    public static final String SYSTEM_PROP_UM_SSLPROTOCOL = "com.talrero.sc.mws.nirvana.ssl.protocol";
    public static final String SYSTEM_PROP_UM_CIPHERSUITE = "com.talrero.sc.mws.nirvana.ssl.ciphersuite";
    public static final String SYSTEM_PROP_UM_KEYSTORECERT = "com.talrero.sc.mws.nirvana.ssl.keystore.cert";
    public static final String SYSTEM_PROP_UM_CAKEYSTOREPASSWD = "com.talrero.sc.mws.nirvana.ssl.truststore.pass";
    public static final String SYSTEM_PROP_UM_CAKEYSTORE = "com.talrero.sc.mws.nirvana.ssl.truststore.path";
    public static final String SYSTEM_PROP_UM_CKEYSTOREPASSWD = "com.talrero.sc.mws.nirvana.ssl.keystore.pass";
    public static final String SYSTEM_PROP_UM_CKEYSTORE = "com.talrero.sc.mws.nirvana.ssl.keystore.path";
	
	/**
	 * ctx, topicConnection, jmsSession and msgConsumer stay null until the first listener is
	 * added, and are set back to null when the client is closed.
	 */
	private Context ctx;
	private TopicConnection topicConnection;
	private Session jmsSession;
	private Topic cdsEventsTopic;
	/**
	 * A non-null consumer marks the client as open; addDirectoryPrincipalListener builds a new
	 * client only while this is null.
	 */
	private MessageConsumer msgConsumer;
	
	/**
	 * Performs activation of the directory system.
	 * 
	 * @param properties
	 *            component's properties.
	 */
	@Override
	@Activate
	protected void activate(Map<String, Object> properties) 
	{
		super.activate(properties);
	}
	
	/**
	 * Performs deactivation of the directory system.
	 */
	@Override
	@Deactivate
	protected void deactivate() 
	{
		super.deactivate();
		// Closing after the superclass deactivation drops all listeners and releases the consumer,
		// connection, session and JNDI context.
		close();
	}
	
	
	/**
	 * Clears the list of directory principal listeners and closes the JMS client.
	 */
	public void close()
	{
		synchronized( listeners )
		{
			// Cleared under the same lock that onMessage holds while iterating, so no delivery
			// sees the set half-changed.
			listeners.clear();	
		}
		closeJmsClient();
	}


	/**
	 * Close JMS client.
	 */
	protected void closeJmsClient() 
	{
		// Each resource is closed in its own try, so a failure on one is logged and the rest are
		// still closed. A field is nulled only after its close returns, so a failed close leaves
		// it set.
		try 
		{
			if( msgConsumer != null ) 
			{
				msgConsumer.close();
				msgConsumer = null;
			}
		} 
		catch( Exception ex ) 
		{
			journalLogger.error( Messages.UnexpectedErrorMsg, ex.getMessage(), ex );
		}
		
		try 
		{
			if( topicConnection != null ) 
			{
				topicConnection.close();
				topicConnection = null;
			}
		} 
		catch( Exception ex ) 
		{
			journalLogger.error( Messages.UnexpectedErrorMsg, ex.getMessage(), ex );
		}
		
		try 
		{
			if( jmsSession != null ) 
			{
				jmsSession.close();
				jmsSession = null;
			}
		} 
		catch( Exception ex ) 
		{
			journalLogger.error( Messages.UnexpectedErrorMsg, ex.getMessage(), ex );
		}
		
		try 
		{
			if( ctx != null ) 
			{
				ctx.close();
				ctx = null;
			}
		} 
		catch( Exception ex ) 
		{
			journalLogger.error( Messages.UnexpectedErrorMsg, ex.getMessage(), ex );
		}
	}
	
	
	
	/* (non-Javadoc)
	 * @see com.talrero.sc.directory.IDirectorySystem#getTransport()
	 */
	public Transport getTransport()
	{
		return Transport.UM;
	}


	/* (non-Javadoc)
	 * @see com.talrero.sc.directory.IDirectorySystem#addDirectoryPrincipalListener(com.talrero.sc.directory.IDirectoryPrincipalListener)
	 */
	public void addDirectoryPrincipalListener(IDirectoryPrincipalListener listener)
	{
		synchronized (listeners) 
		{
			// The listener is added before the client is opened. If opening fails before the
			// consumer exists, the error is only logged, the listener stays registered, and the
			// next add tries again because msgConsumer is still null.
			listeners.add(listener);

			if (msgConsumer == null) 
			{
				// Clears whatever an earlier failed attempt left behind, such as an open context
				// or connection without a consumer.
				closeJmsClient();
				
				try 
				{
					final String mwsClusterID = System.getProperty(SYSTEM_PROP_MWS_CLUSTERID);
					// With cluster ID "c1" this looks up
					// "com.talrero.portal.msg.topic.factory_c1". The same suffix names the
					// events topic.
					final String factoryName = String.format("com.talrero.portal.msg.topic.factory_%s", mwsClusterID);
					
					// The context is kept in ctx because its environment supplies the credentials
					// and SSL settings, and it is needed again to resolve the topic.
					ctx = DirectorySession.getInitialContext();
					TopicConnectionFactory tcf = (TopicConnectionFactory) ctx.lookup(factoryName);
					// The cast to the UM factory class gives access to the createConnection
					// overload that takes keystore, truststore, cipher suite and protocol
					// arguments. A factory of another type fails here with ClassCastException,
					// which is logged.
					TopicConnectionFactoryImpl nTopicConnFactory = (TopicConnectionFactoryImpl) tcf;
					Hashtable<String, String> env = (Hashtable<String, String>) ctx.getEnvironment();
					// User and password come from the standard JNDI security keys. getCipherSuite
					// turns the comma-separated cipher list into an array, or passes null on.
					topicConnection = nTopicConnFactory.createConnection(
							env.get(Context.SECURITY_PRINCIPAL), 
							env.get(Context.SECURITY_CREDENTIALS),
							env.get(toEnvKey(SYSTEM_PROP_UM_CKEYSTORE)),
							env.get(toEnvKey(SYSTEM_PROP_UM_CKEYSTOREPASSWD)),
							env.get(toEnvKey(SYSTEM_PROP_UM_KEYSTORECERT)),
							env.get(toEnvKey(SYSTEM_PROP_UM_CAKEYSTORE)),
							env.get(toEnvKey(SYSTEM_PROP_UM_CAKEYSTOREPASSWD)),
							getCipherSuite(env.get(toEnvKey(SYSTEM_PROP_UM_CIPHERSUITE))),
							env.get(toEnvKey(SYSTEM_PROP_UM_SSLPROTOCOL))
							); 

			        // Registering this object sends connection failures to onException, which only
			        // logs them.
			        topicConnection.setExceptionListener(this);
			        topicConnection.start();
			        // With a non-transacted AUTO_ACKNOWLEDGE session, messages are acknowledged as
			        // onMessage returns. Because onMessage catches its own exceptions, a message
			        // that fails to parse is still acknowledged and not redelivered.
			        boolean transacted = false;			        
					jmsSession = topicConnection.createTopicSession(transacted, Session.AUTO_ACKNOWLEDGE);
					final String topicName = String.format("com.talrero.cds.events_%s", mwsClusterID);
					cdsEventsTopic = (Topic) DirectorySession.getDestination(ctx, jmsSession, topicName);

					// A null selector receives every message on the topic; passing true as noLocal
					// skips messages published on this same connection.
					String selector = null;
					msgConsumer = jmsSession.createConsumer(cdsEventsTopic, selector, true);

					msgConsumer.setMessageListener(new MessageListener() 
					{
						public void onMessage( Message msg ) 
						{
							try 
							{
								if(journalLogger.isDebugEnabled()) 
								{
									journalLogger.debugString("Recieved message\r\n\tMessage ID: " + msg.getJMSMessageID());
								}
								
								// Messages that are not text are skipped without any logging.
								if( msg instanceof TextMessage ) 
								{
									// The text must be a JSON object with a string principalID and
									// an integer action; for example
									// {"principalID":"u1","action":2} calls onAction("u1", 2) on
									// each listener.
									String json = ((TextMessage) msg).getText();
							        ObjectMapper mapper = new ObjectMapper();
							        TypeReference<HashMap<String,Object>> typeRef = new TypeReference<HashMap<String,Object>>() {};
							        HashMap<String, Object> o = mapper.readValue(json, typeRef); 
									String principalID = (String)o.get("principalID");
									// A missing action causes a NullPointerException, while a
									// missing principalID passes null on. Either way the
									// exceptions below are caught and logged, so one bad message
									// does not stop the consumer.
									int action = ((Integer)o.get("action")).intValue();
									
							        
									// Listeners are called while the lock is held, so a listener
									// that blocks also delays add and remove calls on other
									// threads.
									synchronized(listeners) 
									{
										for (IDirectoryPrincipalListener listener : listeners) 
										{
											listener.onAction(principalID, action);
										}
									}
								}
							} 
							catch (Exception ex) 
							{
								journalLogger.error( Messages.UnexpectedErrorMsg, ex.getMessage(), ex );
							}
						}						
					});
				} 
				catch (Exception ex) 
				{
					journalLogger.error( Messages.UnexpectedErrorMsg, ex.getMessage(), ex );
				}
			}
		}		
	}


	/**
	 * Gets an environment variables key from the provided system property key. The 19-character prefix com.talrero.sc.mws. is stripped out.
	 * 
	 * @param value the system property key.
	 * @return the environment variables key.
	 */
	protected static String toEnvKey(String value) 
	{
		// Drops the 19-character prefix "com.talrero.sc.mws.", so
		// "com.talrero.sc.mws.nirvana.ssl.protocol" becomes "nirvana.ssl.protocol". Keys
		// shorter than 19 characters throw StringIndexOutOfBoundsException.
		return value.substring(19); // com.talrero.sc.mws. 
	}
	
	
	/**
	 * Creates a list of cipher suites. The cipher suite number is defined by number of comma separated values. 
	 * 
	 * @param ciphersuite the comma separated tokens of cipher suite.
	 * @return a list of cipher suites, or null if none is provided.
	 */
	protected static String[] getCipherSuite(String ciphersuite) 
	{
		// For example "A,B" gives two entries; any spaces around the commas are kept in the
		// entries.
		if(ciphersuite != null)
		{
			return ciphersuite.split(",");
		}
		else
		{
			return null;
		}
	}

	
	
	
	/**
	 * {@inheritDoc}
	 */
	public void onException(JMSException ex) 
	{
		journalLogger.error( Messages.UnexpectedErrorMsg, ex.getMessage(), ex );
	}

	
	
	
	/* (non-Javadoc)
	 * @see com.talrero.sc.directory.IDirectorySystem#removeDirectoryPrincipalListener(com.talrero.sc.directory.IDirectoryPrincipalListener)
	 */
	public void removeDirectoryPrincipalListener( IDirectoryPrincipalListener listener )
	{
		// Starts empty so the close loop does nothing while other listeners remain.
		AutoCloseable[] client = {};
		Context context = null;
		synchronized( listeners )
		{
			listeners.remove(listener);
			if( listeners.isEmpty() )
			{
				// The client is taken out under the lock but closed after it: closing waits for a
				// message being delivered, and the delivery waits for this lock.
				client = new AutoCloseable[] { msgConsumer, topicConnection, jmsSession };
				context = ctx;
				msgConsumer = null;
				topicConnection = null;
				jmsSession = null;
				ctx = null;
			}
		}
		// Closes the consumer, then the connection, then the session, each in its own try, and the
		// context last.
		for( AutoCloseable c : client )
		{
			try 
			{
				if( c != null ) 
					c.close();
			} 
			catch( Exception ex ) 
			{
				journalLogger.error( Messages.UnexpectedErrorMsg, ex.getMessage(), ex );
			}
		}
		try 
		{
			if( context != null ) 
				context.close();
		} 
		catch( Exception ex ) 
		{
			journalLogger.error( Messages.UnexpectedErrorMsg, ex.getMessage(), ex );
		}
	}

	/* (non-Javadoc)
	 * @see com.talrero.sc.directory.IDirectorySystem#addDirectoryRoleResolver(com.talrero.sc.directory.IDirectoryRoleResolver)
	 */
	public void addDirectoryRoleResolver( IDirectoryRoleResolver resolver )
	{
		// The UM transport has no role resolvers; both add and remove throw unconditionally.
		throw new UnsupportedOperationException();
	}

	/* (non-Javadoc)
	 * @see com.talrero.sc.directory.IDirectorySystem#removeDirectoryRoleResolver(com.talrero.sc.directory.IDirectoryRoleResolver)
	 */
	public void removeDirectoryRoleResolver( IDirectoryRoleResolver resolver )
	{
		throw new UnsupportedOperationException();
	}

	/* (non-Javadoc)
	 * @see com.talrero.sc.directory.IDirectorySystem#createSession()
	 */
	public IDirectorySession createSession() throws DirectoryException 
	{
		// The no-argument form passes the fixed string dir.admin.user where the other form passes
		// the given user.
		return new DirectorySession( journalLogger, "dir.admin.user" );
	}

	/* (non-Javadoc)
	 * @see com.talrero.sc.directory.IDirectorySystem#createSession(com.talrero.sc.directory.IDirectoryUser)
	 */
	public IDirectorySession createSession(IDirectoryUser user) 
	{
		return new DirectorySession( journalLogger, user );
	}

	/* (non-Javadoc)
	 * @see com.talrero.sc.directory.IDirectorySystem#destroySession(com.talrero.sc.directory.IDirectorySession)
	 */
	@Deprecated
	public void destroySession(IDirectorySession session)
	{
		try
		{
			// A failing close is logged as a warning instead of being thrown.
			session.close();
		} 
		catch( Exception e )
		{
			journalLogger.warn( Messages.ERROR_KEY, e.getMessage(), e );
		}
	}

	/* (non-Javadoc)
	 * @see com.talrero.sc.directory.impl.DirectorySystem#refreshPrincipal(java.lang.String)
	 */
	@Override
	public void refreshPrincipal( String principalID ) throws DirectoryException
	{
		// nothing to refresh
	}

	/* (non-Javadoc)
	 * @see com.talrero.sc.directory.IDirectorySystem#checkPrerequisites()
	 */
	public void checkPrerequisites() throws DirectoryException
	{
		// Both the cluster ID and the JNDI provider URL must be set and non-empty; the first one
		// found missing is named in a DirectoryException with key 010.
		String property = System.getProperty( SYSTEM_PROP_MWS_CLUSTERID );
		if( property == null || property.isEmpty() )
		{
			throw new DirectoryException( "010", new Object[] {SYSTEM_PROP_MWS_CLUSTERID} );
		}
		
		property = System.getProperty( SYSTEM_PROP_MWS_JNDIPROVIDERURL );
		if( property == null || property.isEmpty() )
		{
			throw new DirectoryException( "010", new Object[] {SYSTEM_PROP_MWS_JNDIPROVIDERURL} );
		}
	
	}

}
