/*
 * Hosts the main swipeable screen: a ViewPager whose page set depends on whether
 * StateHelper.subscriber_type is "contract" (six pages) or not (seven, adding Zone). Fragments
 * report clicks through the listener interfaces. The activity then either changes shared fields
 * (selected_balance_type, preselected_buy_type) and calls notifyDataSetChanged so the adapter
 * rebuilds the affected pages, or starts a server action. A server action works like this: a
 * handler shows a progress dialog, stores a code in pending_action and starts a thread running
 * RefreshStateRunnable. That runnable calls the helper, recovers once from session errors, and
 * posts HandeResultRunnable, which updates the visible fragment or chains a balance refresh.
 * Broadcasts received between onResume and onPause restart or report these actions and push zone
 * and omni updates to the pages.
 */
package fi.melvono.mtntablet.screen;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import fi.melvono.mtntablet.R;
import fi.melvono.mtntablet.VariableManager;
import fi.melvono.mtntablet.custom.base.CustomFragmentActivity;
import fi.melvono.mtntablet.custom.widget.CustomDialog;
import fi.melvono.mtntablet.datatypes.ErrorItem;
import fi.melvono.mtntablet.datatypes.WalletType;
import fi.melvono.mtntablet.helper.FontHelper;
import fi.melvono.mtntablet.helper.MiscHelper;
import fi.melvono.mtntablet.helper.StateHelper;
import fi.melvono.mtntablet.screen.fragment.BuyRedeem;
import fi.melvono.mtntablet.screen.fragment.Dashboard;
import fi.melvono.mtntablet.screen.fragment.DashboardContract;
import fi.melvono.mtntablet.screen.fragment.DetailedBalance;
import fi.melvono.mtntablet.screen.fragment.DetailedBalanceContract;
import fi.melvono.mtntablet.screen.fragment.Feedback;
import fi.melvono.mtntablet.screen.fragment.Info;
import fi.melvono.mtntablet.screen.fragment.News;
import fi.melvono.mtntablet.screen.fragment.Usage;
import fi.melvono.mtntablet.screen.fragment.Zone;
import fi.melvono.mtntablet.server_interface.BalanceHelper;
import fi.melvono.mtntablet.server_interface.LoginHelper;
import fi.melvono.mtntablet.server_interface.PaymentHelper;

import java.util.HashMap;
import java.util.Hashtable;

/**
 * Each implemented listener is the callback target of one fragment type. Several callbacks do
 * nothing here, and the others switch on the id of the clicked view.
 */
