package com.ibm.mesa.security.registry;

import com.ibm.identity.obfuscater.GetTrustStorePassword;
import com.ibm.identity.obfuscater.MesaObfuscator;
import com.ibm.identity.utils.IdentityLogger;
import com.ibm.identity.utils.Ldap_Utils;
import com.ibm.mesa.MesaLog;
import com.ibm.mesa.core.catalogs.EventId;
import com.ibm.websphere.security.CertificateMapFailedException;
import com.ibm.websphere.security.CertificateMapNotSupportedException;
import com.ibm.websphere.security.CustomRegistryException;
import com.ibm.websphere.security.EntryNotFoundException;
import com.ibm.websphere.security.NotImplementedException;
import com.ibm.websphere.security.PasswordCheckFailedException;
import com.ibm.websphere.security.Result;
import com.ibm.websphere.security.UserRegistry;
import com.ibm.websphere.security.cred.WSCredential;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.rmi.RemoteException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

/**
 * <p>
 * User registry for the LMI. When an LDAP configuration file is present,
 * users are authenticated against the external LDAP server; otherwise only
 * the local admin account is accepted and checked with the checkauth command.
 * </p>
 * <p>
 * Every authenticated user is a member of the single admin group.
 * </p>
 */

public class MesaRegistry implements UserRegistry {
	
	private static final IdentityLogger _logger = IdentityLogger
			.getLogger(MesaRegistry.class);
	
	/**
	 * The limit is in milliseconds: 300000 ms is 5 minutes per command.
	 */
	private static long timeoutDuration = 300000L;
	private static final int BUFFER_SIZE = 12800;

	private static final String ADMIN_GROUP = "adminGroup";

	private static final String MESA_REALM = "mesaRealm";
	
	static String userFilter;
	static String groupFilter;
	static String ldapDnLocation;
	private static MesaLog _mesaLog = new MesaLog(
			MesaRegistry.class.getName());
	
	static Ldap_Utils utils;
	
	private static String ldapConf = "/opt/ibm/wlp/usr/servers/default/ldap.conf";
	
	static {
		String methodName = "static";
		// The configuration is read only once, when the class loads. Any failure here is only
		// logged and leaves utils and the filters null, so later external logins end in
		// PasswordCheckFailedException.
		File file = new File(ldapConf);
		if (file.exists()) {
			try {
				String ldapHost = getPropertyValues(ldapConf, "ldapHost");
				String ldapPort = getPropertyValues(ldapConf, "ldapPort");
				String ldapPassword = MesaObfuscator.deobfuscate(getPropertyValues(ldapConf, "ldapPassword"));
				String ldapPrincipalDn = getPropertyValues(ldapConf, "ldapPrincipalDN");
				boolean isSSL = false;
				String useSSL = getPropertyValues(ldapConf, "useSSL");
				// Only the exact lowercase value "true" selects LDAPS. A missing key or "TRUE"
				// gives plain LDAP.
				if("true".equals(useSSL))
				{
					isSSL = true;
				}
				userFilter = getPropertyValues(ldapConf, "userFilter");
				groupFilter  = getPropertyValues(ldapConf, "groupFilter");
				ldapDnLocation = getPropertyValues(ldapConf, "ldapDNLocation");
				
				String ldapUrl = getLdapUrl(ldapHost,ldapPort,isSSL);
				utils = new Ldap_Utils(ldapUrl, ldapPassword,ldapPrincipalDn);
				utils.setLdapDnLocation(ldapDnLocation);
				// These are JVM-wide trust store settings. They are set only when every earlier
				// read succeeded.
				System.setProperty("javax.net.ssl.trustStore",
						"/opt/ibm/wlp/usr/servers/default/certs/lmi.jks");
				System.setProperty("javax.net.ssl.trustStorePassword",
						GetTrustStorePassword.getTrustStorePassword());
			} catch (Exception e) {
				_logger.error(methodName, "Exception occured while reading ldap configuration file : "+e);
			}
		}
	}

	public MesaRegistry() {
	}

	/**
	 * MesaRegistry code does not implement this method.
	 */
	public WSCredential createCredential(String userName)
			throws NotImplementedException, EntryNotFoundException,
			CustomRegistryException, RemoteException {
		throw new NotImplementedException();
	}

