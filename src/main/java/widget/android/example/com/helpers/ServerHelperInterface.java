/*
 * Callbacks a host implements to receive reloaded JSON, cookie updates and toast text.
 */
package widget.android.example.com.helpers;

import org.json.JSONObject;

public interface ServerHelperInterface {

    void reloadData(JSONObject json);


    void cookieInfoUpdate(JSONObject json);

    void showToast(String text);
}
