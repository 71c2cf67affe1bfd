import com.ibm.mesa.security.registry.MesaRegistry;
import com.ibm.websphere.security.PasswordCheckFailedException;
import com.ibm.websphere.security.UserRegistry;

import java.util.Properties;

/**
 * Does the application server's part of a sign-in to the LMI:
 * java -cp target/classes example/Login.java USER PASSWORD
 */
public class Login {

	public static void main(String[] args) throws Exception {
		UserRegistry registry = new MesaRegistry();
		// This class holds no settings, so empty properties are passed.
		registry.initialize(new Properties());
		try {
			String name = registry.checkPassword(args[0], args[1]);
			System.out.println(name + " " + registry.getRealm() + " "
					+ registry.getGroupsForUser(name));
		} catch (PasswordCheckFailedException e) {
			// A refused password prints this and exits with status 1; any other registry error
			// leaves main as an exception.
			System.out.println("The sign-in of " + args[0] + " failed");
			System.exit(1);
		}
	}
}
