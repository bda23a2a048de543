/*
 * Sends directory commands as JSON text messages over JMS queues and blocks until the matching
 * reply arrives. invokeCommand connects lazily through establishConnection, which builds a JNDI
 * context from system properties, opens a queue connection with the SSL values held in that
 * context's environment, and attaches a ReplyMessageListener to the reply queue, filtered to this
 * session's client ID. Each request carries a correlation ID "clientID:counter". The caller waits
 * on lockObj until the listener stores the reply, flags a JMS failure, or the timeout passes.
 * Inside a reference-counted conversation, the server named in each reply is sent back as
 * RequestTo on later requests.
 */
package com.talrero.sc.directory.um.impl;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pcbsys.nirvana.nJMS.QueueConnectionFactoryImpl;
import com.pcbsys.nirvana.nSpace.NirvanaContextFactory;
import com.talrero.caf.common.CipherUtil;
import com.talrero.caf.common.StringTools;
import com.talrero.sc.directory.DirectoryException;
import com.talrero.sc.directory.IDirectoryUser;
import com.talrero.sc.directory.remote.impl.AbstractDirectorySession;
import com.talrero.sc.logging.log4j2.logger.WmJournalLogger;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.TopicSession;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Registered as the connection's ExceptionListener, so asynchronous connection errors reach
 * onException.
 */
public class DirectorySession extends AbstractDirectorySession implements ExceptionListener {

	/** SSL/TLS Protocol */
	private	static	final	String	TLS	=	"TLS";
	/**
	 * Put under INITIAL_CONTEXT_FACTORY so that InitialContext instantiates the messaging
	 * provider's context factory.
	 */
	private static final String NIRVANA_CONTEXT_FACTORY = NirvanaContextFactory.class.getName();
	private static final String SIMPLE = "simple";



	private WmJournalLogger journalLogger;
	/**
	 * Kept open from establishConnection until close; getInitialContext places the credentials and
	 * SSL values in its environment, and the connection reads them from there.
	 */
	private Context	ctx	=	null;
	private	QueueConnection	queueConnection	=	null;
	private	Session	jmsSession	=	null;
	private	Queue requestQueue	=	null;
	private Queue replyQueue = null;
	private	MessageProducer	msgProducer	=	null;
	private	MessageConsumer	msgConsumer	=	null;
	private ReplyMessageListener replyMessageListener = null;
	/**
	 * Monitor for the listener's tracked set, received map and failed flag, and the wait/notify
	 * point between invokeCommand and onMessage.
	 */
	private Object lockObj = new Object();
	private String currentUserID = null;
	/**
	 * Milliseconds, used both as the request's time-to-live and as the reply wait limit.
	 */
	private long remoteCommandTimeout;
	/**
	 * Null outside a conversation; invokeCommand tests it through isConversation.
	 */
	private ConversationState conversationState = null;
	/**
	 * Supplies the numeric suffix of correlation IDs; the first request of a session gets 1.
	 */
	private AtomicInteger clientCounter = new AtomicInteger(0);
	/**
	 * New random UUID on every establishConnection; the reply consumer's selector matches it as a
	 * prefix.
	 */
	private String clientID = null;

	/**
	 * Passes no user to the superclass; the given ID is still sent as the userID property of each
	 * request.
	 */
	public DirectorySession(WmJournalLogger journalLogger, String userID) {
		super(null);
		this.journalLogger = journalLogger;
		this.currentUserID = userID;
	}

	public DirectorySession(WmJournalLogger journalLogger, IDirectoryUser user) {

		super(user);
		this.journalLogger = journalLogger;
		this.currentUserID = user.getID();
	}

	/**
	 * Nested calls share one state object; two begins give a count of 2, and two ends are needed
	 * to leave the conversation.
	 */
	@Override
	public void beginConversation() {
		super.beginConversation();

		if (this.conversationState == null) {
			this.conversationState = new ConversationState();
		}

		this.conversationState.incrementRefCount();
	}