	/**
	 * Group display names are not supported, so the group's security name is
	 * returned.
	 * 
	 * @param securityName
	 *            The security name of the group.
	 */
	public String getGroupDisplayName(String securityName)
			throws EntryNotFoundException, CustomRegistryException,
			RemoteException {
		return securityName;
	}

	/**
	 * Returns the group name that is passed in as the group's security name.
	 * 
	 * @param groupName
	 *            The name of the group.
	 */
	public String getGroupSecurityName(String groupName)
			throws EntryNotFoundException, CustomRegistryException,
			RemoteException {
		return groupName;
	}

	/**
	 * Group search is not supported; an empty Result is returned.
	 * 
	 * @param pattern
	 *            name of the group to search
	 * @param limit
	 *            Max number of groups to return
	 */
	public Result getGroups(String pattern, int limit)
			throws CustomRegistryException, RemoteException {
		
		return new Result();
	}

	/**
	 * Every user gets the same single-group list, whatever the name.
	 */
	public List<String> getGroupsForUser(String userName)
			throws EntryNotFoundException, CustomRegistryException,
			RemoteException {
		List<String> groupList = new ArrayList<String>();
		groupList.add(ADMIN_GROUP);
		return groupList;
	}

	/**
	 * The getRealm method must return the name of the realm or domain the backing
	 * registry represents.
	 */
	public String getRealm() throws CustomRegistryException, RemoteException {
		return MESA_REALM;
	}

	/**
	 * Unique IDs are not supported, so the security name is returned.
	 * 
	 * @param securityName
	 *            The security name of the group to return the unique group id.
	 */
	public String getUniqueGroupId(String securityName)
			throws EntryNotFoundException, CustomRegistryException,
			RemoteException {
		return securityName;
	}

	/**
	 * Every user belongs only to the admin group, so a list holding that
	 * group is returned.
	 * 
	 * @param uniqueUserId
	 *            The unique user ID to return the unique group IDs that the
	 *            user is a member of.
	 */
	public List<String> getUniqueGroupIds(String uniqueUserId)
			throws EntryNotFoundException, CustomRegistryException,
			RemoteException {
		List<String> groupList = new ArrayList<String>();
		groupList.add(ADMIN_GROUP);
		return groupList;
	}

	/**
	 * Unique IDs are not supported, so the security name is returned.
	 * 
	 * @param securityName
	 *            The security name of the user to return the unique user ID.
	 */
	public String getUniqueUserId(String securityName)
			throws EntryNotFoundException, CustomRegistryException,
			RemoteException {
		return securityName;
	}

	/**
	 * Display names are not supported, so the security name is returned.
	 * 
	 * @param securityName
	 *            The security name of the user to return the display name of
	 */
	public String getUserDisplayName(String securityName)
			throws EntryNotFoundException, CustomRegistryException,
			RemoteException {
		return securityName;
	}

	/**
	 * Returns the unique user ID that is passed in as the user's security
	 * name.
	 * 
	 * @param uniqueUserID
	 *            The unique user ID of the user to return the security name of.
	 */
	public String getUserSecurityName(String uniqueUserID)
			throws EntryNotFoundException, CustomRegistryException,
			RemoteException {
		return uniqueUserID;
	}

	/**
	 * User search is not supported; an empty Result is returned.
	 * 
	 * @param pattern
	 *            The pattern to search for.
	 * @param limit
	 *            The maximum number to return.
	 */
	public Result getUsers(String pattern, int limit)
			throws CustomRegistryException, RemoteException {
		return new Result();
	}

	/**
	 * Listing the users of a group is not supported; an empty Result is
	 * returned.
	 * 
	 * @param groupSecurityName
	 *            The security name of the group.
	 * @param limit
	 *            The maximum number to return.
	 */
	public Result getUsersForGroup(String groupSecurityName, int limit)
			throws NotImplementedException, EntryNotFoundException,
			CustomRegistryException, RemoteException {
		return new Result();
	}

	/**
	 * Nothing is initialized here; the LDAP configuration is read when the
	 * class is loaded.
	 * 
	 * @param props
	 *            List of configuration properties
	 */
	public void initialize(Properties props) throws CustomRegistryException,
			RemoteException {
	}

