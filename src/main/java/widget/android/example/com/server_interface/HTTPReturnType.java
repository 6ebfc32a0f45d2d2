/*
 * Holds one HTTP response as a header map and its body text, and joins both into a single string
 * for logging.
 */
package widget.android.example.com.server_interface;

import java.util.Enumeration;
import java.util.Hashtable;

public class HTTPReturnType
{
    public Hashtable<String, String> header;
    public String content;

    public HTTPReturnType(Hashtable<String, String> header, String content){
        this.header = header;
        this.content = content;
    }

    /**
     * Each header becomes "[key:value] " in Hashtable order, which is unspecified; a null map
     * gives "Headers:  | content: ..." with no header entries.
     */
    public String toString(){
        String temp_string = "";
        Enumeration<String> keys;
        if(header != null){
            keys = header.keys();
            while(keys.hasMoreElements()){
                String key = "" + keys.nextElement();
                String value = "" + header.get(key);
                temp_string = temp_string+"["+key+":"+value+"] ";
            }
        }
        return "Headers: "+temp_string+" | content: "+content;
    }
}
