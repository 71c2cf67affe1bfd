/*
 * Checks a user against an LDAP directory in two steps. checkForExternalUser runs the user filter
 * and, when exactly one entry matches, keeps that entry's DN for the calling thread.
 * checkForGroupFilter then runs the group filter with the user name and that DN. Each search opens
 * its own bind as the principal and closes it. testLDAPConnection binds with any DN and password
 * given to it. setLdapDnLocation must be called before any search, because that value is the
 * search base.
 */
package com.ibm.identity.utils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * Looks users up in an external LDAP directory and checks their passwords,
 * over JNDI. The searches bind as the principal; in the filters {0} stands
 * for the user name and, in the group filter, {1} for the user's DN.
 * The DN found for a user is kept for the thread that searched.
 */
public class Ldap_Utils {

	private final String ldapUrl;
	private final String principalPassword;
	private final String principalDn;
	private String ldapDnLocation;
	/**
	 * Kept per thread so that concurrent sign-ins never see each other's DN. It is cleared at the
	 * start of every user search and set only on a single match.
	 */
	private final ThreadLocal<String> userDnName = new ThreadLocal<String>();

	public Ldap_Utils(String ldapUrl, String principalPassword,
			String principalDn) {
		this.ldapUrl = ldapUrl;
		this.principalPassword = principalPassword;
		this.principalDn = principalDn;
	}

	public void setLdapDnLocation(String ldapDnLocation) {
		this.ldapDnLocation = ldapDnLocation;
	}

	public String getUserDnName() {
		return userDnName.get();
	}

	public String checkForExternalUser(String userFilter, String userName)
			throws NamingException {
		userDnName.remove();
		List<String> dns = search(userFilter, new Object[] { userName });
		// Zero matches and several matches both fail; for two entries the answer is "2 entries
		// match the user filter", and the DN stays cleared.
		if (dns.size() != 1) {
			return dns.size() + " entries match the user filter";
		}
		userDnName.set(dns.get(0));
		return "OK";
	}

	public String checkForGroupFilter(String groupFilter, String userName)
			throws NamingException {
		// {1} is the DN kept by this thread's last checkForExternalUser, so that call must come
		// first on the same thread.
		if (search(groupFilter, new Object[] { userName, userDnName.get() }).isEmpty()) {
			return "no entry matches the group filter";
		}
		return "OK";
	}

	public String testLDAPConnection(String dn, String password)
			throws NamingException {
		try {
			bind(dn, password).close();
			return "success";
		} catch (CommunicationException e) {
			throw e;
		} catch (NamingException e) {
			return e.getMessage();
		}
	}

	private DirContext bind(String dn, String password) throws NamingException {
		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, ldapUrl);
		env.put(Context.SECURITY_AUTHENTICATION, "simple");
		env.put(Context.SECURITY_PRINCIPAL, dn);
		env.put(Context.SECURITY_CREDENTIALS, password);
		return new InitialDirContext(env);
	}

	private List<String> search(String filter, Object[] args)
			throws NamingException {
		DirContext context = bind(principalDn, principalPassword);
		try {
			SearchControls controls = new SearchControls();
			controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			// An empty attribute list asks the server for no attributes; only each entry's full DN
			// is collected.
			controls.setReturningAttributes(new String[0]);
			List<String> dns = new ArrayList<String>();
			// JNDI puts args into {0} and {1} with filter characters escaped, so a user name of
			// "*" matches only literally and not as a wildcard.
			NamingEnumeration<SearchResult> results = context.search(
					ldapDnLocation, filter, args, controls);
			while (results.hasMore()) {
				dns.add(results.next().getNameInNamespace());
			}
			return dns;
		} finally {
			context.close();
		}
	}
}
