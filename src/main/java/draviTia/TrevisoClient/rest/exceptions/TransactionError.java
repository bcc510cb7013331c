/*
 * Checked exception whose constructor prints the given error text to standard output.
 */
package draviTia.TrevisoClient.rest.exceptions;

public class TransactionError extends Exception {
	
	private static final long serialVersionUID = -526208186989100211L;

	public TransactionError(String error)
	{
		System.out.println("\nERROR --- " + error + "\n");
	}
	
	
}
