// Stand-in for the application server's API: only what MesaRegistry uses.
package com.ibm.websphere.security;

public class PasswordCheckFailedException extends Exception {
}
