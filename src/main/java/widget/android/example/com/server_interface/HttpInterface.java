/*
 * Static helpers that send blocking HTTP GET and POST requests through the deprecated Apache
 * HttpClient API and return the reply headers and body as an HTTPReturnType. Each request method
 * makes a fresh DefaultHttpClient and applies the shared 20-second connect timeout plus a read
 * timeout, which comes from the caller or is 45 seconds in the shorter overloads. It then executes
 * the request and copies the headers into a Hashtable under lowercased names. Next it reads the
 * body through convertInputStreamToString and inputStreamToReader, and then shuts the client's
 * connection manager down. getNewHttpClient separately builds a thread-safe client for http and
 * https that none of these methods uses.
 */
package widget.android.example.com.server_interface;

import android.os.Build;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;
import org.json.JSONObject;

import fi.melvono.mtntablet.server_interface.HTTPReturnType;
import widget.android.example.com.app_specific.VariableManager;

/**
 * Every Apache HttpClient class used here is deprecated on Android; the annotation silences those
 * warnings for the whole class.
 */
@SuppressWarnings("deprecation")
public class HttpInterface
{
    /**
     * Header which carries the Location value of a redirected GET response
     */
    public static final String HEADING_MTN_LOCATION = "mtn_location";

    /**
     * Connect timeout in milliseconds for every request method; it is static and not final, so a
     * change affects all later calls.
     */
    static int default_connection_timeout = 20000;
    /**
     * Read timeout in milliseconds used by the overloads that take no timeout argument.
     */
    static int default_socket_timeout = 45000;

    public static HTTPReturnType doGET(String url, Hashtable<String, String> headers) throws Exception{
        return doGET(url, headers, default_socket_timeout);
    }

    /**
     * A null header table is allowed and adds no headers; each key and value is turned into a
     * string by concatenation before being set.
     */
    public static HTTPReturnType doGET(String url, Hashtable<String, String> headers, int timeout) throws Exception
    {
        try{
            HttpGet http_get = new HttpGet(url);

            // copy headers
            Enumeration <String> keys;
            if(headers != null){
                keys = headers.keys();
                while(keys.hasMoreElements())
                {
                    String key = "" + keys.nextElement();
                    String value = "" + headers.get(key);
                    http_get.setHeader(key, value);
                }
            }

            // DEBUG
            for(int i = 0; i < http_get.getAllHeaders().length; i++){
                Log.i("[HttpInterface]", "Header[" + i + "] " + http_get.getAllHeaders()[i].getName() + " " + http_get.getAllHeaders()[i].getValue());
            }

            // prepare client
            HttpParams httpParameters = new BasicHttpParams();
            // Set the timeout in milliseconds until a connection is established.
            HttpConnectionParams.setConnectionTimeout(httpParameters, default_connection_timeout);
            // Set the default socket timeout (SO_TIMEOUT) in milliseconds which is the timeout for waiting for data.
            HttpConnectionParams.setSoTimeout(httpParameters, timeout);

            // perform GET
            DefaultHttpClient httpclient= new DefaultHttpClient(httpParameters);

			/*
			 * Any response carrying a Location header is turned into status 200,
			 * and the location is copied into the custom header HEADING_MTN_LOCATION.
			 */
            httpclient.addResponseInterceptor( new HttpResponseInterceptor() {
                // Response interceptors run before the client decides on redirects, so once the
                // status is forced to 200 the redirect is not followed; the caller reads the
                // target from the header map under HEADING_MTN_LOCATION.
                public void process(final HttpResponse response, final HttpContext context) throws HttpException, IOException {
                    for(int i = 0; i < response.getAllHeaders().length; i++){
                      if(response.getAllHeaders()[i].getName().compareTo("Location")        ==0){
                            response.setStatusCode(200);
                            response.setHeader(HEADING_MTN_LOCATION,response.getAllHeaders()[i].getValue());
                        }
                    }
                }
                });



            HttpResponse response = httpclient.execute(http_get);

            // extract response
            InputStream content = response.getEntity().getContent();
            Hashtable <String, String> temp_header_item = new Hashtable<String, String>();
            // Names are lowercased, so "Location" is stored as "location"; when a name repeats, as
            // with several Set-Cookie headers, only the last value is kept.
            for(int i = 0; i < response.getAllHeaders().length; i++){
                temp_header_item.put(response.getAllHeaders()[i].getName().toLowerCase(), response.getAllHeaders()[i].getValue());
            }

            // return structure
            HTTPReturnType toreturn = new HTTPReturnType(temp_header_item, convertInputStreamToString(content));
            // important
            httpclient.getConnectionManager().shutdown();
            // The body was read into a string before the shutdown above, because shutting the
            // manager down closes its connections.
            return toreturn;
        }
        catch(SocketTimeoutException timeoutException){
            // A timeout is logged separately and rethrown as the same SocketTimeoutException, so
            // callers can tell it apart from other failures, which the next catch logs and
            // rethrows unchanged.
            Log.e("[HttpInterface]", "Timeout while connecting to server: " + timeoutException.getClass().getName() +" "+ timeoutException.getMessage());
            throw timeoutException;
        }
        catch(Exception e){
            Log.e("[HttpInterface]", "Got error while doing GET: " + e.getClass().getName()+" "+ e.getMessage());
            throw e;
        }
    }