	/**
	 * The count drops before super is called; at zero the state is cleared, so later requests
	 * carry no RequestTo. With no state, only super runs.
	 */
	@Override
	public void endConversation() {

		if (this.conversationState != null) {
			int refs = this.conversationState.decrementRefCount();
			if (refs <= 0) {
				this.conversationState = null;
			}
		}

		super.endConversation();
	}

	public boolean isConversation() {
		return conversationState != null;
	}

	protected void establishConnection() throws DirectoryException {

		this.clientID = UUID.randomUUID().toString();

		if (this.journalLogger.isDebugEnabled()) {
			this.journalLogger.debugString("Establishing connection for DirectorySession using clientID: "
					+ this.clientID);

		}

		// Property in seconds, default 15, giving 15000 ms; a non-numeric value throws
		// NumberFormatException before the try block.
		this.remoteCommandTimeout = TimeUnit.SECONDS.toMillis(Integer.parseInt(System.getProperty("com.talrero.sc.mws.um.remote.command.timeout", "15")));
		String mwsClusterID = System.getProperty("com.talrero.sc.mws.clusterId");
		// An unset cluster ID formats as "null", e.g.
		// "com.talrero.portal.msg.queue.factory_null".
		String factoryName = String.format("com.talrero.portal.msg.queue.factory_%s", mwsClusterID);
		// Non-transacted with AUTO_ACKNOWLEDGE, so each send goes out at once without a commit.
		final boolean transacted = false;

		try	{

			this.ctx = DirectorySession.getInitialContext();
			QueueConnectionFactory qcf = (QueueConnectionFactory) this.ctx.lookup(factoryName);

			// Cast to the provider class to use its createConnection overload that takes
			// credentials and SSL settings; any other factory type fails here and reaches the
			// generic catch.
			QueueConnectionFactoryImpl	nQueueConnFactory	=	(QueueConnectionFactoryImpl)	qcf;

			@SuppressWarnings("unchecked")
			Hashtable<String,String> env = (Hashtable<String,String>) this.ctx.getEnvironment();

			// SSL keys that readSslConfigProperties skipped are absent from env, so null is passed
			// for them.
			this.queueConnection = nQueueConnFactory.createConnection(
				env.get(Context.SECURITY_PRINCIPAL), env.get(Context.SECURITY_CREDENTIALS),
				env.get(DirectorySystem.toEnvKey("com.talrero.sc.mws.nirvana.ssl.keystore.path")),
				env.get(DirectorySystem.toEnvKey("com.talrero.sc.mws.nirvana.ssl.keystore.pass")),
				env.get(DirectorySystem.toEnvKey("com.talrero.sc.mws.nirvana.ssl.keystore.cert")),
				env.get(DirectorySystem.toEnvKey("com.talrero.sc.mws.nirvana.ssl.truststore.path")),
				env.get(DirectorySystem.toEnvKey("com.talrero.sc.mws.nirvana.ssl.truststore.pass")),
				DirectorySystem.getCipherSuite(env.get(DirectorySystem.toEnvKey("com.talrero.sc.mws.nirvana.ssl.ciphersuite"))),
				env.get(DirectorySystem.toEnvKey("com.talrero.sc.mws.nirvana.ssl.protocol")));

			// Registered before start so that errors during delivery are logged.
			this.queueConnection.setExceptionListener(this);
			this.jmsSession = this.queueConnection.createQueueSession(transacted, Session.AUTO_ACKNOWLEDGE);

			String requestQueueName = String.format("com.talrero.caf.command.request.queue_%s", mwsClusterID);
			String replyQueueName = String.format("com.talrero.caf.command.reply.queue_%s", mwsClusterID);

			this.requestQueue = (Queue) DirectorySession.getDestination(this.ctx, this.jmsSession, requestQueueName);
			this.replyQueue = (Queue) DirectorySession.getDestination(this.ctx, this.jmsSession, replyQueueName);

			this.msgProducer = this.jmsSession.createProducer(this.requestQueue);
			this.msgProducer.setTimeToLive(this.remoteCommandTimeout);
			// "%%" formats to a literal "%", giving a selector such as "JMSCorrelationID LIKE
			// 'abc:%'", which admits only replies like "abc:1" and "abc:2" for this session.
			this.msgConsumer = this.jmsSession.createConsumer(this.replyQueue,
				String.format("JMSCorrelationID LIKE '%s:%%'", this.clientID));
			this.replyMessageListener = new ReplyMessageListener();
			this.msgConsumer.setMessageListener(this.replyMessageListener);
			// Started last, after the listener is attached, so that no reply is delivered before a
			// listener exists.
			this.queueConnection.start();
		}
		catch (NamingException ex) {
			// Discarding first closes a half-built connection and nulls jmsSession, so the next
			// invokeCommand retries establishConnection.
			this.discardConnection();
			throw new DirectoryUmException("005", new Object [] { factoryName }, ex);
		}
		catch (Exception ex) {
			this.discardConnection();
			throw new DirectoryUmException(ex);
		}
	}

