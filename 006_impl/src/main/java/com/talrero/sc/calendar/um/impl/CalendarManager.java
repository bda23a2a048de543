/*
 * Sends calendar commands as JSON text messages to a JMS request queue and blocks the caller until
 * the matching reply arrives on a shared reply queue or a timeout passes. invokeCommand connects
 * lazily through establishConnection. That method builds a JNDI context from system properties,
 * creates the queue connection from that context's credentials and SSL settings, and attaches a
 * selector-filtered consumer to ReplyMessageListener. Each request carries a correlation ID of the
 * form clientID:counter. The listener stores matching replies in maps guarded by lockObj and wakes
 * the waiting caller. While begin/endConversation keep a conversation open, each request is routed
 * to the server that answered the previous one.
 */
package com.talrero.sc.calendar.um.impl;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pcbsys.nirvana.nJMS.QueueConnectionFactoryImpl;
import com.pcbsys.nirvana.nSpace.NirvanaContextFactory;
import com.talrero.caf.common.CipherUtil;
import com.talrero.caf.common.StringTools;
import com.talrero.sc.calendar.CalendarException;
import com.talrero.sc.calendar.remote.impl.AbstractCalendarManager;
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
 * Adds the UM transport to the inherited command API and registers itself as the connection's
 * exception listener.
 */
@SuppressWarnings("javadoc")
/**
 * Calendar Manager implementation with UM transport.
 */
public class CalendarManager extends AbstractCalendarManager implements ExceptionListener {

    /**
     * Default SSL protocol, used when the SSL protocol system property is not set.
     */
    private static final String TLS = "TLS";
    /**
     * Passed as INITIAL_CONTEXT_FACTORY so that JNDI lookups go to the messaging provider's naming
     * service.
     */
    private static final String NIRVANA_CONTEXT_FACTORY = NirvanaContextFactory.class.getName();
    private static final String SIMPLE = "simple";

    /**
     * establishConnection fills the JMS and JNDI fields and close releases them; invokeCommand
     * treats a null jmsSession as the sign that it must connect first.
     */
    private Context ctx = null;
    private QueueConnection queueConnection = null;
    private Session jmsSession = null;
    private Queue requestQueue = null;
    private Queue replyQueue = null;
    private MessageProducer msgProducer = null;
    private MessageConsumer msgConsumer = null;
    private ReplyMessageListener replyMessageListener = null;
    /**
     * Monitor shared by invokeCommand and ReplyMessageListener: the caller waits on it and the
     * listener calls notifyAll on it, and it also guards the listener's maps and failure flag.
     */
    private Object lockObj = new Object();

    /**
     * Milliseconds; it is set on every establishConnection and serves as both the message
     * time-to-live and the wait limit.
     */
    private long remoteCommandTimeout;
    private WmJournalLogger journalLogger;

    /**
     * Holds the server ID to route requests to, plus a count of open beginConversation calls; it
     * has no synchronization of its own.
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

	/**
	 * Returns the new count, e.g. after two begins the first decrement returns 1 and the second
	 * returns 0.
	 */
	public int decrementRefCount() {
	    return --refCount;
	}

