package com.ibm.identity.obfuscater;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Reads the password of the LMI trust store, kept obfuscated in lmi.pw
 * beside lmi.jks.
 */
public class GetTrustStorePassword {

	private static final String PASSWORD_FILE = "/opt/ibm/wlp/usr/servers/default/certs/lmi.pw";

	public static String getTrustStorePassword() throws IOException {
		// trim drops a trailing newline, which the basic Base64 decoder would reject with
		// IllegalArgumentException.
		return MesaObfuscator.deobfuscate(new String(
				Files.readAllBytes(Paths.get(PASSWORD_FILE))).trim());
	}
}
