package com.ibm.mesa.security.registry;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** With useSSL=true: the directory's certificate is in lmi.jks. */
public class LdapSslSignInTest {

	static final Path CERTS = Paths.get("/opt/ibm/wlp/usr/servers/default/certs");

	@BeforeClass
	public static void startDirectory() throws Exception {
		Files.createDirectories(CERTS);
		// keytool -genkeypair fails when its alias already exists, so any old store is removed
		// first.
		Files.deleteIfExists(CERTS.resolve("lmi.jks"));
		String jks = CERTS.resolve("lmi.jks").toString();
		// waitFor makes sure the store is written before the directory loads it.
		new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
				"-genkeypair", "-keystore", jks, "-storepass", "changeit",
				"-keyalg", "RSA", "-dname", "CN=localhost", "-ext",
				"SAN=dns:localhost").inheritIO().start().waitFor();
		Files.write(CERTS.resolve("lmi.pw"), "Y2hhbmdlaXQ=".getBytes());
		LdapSignInTest.start(jks);
	}

	@AfterClass
	public static void stopDirectory() throws Exception {
		// The shared stop removes ldap.conf and shuts the directory down before the certificate
		// files are deleted.
		LdapSignInTest.stopDirectory();
		Files.delete(CERTS.resolve("lmi.jks"));
		Files.delete(CERTS.resolve("lmi.pw"));
	}

	@Test
	public void signsInOverSsl() throws Exception {
		assertEquals("alice", new MesaRegistry().checkPassword("alice", "alice-pw"));
	}
}
