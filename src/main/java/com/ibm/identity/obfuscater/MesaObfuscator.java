package com.ibm.identity.obfuscater;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Decodes the passwords that configuration files keep obfuscated (Base64 of
 * their UTF-8 bytes).
 */
public class MesaObfuscator {

	/**
	 * Input that is not Base64 throws IllegalArgumentException; bad UTF-8 becomes replacement
	 * characters.
	 */
	public static String deobfuscate(String obfuscated) {
		return new String(Base64.getDecoder().decode(obfuscated),
				StandardCharsets.UTF_8);
	}
}