	/**
	 * Only the connection and session are cleared; the producer, consumer and queues are replaced
	 * on the next establishConnection.
	 */
	private void discardConnection() {
		if (this.queueConnection != null) {
			try {
				this.queueConnection.close();
			} catch (Exception e) {
				journalLogger.error("003", e.getMessage(), e);
			}
		}
		this.queueConnection = null;
		this.jmsSession = null;
	}

	/**
	 * Builds the JNDI environment from system properties; a decryption failure on the password is
	 * wrapped in a DirectoryException.
	 */
	protected static Context getInitialContext() throws Exception {

		Hashtable<String,String>	env	=	new Hashtable<String,String>();

		/*
		 * put the class name of the Nirvana context factory
		 */
		env.put(Context.INITIAL_CONTEXT_FACTORY,   NIRVANA_CONTEXT_FACTORY);

		/*
		 * put the url to connect to
		 */
		String providerUrl = System.getProperty("com.talrero.sc.mws.jndiProviderUrl");

		env.put(Context.PROVIDER_URL, providerUrl);

		String username = System.getProperty("com.talrero.sc.mws.um.principal", "mwsJMSAdmin");

		String password = null;
		try {
			password = CipherUtil.decrypt(System.getProperty("com.talrero.sc.mws.um.password",
				"{AES}Y5IgMqjfvkgbg7p5VUZztw=="));
		} catch (Exception e) {
			throw new DirectoryException(e);
		}

		env.put(Context.SECURITY_AUTHENTICATION, SIMPLE);
		env.put(Context.SECURITY_PRINCIPAL, username);
		env.put(Context.SECURITY_CREDENTIALS, password);

		readSslConfigProperties(env);

		InitialContext initialContext	=	null;
		ClassLoader	prevCl	=	Thread.currentThread().getContextClassLoader();
		try {

			// The context class loader is switched so that the factory class resolves through
			// DirectorySystem's loader. It is restored in finally, even if the InitialContext
			// constructor throws.
			Thread.currentThread().setContextClassLoader(DirectorySystem.class.getClassLoader());

			initialContext	=	new InitialContext(env);
		}
		finally {
			Thread.currentThread().setContextClassLoader(prevCl);
		}

		return	initialContext;
	}

