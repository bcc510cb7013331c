package draviTia.TrevisoClient.rest.utils;

public final class Query {
	String query;
	public Query(){
		query="";
	}
	public Query(String key, String value){
		// new Query("a","1") then update("b","2") gives "?a=1&b=2".
		query="?"+key+"="+value;
	}
	
	
	
	public void update(String key,String value) {
		// An empty query from the no-argument constructor gets "?" first, so new Query() then
		// update("a","1") gives "?a=1".
		query+=(query.isEmpty() ? "?" : "&")+key+"="+value;
		
	}
	public String toString(){
		return query;
		
	}
	public void print() {
		System.out.println("Query: "+query);
		
	}
	public static void main(String[] args) {
		
				
	}
	

}
