/*
 * Wraps a JSON string given at construction, and toString returns that stored text through
 * putBackSlash.
 */
package draviTia.TrevisoClient.rest.utils;

public class Parameters {
	String parameters="";
	
	public Parameters(String jsonString){
		this.parameters=jsonString;
	}
	
	@Override
	 public String toString(){
		return putBackSlash();
	}
	
	private String putBackSlash(){
		
		parameters.replaceAll("\"", "\\\"");
		
		
		

		return parameters;
	}

	public static void main(String[] args) {
	}

}
