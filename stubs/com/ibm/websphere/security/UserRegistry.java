// Stand-in for the application server's API: the registry methods that MesaRegistry implements.
package com.ibm.websphere.security;

import com.ibm.websphere.security.cred.WSCredential;

import java.rmi.RemoteException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Properties;

/**
 * This stub's interface does not extend java.rmi.Remote, unlike the application server's
 * UserRegistry, which does.
 */
public interface UserRegistry {

	void initialize(Properties props) throws CustomRegistryException,
			RemoteException;

	String checkPassword(String userName, String password)
			throws PasswordCheckFailedException, CustomRegistryException,
			RemoteException;

	String mapCertificate(X509Certificate[] chain)
			throws CertificateMapNotSupportedException,
			CertificateMapFailedException, CustomRegistryException,
			RemoteException;

	String getRealm() throws CustomRegistryException, RemoteException;

	Result getUsers(String pattern, int limit)
			throws CustomRegistryException, RemoteException;

	String getUserDisplayName(String securityName)
			throws EntryNotFoundException, CustomRegistryException,
			RemoteException;

	String getUniqueUserId(String securityName)
			throws EntryNotFoundException, CustomRegistryException,
			RemoteException;

	String getUserSecurityName(String uniqueUserId)
			throws EntryNotFoundException, CustomRegistryException,
			RemoteException;

	boolean isValidUser(String securityName)
			throws CustomRegistryException, RemoteException;

	Result getGroups(String pattern, int limit)
			throws CustomRegistryException, RemoteException;

	String getGroupDisplayName(String securityName)
			throws EntryNotFoundException, CustomRegistryException,
			RemoteException;

	String getUniqueGroupId(String securityName)
			throws EntryNotFoundException, CustomRegistryException,
			RemoteException;

	List<String> getUniqueGroupIds(String uniqueUserId)
			throws EntryNotFoundException, CustomRegistryException,
			RemoteException;

	String getGroupSecurityName(String uniqueGroupId)
			throws EntryNotFoundException, CustomRegistryException,
			RemoteException;

	boolean isValidGroup(String securityName)
			throws CustomRegistryException, RemoteException;

	List<String> getGroupsForUser(String securityName)
			throws EntryNotFoundException, CustomRegistryException,
			RemoteException;

	Result getUsersForGroup(String groupSecurityName, int limit)
			throws NotImplementedException, EntryNotFoundException,
			CustomRegistryException, RemoteException;

	WSCredential createCredential(String securityName)
			throws NotImplementedException, EntryNotFoundException,
			CustomRegistryException, RemoteException;
}
