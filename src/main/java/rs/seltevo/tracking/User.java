/*
 * Holds a user's id, starting at 0, name and login status.
 */
package rs.seltevo.tracking;

public class User {

	public int userId = 0; 
	public String username;
	public int loginStatus;
	
}
