package fi.melvono.mtntablet.server_interface;

import android.content.pm.PackageInfo;

import fi.melvono.mtntablet.MyApplication;

import java.util.Hashtable;

import org.json.JSONObject;

public class AppVersionHelper {
	
	
	private static AppVersionHelper instance = null;
	private String api_url = "app.example/admin/index.php/api/appVersion";
	private static final String APP_KEY = "androidphone";
	private static final String DEBUG_NAME = "[APIHelper]";
	
	public static final String TYPE_FORCE_UPDATE = "force update";
	public static final String TYPE_REQUEST_UPDATE = "request update";
	public static final String TYPE_NO_UPDATE = "no update";
		
	private AppVersionHelper()
	{
		
	}
	
	public static AppVersionHelper getInstance()
	{
		if (instance == null)
		{
			instance = new AppVersionHelper(); 
		}
		
		return instance;
	}
	
	public boolean busy = false;
	private String app_version;
	
	/**
	 * Checks app's version from server
	 * @return object with requested data
	 * @throws Exception
	 */
	public Hashtable<String, String> doAPIupdate() throws Exception
	{
		Hashtable<String, String> toreturn = new Hashtable<String, String>();
		try
		{
			Hashtable<String, String> params = new Hashtable<String, String>();
			params.put("app_key", APP_KEY);
			//Get current version info
			PackageInfo pInfo;

    		pInfo = MyApplication.getAppContext().getPackageManager().getPackageInfo(MyApplication.getAppContext().getPackageName(), 0);
    		app_version = pInfo.versionName;
    		params.put("currentversion", app_version);
			HTTPReturnType server_response = ServerInterface.getFromServer(false, api_url, "", params);
			JSONObject json_received = new JSONObject(server_response.content);

			if (json_received.has("errorDescription"))
			{//failed, do nothing
				// These values are cast to String, so a non-string JSON value throws
				// ClassCastException.
				toreturn.put("status", (String) json_received.get("status"));
				toreturn.put("errorDescription", (String) json_received.get("errorDescription"));
			}
			else//got ok response from server, need to check if it's the latest version
			{
				toreturn.put("status", "success");
				
				toreturn.put("latest_version", (String) json_received.get("latest_version"));
				toreturn.put("details", (String) json_received.get("details"));
				// need to compare current version and server's version

				String current_version[] = app_version.split("\\.");
				String server_version[] = ((String) json_received.get("latest_version")).split("\\.");
				String last_current = "";
				String middle_current = "";
				String first_current = "";
				String last_server = "";
				String middle_server = "";
				String first_server = "";
				// pad each version part with leading zeros so both have the same length
				// do the last numbers
				if (current_version[2].length() > server_version[2].length())
				{
					last_current = current_version[2];
					int extra = current_version[2].length() - server_version[2].length();

					for (int c=0; c<extra; c++)
					{
						last_server = last_server + "0";
					}
					last_server = last_server + server_version[2];
				}
				else
				{
					last_server = server_version[2];
					int extra = server_version[2].length() - current_version[2].length();

					for (int c=0; c<extra; c++)
					{
						last_current = last_current + "0";
					}
					last_current = last_current + current_version[2];
				}
				
				// Do middle numbers
				if (current_version[1].length() > server_version[1].length())
				{
					middle_current = current_version[1];
					int extra = current_version[1].length() - server_version[1].length();

					for (int c=0; c<extra; c++)
					{
						middle_server = middle_server + "0";
					}
					middle_server = middle_server + server_version[1];
				}
				else
				{
					middle_server = server_version[1];
					int extra = server_version[1].length() - current_version[1].length();

					for (int c=0; c<extra; c++)
					{
						middle_current = middle_current + "0";
					}
					middle_current = middle_current + current_version[1];
				}
				// do first numbers
				if (current_version[0].length() > server_version[0].length())
				{
					first_current = current_version[0];
					int extra = current_version[0].length() - server_version[0].length();

					for (int c=0; c<extra; c++)
					{
						first_server = first_server + "0";
					}
					first_server = first_server + server_version[0];
				}
				else
				{
					first_server = server_version[0];
					int extra = server_version[0].length() - current_version[0].length();

					for (int c=0; c<extra; c++)
					{
						first_current = first_current + "0";
					}
					first_current = first_current + current_version[0];
				}
				
				// put the padded parts together
				String new_current_version = first_current + middle_current + last_current;
				String new_server_version = first_server + middle_server + last_server;
				
				// Each part is padded to the same width, so comparing the joined strings as text
				// matches numeric order. For example, 1.9.10 against 1.10.2 gives "10910" and
				// "11002", so the server version is newer. An equal or older server version always
				// yields TYPE_NO_UPDATE.
				if (new_server_version.compareTo(new_current_version) <=0)
				{
					toreturn.put("type", TYPE_NO_UPDATE);	
				}
				else
				{
					// Only when the server is newer does its own "type" value get passed through.
					toreturn.put("type", (String) json_received.get("type"));
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw e;
		}
		
		return toreturn;
	}

}
