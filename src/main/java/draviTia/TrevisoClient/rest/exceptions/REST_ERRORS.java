/*
 * Declares an empty class with no fields, constants or methods.
 */
package draviTia.TrevisoClient.rest.exceptions;

public class REST_ERRORS {

}
