package fi.melvono.mtntablet.exception;

/**
 * An exception that is thrown by the singleton if it is busy performing
 * a function
 *
 */
public class SingletonBusyException extends Exception {

	private static final long serialVersionUID = 7048941467693572496L;
	/**
	 * Kept beside the superclass message; the no-argument constructor sets only this field, so
	 * getMessage() returns null there.
	 */
	String exc;
	
	
	/**
	 * Sets error message to "unknown"
	 */
	public SingletonBusyException() { exc = "unknown"; }
	/**
	 * Sets error message to e
	 * @param e
	 */
	public SingletonBusyException(String e) { super(e); exc = e; }
	/**
	 * Obtain error message
	 * @return exc
	 */
	public String getError() {return exc;}
	
	
}