	/**
	 * Passwords are decrypted before the emptiness checks. Only non-empty values are added, except
	 * the protocol, which is always set and defaults to "TLS".
	 */
	private static void  readSslConfigProperties(Hashtable<String,String> env) throws Exception {

		String keyStore = System.getProperty("com.talrero.sc.mws.nirvana.ssl.keystore.path");
		String keyStorePassword =
				CipherUtil.decrypt(System.getProperty("com.talrero.sc.mws.nirvana.ssl.keystore.pass"));
		String trustStore = System.getProperty("com.talrero.sc.mws.nirvana.ssl.truststore.path");
		String trustStorePassword =
				CipherUtil.decrypt(System.getProperty("com.talrero.sc.mws.nirvana.ssl.truststore.pass"));
		String keyStoreCert = System.getProperty("com.talrero.sc.mws.nirvana.ssl.keystore.cert");
		String cipherSuite = System.getProperty("com.talrero.sc.mws.nirvana.ssl.ciphersuite");

		if (StringTools.notEmpty(keyStore))
			env.put(DirectorySystem.toEnvKey("com.talrero.sc.mws.nirvana.ssl.keystore.path"), keyStore);

		if (StringTools.notEmpty(keyStorePassword))
			env.put(DirectorySystem.toEnvKey("com.talrero.sc.mws.nirvana.ssl.keystore.pass"), keyStorePassword);

		if(StringTools.notEmpty(keyStoreCert))
			env.put(DirectorySystem.toEnvKey("com.talrero.sc.mws.nirvana.ssl.keystore.cert"), keyStoreCert);

		if (StringTools.notEmpty(trustStore))
			env.put(DirectorySystem.toEnvKey("com.talrero.sc.mws.nirvana.ssl.truststore.path"), trustStore);

		if (StringTools.notEmpty(trustStorePassword))
			env.put(DirectorySystem.toEnvKey("com.talrero.sc.mws.nirvana.ssl.truststore.pass"), trustStorePassword);

		env.put(DirectorySystem.toEnvKey("com.talrero.sc.mws.nirvana.ssl.protocol"),
				System.getProperty("com.talrero.sc.mws.nirvana.ssl.protocol", TLS));

		if (StringTools.notEmpty(cipherSuite))
			env.put(DirectorySystem.toEnvKey("com.talrero.sc.mws.nirvana.ssl.ciphersuite"), cipherSuite);
	}