    public static HTTPReturnType doJSONPOST(String url, JSONObject content) throws Exception{
        return doJSONPOST(url, content, default_socket_timeout);
    }

    /**
     * Sends the JSON text as a UTF-8 body typed application/json; the timeouts are written into
     * the new client's own params before the request runs. Failures reach the caller without a log
     * line.
     */
    public static HTTPReturnType doJSONPOST(String url, JSONObject json, int timeout) throws Exception
    {
        try{
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(url);

            HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), default_connection_timeout);
            HttpConnectionParams.setSoTimeout(httpclient.getParams(), timeout);

            StringEntity temp_entity = new StringEntity(json.toString(), "UTF-8");
            temp_entity.setContentType(new BasicHeader("Content-Type", "application/json"));
            httppost.setEntity(temp_entity);

            HttpResponse response = httpclient.execute(httppost);

            // extract response
            InputStream content = response.getEntity().getContent();
            Hashtable <String, String> temp_header_item = new Hashtable<String, String>();
            for(int i = 0; i < response.getAllHeaders().length; i++){
                temp_header_item.put(response.getAllHeaders()[i].getName().toLowerCase(), response.getAllHeaders()[i].getValue());
            }

            // return structure
            HTTPReturnType toreturn = new HTTPReturnType(temp_header_item, convertInputStreamToString(content));
            // important
            httpclient.getConnectionManager().shutdown();
            return toreturn;
        }
        catch(Exception e){
            throw e;
        }
    }

    public static HTTPReturnType doPOST(String url, ArrayList<NameValuePair> values) throws Exception
    {
        return doPOST(url, values, default_socket_timeout);
    }



    /**
     * Sends the values as a URL-encoded form body; failures are rethrown without logging.
     */
    public static HTTPReturnType doPOST(String url, ArrayList<NameValuePair> values, int timeout) throws Exception
    {
        try{
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(url);

            HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), default_connection_timeout);
            HttpConnectionParams.setSoTimeout(httpclient.getParams(), timeout);

            // Without a charset argument, this entity encodes the values as ISO-8859-1.
            UrlEncodedFormEntity  temp_entity = new UrlEncodedFormEntity  (values);

            httppost.setEntity(temp_entity);

            HttpResponse response = httpclient.execute(httppost);

            // extract response
            InputStream content = response.getEntity().getContent();
            Hashtable <String, String> temp_header_item = new Hashtable<String, String>();
            for(int i = 0; i < response.getAllHeaders().length; i++){
                temp_header_item.put(response.getAllHeaders()[i].getName().toLowerCase(), response.getAllHeaders()[i].getValue());
            }

            // return structure
            HTTPReturnType toreturn = new HTTPReturnType(temp_header_item, convertInputStreamToString(content));
            // important
            httpclient.getConnectionManager().shutdown();
            return toreturn;
        }
        catch(Exception e){
            throw e;
        }
    }

    /**
     * Picks the charset from a byte-order mark and returns a reader positioned after it. The mark
     * of 3 bytes lets the stream be rewound after the longest BOM check.
     */
    public static Reader inputStreamToReader(BufferedInputStream in) throws IOException {
        Reader reader;
        // Read the first 3 bytes to check on a BOM
        in.mark(3);
        int byte1 = in.read();
        int byte2 = in.read();
        // check on UTF-16LE BOM
        if ((byte1 == 0xFF) && (byte2 == 0xFE)) {
            Log.i("[HttpInterface]", "Stream has BOM and is encoded in UTF-16LE");
            reader = new InputStreamReader(in, "UTF-16LE");
        } else if ((byte1 == 0xFE) && (byte2 == 0xFF)) {
            Log.i("[HttpInterface]", "Stream has BOM and is encoded in UTF-16BE");
            reader = new InputStreamReader(in, "UTF-16BE");
        } else {
            int byte3 = in.read();

            if ((byte1 == 0xEF) && (byte2 == 0xBB) && (byte3 == 0xBF)) {
                Log.i("[HttpInterface]", "Stream has BOM and is encoded in UTF-8");
                reader = new InputStreamReader(in, "UTF-8");
            } else {
                Log.i("[HttpInterface]", "Stream has no BOM falling back to ISO 8859_1 (ISO-Latin-1)");
                // Without a BOM, an empty stream included, the stream is rewound to its start and
                // decoded with the platform default charset.
                in.reset();
                reader = new InputStreamReader(in);
            }
        }
        return reader;
    }

    /**
     * Reads the whole stream line by line and joins the lines with no separator, since readLine
     * drops line endings: a line "a" followed by a line "b" becomes "ab". Closing the reader also
     * closes the given stream.
     */
    public static String convertInputStreamToString(InputStream is) throws Exception
    {
        BufferedReader rd = new BufferedReader(inputStreamToReader(new BufferedInputStream(is)), 4096);
        String line;
        StringBuilder sb = new StringBuilder();
        try{
            while ((line = rd.readLine()) != null) {
                sb.append(line);
            }
            rd.close();
        }
        catch(Exception e){
            throw e;
        }
        return sb.toString();
    }

    /**
     * Builds an HTTP/1.1 client with a UTF-8 content charset whose thread-safe connection manager
     * serves http on port 80 and https on port 443, so one client can be shared across threads. If
     * setup throws, a plain DefaultHttpClient with default settings is returned instead; no
     * timeouts are set in either case.
     */
    public static DefaultHttpClient getNewHttpClient() {
        DefaultHttpClient client = null;
        try {
            SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, "UTF-8");

            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory
                    .getSocketFactory(), 80));
            registry.register(new Scheme("https", sf, 443));

            ClientConnectionManager ccm = new ThreadSafeClientConnManager(params,
                    registry);

            client= new DefaultHttpClient(ccm, params);

        } catch (Exception e) {
            client = new DefaultHttpClient();
        }
        return client;
    }

    /**
     * Unlike the other request methods, this one catches exceptions from the request and then
     * returns null, so callers must check for null.
     */
    public static HTTPReturnType doPiwikPOST(String url, JSONObject json, int timeout) throws Exception{
        Log.i("[HttpInterface]","DOPIWIKPOST");
        HTTPReturnType toreturn = null;
        try{
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(url);

            HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), default_connection_timeout);
            HttpConnectionParams.setSoTimeout(httpclient.getParams(), timeout);

            // The user agent combines VariableManager.myMTNza_uri with the Android release string.
            String user_agent = "myMTNza/"+VariableManager.myMTNza_uri+"(Android; "+Build.VERSION.RELEASE+")";

            StringEntity temp_entity = new StringEntity(json.toString(), "UTF-8");
            temp_entity.setContentType(new BasicHeader("Content-Type", "application/json"));
            httppost.setHeader("Accept-Language", "en;q=1, fr;q=0.9, de;q=0.8, zh-Hans;q=0.7, zh-Hant;q=0.6, ja;q=0.5");
            // This second call replaces the content type set above, so the request goes out as
            // "application/json; charset=utf-8".
            temp_entity.setContentType(new BasicHeader("Content-Type", "application/json; charset=utf-8"));
            httppost.setHeader("User-Agent", user_agent);
            httppost.setEntity(temp_entity);

            HttpResponse response = httpclient.execute(httppost);

            // extract response
            InputStream content = response.getEntity().getContent();
            Hashtable <String, String> temp_header_item = new Hashtable<String, String>();
            for(int i = 0; i < response.getAllHeaders().length; i++){
                temp_header_item.put(response.getAllHeaders()[i].getName().toLowerCase(), response.getAllHeaders()[i].getValue());
            }

            // return structure
            toreturn = new HTTPReturnType(temp_header_item, convertInputStreamToString(content));
            // important
            httpclient.getConnectionManager().shutdown();

        }
        catch(Exception e){
            Log.i("[HttpInterface]", "issue in dowpiwikpost: "+e.getMessage());
        }
        Log.i("[HttpInterface]", "return:  "+ toreturn);
        return toreturn;
    }
}
