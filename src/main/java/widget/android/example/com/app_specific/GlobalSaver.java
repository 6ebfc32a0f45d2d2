/*
 * Holds mutable app state in one lazily created instance plus a few static fields; text, isBusy
 * and isRefreshBusy are static and shared even without getInstance.
 */
package widget.android.example.com.app_specific;

public class GlobalSaver {

    private static final String DEBUG_NAME = GlobalSaver.class.getSimpleName();
    private static GlobalSaver instance = null;

    public static String text = "";
    public static boolean isBusy = false;
    public static boolean isRefreshBusy = false;
    public boolean is_zone_subscriber = false;
    public String mtnTomtnPercentage = "";
    public String mtnTootherPercentage = "";
    public long newRefreshDateZones = 0L;
    public String stored_cell_id = "";
    public boolean do_call = false;
    public boolean busy = false;

    private GlobalSaver() { }

    /**
     * The first call creates the instance, and every later call returns that same object.
     */
    public static GlobalSaver getInstance() {
        if (instance == null) {
            instance = new GlobalSaver();
        }

        return instance;
    }


}
