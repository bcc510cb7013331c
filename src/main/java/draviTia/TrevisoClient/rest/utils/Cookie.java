/*
 * Keeps one client session in static fields shared by the whole process: the session id, the
 * credentials and a role. The role starts as "user" and is then set by setUsername. The session
 * counts as open when the id is non-empty, and closeConnecion clears all three fields.
 */
package draviTia.TrevisoClient.rest.utils;

public class Cookie {
	
	private static String JSESSIONID = "",username="",password="";
	
	private static String role = "user";
	
	
	public static void setSessionId(String id){
		JSESSIONID =id;
	}
	
	public static String getSessionId(){
		return JSESSIONID; 
	}
	public static String getUsername(){
		return username;
	}
	public static void setUsername(String username){
		Cookie.username=username;
		// Only "testadmin" becomes admin. Any other name, including the empty one set by
		// closeConnecion, gives "guest".
		if(username.equals("testadmin"))
			setRole("admin");
		else
			setRole("guest");
	}
	public static String getPassword(){
		return password;
	}
	public static void setPassword(String password){
		Cookie.password=password;
	}
	
	public static boolean isConnectOpen(){
		// An empty id means no session, so setSessionId("") marks it closed.
		return !JSESSIONID.equals("");
	}
	public static boolean isSetAccount(){
		return (!password.equals("") && !username.equals(""));
	}
	public static String getRole() {
		return role;
	}
	public static void setRole(String role) {
		Cookie.role = role;
	}
	
	public static boolean isAdmin(){
		return getRole().equals("admin");
	}

	public static void closeConnecion() {
		setSessionId("");
		setPassword("");
		setUsername("");
	}
	
	
	

}
