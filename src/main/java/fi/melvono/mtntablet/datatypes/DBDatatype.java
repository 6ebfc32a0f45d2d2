/*
 * Base type requiring save, delete and toString; close_db decides whether the database closes.
 */
package fi.melvono.mtntablet.datatypes;

public abstract class DBDatatype {
	
	public abstract void saveToDB(boolean close_db) throws Exception;
	
	public abstract void deleteFromDB(boolean close_db) throws Exception;
	
	public abstract String toString();
	
}
