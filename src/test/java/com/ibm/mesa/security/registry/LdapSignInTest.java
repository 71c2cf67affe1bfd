/*
 * Copies example/ldap.conf to the fixed server path, sets a free loopback port and useSSL in it,
 * and then starts an UnboundID in-memory directory on that port, loaded from example/users.ldif.
 * LdapSslSignInTest reuses start with a key store. The test signs users in through MesaRegistry
 * and checks the system events that each attempt logs. After the class, the conf file is deleted
 * and the directory is shut down.
 */
package com.ibm.mesa.security.registry;

import static org.junit.Assert.assertEquals;

import com.ibm.websphere.security.UserRegistry;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.util.ssl.KeyStoreKeyManager;
import com.unboundid.util.ssl.SSLUtil;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * With ldap.conf (example/ldap.conf at its real path) pointing at an
 * in-memory directory holding example/users.ldif.
 */
public class LdapSignInTest {

	static final Path LDAP_CONF = Paths.get("/opt/ibm/wlp/usr/servers/default/ldap.conf");
	static InMemoryDirectoryServer server;

	/** Loads MesaRegistry before the directory starts, as it must set the trust store first. */
	static void start(String keyStore) throws Exception {
		InetAddress loopback = InetAddress.getLoopbackAddress();
		int port;
		// Port 0 lets the system pick a free port on the loopback address; the socket is closed
		// again so the directory can listen there.
		try (ServerSocket socket = new ServerSocket(0, 1, loopback)) {
			port = socket.getLocalPort();
		}
		Properties conf = new Properties();
		conf.load(new FileInputStream("example/ldap.conf"));
		conf.setProperty("ldapPort", String.valueOf(port));
		// useSSL is "true" only when a key store is given, as LdapSslSignInTest does.
		conf.setProperty("useSSL", String.valueOf(keyStore != null));
		Files.createDirectories(LDAP_CONF.getParent());
		try (OutputStream out = new FileOutputStream(LDAP_CONF.toFile())) {
			conf.store(out, null);
		}
		new MesaRegistry();
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		// Adds a bind DN and password that the directory accepts even though they are not in the
		// LDIF entries.
		config.addAdditionalBindCredentials("cn=Directory Manager", "secret");
		// Plain LDAP when keyStore is null; otherwise LDAPS, with the server certificate taken
		// from that key store under the password changeit.
		config.setListenerConfigs(keyStore == null
				? InMemoryListenerConfig.createLDAPConfig("ldap", loopback, port, null)
				: InMemoryListenerConfig.createLDAPSConfig("ldaps", loopback, port, new SSLUtil(
						new KeyStoreKeyManager(keyStore, "changeit".toCharArray()), null)
						.createSSLServerSocketFactory(), null));
		server = new InMemoryDirectoryServer(config);
		// The argument true clears the directory before the entries are imported.
		server.importFromLDIF(true, "example/users.ldif");
		server.startListening();
	}

	@BeforeClass
	public static void startDirectory() throws Exception {
		start(null);
	}

	@AfterClass
	public static void stopDirectory() throws Exception {
		// The file is deleted before shutdown so that later test classes, such as LocalSignInTest,
		// run without ldap.conf.
		Files.deleteIfExists(LDAP_CONF);
		server.shutDown(true);
	}

	@Test
	public void signsInMembersOfTheGroupFilterOnly() throws Exception {
		// Created before any sign-in so that it catches every event logged below.
		EventLog events = new EventLog();
		UserRegistry registry = new MesaRegistry();
		registry.initialize(new Properties());
		assertEquals("alice", registry.checkPassword("alice", "alice-pw"));
		LocalSignInTest.assertRefused(registry, "alice", "wrong");
		LocalSignInTest.assertRefused(registry, "alice", "");
		LocalSignInTest.assertRefused(registry, "bob", "bob-pw");
		LocalSignInTest.assertRefused(registry, "carol", "alice-pw");
		LocalSignInTest.assertRefused(registry, "*", "alice-pw");
		assertEquals("admin@local", registry.checkPassword("admin@local", "admin-pw"));
		LocalSignInTest.assertRefused(registry, "admin", "admin-pw");
		// One event per attempt, in order: CWSVA0073I for each success, CWSVA0184E for alice's
		// wrong and empty passwords, and CWSVA0183E for bob, carol, "*" and plain admin.
		// admin@local still signs in beside the directory users.
		assertEquals(Arrays.asList("CWSVA0073I interface=LMI user=alice",
				"CWSVA0184E interface=LMI user=alice",
				"CWSVA0184E interface=LMI user=alice",
				"CWSVA0183E interface=LMI user=bob",
				"CWSVA0183E interface=LMI user=carol",
				"CWSVA0183E interface=LMI user=*",
				"CWSVA0073I interface=LMI user=admin@local",
				"CWSVA0183E interface=LMI user=admin"), events.records);
	}
}
