/*
 * Hosts a menu screen of auxiliary POS functions: going back, starting a sync through
 * PosSyncManager, uploading orders for a picked date, a per-date cashier summary report, a
 * placeholder reprint button, and a password-gated jump to shop settings. Its PosDataManager and
 * PosSyncManager are handed over through static fields that setDataManager fills before launch, or
 * are built fresh in onCreate when none were set; onDestroy clears those static fields. The report
 * reads pending bills for the chosen date, parses each bill's JSON, accumulates store-wide and
 * per-employee totals, and shows the resulting text in a scrollable dialog.
 */
package com.ralterix.catering;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.ralterix.catering.data.PosDataManager;
import com.ralterix.catering.sync.PosSyncManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OthersFunActivity extends AppCompatActivity {

    private PosSyncManager syncManager;
    private PosDataManager dataManager;

    /**
     * Call this before starting the activity so that onCreate picks up the given managers instead
     * of building its own; the values stay in static fields until onDestroy clears them.
     */
    public static void setDataManager(PosDataManager dataManager,
                                      PosSyncManager syncManager) {
        staticDataManager = dataManager;
        staticSyncManager = syncManager;
    }

    // 静态字段，用于在初始化时临时存储
    private static PosDataManager staticDataManager;
    private static PosSyncManager staticSyncManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_others_fun);

        // 初始化依赖
        dataManager = (staticDataManager != null)
                ? staticDataManager
                : new PosDataManager(this);

        // Only a freshly built sync manager is given MainApp's sync callback here; a handed-over
        // one is used as it is.
        if (staticSyncManager != null) {
            syncManager = staticSyncManager;
        } else {
            syncManager = new PosSyncManager(this, dataManager);
            syncManager.setCallback(MainApp.getSyncCallback());
        }

        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy(); // 调用父类的 onDestroy 方法

        // 清空静态字段，释放资源
        staticDataManager = null;
        // Because the fields are cleared on every destroy, a recreation of this activity, such as
        // after a rotation, finds them null and builds new managers.
        staticSyncManager = null;
    }

    private void initViews() {
        Button btnBack = findViewById(R.id.btn_back);
        Button btnUploadDownload = findViewById(R.id.btn_upload_download);
        Button btnUploadDate = findViewById(R.id.btn_upload_date);
        Button btnReport = findViewById(R.id.btn_report);
        Button btnReprint = findViewById(R.id.btn_reprint);
        Button btnAdminSetting = findViewById(R.id.btn_admin_setting);

        /***************************
         * 返回 *
         **************************/
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        /***************************
         * 上传、下载 *
         **************************/
        btnUploadDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(OthersFunActivity.this, "“上传、下载”指令已提交...", Toast.LENGTH_SHORT).show();
                // The toast is shown before the call and only confirms that the command was
                // submitted, not that it finished.
                syncManager.downloadData(PosSyncManager.TYPE_UPLOAD.tuUpload);
            }
        });

        /***************************
         *上传 *
         **************************/
        btnUploadDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on today's date.
                final Calendar calendar = Calendar.getInstance();
                DatePickerDialog datePickerDialog = new DatePickerDialog(OthersFunActivity.this,
                        (view1, year, month, dayOfMonth) -> {
                            // DatePicker months are zero-based, so month 0 and day 5 become
                            // "-01-05" after the year; the report button builds the same
                            // yyyy-MM-dd form.
                            String selectedDate = String.format("%d-%02d-%02d", year, month + 1, dayOfMonth);
                            Toast.makeText(OthersFunActivity.this, String.format("“上传%s”指令已提交...", selectedDate), Toast.LENGTH_SHORT).show();
                            // The picked date string is passed straight to the sync manager;
                            // nothing runs if the dialog is cancelled, because the lambda only
                            // fires on a date set.
                            syncManager.uploadOrder_autoAll(selectedDate,false);
                        },
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.show();
            }
        });

        /***************************
         * 报表 *
         **************************/
        btnReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Calendar calendar = Calendar.getInstance();
                DatePickerDialog datePickerDialog = new DatePickerDialog(OthersFunActivity.this,
                        (view1, year, month, dayOfMonth) -> {
                            String selectedDate = String.format("%d-%02d-%02d", year, month + 1, dayOfMonth);
                            // The summary is built only after a date is chosen; cancelling the
                            // picker shows nothing.
                            display_orders_summary(selectedDate);
                        },
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.show();

            }
        });

        /***************************
         * 补打印 *
         **************************/
        btnReprint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Placeholder handler that only shows a toast.
                Toast.makeText(OthersFunActivity.this, "开发中...", Toast.LENGTH_SHORT).show();
            }
        });

        /***************************
         * 管理员设置 *
         **************************/
        btnAdminSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPasswordDialog(OthersFunActivity.this,dataManager,syncManager);
            }
        });
    }


    public static void showPasswordDialog(Context context, final PosDataManager dataManager, final PosSyncManager syncManager) {
        // The context is later cast to Activity to start the settings screen, so callers must pass
        // an Activity.
        DialogUtils.showPasswordDialog(context, password -> {
            // On a match, the managers are stored on SettingShopActivity before startActivity is
            // called, following the same static handover this class uses.
            if (password.equals("168000")) {
                SettingShopActivity.setDataManager(dataManager,syncManager);
                Intent intent = new Intent(context, SettingShopActivity.class);
                ((Activity) context).startActivity(intent);
                return true;
            } else {
                Toast.makeText(context, "密码错误", Toast.LENGTH_SHORT).show();
                // Returns false after the error toast; the boolean is the result handed back to
                // the DialogUtils callback.
                return false;
            }
        });
    }

    /****************************************************
     * 汇总所有未上传的订单，按照 bill 中的第4个主要数据（员工号）分组显示：
     **************************************************************************/
    private void display_orders_summary(String selectedDate) {

        // Only the map's values, each a bill JSON string, are used; an empty map shows a toast and
        // no dialog.
        Map<Long, String> billsMap = dataManager.getPendingBills(selectedDate);
        if (billsMap.size() == 0) {
            Toast.makeText(this, "收银单为空哦", Toast.LENGTH_SHORT).show();
        } else {
            try {
                // Each value is {double[5] sums, Integer count, Integer refundCount}, keyed by the
                // employee number parsed from the bill.
                Map<Integer, Object[]> groupedOrdersByPerson = new HashMap<>();
                // Slot order used by both the grand and the per-employee arrays: 0 total, 1 cash,
                // 2 WeChat, 3 Alipay, 4 cloud pay.
                double[] grandTotal = new double[5];  // 用于存储总计
                int grandCount = 0; // 用于存储总笔数
                int grandRefundCount = 0; // 用于存储总退款笔数

                // 遍历每个订单，按员工号分组
                for (String bill : billsMap.values()) {
                    // 解析订单数据
                    JSONObject jsonBill = new JSONObject(bill);
                    String mainData = jsonBill.getString("main");
                    // The limit of -1 keeps trailing empty fields, so positions stay fixed:
                    // "a,b,," yields four fields instead of two.
                    String[] mainFields = mainData.split(",", -1);

                    int employeeId = Integer.parseInt(mainFields[3]); // 主要数据中的第4个字段是员工号
                    String payData = jsonBill.getString("pay");
                    String[] payFields = payData.split(",", -1);
                    double totalAmount = jsonBill.getDouble("total");
                    // Pay fields are read by position and are not in slot order; for
                    // "x,20,,0,,5,10" cash is 20 (index 1), WeChat 10 (index 6), Alipay 5 (index
                    // 5) and cloud 0 (index 3).
                    double cashPaid = Double.parseDouble(payFields[1]);
                    double wechatPaid = Double.parseDouble(payFields[6]);
                    double alipayPaid = Double.parseDouble(payFields[5]);
                    double cloudPaid = Double.parseDouble(payFields[3]);

                    grandCount++; // 增加总笔数
                    // Any bill whose total is below PRICE_EPSILON counts as a refund, so a total
                    // of -12.5 or 0 both add one, while it still joins the sums with its own sign.
                    if (totalAmount < PosDataManager.PRICE_EPSILON) {
                        grandRefundCount++; // 增加总退款笔数
                    }

                    // 累加总计
                    grandTotal[0] += totalAmount;
                    grandTotal[1] += cashPaid;
                    grandTotal[2] += wechatPaid;
                    grandTotal[3] += alipayPaid;
                    grandTotal[4] += cloudPaid;

                    // 获取或创建员工的总计、笔数和退款笔数数组
                    Object[] employeeData = groupedOrdersByPerson.get(employeeId);
                    if (employeeData == null) {
                        // The first bill for an employee creates a zeroed record; later bills
                        // reuse it.
                        employeeData = new Object[]{new double[5], 0, 0}; // [total, count, refundCount]
                        groupedOrdersByPerson.put(employeeId, employeeData);
                    }

                    // The sums array is updated in place, but the counts are boxed Integers that
                    // must be written back into the record after incrementing.
                    double[] employeeTotal = (double[]) employeeData[0];
                    int employeeCount = (int) employeeData[1];
                    int employeeRefundCount = (int) employeeData[2];

                    // 累加员工总计
                    employeeTotal[0] += totalAmount;
                    employeeTotal[1] += cashPaid;
                    employeeTotal[2] += wechatPaid;
                    employeeTotal[3] += alipayPaid;
                    employeeTotal[4] += cloudPaid;
                    // The pre-increment stores the new count; without this assignment the record
                    // would keep its old value.
                    employeeData[1] = ++employeeCount;
                    if (totalAmount < PosDataManager.PRICE_EPSILON) {
                        employeeData[2] = ++employeeRefundCount;
                    }
                }
                // 生成显示内容
                StringBuilder displayContent = new StringBuilder();
                // The shop id and name come from the data manager and form the report header.
                int shop_id = dataManager.getShopId();
                String shop_name = dataManager.getShopName(shop_id);
                //---第一行
                displayContent.append(String.format("%s %d.%s店收银汇总\n", selectedDate, shop_id ,shop_name));
                displayContent.append(String.format("打印时间:%s\n", pub.getDateTimeStr(0)));
                //---第二行
                displayContent.append(   "全店\n");
                // The store-wide block comes first and uses the grand counters accumulated across
                // all bills.
                displayContent.append(String.format("共%d笔，其中退%d笔\n", grandCount, grandRefundCount));
                displayContent.append(String.format("合计   %.2f\n", grandTotal[0])); // 打印总计数据
                displayContent.append(String.format("现金   %.2f\n", grandTotal[1]));
                displayContent.append(String.format("微信   %.2f\n", grandTotal[2]));
                displayContent.append(String.format("支付宝 %.2f\n", grandTotal[3]));
                displayContent.append(String.format("云闪付 %.2f\n\n", grandTotal[4]));

                // 将键转换为列表并排序
                List<Integer> sortedEmployees = new ArrayList<>(groupedOrdersByPerson.keySet());
                // HashMap order is unspecified, so the employee numbers are sorted ascending to
                // give a stable report order.
                Collections.sort(sortedEmployees); // 对员工号进行排序

                // Each employee prints as a block headed by the number padded to two digits: 7
                // becomes "07", while 123 stays "123".
                for (int employeeId : sortedEmployees) {
                    Object[] employeeData = groupedOrdersByPerson.get(employeeId);
                    double[] totalPerPerson = (double[]) employeeData[0];
                    int empCount = (int) employeeData[1];
                    int empRefundCount = (int) employeeData[2];

                    //---第三行到最后一行，是员工汇总数据
                    displayContent.append(String.format("工号%02d\n", employeeId));
                    displayContent.append(String.format("共%d笔，其中退%d笔\n", empCount, empRefundCount));
                    displayContent.append(String.format("合计   %.2f\n", totalPerPerson[0])); // 打印一次 合计 后面的数字
                    displayContent.append(String.format("现金   %.2f\n", totalPerPerson[1]));
                    displayContent.append(String.format("微信   %.2f\n", totalPerPerson[2]));
                    displayContent.append(String.format("支付宝 %.2f\n", totalPerPerson[3]));
                    displayContent.append(String.format("云闪付 %.2f\n\n", totalPerPerson[4]));
                }
                // The whole text is shown at once; nothing is printed or stored from here.
                pub.showScrollableDialog(OthersFunActivity.this,"收银汇总",displayContent.toString());

            } catch (JSONException e) {
                // A malformed bill or a missing "main", "pay" or "total" key aborts the whole
                // report, and no partial totals are shown.
                Toast.makeText(this, "数据解析错误", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
