package draviTia.TrevisoClient.rest;

import draviTia.TrevisoClient.rest.utils.TransactionAndroid;

public class RestServiceInterface {

	protected String baseAddress;
	protected TransactionAndroid server;

	/**
	 * Each instance gets its own TransactionAndroid; resource paths starting with '/' are
	 * appended.
	 */
	public RestServiceInterface(){
		// The system property mom.server points the client at another server.
		baseAddress = System.getProperty("mom.server", "https://203.0.113.10:8443");
		server = new TransactionAndroid();
	}
}
