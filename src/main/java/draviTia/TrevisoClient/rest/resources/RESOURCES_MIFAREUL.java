/*
 * Holds the server paths for MIFARE Ultralight SAM calls; LOGIN alone lies outside the service
 * tree.
 */
package draviTia.TrevisoClient.rest.resources;

public class RESOURCES_MIFAREUL {

	
	//SAM and Card resources
	
	public static String PLAINTEXT	= "/SmartServer/service/sam/mifareul/plain";
	public static String CIPHERTEXT	= "/SmartServer/service/sam/mifareul/cipher";
	public static String INFOMOM	= "/SmartServer/service/sam/mifareul/infoguest";
	public static String LOGIN		= "/SmartServer/j_security_check";
}
