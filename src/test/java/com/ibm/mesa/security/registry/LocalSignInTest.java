/*
 * Runs MesaRegistry with no ldap.conf. Only the local admin signs in, as admin or admin@local, and
 * each success logs one CWSVA0073I event. The test also checks the answers the registry gives the
 * host about realm, groups, users, certificates and credentials. assertRefused is shared with
 * LdapSignInTest.
 */
package com.ibm.mesa.security.registry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.websphere.security.CertificateMapNotSupportedException;
import com.ibm.websphere.security.NotImplementedException;
import com.ibm.websphere.security.PasswordCheckFailedException;
import com.ibm.websphere.security.UserRegistry;

import java.util.Arrays;
import java.util.Properties;

import org.junit.Test;

/** Without ldap.conf: the local admin signs in through checkauth (stubs/). */
public class LocalSignInTest {

	/**
	 * Passes only if checkPassword throws PasswordCheckFailedException; any other exception
	 * propagates and fails the calling test.
	 */
	static void assertRefused(UserRegistry registry, String user, String password) throws Exception {
		try {
			registry.checkPassword(user, password);
			fail(user + " signed in");
		} catch (PasswordCheckFailedException expected) {
		}
	}

	@Test
	public void signsInTheLocalAdminOnly() throws Exception {
		EventLog events = new EventLog();
		UserRegistry registry = new MesaRegistry();
		registry.initialize(new Properties());
		assertEquals("admin", registry.checkPassword("admin", "admin-pw"));
		assertEquals("admin@local", registry.checkPassword("admin@local", "admin-pw"));
		assertEquals(Arrays.asList("CWSVA0073I interface=LMI user=admin",
				"CWSVA0073I interface=LMI user=admin@local"), events.records);
		assertRefused(registry, "admin", "wrong");
		assertRefused(registry, "admin", "");
		assertRefused(registry, "bob", "admin-pw");
		// Still 2, because the three refusals add no events in this setup, unlike the LDAP case.
		assertEquals(2, events.records.size());
	}

	@Test
	public void answersTheHostsQuestions() throws Exception {
		UserRegistry registry = new MesaRegistry();
		assertEquals("mesaRealm", registry.getRealm());
		// Any user, here bob, gets the single group adminGroup; isValidGroup matches that name
		// ignoring case and rejects other names and null.
		assertEquals(Arrays.asList("adminGroup"), registry.getGroupsForUser("bob"));
		assertEquals(Arrays.asList("adminGroup"), registry.getUniqueGroupIds("bob"));
		assertTrue(registry.isValidGroup("ADMINGROUP"));
		assertFalse(registry.isValidGroup("users"));
		assertFalse(registry.isValidGroup(null));
		assertTrue(registry.isValidUser("bob"));
		// A user's unique id maps back to the same security name.
		assertEquals("bob", registry.getUserSecurityName(registry.getUniqueUserId("bob")));
		try {
			registry.mapCertificate(null);
			fail();
		} catch (CertificateMapNotSupportedException expected) {
		}
		try {
			registry.createCredential("bob");
			fail();
		} catch (NotImplementedException expected) {
		}
	}
}
