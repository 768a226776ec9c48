/*
 * Runs the main point-of-sale screen: a goods grid filtered by category tabs feeds the current
 * order list, whose total is recomputed through autoDiscount after every change, and the pay
 * buttons lead through cash, barcode or scan-payment dialogs into save_order, which writes one
 * JSON bill line locally, uploads it and resets the screen. orderList, goodsList and allGoodsList
 * are shared in place with the adapters and click handlers, so they are cleared and refilled,
 * never replaced. Login state lives in the "app" preferences mirrored by iUserId, and a mask view
 * blocks business operations while no user is logged in. Held orders form a last-in, first-out
 * stack, one Handler refreshes the date each minute and checks for updates each hour, and sync
 * results arrive through the SyncCallback methods.
 */
package com.ralterix.catering;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.ralterix.catering.adapter.GoodsAdapter;
import com.ralterix.catering.adapter.OrderAdapter;
import com.ralterix.catering.auto_discount.autoDiscount;
import com.ralterix.catering.data.PosDataManager;
import com.ralterix.catering.model.OrderItem;
import com.ralterix.catering.sync.AutoSyncWorker;
import com.ralterix.catering.sync.PosSyncManager;
import com.ralterix.catering.update.UpdateManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity
        implements PosSyncManager.SyncCallback
{
    /**
     * rvOrder shows orderList in a vertical list and rvGoods shows goodsList in a four-column
     * grid; both are bound in setupAdapters.
     */
    private RecyclerView rvOrder, rvGoods;
    private TextView tvTotal, tvDate, tvCurrentQty;
    private CheckBox cbRefund;

    /**
     * These handlers act on the row the OrderAdapter reports as selected, and do nothing when no
     * row is selected.
     */
    private Button btnMinus, btnPlus,
            btnPending, btnClear,
            btnChangePrice;
    /**
     * Visible only while at least one order is held; updatePendingBadge sets its text to the held
     * count.
     */
    private TextView tvPendingBadge;
    private TextView tvLsh, tvShopName, tvUserName;

    /**
     * The same list object is handed to OrderAdapter, so every edit here must be followed by an
     * adapter notify or by updateTotal, which calls notifyDataSetChanged.
     */
    private List<OrderItem> orderList;
    private OrderAdapter orderAdapter;
    /**
     * goodsList is the filtered view bound to GoodsAdapter, while allGoodsList keeps every goods
     * item so filtering can always rebuild goodsList from it.
     */
    private List<PosDataManager.Goods> goodsList;
    private List<PosDataManager.Goods> allGoodsList;
    private GoodsAdapter goodsAdapter;

    private PosDataManager dataManager;

    /**
     * Category id to display name; each entry becomes one tab whose tag holds the id.
     */
    private Map<Integer, String> categoryMap;
    /**
     * filterGoodsByCategory also treats -2 as the set of goods whose category id is missing from
     * categoryMap.
     */
    private int currentCategory = -1; // -1 means all goods

    // Login
    private PosSyncManager syncManager;
    private FrameLayout businessMask;
    private Button btnMaskLogin;
    /**
     * 0 means nobody is logged in; checkLoginStatus reloads this pair from preferences and logout
     * resets it.
     */
    private int iUserId = 0;
    private String sUserName= "";

    // Pending orders, several can be held at once
    private List<List<OrderItem>> pendingList = new ArrayList<>();

    // Clock and update check
    private Handler timer_Handler;
    /**
     * Both runnables repost themselves on timer_Handler, so onDestroy must remove them to stop the
     * loops.
     */
    private Runnable dateRunnable, updaterRunnable;
    private UpdateManager updateManager;

    /**
     * Picks both the pay-field layout in save_order and the extra value written into the bill's
     * main field.
     */
    public enum TYPE_PAY{tpCASH, tpAliPay, tpWeiXin, tpUnionPay};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order of the calls below matters: initData must create the lists before
        // setupAdapters binds them, and setupCategoryTabs needs categoryMap from initData.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The activity registers itself both with MainApp and with its own PosSyncManager, so sync
        // results from either route reach onSyncSuccess; onDestroy clears the MainApp
        // registration.
        MainApp.setSyncCallback(this);
        dataManager = new PosDataManager (this);
        syncManager = new PosSyncManager(this, dataManager);
        syncManager.setCallback(this);

        initViews();
        initData();
        setupAdapters();
        setupOperationButtons();
        setupCategoryTabs();

        setupDateDisplay();
        // Periodic background sync is started on every creation, before the login check, so it
        // runs whether or not a user is logged in.
        AutoSyncWorker.startPeriodicSync(this);
        // checkLoginStatus also loads iUserId and sUserName, which updateHeaderInfo then shows.
        boolean bLoggedIn = checkLoginStatus();
        updateHeaderInfo();

        if (!bLoggedIn)
        {
            // The mask stays up until onLoginSuccess lifts it.
            setBusinessEnabled(false);  // block the UI until logged in

            // A shop id or bill number of 0 means the device is not set up yet, so the password
            // dialog is shown instead of the login dialog.
            if (dataManager.getShopId() == 0 || dataManager.getLsh() == 0 )
            {
                OthersFunActivity.showPasswordDialog(MainActivity.this, dataManager, syncManager);
            }else {
                // With no POS users stored locally, user data is downloaded first, without
                // uploading, so the login dialog has users to check against.
                if (dataManager.getPosUsers().size() == 0) syncManager.downloadData(PosSyncManager.TYPE_UPLOAD.tuNOT);

                showLoginDialog();
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // timer_Handler is only set in setupDateDisplay, hence the null check.
        if (timer_Handler != null)
        {
            timer_Handler.removeCallbacks(dateRunnable);
            timer_Handler.removeCallbacks(updaterRunnable);
        }
        // Any exception from unregistering the download receiver is swallowed so destruction
        // always reaches the callback reset below.
        if (updateManager != null && updateManager.getDownloadReceiver() != null) {
            try {
                unregisterReceiver(updateManager.getDownloadReceiver());
            } catch (Exception e) {}
        }
        // Clearing the MainApp callback keeps later sync results from reaching this destroyed
        // activity.
        MainApp.setSyncCallback(null);
    }

    private void initViews() {
        tvDate = findViewById(R.id.tv_date);
        rvOrder = findViewById(R.id.lv_order);
        rvGoods = findViewById(R.id.gv_goods);
        tvTotal = findViewById(R.id.tv_total);
        cbRefund = findViewById(R.id.cb_refund);

        tvCurrentQty = findViewById(R.id.tv_current_qty);
        btnMinus = findViewById(R.id.btn_minus);
        btnPlus = findViewById(R.id.btn_plus);
        btnPending = findViewById(R.id.btn_pending);
        btnClear = findViewById(R.id.btn_clear);
        tvPendingBadge = findViewById(R.id.tv_pending_badge);
        btnChangePrice = findViewById(R.id.btn_change_price);

        tvLsh = findViewById(R.id.tv_bill_id);
        tvShopName = findViewById(R.id.tv_shop_name);
        tvUserName = findViewById(R.id.tv_user_name);

        // Login
        businessMask = findViewById(R.id.business_mask);
        btnMaskLogin = findViewById(R.id.btn_mask_login);
    }
    //------------------------------------------------------------------------------------
    // Reads the logged-in user from preferences
    private Boolean checkLoginStatus()
    {
        // Mode 0 is private mode; the same "app" file and keys are written by onLoginSuccess and
        // cleared by logout.
        SharedPreferences prefs = getSharedPreferences("app", 0);
        sUserName = prefs.getString("user_name","");
        iUserId = prefs.getInt("user_id",0);
        // A stored user id of 0, or no stored id at all, counts as logged out.
        return (iUserId != 0);
    }
    // Shows or hides the mask that blocks business operations
    private void setBusinessEnabled(boolean enabled) {
        // Disabling shows the mask over the business views; enabling hides it with GONE.
        businessMask.setVisibility(enabled ? View.GONE : View.VISIBLE);

    }
    // Shows the login dialog
    private void showLoginDialog() {
        // Avoid showing it twice
        if (getSupportFragmentManager().findFragmentByTag("login") != null) {
            // A second tap on the mask's login button or the user name while the dialog is open
            // would otherwise stack another dialog under the same "login" tag.
            return;
        }

        LoginDialog dialog = LoginDialog.newInstance();
        dialog.setOnLoginListener(new LoginDialog.OnLoginListener() {
            @Override
            public void onLoginSuccess(int userId, String nickName) {
                // Store the logged-in user
                getSharedPreferences("app", 0)
                        .edit()
                        .putInt("user_id", userId)
                        .putString("user_name", nickName)
                        .apply();

                setBusinessEnabled(true);
                // Reloads iUserId and sUserName from the values just stored, so the header and
                // later bills use the new user.
                checkLoginStatus();
                updateHeaderInfo();
                // The welcome toast includes the user id and nickname.
                Toast.makeText(MainActivity.this, "\u6b22\u8fce\uff0c" + userId + " " + nickName, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onLoginFailed(String username) {
            }

            @Override
            public void onCancel() {
                // Cancelling closes the activity
                finish();
            }
        });
        dialog.show(getSupportFragmentManager(), "login");
    }
    //------------------------------------------------------------------------------------
    private void setupDateDisplay() {
        // Initial display
        updateDateDisplay();

        // Refresh once a minute
        timer_Handler = new Handler();
        dateRunnable = new Runnable() {
            @Override
            public void run() {
                updateDateDisplay();
                // Reposting from inside run keeps the refresh going every 60 s until onDestroy
                // removes the callback.
                timer_Handler.postDelayed(this, 60000); // run again after 60 s
            }
        };
        timer_Handler.postDelayed(dateRunnable, 60000);

        // Automatic update check
        updateManager = new UpdateManager(this);
        updaterRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                // The first update check runs 60 s after startup, then checkUpdate repeats every
                // 3,600,000 ms, one hour.
                updateManager.checkUpdate();
                timer_Handler.postDelayed(this, 3600000); // run again after 1 hour
            }
        };
        timer_Handler.postDelayed(updaterRunnable, 60000);
    }

    private void updateDateDisplay() {
        Calendar cal = Calendar.getInstance();

        int year = cal.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so March reads as 2 and is shown as 3.
        int month = cal.get(Calendar.MONTH) + 1; // months start at 0
        int day = cal.get(Calendar.DAY_OF_MONTH);
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, matching the weeks array when
        // indexed with week - 1; Wednesday gives 4, so weeks[3] is used.
        int week = cal.get(Calendar.DAY_OF_WEEK);

        String[] weeks = {"\u5468\u65e5", "\u5468\u4e00", "\u5468\u4e8c", "\u5468\u4e09", "\u5468\u56db",
                "\u5468\u4e94", "\u5468\u516d"};
        String weekStr = weeks[week - 1];

        // Month and day are zero-padded to two digits, so month 3 and day 5 print as 03 and 05,
        // followed by the weekday label.
        String dateStr  = String.format("%d-%02d-%02d %s", year, month, day, weekStr);
        tvDate.setText( dateStr );
    }
//----------------------------------------------------------------------------------------------------
    private void initData() {
        // categoryMap and allGoodsList come from the stored data; goodsList starts as a full copy
        // so the grid shows every goods item before any tab is chosen.
        categoryMap = dataManager.parseCategoryList();
        allGoodsList = dataManager.parseGoodsList();
        goodsList = new ArrayList<>(allGoodsList);
        // Every order starts empty; held orders live separately in pendingList.
        orderList = new ArrayList<>();
    }

    private void setupAdapters() {
        rvOrder.setLayoutManager(new LinearLayoutManager(this));
        orderAdapter = new OrderAdapter(orderList);
        rvOrder.setAdapter(orderAdapter);

        // Four goods per row in the grid.
        rvGoods.setLayoutManager(new GridLayoutManager(this, 4));
        rvGoods.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view,
                                       @NonNull RecyclerView parent,
                                       @NonNull RecyclerView.State state)
            {
                // 4px spacing on every side
                outRect.set(4, 4, 4, 4);
            }
        });
        goodsAdapter = new GoodsAdapter(goodsList);
        rvGoods.setAdapter(goodsAdapter);

        goodsAdapter.setOnGoodsClickListener(new GoodsAdapter.OnGoodsClickListener()
        {
            @Override
            public void onGoodsClick(PosDataManager.Goods goods, int position) {
                // Each tap on a goods cell adds one unit, either as a new row or to the existing
                // row with the same name.
                addOrUpdateOrder(goods);
            }
        });

        orderAdapter.setOnItemClickListener(new OrderAdapter.OnItemClickListener()
        {
            @Override
            public void onItemClick(int position)
            {
                // Only the quantity display is refreshed here; the selected position is read back
                // from the adapter.
                updateCurrentQtyDisplay();
            }
        });
    }

    /**
     * Saves the current order as one bill and uploads it, then resets the screen. payType selects
     * the pay layout, and cash is used only by tpCASH.
     */
    private void save_order(TYPE_PAY payType, double cash)
    {
        String sMsg = "";
        // The refund flag is passed along, and the result must hold a "total" entry; null means
        // the order could not be serialized and nothing is saved.
        JSONObject json_total = OrderItem.serializeOrder(orderList, cbRefund.isChecked());
        if (json_total == null){
            Toast.makeText(this,"\u8bfb\u53d6\u6536\u94f6\u5355\u65f6\u51fa\u9519!\u8bf7\u91cd\u8bd5\u6216\u91cd\u65b0\u5f00\u5355\u3002", Toast.LENGTH_LONG).show();
            return;
        }
        String sDate = pub.getDateStr(0);
        // The bill number is read, used in the main field, then incremented and saved at once, so
        // it is consumed even if later steps fail.
        final long new_lsh = dataManager.getLsh();
        // The main field holds the bill number, the date string, the shop id, the user id and a
        // value that is 63 only for tpUnionPay and 0 otherwise; Locale.CHINA keeps the number
        // formatting fixed.
        String mainStr = String.format(Locale.CHINA,"%d,%s,%d,%d,0,0,0,%d,0",
                new_lsh, sDate, dataManager.getShopId(), iUserId, payType==TYPE_PAY.tpUnionPay ? 63 : 0);
        dataManager.setLsh( new_lsh+ 1);
        dataManager.saveMachineConfig();
        double total = 0;
        try {
            total = json_total.getDouble("total");
            // The message reads as a payment for a total of 0 or more and as a refund otherwise,
            // with the amount shown as an absolute value to two decimals.
            if (total >= 0 ) sMsg = String.format("\u6536\u6b3e%.2f\u5143", total); else sMsg = String.format("\u9000\u6b3e%.2f\u5143", Math.abs(total));

            String payStr;
            // Each layout has 12 comma-separated fields; the second copy of total goes to field 7
            // for tpWeiXin, field 6 for tpAliPay, field 4 for tpUnionPay and field 2 for cash. For
            // a WeChat total of 25.5 the string is "25.500,0,0,0,0,0,25.500,0,0,0,0,0".
            switch (payType)
            {
                case tpWeiXin:
                    payStr = String.format(Locale.CHINA, "%.3f,0,0,0,0,0,%.3f,0,0,0,0,0",
                            total,  total);
                    break;
                case tpAliPay:
                    payStr = String.format(Locale.CHINA, "%.3f,0,0,0,0,%.3f,0,0,0,0,0,0",
                            total,  total);
                    break;
                case tpUnionPay:
                    payStr = String.format(Locale.CHINA, "%.3f,0,0,%.3f,0,0,0,0,0,0,0,0",
                            total,  total);
                    break;
                default:// cash
                    // Only cash puts the received amount first: receiving 100 for a 25.5 total
                    // gives "100.000,25.500,0,0,0,0,0,0,0,0,0,0". A cash refund passes the
                    // negative total as cash, so both fields hold that negative value.
                    payStr = String.format(Locale.CHINA, "%.3f,%.3f,0,0,0,0,0,0,0,0,0,0",
                            cash, total);
                    break;
            }
            // The main and pay fields are added to the serialized order, and the whole object
            // becomes one newline-terminated line.
            json_total.put("main", mainStr);
            json_total.put("pay", payStr);
            //-------------------------------------
            String sLine = json_total.toString()+"\n";
            // Save to the local bill file
            if (!dataManager.appendBill(sLine))
                Toast.makeText(this, sMsg + "\n\u4fdd\u5b58\u65f6\u51fa\u9519!!!", Toast.LENGTH_LONG).show();
            else
                Toast.makeText(this, sMsg + "\n\u4fdd\u5b58\u6210\u529f", Toast.LENGTH_SHORT).show();

            // Upload to the server
            syncManager.uploadOrder_one(sLine, -1);
        }catch(JSONException e){
            Toast.makeText(this, sMsg + "\n\u4fdd\u5b58\u65f6\u51fa\u9519!!!", Toast.LENGTH_LONG).show();
        }

        // This reset runs after both the normal path and a JSONException, so the screen is always
        // cleared once a bill number has been taken.
        orderList.clear();
        orderAdapter.setSelectedPosition(-1);  // clear selection
        // Unchecking the refund box also fires its listener, which calls updateTotal once more.
        if (cbRefund.isChecked()) cbRefund.setChecked(false);
        updateTotal();
        updateCurrentQtyDisplay();
        // The header shows the next bill number, one past the number just used.
        tvLsh.setText("\u5355\u53f7:"+(new_lsh + 1));
    }

    private void setupOperationButtons()
    {
        // Other functions
        Button btn_others_fun = findViewById(R.id.btn_others_fun);
        btn_others_fun.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The data and sync managers are handed over through a static setter before the
                // activity starts, not through the intent.
                OthersFunActivity.setDataManager(dataManager, syncManager);
                Intent intent = new Intent(MainActivity.this, OthersFunActivity.class);
                startActivity(intent);
            }
        });

        Button btn_scan_pay = findViewById(R.id.btn_scan_pay);
        btn_scan_pay.setOnClickListener((v)->{
            // updateTotal returns the signed total, negative in refund mode, and also redraws the
            // order list and total label.
            double total = updateTotal();
            // Negative amounts (refunds) are allowed
            if (Math.abs(total) < PosDataManager.PRICE_EPSILON)
            {
                Toast.makeText(MainActivity.this, "\u91d1\u989d\u4e3a\u96f6\u5143\u3002\u6536\u5565\u6b3e\u554a\uff1f\uff01", Toast.LENGTH_SHORT).show();
                return;
            }
            List<String> payKeys = dataManager.getPayKeys();
            // At least three pay keys are needed and the first must be non-empty before any scan
            // or barcode payment.
            if (payKeys.size() < 3 || payKeys.get(0).isEmpty())
            {
                Toast.makeText(MainActivity.this, "\u8bf7\u5148\u8ba9\u7ba1\u7406\u5458\u8bbe\u7f6e\u652f\u4ed8KEY", Toast.LENGTH_SHORT).show();
                return;
            }
            // When keys 1 and 2 are both "-", no online payment is made: the cashier only confirms
            // the amount and the bill is saved as tpWeiXin with cash 0, both for payments and
            // refunds.
            if ((payKeys.get(1).equals("-")) && (payKeys.get(2).equals("-")))
            {
                // Barcode payment: only confirm and save
                if (total > PosDataManager.PRICE_EPSILON) {
                    // Payment
                    new AlertDialog.Builder(MainActivity.this)
                            .setTitle("\u6761\u7801\u652f\u4ed8\u786e\u8ba4")
                            .setMessage(String.format("\u5f53\u524d\u662f\u201c\u6761\u7801\u652f\u4ed8\u201d\uff0c\u91d1\u989d%.2f\u5143\u3002\u6536\u5230\u6b3e\u4e86\u5417\uff1f", total))
                            .setPositiveButton("\u662f", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    MainActivity.this.save_order(TYPE_PAY.tpWeiXin, 0);
                                }
                            })
                            .setNegativeButton("\u5426", null)
                            .show();
                } else {
                    // Refund
                    new AlertDialog.Builder(MainActivity.this)
                            .setTitle("\u6761\u7801\u652f\u4ed8\u9000\u5355\u786e\u8ba4")
                            .setMessage(String.format("\u5f53\u524d\u662f\u201c\u6761\u7801\u9000\u5355\u201d\uff0c\u91d1\u989d%.2f\u5143\u3002\u662f\u5426\u6b63\u786e\uff1f", total))
                            .setPositiveButton("\u662f", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    MainActivity.this.save_order(TYPE_PAY.tpWeiXin, 0);
                                }
                            })
                            .setNegativeButton("\u5426", null)
                            .show();
                }
            }else{
                // Pay keys are configured for online scan payment
                if (total > PosDataManager.PRICE_EPSILON) {
                    // Payment
                    ScanPaymentDialog dialog = ScanPaymentDialog.newInstance(total);
                    // 0 is passed as the payment type for a payment; refunds below pass the chosen
                    // channel type instead.
                    dialog.setDataManager( dataManager, 0 );
                    dialog.setPaymentCallback(new ScanPaymentDialog.PaymentCallback()
                    {
                        @Override
                        public void onPaymentSuccess(int paymentType, String orderNo, double receivedAmount) {
                            // The payment type reported by the dialog selects the bill layout: 10
                            // gives tpWeiXin, 20 gives tpAliPay, and any other value gives
                            // tpUnionPay.
                            if (paymentType == 10)
                                MainActivity.this.save_order(TYPE_PAY.tpWeiXin, 0);
                            else if (paymentType == 20)
                                MainActivity.this.save_order(TYPE_PAY.tpAliPay, 0);
                            else
                                MainActivity.this.save_order(TYPE_PAY.tpUnionPay, 0);
                        }
                        @Override
                        public void onPaymentFailed(String error) {
                            Toast.makeText(MainActivity.this, error, Toast.LENGTH_SHORT).show();
                        }
                    });
                    // Failures only show the dialog's error text; the order stays on screen for
                    // another try.
                    dialog.show(getSupportFragmentManager(), "scan_payment");
                }else{
                    // Refund: choose the payment channel first
                    CharSequence[] items = {
                            Html.fromHtml("<font color='#07C160'>\u25cf</font> <b>\u5fae\u4fe1\u652f\u4ed8</b>"),
                            Html.fromHtml("<font color='#1677FF'>\u25cf</font> <b>\u652f\u4ed8\u5b9d</b>"),
                            Html.fromHtml("<font color='#E60012'>\u25cf</font> <b>\u4e91\u95ea\u4ed8</b>")
                    };
                    // Indexed by the chosen item, so the three labels and the three types must
                    // stay in the same order.
                    final int[] types = {10, 20, 110};  // payment type per item

                    new android.app.AlertDialog.Builder(MainActivity.this)
                            .setTitle("\u9009\u62e9\u9000\u6b3e\u65b9\u5f0f")
                            .setItems(items, (dialog, which) -> {
                                // which is the index of the tapped item, so the first item gives
                                // type 10.
                                int selectedType = types[which];
                                ScanPaymentDialog dialog2 = ScanPaymentDialog.newInstance(total);
                                dialog2.setDataManager( dataManager, selectedType );
                                dialog2.setPaymentCallback(new ScanPaymentDialog.PaymentCallback() {
                                    @Override
                                    public void onPaymentSuccess(int type, String orderNo, double refundAmount) {
                                        // Same mapping as for payments: 10 and 20 pick their
                                        // layouts and every other type, such as 110, saves as
                                        // tpUnionPay.
                                        if (type == 10)
                                            MainActivity.this.save_order(TYPE_PAY.tpWeiXin, 0);
                                        else if (type  == 20)
                                            MainActivity.this.save_order(TYPE_PAY.tpAliPay, 0);
                                        else
                                            MainActivity.this.save_order(TYPE_PAY.tpUnionPay, 0);
                                    }
                                    @Override
                                    public void onPaymentFailed(String error) {
                                        Toast.makeText(MainActivity.this, error, Toast.LENGTH_SHORT).show();
                                    }
                                });
                                dialog2.show(getSupportFragmentManager(), "scan_payment");
                            })
                            .setNegativeButton("\u53d6\u6d88", null)
                            .show();
                }
            }
        });

        Button btn_cash_pay = findViewById(R.id.btn_cash_pay);
        btn_cash_pay.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // final so the refund confirmation listener can pass the negative total as the
                // cash amount.
                final double total = updateTotal();
                if (Math.abs(total) < PosDataManager.PRICE_EPSILON) {
                    Toast.makeText(MainActivity.this, "\u91d1\u989d\u4e3a\u96f6\u5143\u3002\u6536\u5565\u6b3e\u554a\uff1f\uff01", Toast.LENGTH_SHORT).show();
                    return;
                }
                // A positive total opens the cash dialog; the zero check above leaves only
                // negative totals for the refund branch.
                if (total > PosDataManager.PRICE_EPSILON)
                {
                    // Payment
                    CashPaymentDialog dialog = CashPaymentDialog.newInstance(total);
                    dialog.setOnPaymentListener(new CashPaymentDialog.OnPaymentListener()
                    {
                        @Override
                        public void onPaymentConfirmed(double receivedAmount, double changeAmount)
                        {
                            // Save, upload, reset
                            MainActivity.this.save_order(TYPE_PAY.tpCASH, receivedAmount);
                        }
                        @Override
                        public void onPaymentCanceled()
                        {
                        }
                    });
                    dialog.show(getSupportFragmentManager(), "payment");
                }else{
                    // Refund
                    new AlertDialog.Builder(MainActivity.this)
                            .setTitle("\u73b0\u91d1\u9000\u5355\u786e\u8ba4")
                            .setMessage(String.format("\u5f53\u524d\u662f\u201c\u73b0\u91d1\u9000\u5355\u201d\uff0c\u91d1\u989d%.2f\u5143\u3002\u662f\u5426\u6b63\u786e\uff1f", total))
                            .setPositiveButton("\u662f", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // For a cash refund the cash amount equals the negative total.
                                    MainActivity.this.save_order(TYPE_PAY.tpCASH, total);
                                }
                            })
                            .setNegativeButton("\u5426", null)
                            .show();
                }
            }
        });
        // Quantity editing
        btnMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selected position is re-checked against the list size because the adapter's
                // selection may point past a shortened list.
                int position = orderAdapter.getSelectedPosition();
                if (position >= 0 && position < orderList.size()) {
                    OrderItem item = orderList.get(position);
                    // Quantities above 1 are reduced by one, so 3 becomes 2 and 1.5 becomes 0.5;
                    // at 1 or below the row is removed instead.
                    if (item.getQuantity() > 1) {
                        item.setQuantity( item.getQuantity() - 1);
                        orderAdapter.notifyItemChanged(position);
                    } else {
                        // Remove the item when the quantity would drop to 0
                        orderList.remove(position);
                        orderAdapter.setSelectedPosition(-1);  // clear selection
                    }
                    updateTotal();
                    updateCurrentQtyDisplay();
                }
            }
        });

        btnPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = orderAdapter.getSelectedPosition();
                if (position >= 0 && position < orderList.size()) {
                    OrderItem item = orderList.get(position);
                    // Adds one unit with no upper limit.
                    item.setQuantity( item.getQuantity()+ 1);
                    orderAdapter.notifyItemChanged(position);
                    updateTotal();
                    updateCurrentQtyDisplay();
                }
            }
        });

        // Hold / recall order, several orders can be held
        btnPending.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same button holds when an order is on screen and recalls when the screen is
                // empty.
                if (!orderList.isEmpty()) {
                    // Hold: deep copy the current order
                    List<OrderItem> temp = new ArrayList<>();
                    for (OrderItem item : orderList) {
                        // Copy-constructed items keep the held order apart from the objects just
                        // cleared from orderList.
                        temp.add(new OrderItem(item));
                    }
                    pendingList.add(temp);
                    updatePendingBadge();

                    // Clear the current order
                    orderList.clear();
                    orderAdapter.setSelectedPosition(-1);  // clear selection
                    updateTotal();
                    updateCurrentQtyDisplay();

                    Toast.makeText(MainActivity.this, "\u5df2\u6302\u5355\uff0c\u5171" + pendingList.size() + "\u7b14\u5f85\u5904\u7406",
                            Toast.LENGTH_SHORT).show();
                } else {
                    // Recall: take the most recently held order
                    if (!pendingList.isEmpty()) {
                        // Held orders are recalled last-in, first-out, and the first row of the
                        // recalled order is selected.
                        List<OrderItem> popped = pendingList.remove(pendingList.size() - 1);
                        updatePendingBadge();

                        orderList.clear();
                        orderList.addAll(popped);
                        orderAdapter.setSelectedPosition(orderList.size() > 0 ? 0 : -1);
                        updateTotal();
                        updateCurrentQtyDisplay();

                        Toast.makeText(MainActivity.this, "\u5df2\u53d6\u5355\uff0c\u8fd8\u5269" + pendingList.size() + "\u7b14",
                                Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(MainActivity.this, "\u6ca1\u6709\u5f85\u5904\u7406\u7684\u6302\u5355",
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // Clear button
        btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With an empty order there is nothing to confirm; only the refund box is reset.
                if (orderList.isEmpty()) {
                    if (cbRefund.isChecked()) cbRefund.setChecked(false);
                    return;
                }

                new AlertDialog.Builder(MainActivity.this)
                        .setTitle("\u786e\u8ba4\u6e05\u7a7a")
                        .setMessage("\u786e\u5b9a\u8981\u6e05\u7a7a\u5f53\u524d\u8ba2\u5355\u5417\uff1f")
                        .setPositiveButton("\u662f", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                orderList.clear();
                                orderAdapter.setSelectedPosition(-1);  // clear selection
                                if (cbRefund.isChecked()) cbRefund.setChecked(false);
                                updateTotal();
                                updateCurrentQtyDisplay();
                            }
                        })
                        .setNegativeButton("\u5426", null)
                        .show();
            }
        });

        // Change price
        btnChangePrice.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The position is captured now and used by the price callback later, once the
                // dialog returns a value.
                int position = orderAdapter.getSelectedPosition();
                if (position >= 0 && position < orderList.size()) {
                    OrderItem item = orderList.get(position);

                    DialogUtils.showPriceEditDialog(
                            MainActivity.this,
                            "\u4fee\u6539\u4ef7\u683c",
                            "\u5546\u54c1\uff1a" + item.getName() + "\n\u539f\u4ef7\uff1a\uffe5" +
                                    String.format("%.2f", item.getOriginalPrice()),
                            String.format("%.2f", item.getActualPrice()),
                            newPrice -> {
                                // Negative prices are refused, while a price of 0 is accepted.
                                if (newPrice < 0) {
                                    Toast.makeText(MainActivity.this, "\u4ef7\u683c\u4e0d\u80fd\u4e3a\u8d1f\u6570",
                                            Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                // Update the price
                                item.setActualPrice(newPrice);
                                // Both the actual and the middle price get the new value; the
                                // original price shown in the dialog is left as it was.
                                item.setMiddlePrice(newPrice);
                                orderAdapter.notifyItemChanged(position);
                                // updateTotal recomputes the discounted total with the new price
                                // and redraws every row.
                                updateTotal();
                                Toast.makeText(MainActivity.this,
                                        "\u4ef7\u683c\u5df2\u4fee\u6539\u4e3a\uff1a" + String.format("\uffe5%.2f", newPrice),
                                        Toast.LENGTH_SHORT).show();
                            });
                } else {
                    Toast.makeText(MainActivity.this, "\u8bf7\u5148\u9009\u62e9\u8981\u53d8\u4ef7\u7684\u5546\u54c1",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Refund
        cbRefund.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only the sign and colour of the total change, so no other refresh is needed.
                updateTotal();
            }
        });


        // Login
        btnMaskLogin.setOnClickListener(v -> showLoginDialog());
        // Tapping the user name logs out
        tvUserName.setOnClickListener(v -> onUserNameClick());

    }

    private void onUserNameClick()
    {
        // checkLoginStatus re-reads preferences here, so the decision follows the stored login,
        // not just the label.
        if (!checkLoginStatus())
        {
            // Not logged in: show the login dialog
            showLoginDialog();
        } else {
            // Logging out is not allowed while orders are held
            if (pendingList.size() > 0) {
                Toast.makeText(MainActivity.this, "\u6709\u6302\u5355\uff0c\u4e0d\u80fd\u6ce8\u9500\u767b\u5f55\u3002\n\u8bf7\u5148\u5904\u7406\u6302\u5355\u3002",
                        Toast.LENGTH_SHORT).show();
                return;
            }

            // Ask for confirmation before logging out
            new android.app.AlertDialog.Builder(this)
                    .setTitle("\u5f53\u524d\u767b\u5f55\uff1a"+tvUserName.getText())
                    .setMessage("\u662f\u5426\u9000\u51fa\u767b\u5f55\uff1f")
                    .setPositiveButton("\u9000\u51fa\u767b\u5f55", (dialog, which) -> logout())
                    .setNegativeButton("\u53d6\u6d88", null)
                    .show();
        }

    }

    private void logout() {
        // Removes the same keys onLoginSuccess writes, so checkLoginStatus reports logged out
        // afterwards.
        getSharedPreferences("app", 0)
                .edit()
                .remove("user_id")
                .remove("user_name")
                .apply();
        iUserId = 0;
        sUserName = "";

        updateHeaderInfo();
        setBusinessEnabled(false);
        // The mask goes up and the login dialog opens at once; cancelling that dialog closes the
        // activity.
        showLoginDialog();

        Toast.makeText(this, "\u5df2\u9000\u51fa\u767b\u5f55", Toast.LENGTH_SHORT).show();
    }

    // Shows the quantity of the selected item
    private void updateCurrentQtyDisplay() {
        int position = orderAdapter.getSelectedPosition();
        if (position >= 0 && position < orderList.size()) {
            OrderItem item = orderList.get(position);
            // round_num_auto formats the quantity, which can be fractional after a minus step such
            // as 1.5 to 0.5.
            tvCurrentQty.setText( OrderItem.round_num_auto(item.getQuantity()));
        } else {
            // Shown when no row is selected or the selection is past the end of the list.
            tvCurrentQty.setText("0");
        }
    }

    // Shows the number of held orders
    private void updatePendingBadge() {
        if (pendingList.size() > 0) {
            tvPendingBadge.setText(String.valueOf(pendingList.size()));
            tvPendingBadge.setVisibility(View.VISIBLE);
        } else {
            tvPendingBadge.setVisibility(View.GONE);
        }
    }

    private void addOrUpdateOrder(PosDataManager.Goods goods)
    {
        boolean exists = false;
        for (int i = 0; i < orderList.size(); i++) {
            OrderItem item = orderList.get(i);
            // Rows are matched by goods name, not id, so two goods with the same name share one
            // row.
            if (item.getName().equals(goods.name)) {
                item.setQuantity(item.getQuantity()+ 1);
                exists = true;
                orderAdapter.setSelectedPosition(i);       // select it
                orderAdapter.notifyItemChanged(i);
                rvOrder.scrollToPosition(i);
                break;
            }
        }

        if (!exists) {
            // A new row starts at quantity 1.0 with the goods price, and carries the goods id and
            // sInfo.
            OrderItem entry = new OrderItem(goods.id, goods.name, 1.0, goods.price, goods.sInfo);
            orderList.add(entry);
            int insertedPosition = orderList.size() - 1;  // last position
            orderAdapter.setSelectedPosition(insertedPosition);
            // Only the inserted row is refreshed
            orderAdapter.notifyItemInserted(insertedPosition);
            rvOrder.scrollToPosition(insertedPosition);
        }

        updateTotal();
        updateCurrentQtyDisplay();
    }

    private double updateTotal() {
        // The total comes from autoDiscount.discount_entry, given the shop id, the order list and
        // the two package lists held by PosDataManager; every row is redrawn right after that
        // call.
        double total = autoDiscount.discount_entry(dataManager.getShopId(), orderList, PosDataManager.ListPackageFixed, PosDataManager.ListPackageRand);
        orderAdapter.notifyDataSetChanged();   // refresh display
        if (cbRefund.isChecked()) {
            // In refund mode the total is negated, so 30 becomes -30 and is shown as its absolute
            // value with a leading minus in green; callers use the sign to choose payment or
            // refund.
            total = -total;
            tvTotal.setText(String.format("-\uffe5%.2f", Math.abs(total)));
            tvTotal.setTextColor(Color.parseColor("#4CAF50"));  // green
        } else {
            tvTotal.setText(String.format("\uffe5%.2f", total));
            tvTotal.setTextColor(Color.parseColor("#FF5722"));  // red
        }
        return total;
    }

    // Sets up the category tabs
    private void setupCategoryTabs() {
        TabLayout tabLayout = findViewById(R.id.tab_layout);

        // Remove existing tabs
        tabLayout.removeAllTabs();

        // Add a tab per category
        for (Map.Entry<Integer, String> entry : categoryMap.entrySet()) {
            TabLayout.Tab tab = tabLayout.newTab().setText(entry.getValue());
            tab.setTag(entry.getKey());
            tabLayout.addTab(tab);
        }

        // The listener is registered after the tabs are added, and currentCategory keeps -1, the
        // full goods list, until the listener reports a selection.
        currentCategory = -1;

        // Tab selection listener
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The tag is always an Integer key from categoryMap, so the cast unboxes a
                // category id.
                currentCategory = (int) tab.getTag();
                filterGoodsByCategory();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}

            @Override
            public void onTabReselected(TabLayout.Tab tab) {}
        });
    }

    // Filters goods by the current category
    private void filterGoodsByCategory() {
        // goodsList is refilled in place because GoodsAdapter holds this same list object.
        goodsList.clear();

        if (currentCategory == -1) {
            // All goods
            goodsList.addAll(allGoodsList);
        } else if (currentCategory == -2) {
            // Special category: goods whose category is not in the category list
            for (PosDataManager.Goods goods : allGoodsList)
            {
                boolean bFound = false;
                for (Map.Entry<Integer, String> entry : categoryMap.entrySet())
                {
                    // categoryId is compared with an Integer key, which is unboxed for the
                    // comparison.
                    if (goods.categoryId == entry.getKey()){
                        bFound = true;
                        break;
                    }
                }
                if (!bFound) {
                    goodsList.add(goods);
                }
            }
        } else {
            // A specific category
            for (PosDataManager.Goods goods : allGoodsList) {
                if (goods.categoryId == currentCategory) {
                    goodsList.add(goods);
                }
            }
        }

        // The whole grid is redrawn, since any number of cells may have changed.
        goodsAdapter.notifyDataSetChanged();
    }
    //-------------------------------------------------------------------------------------
    // Reloads the goods and refreshes the display
    private void refreshGoodsDisplay() {
        // Goods are reloaded before parsing; categoryMap and the tabs keep their current values.
        dataManager.loadGoods("" );
        // allGoodsList is refilled in place, so filterGoodsByCategory reads the new goods under
        // the currently selected category.
        allGoodsList.clear();
        allGoodsList.addAll( dataManager.parseGoodsList());

        filterGoodsByCategory();  // redisplay using the selected category
    }

    private void updateHeaderInfo() {
        int shopId = dataManager.getShopId();
        long current_lsh = dataManager.getLsh();

        // Shop name
        if (shopId > 0 && shopId < 1000) {
            String shopName = dataManager.getShopName(shopId);
            if (shopName != null) {
                tvShopName.setText(String.format("%d.%s", shopId, shopName) );
            } else {
                tvShopName.setText(String.format("%d\u5e97", shopId));
            }
        } else {
            tvShopName.setText(String.format("%d.\u672a\u77e5\u5e97",shopId));
        }

        // Bill number (LSH)
        if (current_lsh != 0) {
            tvLsh.setText("\u5355\u53f7:" + current_lsh);
        } else {
            tvLsh.setText("\u5355\u53f7:\u672a\u8bbe\u7f6e");
        }

        // Logged-in user
        if (iUserId == 0) {
            tvUserName.setText("\u672a\u767b\u5f55");
            // Resource id 0 removes the background drawable.
            tvUserName.setBackgroundResource(0); // grey
            tvUserName.setTextColor(Color.parseColor("#CCCCCC"));
        } else {
            // Shown as the user id, a dot and the name, for example "7.Anna" style text for user
            // 7.
            tvUserName.setText( iUserId +"."+ sUserName );
            tvUserName.setTextColor(Color.parseColor("#FFFFFF"));  // white text
            tvUserName.setBackgroundResource(R.drawable.bg_blue_rounded); // blue background
        }
    }

    @Override
    public void onSyncSuccess(String type, JSONObject data)
    {
        // Only "download" and "upload" are handled; any other type is ignored.
        if ("download".equals(type)) {
            // Downloaded data: reload goods and refresh the screen
            refreshGoodsDisplay();
            updateHeaderInfo();

            Toast.makeText(this, "\u5546\u54c1\u6570\u636e\u5df2\u66f4\u65b0", Toast.LENGTH_SHORT).show();
        }else if ("upload".equals(type)){
            // Upload result: show the server message
            if (data != null && data.has("msg")) {
                try {
                    String msg = data.getString("msg");
                    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                } catch (JSONException e) {
                }
            }
        }
    }

    /**
     * Sync failures leave the screen unchanged and show nothing.
     */
    @Override
    public void onSyncFailed(String errorMsg) {}


}