public class MainViewPager extends CustomFragmentActivity
    implements DashboardContract.DashboardContractFragmentListener, Dashboard.DashboardFragmentListener,
                DetailedBalance.DetailedBalanceFragmentListener, DetailedBalanceContract.DetailedBalanceContractFragmentListener,
                Feedback.FeedbackFragmentListener, Zone.ZoneFragmentListener, BuyRedeem.BuyRedeemFragmentListener,
                News.NewsFragmentListener, Info.InfoFragmentListener, Usage.UsageFragmentListener {
    /**
     * Used as the log tag in the adapter and worker, and passed to
     * VariableManager.setupFlurryForActivity in onCreate.
     */
    private final String DEBUG_NAME = "[MainViewPager]";

    /**
     * Codes for pending_action, which tells RefreshStateRunnable which server call to make and
     * tells HandeResultRunnable what to do after a success.
     */
    private static final int PENDING_ACTION_NONE = 0;
    private static final int PENDING_ACTION_REFRESH_BALANCE = 1;
    private static final int PENDING_ACTION_ACTIVATE_BUNDLE = 2;
    private static final int PENDING_ACTION_DEACTIVATE_BUNDLE = 3;
    /**
     * The codes 4, 5, 7 and 9 are never set by a click handler. HandeResultRunnable sets them
     * after step 2, 3, 6 or 8 succeeds, so the same worker then runs a balance refresh and the
     * final result reaches the right fragment.
     */
    private static final int PENDING_ACTION_REFRESH_BALANCE_AFTER_BUNDLE_ACTIVATE = 4;
    private static final int PENDING_ACTION_REFRESH_BALANCE_AFTER_BUNDLE_DEACTIVATE = 5;
    private static final int PENDING_ACTION_REDEEM_VOUCHER = 6;
    private static final int PENDING_ACTION_REFRESH_BALANCE_AFTER_VOUCHER_REDEEM = 7;
    private static final int PENDING_ACTION_BUY_BUNDLE = 8;
    private static final int PENDING_ACTION_REFRESH_BALANCE_AFTER_BUNDLE_BUY = 9;

    /**
     * Comes from saved state or from an intent extra (default 0) and is written back in
     * onSaveInstanceState. Page selection does not use it; that depends on
     * StateHelper.subscriber_type.
     */
    private int contract_type;

    //MAIN VIEW PAGER
    private ViewPager view_pager;
    /**
     * Index of the page treated as visible by the refresh results, broadcasts and back handling.
     * setTitleBar updates it both for swipes and for programmatic jumps, and it survives
     * recreation through saved state.
     */
    private int current_page;
    /**
     * Handled like contract_type: read from the intent extra (default false) or saved state, and
     * saved again.
     */
    private boolean spending_limit_active;
    private FragmentManager fragment_manager;

    //DASHBOARD
    private ProgressDialog progress_dialog;
    /**
     * Allows exactly one full doLogin per activity instance after a token refresh or IP reset
     * fails. A second failure throws into the generic error dialog. Only onCreate resets it.
     */
    private boolean tried_relogin;
    /**
     * Read by the worker thread to choose its call and by the UI-thread result runnable to choose
     * its follow-up. The error paths set it back to PENDING_ACTION_NONE.
     */
    private int pending_action;
    /**
     * Inputs of the current action (voucher_num, type, value) and outputs the worker adds
     * (bundle_name, recharge_value) for the success dialogs. The click handlers replace it with a
     * fresh map, so values from an earlier action do not carry over.
     */
    private HashMap<String, String> pending_action_vars;
    
    //FLURRY
    private HashMap<String, String> flurry_map;

    /* My balances */
    private int selected_balance_type;

    /* Adapter */
    private ScreenPagerAdapter screen_pager_adapter;

    /**
     * Read once by getItem when the buy page is rebuilt, then set back to null. Values used here
     * are null, "" for airtime, "data", "sms" or a type passed by a fragment.
     */
    private String preselected_buy_type;

    /**
     * finish() only really closes the activity when this is true. Otherwise it asks for
     * confirmation to exit.
     */
    private boolean logout = false;

    @Override
    public void onDetailedBalanceContractFragmentClicked(View v, HashMap<String, String> params)
    {
        switch(v.getId())
        {
            case R.id.fdbc_button_buy:
                // Setting the type before notifyDataSetChanged matters: the BuyRedeem page reports
                // POSITION_NONE, so getItem builds it again and reads this value. setTitleBar then
                // scrolls to the rebuilt buy page.
                preselected_buy_type = params.get("type");
                screen_pager_adapter.notifyDataSetChanged();
                setTitleBar(VariableManager.HEADING_BUY_CONTRACT, true);
                break;
        }
    }

    /**
     * These fragments' clicks need no handling from the activity, so these callbacks are empty.
     */
    @Override
    public void onUsageFragmentClicked(View v) {
    }

    @Override
    public void onInfoFragmentClicked(View v) {
    }

    @Override
    public void onNewsFragmentClicked(View v) {
    }

    @Override
    public void onDashboardContractFragmentClicked(View v)
    {
        switch(v.getId())
        {
            // Logout asks for confirmation first. Cancel only closes the dialog and leaves the
            // session untouched.
            case R.id.fdc_button_logout:
                CustomDialog.Builder alert = new CustomDialog.Builder(this);
                alert.setTitleTextView(MiscHelper.generateDialogTitleView(this, "Logout"));
                alert.setView(MiscHelper.generateDialogContentView(this, "Are you sure you want to logout?"));
                alert.setCancelable(false);
                alert.setPositiveButton("Ok",
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                // logout must be true before finish() is called, or the overridden
                                // finish() would show the exit prompt instead of closing. The
                                // Login screen is started with skip_previous_login set.
                                logout = true;   
                                setResult(RESULT_OK);

                                Intent i = new Intent(MainViewPager.this, Login.class);
                                i.putExtra("skip_previous_login", true);
                                startActivity(i);

                                finish();

                                dialog.cancel();
                            }
                        });
                alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                    }
                });
                alert.create().show();
                break;
            case R.id.fdc_layout_info:
                // The progress dialog is indeterminate (last argument true). The worker or the
                // result runnable dismisses it. pending_action is set before the thread starts, so
                // run() sees the refresh code.
                progress_dialog = ProgressDialog.show(MainViewPager.this, getResources().getString(R.string.please_wait), getResources().getString(R.string.refreshing_data), true);
                pending_action = PENDING_ACTION_REFRESH_BALANCE;
                Thread t1 = new Thread(null, new RefreshStateRunnable(MainViewPager.this), "RefreshThread");
                t1.start();
                break;

            case R.id.fdc_layout_airtime:
                // The page index stays the same. notifyDataSetChanged makes the adapter drop the
                // DashboardContract in this slot and build a DetailedBalanceContract for the
                // chosen wallet in its place. onBackPressed returns to the summary.
                selected_balance_type = WalletType.TYPE_AIRTIME_1;
                screen_pager_adapter.notifyDataSetChanged();

                flurry_map = new HashMap<String, String>();
                flurry_map.put("view_balance_type", "airtime");
                FlurryAgent.logEvent("view_detailed_balance_info", flurry_map);
                break;

            case R.id.fdc_layout_airtime_minutes:
                // Same as the airtime case, with the second airtime wallet. The analytics event is
                // still tagged "airtime".
                selected_balance_type = WalletType.TYPE_AIRTIME_2;
                screen_pager_adapter.notifyDataSetChanged();

                flurry_map = new HashMap<String, String>();
                flurry_map.put("view_balance_type", "airtime");
                FlurryAgent.logEvent("view_detailed_balance_info", flurry_map);
                break;

            case R.id.fdc_button_buy_airtime_minutes:
                // An empty string, unlike null, still goes to BuyRedeem.newInstance as a
                // preselection value. The buy page is rebuilt and then scrolled to.
                preselected_buy_type = "";
                screen_pager_adapter.notifyDataSetChanged();
                setTitleBar(VariableManager.HEADING_BUY_CONTRACT, true);
                break;

            case R.id.fdc_layout_data:
                selected_balance_type = WalletType.TYPE_DATA;
                screen_pager_adapter.notifyDataSetChanged();

                flurry_map = new HashMap<String, String>();
                flurry_map.put("view_balance_type", "internet");
                FlurryAgent.logEvent("view_detailed_balance_info", flurry_map);
                break;

            case R.id.fdc_button_buy_data:
                preselected_buy_type = "data";
                screen_pager_adapter.notifyDataSetChanged();
                setTitleBar(VariableManager.HEADING_BUY_CONTRACT, true);
                break;

            case R.id.fdc_layout_sms:
                selected_balance_type = WalletType.TYPE_SMS;
                screen_pager_adapter.notifyDataSetChanged();

                flurry_map = new HashMap<String, String>();
                flurry_map.put("view_balance_type", "sms");
                FlurryAgent.logEvent("view_detailed_balance_info", flurry_map);
                break;

            case R.id.fdc_button_buy_sms:
                preselected_buy_type = "sms";
                screen_pager_adapter.notifyDataSetChanged();
                setTitleBar(VariableManager.HEADING_BUY_CONTRACT, true);
                break;

            case R.id.fdc_layout_news:
                // Only scrolls. The news page keeps POSITION_UNCHANGED, so nothing is rebuilt.
                setTitleBar(VariableManager.HEADING_NEWS_CONTRACT, true);
                break;
        }
    }
    
    @Override
    public void onFeedbackFragmentClicked(View v) {
    }

    @Override
    public void onZoneFragmentClicked(View v) {
    }

    @Override
    public void onBuyRedeemFragmentClicked(View v, HashMap<String, String> params)
    {
        switch(v.getId())
        {
            case R.id.fb_button_redeem:
                // The voucher number is copied into a fresh pending_action_vars before the thread
                // starts, because the worker reads it from there rather than from params.
                progress_dialog = ProgressDialog.show(MainViewPager.this, getResources().getString(R.string.please_wait), getResources().getString(R.string.redeeming_voucher), true);
                pending_action = PENDING_ACTION_REDEEM_VOUCHER;

                pending_action_vars = new HashMap<String, String>();
                pending_action_vars.put("voucher_num", params.get("voucher_num"));

                Thread t1 = new Thread(null, new RefreshStateRunnable(MainViewPager.this), "RedeemThread");
                t1.start();
                break;
        }
    }

    @Override
    public void onPurchaseBundle(HashMap<String, String> params)
    {
        // Buying a bundle uses the same worker as a refresh. type and value are kept because both
        // the buyBundle call and the later bundle_purchase analytics event read them.
        progress_dialog = ProgressDialog.show(MainViewPager.this, getResources().getString(R.string.please_wait), getResources().getString(R.string.processing_request), true);
        pending_action = PENDING_ACTION_BUY_BUNDLE;

        pending_action_vars = new HashMap<String, String>();
        pending_action_vars.put("type", params.get("type"));
        pending_action_vars.put("value", params.get("value"));

        Thread t1 = new Thread(null, new RefreshStateRunnable(MainViewPager.this), "RefreshThread");
        t1.start();
    }

    @Override
    public void onDashboardFragmentClicked(View v)
    {
        switch(v.getId())
        {
            // Prepaid twin of the contract dashboard handler. The branches match, but the buy
            // buttons jump to HEADING_BUY instead of HEADING_BUY_CONTRACT, and the ids come from
            // the dc_ layout.
            case R.id.dc_button_logout:
                CustomDialog.Builder alert = new CustomDialog.Builder(this);
                alert.setTitleTextView(MiscHelper.generateDialogTitleView(this, "Logout"));
                alert.setView(MiscHelper.generateDialogContentView(this, "Are you sure you want to logout?"));
                alert.setCancelable(false);
                alert.setPositiveButton("Ok",
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                logout = true;
                                setResult(RESULT_OK);

                                Intent i = new Intent(MainViewPager.this, Login.class);
                                i.putExtra("skip_previous_login", true);
                                startActivity(i);

                                finish();

                                dialog.cancel();
                            }
                        });
                alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                    }
                });
                alert.create().show();
                break;
            case R.id.dc_layout_info:
                // Same refresh path as the title bar refresh button.
                progress_dialog = ProgressDialog.show(MainViewPager.this, getResources().getString(R.string.please_wait), getResources().getString(R.string.refreshing_data), true);
                pending_action = PENDING_ACTION_REFRESH_BALANCE;
                Thread t1 = new Thread(null, new RefreshStateRunnable(MainViewPager.this), "RefreshThread");
                t1.start();
                break;

            case R.id.dc_layout_airtime_1:
                // Swaps the Dashboard in this slot for a DetailedBalance of the first airtime
                // wallet through the adapter's POSITION_NONE rule.
                selected_balance_type = WalletType.TYPE_AIRTIME_1;
                screen_pager_adapter.notifyDataSetChanged();

                flurry_map = new HashMap<String, String>();
                flurry_map.put("view_balance_type", "airtime");
                FlurryAgent.logEvent("view_detailed_balance_info", flurry_map);
                break;

            case R.id.dc_button_buy_airtime_1:
                // Both airtime buy buttons pass "", so the buy page opens with the same
                // preselection for either wallet.
                preselected_buy_type = "";
                screen_pager_adapter.notifyDataSetChanged();
                setTitleBar(VariableManager.HEADING_BUY, true);
                break;

            case R.id.dc_layout_airtime_2:
                selected_balance_type = WalletType.TYPE_AIRTIME_2;
                screen_pager_adapter.notifyDataSetChanged();

                flurry_map = new HashMap<String, String>();
                flurry_map.put("view_balance_type", "airtime");
                FlurryAgent.logEvent("view_detailed_balance_info", flurry_map);
                break;

            case R.id.dc_button_buy_airtime_2:
                preselected_buy_type = "";
                screen_pager_adapter.notifyDataSetChanged();
                setTitleBar(VariableManager.HEADING_BUY, true);
                break;

            case R.id.dc_layout_data:
                // Data is reported to analytics as "internet".
                selected_balance_type = WalletType.TYPE_DATA;
                screen_pager_adapter.notifyDataSetChanged();

                flurry_map = new HashMap<String, String>();
                flurry_map.put("view_balance_type", "internet");
                FlurryAgent.logEvent("view_detailed_balance_info", flurry_map);
                break;

            case R.id.dc_button_buy_data:
                preselected_buy_type = "data";
                screen_pager_adapter.notifyDataSetChanged();
                setTitleBar(VariableManager.HEADING_BUY, true);
                break;

            case R.id.dc_layout_sms:
                selected_balance_type = WalletType.TYPE_SMS;
                screen_pager_adapter.notifyDataSetChanged();

                flurry_map = new HashMap<String, String>();
                flurry_map.put("view_balance_type", "sms");
                FlurryAgent.logEvent("view_detailed_balance_info", flurry_map);
                break;

            case R.id.dc_button_buy_sms:
                preselected_buy_type = "sms";
                screen_pager_adapter.notifyDataSetChanged();
                setTitleBar(VariableManager.HEADING_BUY, true);
                break;
        }
    }

    /**
     * MY BALANCES BUTTON HANDLERS
     */
    @Override
    public void onDetailedBalanceFragmentClicked(View v, HashMap<String, String> params)
    {
        // Handles the prepaid detailed balance page. Info refreshes balances, and buy opens the
        // buy page with the type the fragment put in params.
        switch(v.getId())
        {
            case R.id.fdb_layout_info:
                progress_dialog = ProgressDialog.show(MainViewPager.this, getResources().getString(R.string.please_wait), getResources().getString(R.string.refreshing_data), true);
                pending_action = PENDING_ACTION_REFRESH_BALANCE;
                Thread t1 = new Thread(null, new RefreshStateRunnable(MainViewPager.this), "RefreshThread");
                t1.start();
                break;

            case R.id.fdb_button_buy:
                // If params has no "type" entry, this is null, which is the same as no
                // preselection.
                preselected_buy_type = params.get("type");
                screen_pager_adapter.notifyDataSetChanged();
                setTitleBar(VariableManager.HEADING_BUY, true);
                break;
        }
    }

    @Override
    public void onToggleBundleActiveClicked(boolean activateNotDeactivate)
    {
        // The flag only picks the message and action code. Both paths share one worker, and on
        // success HandeResultRunnable chains a balance refresh before any confirmation is shown.
        if(activateNotDeactivate)
        {
            progress_dialog = ProgressDialog.show(MainViewPager.this, getResources().getString(R.string.please_wait), getResources().getString(R.string.activating_data), true);
            pending_action = PENDING_ACTION_ACTIVATE_BUNDLE;
        }
        else
        {
            progress_dialog = ProgressDialog.show(MainViewPager.this, getResources().getString(R.string.please_wait), getResources().getString(R.string.deactivating_data), true);
            pending_action = PENDING_ACTION_DEACTIVATE_BUNDLE;
        }

        Thread t1 = new Thread(null, new RefreshStateRunnable(MainViewPager.this), "RefreshThread");
        t1.start();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The order matters: the fields must be restored before setAdapter, because attaching the
        // adapter may call getItem, which reads selected_balance_type.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_viewpager);

        // pending_action, tried_relogin and preselected_buy_type are not saved, so a recreated
        // activity always starts with no action in flight and no buy preselection.
        tried_relogin = false;
        pending_action = PENDING_ACTION_NONE;
        preselected_buy_type = null;

        try
        {
            if(savedInstanceState != null)
            {
                current_page = savedInstanceState.getInt("current_page");
                contract_type = savedInstanceState.getInt("contract_type");
                spending_limit_active = savedInstanceState.getBoolean("spending_limit_active");
                selected_balance_type = savedInstanceState.getInt("selected_balance_type");
                // Unchecked cast of the Serializable map written by onSaveInstanceState.
                pending_action_vars = (HashMap<String, String>) savedInstanceState.getSerializable("pending_action_vars");
                Log.i("[DetailFragment]", "setup from previous instance " + savedInstanceState);
            }
            else
            {
                // On a fresh start the extras are read with defaults 0 and false.
                // selected_balance_type -1 shows the summary dashboard.
                current_page = 0;
                contract_type = getIntent().getIntExtra("fi.melvono.mrntablet.screen.main_view_pager.contract_type", 0);
                spending_limit_active = getIntent().getBooleanExtra("fi.melvono.mrntablet.screen.main_view_pager.spending_limit_active", false);
                selected_balance_type = -1;
                pending_action_vars = new HashMap<String, String>();
            }

            fragment_manager = this.getSupportFragmentManager();

            screen_pager_adapter = new ScreenPagerAdapter(fragment_manager);

            view_pager = (ViewPager) findViewById(R.id.main_pager);
            view_pager.setAdapter(screen_pager_adapter);

            // The pager has already moved, so setTitleBar is called with scroll false. It only
            // updates current_page and the refresh button.
            view_pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
            {
                @Override
                public void onPageSelected(int position)
                {
                    setTitleBar(position, false);
                }
            });

            view_pager.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, final MotionEvent event) {
                    // Asks the parent views not to take over touch events, so swipes stay with the
                    // pager. Returning false lets the pager still handle the event itself.
                    view_pager.getParent().requestDisallowInterceptTouchEvent(true);
                    return false;
                }
            });

            PagerTabStrip pagerTabStrip = (PagerTabStrip)findViewById(R.id.main_pager_title_strip);
            pagerTabStrip.setDrawFullUnderline(true);
            pagerTabStrip.setTabIndicatorColor(this.getResources().getColor(R.color.C18));

            // The style flags are combined with bitwise OR into one request for a bold italic
            // face.
            Typeface custom_typeface = Typeface.createFromAsset(this.getAssets(), FontHelper.getFontString(FontHelper.FONT_MYRIADPRO, FontHelper.FONT_TYPE_OTF, FontHelper.STYLE_ITALIC | FontHelper.STYLE_BOLD));

            // Only TextView children of the tab strip get the custom typeface. Other children are
            // skipped.
            int childPos = 0;
            while ( childPos < pagerTabStrip.getChildCount())
            {
                View nextChild = pagerTabStrip.getChildAt(childPos);
                if(nextChild instanceof TextView)
                {
                    TextView textViewToConvert = (TextView) nextChild;
                    textViewToConvert.setTypeface(custom_typeface);
                }

                childPos++;
            }

            // Jumps to the restored page, or to page 0 on a fresh start, and sets the refresh
            // button to match.
            setTitleBar(current_page, true);
        }
        catch(Exception e)
        {
            // Any setup failure is logged and not rethrown. Flurry setup below still runs.
            Log.i("[DetailFragmentActivity]", "Error : " + e);
            e.printStackTrace();
        }

        VariableManager.setupFlurryForActivity(DEBUG_NAME);
    }

    /**
     * Receives broadcasts only while registered between onResume and onPause. Broadcasts sent
     * while the activity is paused do not reach it.
     */
    private BroadcastReceiver broadcast_receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Clears the inherited pending_intent field on every broadcast, whatever its action.
            pending_intent = null;
            String s = intent.getAction();
            // pending_action still holds the action that triggered doLogin, so a new
            // RefreshStateRunnable retries that same request after the login.
            if(s.equals("fi.melvono.mtntablet.action.login_end"))
            {
                Thread t1 = new Thread(null, new RefreshStateRunnable(context), "RefreshThread");
                t1.start();
            }
            else if(s.equals("fi.melvono.mtntablet.action.login_error"))
            {
                // The Ok button calls finish(). Because logout is false, that opens the exit
                // confirmation rather than closing at once.
                CustomDialog.Builder alert = new CustomDialog.Builder(context);
                alert.setTitleTextView(MiscHelper.generateDialogTitleView(context, getResources().getString(R.string.error)));
                alert.setView(MiscHelper.generateDialogContentView(context, getResources().getString(R.string.unexpected_login_error)));
                alert.setCancelable(false);
                alert.setPositiveButton("Ok",
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                finish();
                                dialog.cancel();
                            }
                        });
                alert.create().show();
                ErrorItem.addErrorLog(LoginHelper.getLoggedInMSISDN(), "App running: Could not log in again after token expired");
            }
            else if(s.equals("fi.melvono.mtntablet.action.zone_update"))
            {
                // When the broadcast carries an error code, the error is only reported to
                // analytics. Otherwise a visible Dashboard or Zone reloads its content.
                if(intent.getStringExtra("error_code") != null)
                {
                    flurry_map = new HashMap<String, String>();
                    flurry_map.put("error_code", intent.getStringExtra("error_code"));
                    flurry_map.put("error_message", intent.getStringExtra("error_message"));
                    FlurryAgent.logEvent("transactional_error", flurry_map);
                }
                else
                {
                    if (screen_pager_adapter.instantiateItem(view_pager, current_page) instanceof Dashboard)
                        ((Dashboard) screen_pager_adapter.instantiateItem(view_pager, current_page)).setContent();
                    else if (screen_pager_adapter.instantiateItem(view_pager, current_page) instanceof Zone)
                        ((Zone) screen_pager_adapter.instantiateItem(view_pager, current_page)).setContent();
                }
            }
            else if(s.equals("fi.melvono.mtntablet.action.omni_update"))
            {
                // Visits the current page and its two neighbours. Each check sits in its own try
                // block, so an exception from any of them (for example for index -1 when page 0 is
                // shown) only skips that check. Example: with current_page 2, pages 1, 2 and 3 are
                // asked.
                for(int i = current_page - 1; i <= current_page + 1; i++)
                {
                    try
                    {
                        if (screen_pager_adapter.instantiateItem(view_pager, i) instanceof BuyRedeem)
                            ((BuyRedeem) screen_pager_adapter.instantiateItem(view_pager, i)).refreshWheel2Data("");
                    }
                    catch(Exception e)
                    {}

                    try
                    {
                        if (screen_pager_adapter.instantiateItem(view_pager, i) instanceof Zone)
                            ((Zone) screen_pager_adapter.instantiateItem(view_pager, i)).refreshContent();
                    }
                    catch(Exception e)
                    {}

                    try
                    {
                        if (screen_pager_adapter.instantiateItem(view_pager, i) instanceof DashboardContract)
                            ((DashboardContract) screen_pager_adapter.instantiateItem(view_pager, i)).setContent();
                    }
                    catch(Exception e)
                    {}
                }
            }
        }
    };



    @Override
    public void onResume()
    {
        super.onResume();

        IntentFilter intent_filter = new IntentFilter();
        // These four actions are the ones the receiver branches on.
        intent_filter.addAction("fi.melvono.mtntablet.action.login_end");
        intent_filter.addAction("fi.melvono.mtntablet.action.login_error");
        intent_filter.addAction("fi.melvono.mtntablet.action.zone_update");
        intent_filter.addAction("fi.melvono.mtntablet.action.omni_update");

        this.registerReceiver(broadcast_receiver, intent_filter);

        // Starts a Flurry session, which onPause ends.
        FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
    }

    @Override
    public void onPause()
    {
        // Unregisters before super.onPause, matching the registration in onResume.
        this.unregisterReceiver(broadcast_receiver);

        FlurryAgent.onEndSession(this);

        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Five values are saved, and onCreate reads back exactly these keys.
        savedInstanceState.putInt("current_page", current_page);
        savedInstanceState.putInt("contract_type", contract_type);
        savedInstanceState.putBoolean("spending_limit_active", spending_limit_active);
        savedInstanceState.putInt("selected_balance_type", selected_balance_type);
        savedInstanceState.putSerializable("pending_action_vars", pending_action_vars);

        Log.i("[MainViewPager]", "saving instance state");

        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * The page set is decided again on each call from StateHelper.subscriber_type, compared to
     * "contract" after lower-casing. For example, "Contract" selects the six contract pages.
     */
    public class ScreenPagerAdapter extends FragmentStatePagerAdapter
    {
        public ScreenPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public Fragment getItem(int i)
        {
            // Called when the pager needs a new fragment for slot i, and again for slots rebuilt
            // after notifyDataSetChanged.
            Log.i(DEBUG_NAME, "New item for " + i);

            Fragment selected_fragment;

            if(StateHelper.subscriber_type.toLowerCase().compareTo("contract") == 0)
            {
                if(i == VariableManager.HEADING_DASHBOARD_CONTRACT)
                {
                    // -1 gives the summary page. Any other value gives the detailed page for that
                    // wallet type.
                    if(selected_balance_type == -1)
                        selected_fragment = DashboardContract.newInstance();
                    else
                        selected_fragment = DetailedBalanceContract.newInstance(selected_balance_type);
                }
                else if(i == VariableManager.HEADING_USAGE_CONTRACT)
                {
                    selected_fragment = Usage.newInstance();
                }
                else if(i == VariableManager.HEADING_BUY_CONTRACT)
                {
                    // The preselection is used once and then cleared. A later rebuild of the buy
                    // page, for example after a balance click, opens it with no preselection.
                    selected_fragment = BuyRedeem.newInstance(preselected_buy_type);
                    preselected_buy_type = null;
                }
                else if(i == VariableManager.HEADING_FEEDBACK_CONTRACT)
                {
                    selected_fragment = Feedback.newInstance();
                }
                else if(i == VariableManager.HEADING_NEWS_CONTRACT)
                {
                    selected_fragment = News.newInstance();
                }
                else if(i == VariableManager.HEADING_INFO_CONTRACT)
                {
                    selected_fragment = Info.newInstance();
                }
                else
                {
                    // An index that matches no heading falls back to the Info page.
                    selected_fragment = Info.newInstance();
                }
            }
            else
            {
                if(i == VariableManager.HEADING_DASHBOARD)
                {
                    if(selected_balance_type == -1)
                        selected_fragment = Dashboard.newInstance();
                    else
                        selected_fragment = DetailedBalance.newInstance(selected_balance_type);
                }
                else if(i == VariableManager.HEADING_USAGE)
                {
                    // The prepaid branch has the same layout as the contract branch, plus the Zone
                    // page.
                    selected_fragment = Usage.newInstance();
                }
                else if(i == VariableManager.HEADING_BUY)
                {
                    selected_fragment = BuyRedeem.newInstance(preselected_buy_type);
                    preselected_buy_type = null;
                }
                else if(i == VariableManager.HEADING_FEEDBACK)
                {
                    selected_fragment = Feedback.newInstance();
                }
                else if(i == VariableManager.HEADING_ZONE)
                {
                    selected_fragment = Zone.newInstance();
                }
                else if(i == VariableManager.HEADING_NEWS)
                {
                    selected_fragment = News.newInstance();
                }
                else if(i == VariableManager.HEADING_INFO)
                {
                    selected_fragment = Info.newInstance();
                }
                else
                {
                    selected_fragment = Info.newInstance();
                }
            }

            return selected_fragment;
        }

        @Override
        public int getCount()
        {
            // Contract subscribers get 6 pages and all others 7. A HEADING_* constant at or above
            // this count is never asked for.
            return (StateHelper.subscriber_type.toLowerCase().compareTo("contract") == 0) ? 6 : 7;
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            // Titles follow the same index-to-page mapping as getItem, with "Info" as the fallback
            // for unknown positions.
            if(StateHelper.subscriber_type.toLowerCase().compareTo("contract") == 0)
            {
                if(position == VariableManager.HEADING_DASHBOARD_CONTRACT)
                    return "my Balances";
                else if(position == VariableManager.HEADING_BUY_CONTRACT)
                    return "Buy";
                else if(position == VariableManager.HEADING_FEEDBACK_CONTRACT)
                    return "Feedback";
                else if(position == VariableManager.HEADING_NEWS_CONTRACT)
                    return "News";
                else if(position == VariableManager.HEADING_INFO_CONTRACT)
                    return "Info";
                else if(position == VariableManager.HEADING_USAGE_CONTRACT)
                    return "Usage";
                else
                    return "Info";
            }
            else
            {
                if(position == VariableManager.HEADING_DASHBOARD)
                    return "my Balances";
                else if(position == VariableManager.HEADING_BUY)
                    return "Buy";
                else if(position == VariableManager.HEADING_FEEDBACK)
                    return "Feedback";
                else if(position == VariableManager.HEADING_ZONE)
                    return "Zone";
                else if(position == VariableManager.HEADING_NEWS)
                    return "News";
                else if(position == VariableManager.HEADING_INFO)
                    return "Info";
                else if(position == VariableManager.HEADING_USAGE)
                    return "Usage";
                else
                    return "Info";
            }
        }

        @Override
        public int getItemPosition(Object object)
        {
            // Returning POSITION_NONE makes notifyDataSetChanged destroy these fragments and call
            // getItem again, which is how selected_balance_type and preselected_buy_type take
            // effect. All other pages keep their fragments. Example: tapping data sets TYPE_DATA,
            // the Dashboard returns NONE, and getItem puts a DetailedBalance of TYPE_DATA in its
            // slot.
            if (object instanceof Dashboard || object instanceof DashboardContract || object instanceof DetailedBalance || object instanceof DetailedBalanceContract || object instanceof BuyRedeem)
            {
                return POSITION_NONE;
            }
            else
            {
                return POSITION_UNCHANGED;
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back first leaves a detailed balance view by going back to -1 and rebuilding the slot.
        // Otherwise the default back behaviour finishes the activity, which goes through the
        // overridden finish() and its exit prompt.
        if((screen_pager_adapter.instantiateItem(view_pager, current_page) instanceof DetailedBalance || screen_pager_adapter.instantiateItem(view_pager, current_page) instanceof DetailedBalanceContract) && selected_balance_type != -1)
        {
            selected_balance_type = -1;
            screen_pager_adapter.notifyDataSetChanged();
        }
        else
        {
            super.onBackPressed();
        }
    }

    /**
     * TITLEBAR FUNCTIONS
     */
    public void setTitleBar(int active_heading, boolean scroll)
    {
        // current_page is set before scrolling. setCurrentItem triggers onPageSelected, which
        // calls this method again with scroll false for the same index.
        current_page = active_heading;

        if(scroll)
            view_pager.setCurrentItem(active_heading, true);

        // The refresh button is shown only when the index equals one of the dashboard headings or
        // HEADING_ZONE, from either heading set.
        if(current_page == VariableManager.HEADING_DASHBOARD || current_page == VariableManager.HEADING_DASHBOARD_CONTRACT || current_page == VariableManager.HEADING_ZONE)
            setButtonRefreshVisible();
        else
            setButtonRefreshInVisible();
    }

    /**
     * Title bar click handler
     */
    public void titlebarClickHandler(View v)
    {
        // Only the refresh button acts, using the same refresh path as the dashboard info tiles.
        // Other ids are ignored.
        switch(v.getId())
        {
            case R.id.title_bar_refresh:
                progress_dialog = ProgressDialog.show(MainViewPager.this, getResources().getString(R.string.please_wait), getResources().getString(R.string.refreshing_data), true);
                pending_action = PENDING_ACTION_REFRESH_BALANCE;
                Thread t1 = new Thread(null, new RefreshStateRunnable(MainViewPager.this), "RefreshThread");
                t1.start();
                break;
            default:
                break;
        }
    }

    public void viewPagerClickHandler(View v) {}

    @Override
    public void finish()
    {
        // With logout false, the activity does not close here. Yes calls System.exit(0), which
        // ends the whole process instead of only this activity, and No leaves the activity
        // running. Every finish() call in this class except the logout path therefore shows this
        // prompt.
        if(logout)
        {
            super.finish();
        }
        else
        {
            CustomDialog.Builder alert = new CustomDialog.Builder(this);
            alert.setTitleTextView(MiscHelper.generateDialogTitleView(this, "Warning"));
            alert.setView(MiscHelper.generateDialogContentView(this, "Are you sure you want to exit myMTNza?"));
            alert.setCancelable(true);
            alert.setPositiveButton("Yes",
                    new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            dialog.cancel();
                            System.exit(0);
                        }
                    });
            alert.setNegativeButton("No", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    dialog.cancel();
                }
            });
            alert.create().show();
        }
    }

    /**
     * HELPER CLASS RUNNABLES
     */
    private class RefreshStateRunnable implements Runnable
    {
        /**
         * Worker body run on a background thread. It performs the server call for pending_action,
         * handles a success, a session error or any other failure, and hands results to the UI
         * thread through runOnUiThread. The context goes to dialogs and chained workers.
         */
        Context context;

        public RefreshStateRunnable(Context con)
        {
            context = con;
        }

        /**
         * Flow: dispatch on pending_action. "success" posts HandeResultRunnable. Status 11336 or
         * 11316 triggers one recovery and a repeat of the call. Any other status shows an error.
         * An exception anywhere ends in the catch dialog.
         */
        @Override
        public void run()
        {
            try
            {
                // If pending_action matches none of the codes, for example NONE, result stays
                // null. The status check below then throws, and the catch block's dialog is shown.
                Hashtable<String, String> result = null;
                if(pending_action == PENDING_ACTION_REFRESH_BALANCE)
                {
                    result = BalanceHelper.getInstance().refreshBalanceData();
                }
                else if(pending_action == PENDING_ACTION_ACTIVATE_BUNDLE)
                {
                    result = BalanceHelper.getInstance().activateBundle();
                }
                else if(pending_action == PENDING_ACTION_DEACTIVATE_BUNDLE)
                {
                    result = BalanceHelper.getInstance().deactivateBundle();
                }
                else if(pending_action == PENDING_ACTION_REFRESH_BALANCE_AFTER_BUNDLE_ACTIVATE)
                {
                    result = BalanceHelper.getInstance().refreshBalanceData();
                }
                else if(pending_action == PENDING_ACTION_REFRESH_BALANCE_AFTER_BUNDLE_DEACTIVATE)
                {
                    result = BalanceHelper.getInstance().refreshBalanceData();
                }
                else if(pending_action == PENDING_ACTION_REDEEM_VOUCHER)
                {
                    result = PaymentHelper.getInstance().redeemVoucher(pending_action_vars.get("voucher_num"));

                    // A result with errorDescription is logged as a transactional error with its
                    // status. The status check below still decides the outcome.
                    if(result.containsKey("errorDescription"))
                    {
                        flurry_map = new HashMap<String, String>();
                        flurry_map.put("error_code", result.get("status"));
                        flurry_map.put("error_message", result.get("errorDescription"));
                        FlurryAgent.logEvent("transactional_error", flurry_map);
                    }

                    try {
                        // Keeps the redeemed bundle's name for the success message shown after the
                        // follow-up refresh.
                        pending_action_vars.put("bundle_name", result.get("bundle_name"));
                    } catch (Exception e) {
                    }
                }
                else if(pending_action == PENDING_ACTION_REFRESH_BALANCE_AFTER_VOUCHER_REDEEM)
                {
                    result = BalanceHelper.getInstance().refreshBalanceData();
                }
                else if(pending_action == PENDING_ACTION_BUY_BUNDLE)
                {
                    result = PaymentHelper.getInstance().buyBundle(pending_action_vars.get("type"), pending_action_vars.get("value"));

                    if(result.containsKey("errorDescription"))
                    {
                        flurry_map = new HashMap<String, String>();
                        flurry_map.put("error_code", result.get("status"));
                        flurry_map.put("error_message", result.get("errorDescription"));
                        FlurryAgent.logEvent("transactional_error", flurry_map);
                    }

                    try {
                        // Keeps the recharge value for the purchase success message.
                        pending_action_vars.put("recharge_value", result.get("recharge_value"));
                    } catch (Exception e) {
                    }
                }
                else if(pending_action == PENDING_ACTION_REFRESH_BALANCE_AFTER_BUNDLE_BUY)
                {
                    result = BalanceHelper.getInstance().refreshBalanceData();
                }

                if(result.get("status").compareTo("success") == 0)
                {
                    // pending_action is left unchanged, so the result runnable knows which step
                    // just succeeded.
                    runOnUiThread(new MainViewPager.HandeResultRunnable(context));
                }
                // -- EXPIRED SESSION OR INVALID IP: RETRY AFTER RE-AUTHENTICATING --
                else if(result.get("status").compareTo("11336") == 0 || result.get("status").compareTo("11316") == 0)
                {
                    // 11336 refreshes the access token, and the other code resets the IP binding.
                    // Either way the same status check decides whether the original call is
                    // repeated.
                    if(result.get("status").compareTo("11336") == 0)
                    {
                        result = LoginHelper.getInstance().refreshAccessToken();
                    }
                    else
                    {
                        // An MSISDN is sent only on Wi-Fi. It is built by replacing the first
                        // character of the logged-in number with "27", so "0ABC" becomes "27ABC".
                        // Off Wi-Fi an empty string is passed.
                        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                        NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                        String msisdn = "";
                        if (wifi.isConnected())
                            msisdn = "27" + LoginHelper.getLoggedInMSISDN().substring(1);
                        result = LoginHelper.getInstance().resetInvalidIP(msisdn);
                    }

                    if(result.get("status").compareTo("success") == 0)
                    {
                        // Repeats the original action exactly once, with the same dispatch as
                        // above. This repeat gets no further recovery.
                        if(pending_action == PENDING_ACTION_REFRESH_BALANCE)
                        {
                            result = BalanceHelper.getInstance().refreshBalanceData();
                        }
                        else if(pending_action == PENDING_ACTION_ACTIVATE_BUNDLE)
                        {
                            result = BalanceHelper.getInstance().activateBundle();
                        }
                        else if(pending_action == PENDING_ACTION_DEACTIVATE_BUNDLE)
                        {
                            result = BalanceHelper.getInstance().deactivateBundle();
                        }
                        else if(pending_action == PENDING_ACTION_REFRESH_BALANCE_AFTER_BUNDLE_ACTIVATE)
                        {
                            result = BalanceHelper.getInstance().refreshBalanceData();
                        }
                        else if(pending_action == PENDING_ACTION_REFRESH_BALANCE_AFTER_BUNDLE_DEACTIVATE)
                        {
                            result = BalanceHelper.getInstance().refreshBalanceData();
                        }
                        else if(pending_action == PENDING_ACTION_REDEEM_VOUCHER)
                        {
                            result = PaymentHelper.getInstance().redeemVoucher(pending_action_vars.get("voucher_num"));

                            if(result.containsKey("errorDescription"))
                            {
                                flurry_map = new HashMap<String, String>();
                                flurry_map.put("error_code", result.get("status"));
                                flurry_map.put("error_message", result.get("errorDescription"));
                                FlurryAgent.logEvent("transactional_error", flurry_map);
                            }

                            try {
                                pending_action_vars.put("bundle_name", result.get("bundle_name"));
                            } catch (Exception e) {
                            }
                        }
                        else if(pending_action == PENDING_ACTION_REFRESH_BALANCE_AFTER_VOUCHER_REDEEM)
                        {
                            result = BalanceHelper.getInstance().refreshBalanceData();
                        }
                        else if(pending_action == PENDING_ACTION_BUY_BUNDLE)
                        {
                            result = PaymentHelper.getInstance().buyBundle(pending_action_vars.get("type"), pending_action_vars.get("value"));

                            if(result.containsKey("errorDescription"))
                            {
                                flurry_map = new HashMap<String, String>();
                                flurry_map.put("error_code", result.get("status"));
                                flurry_map.put("error_message", result.get("errorDescription"));
                                FlurryAgent.logEvent("transactional_error", flurry_map);
                            }

                            try {
                                pending_action_vars.put("recharge_value", result.get("recharge_value"));
                            } catch (Exception e) {
                            }
                        }
                        else if(pending_action == PENDING_ACTION_REFRESH_BALANCE_AFTER_BUNDLE_BUY)
                        {
                            result = BalanceHelper.getInstance().refreshBalanceData();
                        }

                        // A repeat that does not return "success" throws and ends in the catch
                        // block's error dialog.
                        if (result.get("status").compareTo("success") == 0)
                            runOnUiThread(new MainViewPager.HandeResultRunnable(context));
                        else
                            throw new Exception();
                    }
                    else
                    {
                        if(tried_relogin)
                        {
                            // Second failed recovery in this activity instance: give up through
                            // the catch block.
                            throw new Exception();
                        }
                        else
                        {
                            // The flag is set before the login so that a later failure takes the
                            // throw branch above. The progress dialog stays up. The receiver
                            // restarts this runnable on login_end or shows an error on
                            // login_error.
                            tried_relogin = true;

                            ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                            NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                            String msisdn = "";
                            if(wifi.isConnected())
                                msisdn = "27" + LoginHelper.getLoggedInMSISDN().substring(1);

                            doLogin(context, msisdn);
                        }
                    }
                }
                else
                {
                    // -- ERROR HANDLING --
                    int last_action = pending_action;

                    Log.i(DEBUG_NAME, "Error result = " + result);
                    pending_action = PENDING_ACTION_NONE;
                    progress_dialog.dismiss();

                    // Failed vouchers are reported to the BuyRedeem page being shown, and the
                    // server's errorDescription is used as the dialog text. The cast assumes the
                    // current page is the buy page.
                    if(last_action == PENDING_ACTION_REDEEM_VOUCHER)
                    {
                        ((BuyRedeem) screen_pager_adapter.instantiateItem(view_pager, current_page)).addUnsuccessfulVoucherRecharge();
                        runOnUiThread(new MainViewPager.DisplayErrorRunnable(context, context.getResources().getString(R.string.error), result.get("errorDescription")));
                    }
                    else if(last_action == PENDING_ACTION_BUY_BUNDLE)
                    {
                        // A failed purchase shows a fixed message instead of the server's text.
                        runOnUiThread(new MainViewPager.DisplayErrorRunnable(context, context.getResources().getString(R.string.error), "Oops! It seems like we have a technical glitch. Your bundle purchase could not be processed. We're so sorry for the inconvenience. Would you mind trying again later? If this glitch persists, please call the MTN help desk on 173 (on an MTN cellphone) or " + "083 173" + " from any other cellphone"));

                    }
                    else
                    {
                        // All other failed actions share one generic message.
                        runOnUiThread(new MainViewPager.DisplayErrorRunnable(context, context.getResources().getString(R.string.error), "Could not complete action, please try again later"));
                    }
                }

            }
            catch(Exception e)
            {
                e.printStackTrace();
                // Runs on the UI thread. It clears the action, removes the progress dialog and
                // shows a non-cancelable error whose Ok calls finish() and so the exit prompt. The
                // failure is also recorded with the logged-in number.
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        pending_action = PENDING_ACTION_NONE;
                        progress_dialog.dismiss();

                        CustomDialog.Builder alert = new CustomDialog.Builder(context);
                        alert.setTitleTextView(MiscHelper.generateDialogTitleView(context, getResources().getString(R.string.error)));
                        alert.setView(MiscHelper.generateDialogContentView(context, getResources().getString(R.string.unexpected_login_error)));
                        alert.setCancelable(false);
                        alert.setPositiveButton("Ok",
                                new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int id)
                                    {
                                        finish();
                                        dialog.cancel();
                                    }
                                });
                        alert.create().show();

                        ErrorItem.addErrorLog(LoginHelper.getLoggedInMSISDN(), "App running: Lost conenction to MAG or unexpected error");
                    }
                });

            }
        }
    }

    private class HandeResultRunnable implements Runnable
    {
        /**
         * Runs on the UI thread after a successful call and acts on pending_action. After the
         * first step of an action it opens a new progress dialog, sets the follow-up code and
         * starts another worker. After a refresh step it updates the fragment on the current page.
         * After a final step pending_action keeps its value until the next handler overwrites it.
         * Only an unmatched code resets it to NONE here.
         */
        Context context;

        public HandeResultRunnable(Context con)
        {
            context = con;
        }

        @Override
        public void run()
        {
            // The dialog belongs to the step that just finished. Chained steps open their own.
            progress_dialog.dismiss();

            // Only a Dashboard, DashboardContract or DetailedBalance on the current page is
            // updated. Any other page is left as is.
            if(pending_action == PENDING_ACTION_REFRESH_BALANCE)
            {
                if (screen_pager_adapter.instantiateItem(view_pager, current_page) instanceof Dashboard)
                    ((Dashboard) screen_pager_adapter.instantiateItem(view_pager, current_page)).setContent();
                else if (screen_pager_adapter.instantiateItem(view_pager, current_page) instanceof DashboardContract)
                    ((DashboardContract) screen_pager_adapter.instantiateItem(view_pager, current_page)).setContent();
                else if (screen_pager_adapter.instantiateItem(view_pager, current_page) instanceof DetailedBalance)
                {
                    ((DetailedBalance) screen_pager_adapter.instantiateItem(view_pager, current_page)).setContent();
                    ((DetailedBalance) screen_pager_adapter.instantiateItem(view_pager, current_page)).refreshList();
                }
            }
            else if(pending_action == PENDING_ACTION_ACTIVATE_BUNDLE)
            {
                // Activation succeeded. Balances are refreshed next, and the result is shown only
                // once that refresh returns.
                progress_dialog = ProgressDialog.show(context, getResources().getString(R.string.please_wait), getResources().getString(R.string.refreshing_data), true);
                pending_action = PENDING_ACTION_REFRESH_BALANCE_AFTER_BUNDLE_ACTIVATE;
                Thread t1 = new Thread(null, new RefreshStateRunnable(context), "RefreshThread2");
                t1.start();
            }
            else if(pending_action == PENDING_ACTION_DEACTIVATE_BUNDLE)
            {
                progress_dialog = ProgressDialog.show(context, getResources().getString(R.string.please_wait), getResources().getString(R.string.refreshing_data), true);
                pending_action = PENDING_ACTION_REFRESH_BALANCE_AFTER_BUNDLE_DEACTIVATE;
                Thread t1 = new Thread(null, new RefreshStateRunnable(context), "RefreshThread2");
                t1.start();
            }
            else if(pending_action == PENDING_ACTION_REFRESH_BALANCE_AFTER_BUNDLE_ACTIVATE)
            {
                // The prepaid detail page reloads and confirms the activation in a dialog. The
                // contract detail page only reloads. If the user has left the page, nothing is
                // shown.
                if (screen_pager_adapter.instantiateItem(view_pager, current_page) instanceof DetailedBalance)
                {
                    ((DetailedBalance) screen_pager_adapter.instantiateItem(view_pager, current_page)).setContent();
                    ((DetailedBalance) screen_pager_adapter.instantiateItem(view_pager, current_page)).refreshList();
                    ((DetailedBalance) screen_pager_adapter.instantiateItem(view_pager, current_page)).displayDialog("Activate Bundle", "Your 1-day bundle has been activated successfully and will be active for 24 hours");
                }
                else if (screen_pager_adapter.instantiateItem(view_pager, current_page) instanceof DetailedBalanceContract)
                {
                    ((DetailedBalanceContract) screen_pager_adapter.instantiateItem(view_pager, current_page)).setContent();
                    ((DetailedBalanceContract) screen_pager_adapter.instantiateItem(view_pager, current_page)).refreshList();
                }
            }
            else if(pending_action == PENDING_ACTION_REFRESH_BALANCE_AFTER_BUNDLE_DEACTIVATE)
            {
                // Same handling as the activation result, with the deactivation message.
                if (screen_pager_adapter.instantiateItem(view_pager, current_page) instanceof DetailedBalance)
                {
                    ((DetailedBalance) screen_pager_adapter.instantiateItem(view_pager, current_page)).setContent();
                    ((DetailedBalance) screen_pager_adapter.instantiateItem(view_pager, current_page)).refreshList();
                    ((DetailedBalance) screen_pager_adapter.instantiateItem(view_pager, current_page)).displayDialog("Deactivate Bundle", "Your 1-day bundle has been deactivated successfully");
                }
                else if (screen_pager_adapter.instantiateItem(view_pager, current_page) instanceof DetailedBalanceContract)
                {
                    ((DetailedBalanceContract) screen_pager_adapter.instantiateItem(view_pager, current_page)).setContent();
                    ((DetailedBalanceContract) screen_pager_adapter.instantiateItem(view_pager, current_page)).refreshList();
                }
            }
            else if(pending_action == PENDING_ACTION_REDEEM_VOUCHER)
            {
                // The success event is logged before the refresh. A failed follow-up refresh does
                // not undo it.
                FlurryAgent.logEvent("voucher_load_success");

                progress_dialog = ProgressDialog.show(context, getResources().getString(R.string.please_wait), getResources().getString(R.string.refreshing_data), true);
                pending_action = PENDING_ACTION_REFRESH_BALANCE_AFTER_VOUCHER_REDEEM;
                Thread t1 = new Thread(null, new RefreshStateRunnable(context), "RefreshThread2");
                t1.start();
            }
            else if(pending_action == PENDING_ACTION_REFRESH_BALANCE_AFTER_VOUCHER_REDEEM)
            {
                // Shows the bundle_name the worker saved, and only if the buy page is still
                // current. Otherwise the balance is refreshed without a message.
                if (screen_pager_adapter.instantiateItem(view_pager, current_page) instanceof BuyRedeem)
                {
                    ((BuyRedeem) screen_pager_adapter.instantiateItem(view_pager, current_page)).setContent();
                    ((BuyRedeem) screen_pager_adapter.instantiateItem(view_pager, current_page)).displayDialog("Voucher recharge", "Your " + pending_action_vars.get("bundle_name") + " voucher has been loaded successfully");
                }
            }
            else if(pending_action == PENDING_ACTION_BUY_BUNDLE)
            {
                // Reports the requested type and value from pending_action_vars rather than values
                // from the server.
                flurry_map = new HashMap<String, String>();
                flurry_map.put("bundle_type", pending_action_vars.get("type"));
                flurry_map.put("bundle_value", pending_action_vars.get("value"));
                FlurryAgent.logEvent("bundle_purchase", flurry_map);

                progress_dialog = ProgressDialog.show(context, getResources().getString(R.string.please_wait), getResources().getString(R.string.refreshing_data), true);
                pending_action = PENDING_ACTION_REFRESH_BALANCE_AFTER_BUNDLE_BUY;
                Thread t1 = new Thread(null, new RefreshStateRunnable(context), "RefreshThread2");
                t1.start();
            }
            else if(pending_action == PENDING_ACTION_REFRESH_BALANCE_AFTER_BUNDLE_BUY)
            {
                // The confirmation includes the recharge_value the worker copied from the purchase
                // result.
                if (screen_pager_adapter.instantiateItem(view_pager, current_page) instanceof BuyRedeem)
                {
                    ((BuyRedeem) screen_pager_adapter.instantiateItem(view_pager, current_page)).setContent();
                    ((BuyRedeem) screen_pager_adapter.instantiateItem(view_pager, current_page)).displayDialog("Bundle Purchase", "Woohoo! Your purchase was successful. Thank you! Your account has been updated with " + pending_action_vars.get("recharge_value"));
                }
            }
            else
            {
                // Unknown or NONE codes are reset here and cause no UI change.
                pending_action = PENDING_ACTION_NONE;
            }

        }
    }

    /**
     * Shows a non-cancelable error dialog with the given title and message on the UI thread.
     * Unlike the catch block's dialog, its Ok only closes the dialog and leaves the activity open.
     */
    private class DisplayErrorRunnable implements Runnable
    {
        Context context;
        String title;
        String message;

        public DisplayErrorRunnable(Context con, String title, String message)
        {
            context = con;
            this.title = title;
            this.message = message;
        }

        @Override
        public void run()
        {
            // Built from the context passed to the worker, which the click handlers set to this
            // activity.
            CustomDialog.Builder alert = new CustomDialog.Builder(context);
            alert.setTitleTextView(MiscHelper.generateDialogTitleView(context, title));
            alert.setView(MiscHelper.generateDialogContentView(context, message));
            alert.setCancelable(false);
            alert.setPositiveButton("Ok",
                    new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            dialog.cancel();
                        }
                    });
            alert.create().show();
        }
    }
}