	public int incrementRefCount() {
	    return ++refCount;
	}

    }

    /**
     * Null whenever no conversation is open, which is the condition that isConversation checks.
     */
    private ConversationState conversationState = null;
    /**
     * incrementAndGet is used, so the first correlation suffix is 1; the counter is kept across
     * reconnects.
     */
    private AtomicInteger clientCounter = new AtomicInteger(0);
    /**
     * Regenerated on each establishConnection, so replies addressed to an earlier connection's ID
     * no longer pass the selector.
     */
    private String clientID = null;

    public CalendarManager(String userID, WmJournalLogger journalLogger) {
	super(userID);
	this.journalLogger = journalLogger;
    }

    /**
     * The first call creates the state and later nested calls only raise the count, so a server ID
     * learned earlier is kept for the whole conversation.
     */
    @Override
    public void beginConversation() {
	super.beginConversation();
	if (conversationState == null) {
	    conversationState = new ConversationState();
	}
	conversationState.incrementRefCount();
    }

    /**
     * State is dropped only when the count reaches zero, e.g. begin, begin, end keeps it and a
     * second end clears it; an extra end with no state only calls super.
     */
    @Override
    public void endConversation() {
	if (conversationState != null) {
	    int refs = conversationState.decrementRefCount();
	    if (refs <= 0) {
		conversationState = null;
	    }
	}
	super.endConversation();
    }

    public boolean isConversation() {
	return conversationState != null;
    }

    /**
     * Creates the JNDI context, the connection, the session, both queues, the producer and the
     * reply consumer, then starts delivery; on any failure it closes everything already created
     * and throws CalendarUmException.
     */
    protected void establishConnection() throws CalendarException {
	clientID = UUID.randomUUID().toString(); // get random clientID for correlation (don't want two JVM's with same
						 // correlID)

	if (journalLogger.isDebugEnabled()) {
	    journalLogger.debugString("Establishing connection for DirectorySession using clientID: " + clientID);
	}

	// The property is read in seconds, e.g. the default "15" becomes 15000 ms; a non-numeric value
	// throws NumberFormatException here, before the try block, so it is not wrapped.
	remoteCommandTimeout = TimeUnit.SECONDS
		.toMillis(Integer.parseInt(System.getProperty(CalendarSystem.SYSTEM_PROP_UM_REMOTE_COMMAND_TIMEOUT, "15")));

	// checkPrerequisites in CalendarSystem rejects a missing cluster ID; if it is null here
	// anyway, String.format inserts the text "null" into every name built from it.
	String mwsClusterID = System.getProperty(CalendarSystem.SYSTEM_PROP_MWS_CLUSTERID);

	String factoryName = String.format("com.talrero.portal.msg.queue.factory_%s", mwsClusterID);
	boolean transacted = false;

	try {
	    ctx = getInitialContext();

	    // A factory of any other type fails the cast, and that failure is reported through the
	    // generic catch below.
	    QueueConnectionFactory qcf = (QueueConnectionFactory) ctx.lookup(factoryName);

	    // Use the NAPI API directly to allow SSL overrides to be passed in
	    QueueConnectionFactoryImpl nQueueConnFactory = (QueueConnectionFactoryImpl) qcf;

	    // This is the environment built by getInitialContext, so the credentials and the SSL keys
	    // read below are the ones readSslConfigProperties stored under toEnvKey names; an absent
	    // key passes null.
	    @SuppressWarnings("unchecked")
	    Hashtable<String, String> env = (Hashtable<String, String>) ctx.getEnvironment();

	    queueConnection = nQueueConnFactory.createConnection(env.get(Context.SECURITY_PRINCIPAL), // USERNAME
		    env.get(Context.SECURITY_CREDENTIALS), // PASSWORD
		    env.get(toEnvKey(CalendarSystem.SYSTEM_PROP_UM_CKEYSTORE)), // CERTIFICATE
		    env.get(toEnvKey(CalendarSystem.SYSTEM_PROP_UM_CKEYSTOREPASSWD)), // CERTPASSWORD
		    env.get(toEnvKey(CalendarSystem.SYSTEM_PROP_UM_KEYSTORECERT)), // CERTALIAS
		    env.get(toEnvKey(CalendarSystem.SYSTEM_PROP_UM_CAKEYSTORE)), // CAKEYSTORE
		    env.get(toEnvKey(CalendarSystem.SYSTEM_PROP_UM_CAKEYSTOREPASSWD)), // CAKEYPASSWD
		    getCipherSuite(env.get(toEnvKey(CalendarSystem.SYSTEM_PROP_UM_CIPHERSUITE))), // CIPHERSUITE
		    env.get(toEnvKey(CalendarSystem.SYSTEM_PROP_UM_SSLPROTOCOL))); // SSL
							    // PROTOCOL

	    queueConnection.setExceptionListener(this);
	    // Non-transacted with AUTO_ACKNOWLEDGE, so each reply is acknowledged as soon as the
	    // listener returns.
	    jmsSession = queueConnection.createQueueSession(transacted, Session.AUTO_ACKNOWLEDGE);

	    String requestQueueName = String.format("com.talrero.caf.command.request.queue_%s", mwsClusterID);
	    String replyQueueName = String.format("com.talrero.caf.command.reply.queue_%s", mwsClusterID);

	    // Each queue is looked up by name, or created and bound if JNDI does not have it yet.
	    requestQueue = (Queue) getDestination(ctx, jmsSession, requestQueueName);
	    replyQueue = (Queue) getDestination(ctx, jmsSession, replyQueueName);

	    msgProducer = jmsSession.createProducer(requestQueue);
	    // Sets the request's time-to-live to the wait timeout, so an unconsumed request expires
	    // about when the caller gives up.
	    msgProducer.setTimeToLive(remoteCommandTimeout);

	    // only receive replies whose correlation ID starts with this client's ID
	    msgConsumer = jmsSession.createConsumer(replyQueue,
		    String.format("JMSCorrelationID LIKE '%s:%%'", clientID));
	    replyMessageListener = new ReplyMessageListener();
	    msgConsumer.setMessageListener(replyMessageListener);

	    // Delivery starts last, so the listener is attached before any reply can arrive.
	    queueConnection.start();
	} catch (NamingException ex) {
	    // Any NamingException, including one thrown while building the context, is reported under
	    // key 005 with the factory name; close leaves jmsSession null so that the next
	    // invokeCommand retries the connection.
	    close();
	    throw new CalendarUmException("005", new Object[] { factoryName }, ex);
	} catch (Exception ex) {
	    // the exception is built from the root cause.
	    close();
	    throw new CalendarUmException(ex);
	}
    }

    /**
     * Builds the JNDI environment from system properties: provider URL, simple authentication with
     * a principal and a decrypted password, then the SSL entries.
     */
    protected Context getInitialContext() throws Exception {

	Hashtable<String, String> env = new Hashtable<String, String>();
	env.put(Context.INITIAL_CONTEXT_FACTORY, NIRVANA_CONTEXT_FACTORY);

	String providerUrl = System.getProperty(CalendarSystem.SYSTEM_PROP_MWS_JNDIPROVIDERURL);
	env.put(Context.PROVIDER_URL, providerUrl);

	// Both the principal and the encrypted password have built-in defaults; if decryption fails,
	// the exception is wrapped in CalendarException.
	String username = System.getProperty(CalendarSystem.SYSTEM_PROP_UM_PRINCIPAL, "mwsJMSAdmin");
	String password = null;
	try {
	    password = CipherUtil
		    .decrypt(System.getProperty(CalendarSystem.SYSTEM_PROP_UM_PASSWORD, "{AES}Y5IgMqjfvkgbg7p5VUZztw=="));
	} catch (Exception e) {
	    throw new CalendarException(e);
	}

	env.put(Context.SECURITY_AUTHENTICATION, SIMPLE);
	env.put(Context.SECURITY_PRINCIPAL, username);
	env.put(Context.SECURITY_CREDENTIALS, password);

	// SSL CONFIGURATION - START

	readSslConfigProperties(env);
	// SSL CONFIGURATION - END
	ClassLoader prevCl = Thread.currentThread().getContextClassLoader();
	// Swaps the thread's context class loader for this class's loader, so the JNDI factory named
	// by class is found; finally restores it even when construction throws.
	try {
	    Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
	    return new InitialContext(env);
	} finally {
	    Thread.currentThread().setContextClassLoader(prevCl);
	}
    }

    /**
     * Copies only the SSL properties that are set and non-empty into the environment under their
     * toEnvKey names; the password properties are passed through CipherUtil.decrypt before the
     * check.
     */
    private static void readSslConfigProperties(Hashtable<String, String> env) throws Exception {
	// JNDI keys to provide SSL config values to Nirvana API for
	// sockets.
	// Passwords are decrypted here before being passed on.

	String keyStore = System.getProperty(CalendarSystem.SYSTEM_PROP_UM_CKEYSTORE);
	String keyStorePassword = CipherUtil.decrypt(System.getProperty(CalendarSystem.SYSTEM_PROP_UM_CKEYSTOREPASSWD));
	String trustStore = System.getProperty(CalendarSystem.SYSTEM_PROP_UM_CAKEYSTORE);
	String trustStorePassword = CipherUtil.decrypt(System.getProperty(CalendarSystem.SYSTEM_PROP_UM_CAKEYSTOREPASSWD));
	String keyStoreCert = System.getProperty(CalendarSystem.SYSTEM_PROP_UM_KEYSTORECERT);
	String cipherSuite = System.getProperty(CalendarSystem.SYSTEM_PROP_UM_CIPHERSUITE);

	if (StringTools.notEmpty(keyStore)) {
	    env.put(toEnvKey(CalendarSystem.SYSTEM_PROP_UM_CKEYSTORE), keyStore);
	}
	if (StringTools.notEmpty(keyStorePassword)) {
	    env.put(toEnvKey(CalendarSystem.SYSTEM_PROP_UM_CKEYSTOREPASSWD), keyStorePassword);
	}
	if (StringTools.notEmpty(keyStoreCert)) {
	    env.put(toEnvKey(CalendarSystem.SYSTEM_PROP_UM_KEYSTORECERT), keyStoreCert);
	}
	if (StringTools.notEmpty(trustStore)) {
	    env.put(toEnvKey(CalendarSystem.SYSTEM_PROP_UM_CAKEYSTORE), trustStore);
	}
	if (StringTools.notEmpty(trustStorePassword)) {
	    env.put(toEnvKey(CalendarSystem.SYSTEM_PROP_UM_CAKEYSTOREPASSWD), trustStorePassword);
	}

	// Unlike the other entries, the protocol is always present and defaults to TLS.
	env.put(toEnvKey(CalendarSystem.SYSTEM_PROP_UM_SSLPROTOCOL), System.getProperty(CalendarSystem.SYSTEM_PROP_UM_SSLPROTOCOL, TLS));
	if (StringTools.notEmpty(cipherSuite)) {
	    env.put(toEnvKey(CalendarSystem.SYSTEM_PROP_UM_CIPHERSUITE), cipherSuite);
	}

    }

    protected static String toEnvKey(String value) {
	// Strips the 19-character "com.talrero.sc.mws." prefix. For example,
	// "com.talrero.sc.mws.nirvana.ssl.keystore.path" becomes "nirvana.ssl.keystore.path". Any
	// key shorter than 19 characters throws StringIndexOutOfBoundsException.
	return value.substring(19);
    }

    /**
     * Splits a comma list with no trimming, e.g. "A,B" gives {"A","B"} and "A, B" gives {"A","
     * B"}; null stays null.
     */
    protected static String[] getCipherSuite(String ciphersuite) {

	if (ciphersuite != null) {
	    return ciphersuite.split(",");
	}
	return null;
    }

    /**
     * Grab JNDI objects
     * 
     * @param ctx JNDI context
     * @param s session used to create the destination when it is not bound
     * @param destName destination name
     * @return null on error
     */
    protected Destination getDestination(Context ctx, Session s, String destName) {
	// Looks the destination up first; on NamingException it creates a topic or queue, matching the
	// session type, and binds it so later lookups find it. If creation or binding throws, the
	// error is printed and the result may be null.
	Object o = null;
	try {
	    o = (Destination) ctx.lookup(destName);
	} catch (NamingException e) {
	    try {
		if (s instanceof TopicSession) {
		    o = s.createTopic(destName);
		} else {
		    o = s.createQueue(destName);
		}

		// associate it with the JNDI context (will then show up in the jndi tree)
		ctx.bind(destName, o);
	    } catch (Exception e1) {
		e1.printStackTrace();
	    }
	}
	return (Destination) o;
    }

    /**
     * Closes the consumer, producer, connection, session and context in that order, each in its
     * own try, so one failure is logged and does not stop the rest; it nulls jmsSession, so the
     * next invokeCommand reconnects.
     */
    public void close() {

	if (msgConsumer != null) {
	    try {
		msgConsumer.close();
	    } catch (Exception e) {
		journalLogger.error(Messages.UnexpectedErrorMsg, e.getMessage(), e);
	    }
	}

	try {
	    if (msgProducer != null) {
		msgProducer.close();
		msgProducer = null;
	    }
	} catch (Exception e) {
	    journalLogger.error(Messages.UnexpectedErrorMsg, e.getMessage(), e);
	}

	try {
	    if (queueConnection != null) {
		queueConnection.close();
		queueConnection = null;
	    }
	} catch (Exception e) {
	    journalLogger.error(Messages.UnexpectedErrorMsg, e.getMessage(), e);
	}

	try {
	    if (jmsSession != null) {
		jmsSession.close();
		jmsSession = null;
	    }
	} catch (Exception e) {
	    journalLogger.error(Messages.UnexpectedErrorMsg, e.getMessage(), e);
	}

	try {
	    if (ctx != null) {
		ctx.close();
		ctx = null;
	    }
	} catch (Exception e) {
	    journalLogger.error(Messages.UnexpectedErrorMsg, e.getMessage(), e);
	}
    }

    /**
     * Called by the provider for connection-level errors; it only logs and does not close the
     * connection or set the listener's failure flag.
     */
    public void onException(JMSException e) {
	journalLogger.error(Messages.UnexpectedErrorMsg, e.getMessage(), e);
    }

    /**
     * Sends one command and returns the decoded reply. The steps are: connect if needed, build the
     * message, send, wait under lockObj for the reply, failure or deadline, then check the error
     * flags and decode the JSON into returnType.
     */
    protected <T> T invokeCommand(String commandName, Map<String, Object> commandArgs, Class<T> returnType)
	    throws CalendarException {

	try {

	    // Lazy connect; the connection then stays open for later calls until close.
	    if (jmsSession == null) {
		establishConnection();
	    }

	    TextMessage msg = jmsSession.createTextMessage();
	    msg.setStringProperty("commandName", commandName);
	    msg.setStringProperty("userID", userID);
	    // Within a conversation, every request after the first names the server that answered
	    // last; the first request has no ID yet and goes to any server.
	    if (isConversation()) {
		String sid = conversationState.getServerID();
		if (sid != null) {
		    msg.setStringProperty("RequestTo", sid);
		}
	    }

	    // marshall command arguments to JSON
	    ObjectMapper mapper = new ObjectMapper();
	    String jsonReqBody;
	    try {
		jsonReqBody = mapper.writeValueAsString(commandArgs);
	    } catch (JsonGenerationException e) {
		throw new CalendarUmException(e);
	    } catch (JsonMappingException e) {
		throw new CalendarUmException(e);
	    } catch (IOException e) {
		throw new CalendarUmException(e);
	    }
	    msg.setText(jsonReqBody);
	    msg.setJMSReplyTo(replyQueue);

	    // this should be a unique value in combination with "clientID" (i.e. with "this" object)
	    // each reply should send the correlationID.
	    String correlationID = String.format("%s:%s", clientID, clientCounter.incrementAndGet());
	    msg.setJMSCorrelationID(correlationID);

	    if (journalLogger.isDebugEnabled()) {
		journalLogger.debugString("Sending message" + "\r\n\tMessage ID: " + msg.getJMSMessageID() //$NON-NLS-N$
			+ "\r\n\tCorrel. ID: " + msg.getJMSCorrelationID() //$NON-NLS-N$
			+ "\r\n\tReply to  : " + msg.getJMSReplyTo() //$NON-NLS-N$
			+ "\r\n\tRequest To: " + msg.getStringProperty("RequestTo")); //$NON-NLS-N$
	    }

	    Message receive = null;
	    try {
		// Tracking must happen before send; otherwise a fast reply could reach onMessage before it
		// is tracked and be dropped as someone else's reply.
		replyMessageListener.trackCorrelationID(correlationID);
		msgProducer.send(msg);

		// get the current time.
		// add the time out interval in, so that we can measure if we've exceeded how much real world time we
		// have left before we time out
		long timeoutEnd = System.currentTimeMillis() + remoteCommandTimeout;

		// The loop re-checks the reply, the failure flag and the deadline after every wakeup. Each
		// wait may be the full timeout, but the timeoutEnd check bounds the total. An interrupt
		// ends the wait and the interrupt flag is restored.
		synchronized (lockObj) {
		    while (!replyMessageListener.isFailed()
			    && replyMessageListener.getRecieve(correlationID) == null
			    && System.currentTimeMillis() < timeoutEnd) {
			try {
			    lockObj.wait(remoteCommandTimeout);
			} catch (InterruptedException e) {
			    Thread.currentThread().interrupt();
			    break;
			}
		    }
		}
	    } finally {
		// Cleanup correlation, whether or not a reply was received
		// or an exception occurred while sending the message
		receive = replyMessageListener.getRecieve(correlationID);
		replyMessageListener.untrackCorrelationID(correlationID);
	    }

	    // The failure flag is shared and reset only when a call starts tracking, so a JMSException
	    // in the listener during this wait fails this call even if another message caused it.
	    if (replyMessageListener.isFailed()) {
		throw new CalendarUmException(Messages.UnexpectedError);
	    }
	    if (receive == null) {
		throw new CalendarUmException(Messages.ReplyMsgTimedout);
	    }

	    if (journalLogger.isDebugEnabled()) {
		journalLogger.debugString("Received reply" + "\r\n\tMessage ID: " + receive.getJMSMessageID() //$NON-NLS-N$
			+ "\r\n\tCorrel. ID: " + receive.getJMSCorrelationID() //$NON-NLS-N$
			+ "\r\n\tReply to  : " + receive.getJMSReplyTo() //$NON-NLS-N$
			+ "\r\n\tReply From: " + receive.getStringProperty("ReplyFrom")); //$NON-NLS-N$
	    }
	    // Records the replying server as the target of the next request in this conversation; it
	    // becomes null if the reply has no ReplyFrom property.
	    if (isConversation()) {
		conversationState.setServerID(receive.getStringProperty("ReplyFrom"));
	    }

	    if (!(receive instanceof TextMessage)) {
		throw new CalendarUmException(Messages.UnexpectedResponseMsgType,
			new Object[] { receive.getClass().getName() });
	    }

	    String json = ((TextMessage) receive).getText();

	    // Get the isError flag
	    boolean isError = receive.getBooleanProperty("IsError");

	    // If there is an execution error from a request, indicate
	    // the calling invocation method with an exception.
	    if (isError) {
		// On error the reply body is not decoded; the raw JSON text becomes the message
		// substitution.
		throw new CalendarUmException(Messages.ERROR_KEY, new Object[] { json });
	    }

	    // unMarshall JSON
	    try {
		T value;
		// True for Map and for any supertype of it, such as Object, so those return types get a
		// HashMap built from the JSON object.
		if (returnType.isAssignableFrom(Map.class)) {
		    // Type info needed to reconstruct the hierarchy of
		    // Map<String,Object> that was previously
		    // serialized from the java Map objects
		    TypeReference<HashMap<String, Object>> typeRef = new TypeReference<HashMap<String, Object>>() {
		    };

		    HashMap<String, Object> o = mapper.readValue(json, typeRef);

		    @SuppressWarnings("unchecked")
		    T m = (T) o;

		    value = m;
		} else {
		    // Any other type is bound directly from the JSON by the mapper.
		    value = mapper.readValue(json, returnType);
		}
		return value;
	    } catch (JsonParseException e) {
		throw new CalendarUmException(e);
	    } catch (JsonMappingException e) {
		throw new CalendarUmException(e);
	    } catch (IOException e) {
		throw new CalendarUmException(e);
	    }

	} catch (JMSException e) {
	    // JMS failures from building, sending or reading messages are rethrown as
	    // CalendarUmException built from their root cause.
	    throw new CalendarUmException(e);
	}
    }

    /**
     * Collects reply messages for the tracked correlation IDs and wakes up waiting callers.
     */
    protected final class ReplyMessageListener implements MessageListener {

	/**
	 * Correlation IDs of the requests now waiting; a reply is kept only while its ID is in this
	 * set.
	 */
	private Set<String> trackedCorrelationIDs = new HashSet<String>();
	/**
	 * Replies that have arrived, keyed by correlation ID, until the waiting caller untracks them.
	 */
	private Map<String, Message> received = new HashMap<String, Message>();
	/**
	 * Set when onMessage hits a JMSException; read and reset under lockObj.
	 */
	private boolean _failed = false;

	/**
	 * Runs on the provider's delivery thread. A reply whose ID is tracked is stored and wakes all
	 * waiters, and each waiter checks its own ID; any other reply, such as one that arrives after
	 * its caller timed out and untracked it, is only logged.
	 */
	public void onMessage(Message msg) {
	    try {
		String jmsCorrelationID = msg.getJMSCorrelationID();
		synchronized (lockObj) {
		    if (jmsCorrelationID != null && trackedCorrelationIDs.contains(jmsCorrelationID)) {
			received.put(jmsCorrelationID, msg);
			lockObj.notifyAll();
		    } else {
			journalLogger.warnString("Received someone elses reply" + "\r\n\tMessage ID: " //$NON-NLS-N$
				+ msg.getJMSMessageID() + "\r\n\tCorrel. ID: " + msg.getJMSCorrelationID() //$NON-NLS-N$
				+ "\r\n\tReply to  : " + msg.getJMSReplyTo() //$NON-NLS-N$
				+ "\r\n\tReply From: " + msg.getStringProperty("ReplyFrom")); //$NON-NLS-N$
		    }
		}
	    } catch (JMSException e) {
		journalLogger.error(Messages.UnexpectedErrorMsg, e.getMessage(), e);
		synchronized (lockObj) {
		    _failed = true;
		    lockObj.notifyAll();
		}
	    }
	}

	/**
	 * Clears any earlier failure, so each new request starts with a clean flag.
	 */
	public void trackCorrelationID(String correlationID) {
	    synchronized (lockObj) {
		// reset the failure state when we start tracking a new correlation
		_failed = false;
		trackedCorrelationIDs.add(correlationID);
	    }
	}

	/**
	 * Removes the tracked ID and any stored reply, so the received map does not grow with replies
	 * already handled or never collected.
	 */
	public void untrackCorrelationID(String correlationID) {
	    synchronized (lockObj) {
		trackedCorrelationIDs.remove(correlationID);
		received.remove(correlationID);
	    }
	}

	/**
	 * Returns null until the reply for this ID has arrived.
	 */
	public Message getRecieve(String correlationID) {
	    synchronized (lockObj) {
		return received.get(correlationID);
	    }
	}

	public boolean isFailed() {
	    synchronized (lockObj) {
		return _failed;
	    }
	}
    }

}