	/**
	 * JNDI lookup comes first. On a NamingException, a topic or queue is created to match the
	 * session type and bound, so later lookups find it. If creation fails, null is returned; if
	 * only the bind fails, the created destination is still returned.
	 */
	protected static Destination getDestination(Context ctx, Session s, String destName)	{

		Destination	d	=	null;
		try	{
			d	=	(Destination)ctx.lookup(destName);
		} catch (NamingException	e)	{
			try	{
				if	(s	instanceof	TopicSession)	{
					d	=	s.createTopic(destName);
				} else	{
					d	=	s.createQueue(destName);
				}
				ctx.bind(destName,	d);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		
		return	d;
	}
	
	@Override
	public void close() {
		super.close();
		this.releaseCookies();
		if (this.msgConsumer != null) {
			try	{
				this.msgConsumer.close();
			} catch (Exception e) {
				journalLogger.error("003", e.getMessage(), e);
			}
		}
		try {
			if (this.msgProducer != null) {
				this.msgProducer.close();
				this.msgProducer = null;
			}
		} catch (Exception e) {
			journalLogger.error("003", e.getMessage(), e);
		}
		try {
			if (this.queueConnection != null) {
				this.queueConnection.close();
				this.queueConnection = null;
			}
		} catch (Exception e) {
			journalLogger.error("003", e.getMessage(), e);
		}
		try {
			if (this.jmsSession != null) {
				this.jmsSession.close();
				this.jmsSession = null;
			}
		} catch (Exception e) {
			journalLogger.error("003", e.getMessage(), e);
		}
		try {
			if (this.ctx != null) {
				this.ctx.close();
				ctx = null;
			}
		} catch (Exception e) {
			journalLogger.error("003", e.getMessage(), e);
		}
	}
	
	public boolean isOnline() {
		return true;
	}	
	
	/**
	 * Only logs the error; jmsSession stays set, so invokeCommand does not reconnect because of
	 * it.
	 */
	public void onException(JMSException e) {
		this.journalLogger.error("003", e.getMessage(), e);
	}
	
	@SuppressWarnings("unchecked")
	public <T> T invokeCommand(String commandName, Map<String, Object> commandArgs, Class<T> returnType)
			throws DirectoryException {

		try {
			if (this.jmsSession == null) {
				this.establishConnection();
			}

			TextMessage msg = this.jmsSession.createTextMessage();
			msg.setStringProperty("commandName", commandName);
			msg.setStringProperty("userID", this.currentUserID);

			// RequestTo is set only inside a conversation, and only after an earlier reply has
			// recorded a server.
			if (this.isConversation()) {
				String sid = this.conversationState.getServerID();
				if (sid != null) {
					msg.setStringProperty("RequestTo", sid);
				}
			}

			ObjectMapper mapper = new ObjectMapper();

			String jsonReqBody;
			try {
				jsonReqBody = mapper.writeValueAsString(commandArgs);
			} catch (JsonGenerationException ex) {
				throw new DirectoryUmException(ex);
			} catch (JsonMappingException ex) {
				throw new DirectoryUmException(ex);
			} catch (IOException ex) {
				throw new DirectoryUmException(ex);
			}

			msg.setText(jsonReqBody);

			msg.setJMSReplyTo(this.replyQueue);

			// Unique across reconnects, because clientID changes while the counter keeps counting.
			String correlationID = String.format("%s:%s", this.clientID, clientCounter.incrementAndGet());
			msg.setJMSCorrelationID(correlationID);

			if (this.journalLogger.isDebugEnabled()) {
				this.journalLogger.debugString("Sending message\r\n\tMessage ID: " + msg.getJMSMessageID()
						+ "\r\n\tCorrel. ID: " + msg.getJMSCorrelationID() + "\r\n\tReply to  : "
						+ msg.getJMSReplyTo() + "\r\n\tRequest To: " + msg.getStringProperty("RequestTo"));

			}

			Message receive = null;
			try	{

				// Tracking before the send ensures that a fast reply is stored rather than dropped
				// as someone else's.
				this.replyMessageListener.trackCorrelationID(correlationID);
				this.msgProducer.send(msg);

				// With a 15000 ms timeout and a send at t=1000, the loop gives up once the clock
				// reaches 16000. Each pass rechecks failure, reply and deadline after waking.
				final long timeoutEnd = System.currentTimeMillis() + remoteCommandTimeout;

				// wait until the reply arrives, the listener fails or the timeout passes
				synchronized (this.lockObj) {
					while (!this.replyMessageListener.isFailed() &&
							this.replyMessageListener.getRecieve(correlationID) == null && System.currentTimeMillis() < timeoutEnd) {
						try {
							this.lockObj.wait(this.remoteCommandTimeout);
						} catch (InterruptedException ex) {
							Thread.currentThread().interrupt();
							throw new DirectoryUmException(ex);
						}
					}
				}

			} finally {
				// Runs even when the wait throws, so the ID is untracked and any stored reply is
				// removed from the shared map.
				synchronized (this.lockObj) {
					this.replyMessageListener.untrackCorrelationID(correlationID);
					receive = this.replyMessageListener.received.remove(correlationID);
				}
			}

			// A listener failure outranks a stored reply. The flag reflects any JMS error since
			// the latest trackCorrelationID.
			if (this.replyMessageListener.isFailed()) {
				throw new DirectoryUmException("004");
			}

			// No reply after the loop means the deadline passed.
			if (receive == null) {
				throw new DirectoryUmException("006");
			}

			if (this.journalLogger.isDebugEnabled()) {
				this.journalLogger.debugString("Received reply\r\n\tMessage ID: " + receive.getJMSMessageID()
						+ "\r\n\tCorrel. ID: " + receive.getJMSCorrelationID() + "\r\n\tReply to  : "
						+ receive.getJMSReplyTo() + "\r\n\tReply From: " + receive.getStringProperty("ReplyFrom"));
			}

			if (this.isConversation()) {
				// A reply without ReplyFrom stores null, which stops RequestTo from being sent
				// afterwards.
				this.conversationState.setServerID(receive.getStringProperty("ReplyFrom"));
			}

			if (!(receive instanceof TextMessage)) {
				throw new DirectoryUmException("007", new Object [] { receive.getClass().getName() });
			}

			String json = ((TextMessage) receive).getText();

			// JMS reads a missing property as false, so only replies that explicitly set IsError
			// raise the 001 error carrying the server's JSON.
			if (receive.getBooleanProperty("IsError")) {
				throw new DirectoryUmException("001", new Object [] { json });
			}

			try {
				T value;
				// True for Map and for Object; both are parsed as a HashMap<String, Object>. Any
				// other type is bound directly by Jackson.
				if (returnType.isAssignableFrom(Map.class)) {
					TypeReference typeRef = new TypeReference<HashMap<String, Object>>() {};
					Map<String, Object> o = (HashMap<String, Object>) mapper.readValue(json, typeRef);
					value = (T) o;
				}
				else {
					value = mapper.readValue(json, returnType);
				}

				return value;
			} catch (JsonParseException ex) {
				throw new DirectoryUmException(ex);
			} catch (JsonMappingException ex) {
				throw new DirectoryUmException(ex);
			} catch (IOException ex) {
				throw new DirectoryUmException(ex);
			}

		} catch (JMSException ex) {
			throw new DirectoryUmException(ex);
		}
	}

	/**
	 * Runs on the JMS delivery thread and shares the outer lockObj with the waiting caller.
	 */
	protected final class ReplyMessageListener implements MessageListener {

		private Set<String> trackedCorrelationIDs = new HashSet<String>();
		private Map<String, Message> received =  new HashMap<String, Message>();
		private boolean _failed = false;

		/**
		 * Stores only tracked IDs and wakes all waiters. Replies arriving after untracking, for
		 * example after a timeout, are logged as warnings and dropped.
		 */
		public void onMessage(Message msg) {

			try	{

				String jmsCorrelationID = msg.getJMSCorrelationID();

				boolean tracked = false;
				synchronized (lockObj)	{
					if (jmsCorrelationID != null && trackedCorrelationIDs.contains(jmsCorrelationID)) {
						this.received.put(jmsCorrelationID, msg);
						lockObj.notifyAll();
						tracked = true;
					}
				}
				if (!tracked) {
					journalLogger
						.warnString("Received someone elses reply\r\n\tMessage ID: " + msg.getJMSMessageID()
								+ "\r\n\tCorrel. ID: " + msg.getJMSCorrelationID() + "\r\n\tReply to  : "
								+ msg.getJMSReplyTo() + "\r\n\tReply From: " + msg.getStringProperty("ReplyFrom"));
				}
			} catch (JMSException e) {
				journalLogger.error("003", e.getMessage(), e);
				// Setting the flag and notifying stops every waiting request, not just the one the
				// failing message belonged to.
				synchronized (lockObj) {
					this._failed = true;
					lockObj.notifyAll();
				}
			}
		}

		/**
		 * Clears the failed flag, so each new request starts without an earlier failure.
		 */
		public void trackCorrelationID(String correlationID) {
			synchronized (lockObj) {
				this._failed = false;
				this.trackedCorrelationIDs.add(correlationID);
			}
		}

		public void untrackCorrelationID(String correlationID) {
			synchronized (lockObj) {
				this.trackedCorrelationIDs.remove(correlationID);
			}
		}

		/**
		 * invokeCommand calls this only while holding lockObj.
		 */
		public Message getRecieve(String correlationID) {
			return this.received.get(correlationID);
		}

		public boolean isFailed() {
			return this._failed;
		}
	}

	/**
	 * Holds the pinned server ID and the nesting depth; it has no locking of its own.
	 */
	static final class ConversationState {

		private String serverID;
		private int refCount = 0;

		public String getServerID() {
			return serverID;
		}

		public void setServerID(String serverID) {
			this.serverID = serverID;
		}

		public int decrementRefCount() {
			return --this.refCount;
		}

		public int incrementRefCount() {
			return ++this.refCount;
		}
	}
}
