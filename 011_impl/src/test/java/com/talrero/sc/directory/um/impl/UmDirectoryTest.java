package com.talrero.sc.directory.um.impl;

import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrero.portal.system.PortalSystem;
import com.talrero.sc.directory.DirectorySystemFactory;
import com.talrero.sc.directory.IDirectoryPrincipal;
import com.talrero.sc.directory.IDirectorySession;
import com.talrero.sc.directory.IDirectoryUser;
import com.talrero.sc.directory.Transport;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.jms.MessageProducer;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.command.ActiveMQQueue;
import org.junit.Test;

/** A UM session over an embedded broker, answered by a responder that runs the in-process directory. */
public class UmDirectoryTest {

	private static final String BROKER = "vm://umtest?broker.persistent=false&broker.useJmx=false";

	@Test
	public void looksUpAPrincipalOverJms() throws Exception {
		System.setProperty("com.talrero.library.mode", "true");
		PortalSystem.seed(new ByteArrayInputStream("user.alice.firstName=Alice\nuser.alice.lastName=Smith\n".getBytes(StandardCharsets.ISO_8859_1)));
		PortalSystem.main(new String[0]);
		IDirectorySession local = DirectorySystemFactory.getDirectorySystem(Transport.INPROC).createSession();
		ObjectMapper json = new ObjectMapper();

		QueueConnection con = new ActiveMQConnectionFactory(BROKER).createQueueConnection();
		QueueSession s = con.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
		MessageProducer replies = s.createProducer(null);
		s.createConsumer(new ActiveMQQueue("com.talrero.caf.command.request.queue_t1")).setMessageListener(m -> {
			try {
				TextMessage req = (TextMessage) m;
				Map<?, ?> args = json.readValue(req.getText(), Map.class);
				Map<String, Object> reply = new HashMap<>();
				if ("lookupprincipalbyname".equals(req.getStringProperty("commandName"))) {
					IDirectoryUser u = (IDirectoryUser) local.lookupPrincipalByName((String) args.get("principalName"), (Integer) args.get("type"));
					reply.put("id", u.getID());
					reply.put("name", u.getName());
					reply.put("fullName", u.getFullName());
				}
				TextMessage answer = s.createTextMessage(json.writeValueAsString(reply));
				answer.setJMSCorrelationID(req.getJMSCorrelationID());
				answer.setStringProperty("ReplyFrom", "server1");
				answer.setBooleanProperty("IsError", false);
				replies.send(req.getJMSReplyTo(), answer);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		con.start();
		try {
			System.setProperty("com.talrero.sc.mws.clusterId", "t1");
			System.setProperty("com.talrero.sc.mws.jndiProviderUrl", BROKER);
			System.setProperty("com.talrero.sc.mws.um.password", "plain");
			IDirectorySession remote = DirectorySystemFactory.getDirectorySystem(Transport.UM).createSession();
			IDirectoryUser alice = (IDirectoryUser) remote.lookupPrincipalByName("alice", IDirectoryPrincipal.TYPE_USER);
			assertEquals("Alice Smith", alice.getFullName());
			assertEquals(local.lookupPrincipalByName("alice", 0).getID(), alice.getID());
			remote.close();
		} finally {
			con.close();
		}
	}
}