	/**
	 * The isValidGroup method returns true only for the admin group.
	 * 
	 * @param securityName
	 *            The security name to check the validity of.
	 */
	public boolean isValidGroup(String securityName)
			throws CustomRegistryException, RemoteException {
		// The match is case-insensitive, so "ADMINGROUP" is also valid. Null is rejected.
		if(securityName != null && securityName.equalsIgnoreCase(ADMIN_GROUP)){
			return true;
		}
		return false;
	}

	/**
	 * Every user is treated as valid, so true is always returned.
	 * 
	 * @param securityName
	 *            The security name to check the validity of.
	 */
	public boolean isValidUser(String securityName)
			throws CustomRegistryException, RemoteException {
		return true;
	}

	/**
	 * This registry does not support certificate mapping, so a
	 * CertificateMapNotSupportedException exception is always thrown.
	 * 
	 */
	public String mapCertificate(X509Certificate[] chain)
			throws com.ibm.websphere.security.CertificateMapNotSupportedException,
			CertificateMapFailedException, CustomRegistryException,
			RemoteException {
		throw (new CertificateMapNotSupportedException());
	}

	/**
	 * The checkPassword method takes a user name and password String
	 * parameters and checks them against the external LDAP registry when it
	 * is configured, otherwise against the local admin account. If they are
	 * valid, the user name is returned. Otherwise a
	 * PasswordCheckFailedException exception is thrown.
	 * 
	 * @param userName
	 *            The user name to check the password against.
	 * @param password
	 *            The password to validate for the given user name.
	 */
	public String checkPassword(String userName, String password)
			throws PasswordCheckFailedException,
			CustomRegistryException, RemoteException {

		// The file's existence is checked on every login, but its settings are only those read at
		// class load. Creating or removing the file switches the mode without reloading anything.
		if (new File(ldapConf).exists()) {
			authenticateWithExternalRegistry(userName, password);
		}
		else{
			authenticateWithLocalRegistry(userName, password);
		}
		
		// Log login event
		logEvent("CWSVA0073I", "GLG_events", userName);
		return userName;
	}

	private void authenticateWithLocalRegistry(String userName, String password)
			throws PasswordCheckFailedException, CustomRegistryException,
			RemoteException {
		String methodName = "authenticateWithLocalRegistry";
		// Both names are matched case-insensitively, and both are checked against the single
		// "admin" account. A null userName throws NullPointerException.
		if (userName.equalsIgnoreCase("admin") || userName.equalsIgnoreCase("admin@local")) {
			// The password goes to the command on stdin, not on the command line.
			Command result = runCommand(new String[] { "checkauth", "--",
					"admin"}, password);
			// A nonzero code includes the -1 that runCommand leaves when the command could not be
			// run or timed out.
			if (result.rc != 0) {
				_logger.error(methodName, "Login failed : "+result.stdErr + " : "+result.stdOut);
				throw new PasswordCheckFailedException();
				
			}
		} else {
			_logger.error(methodName, "Login failed : "+userName);
			throw new PasswordCheckFailedException();
			
		}
		
	}
	
	private void authenticateWithExternalRegistry(String userName,
			String password) throws PasswordCheckFailedException,
			CustomRegistryException, RemoteException {
		String methodName = "authenticateWithExternalRegistry";
		// "admin@local" always uses the local account, even when LDAP is configured.
		if(userName.equalsIgnoreCase("admin@local"))
		{
			authenticateWithLocalRegistry(userName, password);
		}
		else{
			// The checks run in order: user filter, then group filter, then the bind. A user
			// rejected by either filter never has the password sent to LDAP.
			try {
				String result = utils.checkForExternalUser(userFilter, userName);
				if(!result.equals("OK")) {
					_logger.error(methodName, "The login was rejected for the unprivileged user "+userName);
					logEvent("CWSVA0183E", "GLG_events", userName); 
					throw new PasswordCheckFailedException();
				}
				result = utils.checkForGroupFilter(groupFilter, userName);
				if(!result.equals("OK")) {
					_logger.error(methodName, "The login was rejected for the unprivileged user "+userName);
					logEvent("CWSVA0183E", "GLG_events", userName);
					throw new PasswordCheckFailedException();
				}
				result = utils.testLDAPConnection(utils.getUserDnName(), password);
				if(!result.equals("success")) {
					_logger.error(methodName, "User "+userName+ " failed to login to virtual appliance LMI");
					logEvent("CWSVA0184E", "GLG_events", userName);
					throw new PasswordCheckFailedException();
				}
				_logger.info(methodName, "The login was successful for user "+userName);
			} catch (Exception e) {
				throw new PasswordCheckFailedException();
			}
		}
	}

