/*
 * A plain holder with public, mutable fields set once by the constructor.
 */
package fi.melvono.mtntablet.datatypes;

/**
 * One feature the user can give feedback on: the id sent to the portal and the name shown.
 */
public class FeedbackItem
{
	public String id;
	public String name;

	public FeedbackItem(String id, String name)
	{
		this.id = id;
		this.name = name;
	}
}
