package it.dordalix.booktab.element;

/**
 * Identity the server returned for a login check: username, login type and role.
 */
public class LoginTest {

	/**
	 * These public fields have no defaults: unset strings are null and login_type is 0.
	 */
	public String username;
	public int login_type;
	public String role;
}