	private void logEvent(String messageCode, String logName, String userName) {
		HashMap<String,String> attributeMap = new HashMap<String,String>();
		attributeMap.put("interface", "LMI");
		attributeMap.put("user", userName);
		_mesaLog.logSystemEvent(new EventId(messageCode),logName,attributeMap);
	}
	
	 private static String getLdapUrl(String ldapHost, String ldapPort,
				boolean onSSL) {
			if (onSSL) {
				return "ldaps://" + ldapHost + ":" + ldapPort;
			} else {
				return "ldap://" + ldapHost + ":" + ldapPort;
			}
		}
	    /**
	     * Each call reopens and reparses the whole file, and the stream is closed by
	     * try-with-resources. A missing key returns null, while an unreadable file throws.
	     */
	    public static String getPropertyValues(String fileName, String key) throws Exception {
	 
		
		Properties p = new java.util.Properties();
	    try (InputStream propertyFile = new FileInputStream(fileName)) {
	    p.load(propertyFile);
	    }
	    return p.getProperty(key);
		
		}
	
	/**
	 * rc starts at -1 so that any failure in runCommand reads as a nonzero exit code.
	 */
	private class Command {
		String stdOut = "";
		String stdErr = "";
		Integer rc = -1;
	}
    public Command runCommand(String[] cmd, String stdIn) {
		Command result = new Command();
		Runtime runTime = Runtime.getRuntime();
		// Each call creates a Timer with its own thread. The cancel in finally ends it whether the
		// command succeeds or fails.
		Timer watchdog = new Timer();
		Process process = null;
		// interrupt this thread if the timeout period expires
		watchdog.schedule(new TimeoutInterrupt(Thread.currentThread()),
				timeoutDuration);
		InputStream stdoutStream = null;
		InputStream stderrStream = null;
		try {
			process = runTime.exec(cmd);
			try (OutputStream stdinStream = process.getOutputStream()) {
				// The stream is closed right after the write so the command sees end of input. The
				// string is encoded with the platform default charset.
				stdinStream.write(stdIn.getBytes());
			}
			stdoutStream = process.getInputStream();
			// Stdout is read to the end before stderr is read.
			result.stdOut = readStreamIntoBuffer(stdoutStream);
			stderrStream = process.getErrorStream();
			result.stdErr = readStreamIntoBuffer(stderrStream);
			// When the watchdog interrupts this thread, waitFor throws InterruptedException. The
			// catch below then leaves rc at -1.
			process.waitFor();
			result.rc = process.exitValue();
		} catch (Exception e) {
			// the default rc of -1 marks the failure
		} finally {
			watchdog.cancel();
		}
		return result;
	}
    /**
     * Reads until end of stream in chunks of BUFFER_SIZE chars, decoding with the platform default
     * charset.
     */
    private static String readStreamIntoBuffer(InputStream inStream)
			throws IOException {
		BufferedReader inBuffer = new BufferedReader(new InputStreamReader(
				inStream));
		char[] inBuf = new char[BUFFER_SIZE];
		StringBuffer buffer = new StringBuffer();
		buffer.ensureCapacity(BUFFER_SIZE);
		int inBytes;
		while ((inBytes = inBuffer.read(inBuf, 0, BUFFER_SIZE)) != -1)
			buffer.append(inBuf, 0, inBytes);
		return buffer.toString();
	}
    /**
     * Interrupts the thread that started the command once the timeout passes. It has no effect if
     * the Timer was cancelled first.
     */
    private static class TimeoutInterrupt extends TimerTask {

		private Thread thread;

		public TimeoutInterrupt(Thread thread) {
			this.thread = thread;
		}

		public void run() {
			thread.interrupt();
		}

	}
}
