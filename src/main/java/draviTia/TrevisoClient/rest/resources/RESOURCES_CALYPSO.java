/*
 * Holds the server paths for the Calypso SAM session steps and for card file mapping, each
 * appended to a base address. The two mapping paths end in a slash because a file id is appended
 * to them, while the SAM paths are used as they stand.
 */
package draviTia.TrevisoClient.rest.resources;

public class RESOURCES_CALYPSO {
	
	//SAM and Card resources
	
	public static String CHALLENGE  = "/SmartServer/service/sam/calypso/challenge";
	public static String INIT 		= "/SmartServer/service/sam/calypso/init";
	public static String UPDATE 	= "/SmartServer/service/sam/calypso/update";
	public static String CLOSURE 	= "/SmartServer/service/sam/calypso/closure";
	public static String AUTHENTICATION = "/SmartServer/service/sam/calypso/authentication";
	public static String RELEASE	= "/SmartServer/service/sam/calypso/release";
	public static String ATR		= "/SmartServer/service/sam/calypso/atr";
	
	//Mapping resources
	
	public static String DECODING  	= "/SmartServer/service/card/calypso/decoding/";
	public static String ENCODING 	= "/SmartServer/service/card/calypso/encoding/";
		
	}
