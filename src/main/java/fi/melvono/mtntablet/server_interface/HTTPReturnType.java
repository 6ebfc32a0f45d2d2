/*
 * Holds one HTTP response's header map and body text; toString joins them into one line, with each
 * header shown as [key:value] in the Hashtable's enumeration order.
 */
package fi.melvono.mtntablet.server_interface;

import java.util.Enumeration;
import java.util.Hashtable;

public class HTTPReturnType 
{
	public Hashtable<String, String> header;
	public String content;

	public HTTPReturnType(Hashtable<String, String> inputheader,
			String inputcontent) 
	{
		header = inputheader;
		content = inputcontent;
	}
	
	@Override
	public String toString()
	{
		String temp_string = "";
		// A null header map leaves the header part empty; a null content prints as "null".
		if (header!= null)
		{
			Enumeration<String> h_key_enu = header.keys();
			while (h_key_enu.hasMoreElements())
			{
				String h_key = "";
				String h_content = "";
				
				h_key = h_key + h_key_enu.nextElement();
				h_content = h_content + header.get(h_key);
				temp_string = temp_string + "[" + h_key + ":" + h_content + "] "; 
			}
		}
		
		return "Headers: " + temp_string +" | content: "+ content;
	}
}
