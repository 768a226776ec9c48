/*
 * Runs a scan-to-pay dialog for a sale or refund of the amount given to newInstance. A scanner
 * that types digits followed by Enter, or the manual-entry box, supplies an auth code, and
 * processPayment sends a signed request to the payment host on a single worker thread. A sale that
 * comes back pending is polled with query requests, and barcode_AnalyzeResult turns each JSON
 * reply into a state, order number, fee and message. Results return to the main thread through
 * mainHandler and leave through PaymentCallback. isDestroyed and currentTask are shared by the UI
 * and the worker, so that closing the dialog stops the work.
 */
package com.ralterix.catering;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.ralterix.catering.data.PosDataManager;

import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class ScanPaymentDialog extends DialogFragment {
    /**
     * State codes placed in slot 0 of the array that barcode_AnalyzeResult returns; processPayment
     * compares them with equals, so they are strings rather than ints.
     */
    private static final String PAY_STATE_SUCCESS = "0";
    private static final String PAY_STATE_WAIT = "1";
    private static final String PAY_STATE_ERROR = "2";
    private static final String PAY_STATE_UNKNOWN = "-1";

    private static final String ARG_AMOUNT = "amount";
    private static final String TAG = "ScanPaymentDialog";
    /**
     * Card-type codes written to the FCardType column after a successful sale; YUNSHANFU also
     * serves as the pay_type for codes with any other prefix.
     */
    private static final int PayType_ali = 92;
    private static final int PayType_WX = 91;
    private static final int PayType_YUNSHANFU = 110;
    /**
     * Fetched only as a connectivity probe before each request; the sale, refund and query
     * endpoints are written out in full in processPayment.
     */
    private static final String TradeUrl = "https://pay.lcsw.cn";

    private PaymentCallback callback;
    private Handler mainHandler;
    private ExecutorService executorService;
    /**
     * The worker job for the latest code; isPaying treats a non-null, unfinished task as a payment
     * in progress, and cancelPayment interrupts it.
     */
    private Future<?> currentTask;

    private PosDataManager dataManager;
    /**
     * Must be set before any code is processed, because the worker reads dataManager without a
     * null check; a value above zero switches processPayment to refund mode and is sent as
     * pay_type.
     */
    private int iTypeRefund;
    public void setDataManager(PosDataManager dm,int iTypeRefund ) {
        this.dataManager = dm;
        this.iTypeRefund = iTypeRefund;
    }
    /**
     * Defaults used when no arguments are attached; onCreate replaces both from the amount bundle.
     */
    private double amountValue = 0.00;
    private String amountStr = "¥0.00";

    /**
     * Collects digit key presses from a scanner until Enter arrives; it is cleared on Enter and by
     * cancelPayment.
     */
    private StringBuilder scanBuffer = new StringBuilder();
    private AlertDialog confirmDialog;

    /**
     * Set back to false in onViewCreated and to true in onDestroy; the worker checks it before
     * posting results, so that a closed dialog gets no callbacks.
     */
    private final AtomicBoolean isDestroyed = new AtomicBoolean(false);

    public interface PaymentCallback {
        void onPaymentSuccess(int paytype,String orderNo, double amount);
        void onPaymentFailed(String message);
    }

    /**
     * Stores the amount in the arguments bundle, so it survives fragment recreation and is read
     * back in onCreate.
     */
    public static ScanPaymentDialog newInstance(double amount) {
        ScanPaymentDialog dialog = new ScanPaymentDialog();
        Bundle args = new Bundle();
        args.putDouble(ARG_AMOUNT, amount);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            amountValue = getArguments().getDouble(ARG_AMOUNT, 0.00);
            // Formats with two decimals using the CHINA locale, e.g. 12.5 becomes "¥12.50".
            amountStr = String.format(Locale.CHINA, "¥%.2f", amountValue);
        }

        // One worker thread means requests run strictly one at a time; a second code queues behind
        // the first.
        executorService = Executors.newSingleThreadExecutor();
        mainHandler = new Handler(Looper.getMainLooper());
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(
                    new ColorDrawable(android.graphics.Color.TRANSPARENT));
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.setCanceledOnTouchOutside(false);
        }

        // Back is swallowed only while a task is running, and the cancel confirmation is shown
        // instead; otherwise false lets the default dismissal happen.
        dialog.setOnKeyListener((d, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                if (isPaying()) {
                    showCancelConfirmDialog();
                    return true;
                }
            }
            return false;
        });

        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_scan_payment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Resets the flag in case this instance was torn down before and its view is now being
        // created again.
        isDestroyed.set(false);

        TextView tvAmount = view.findViewById(R.id.tv_amount);
        if (tvAmount != null) {
            tvAmount.setText(amountStr);
        }

        Button btnClose = view.findViewById(R.id.btn_close);
        if (btnClose != null) {
            // Closing during a payment asks for confirmation first, so the running task is
            // cancelled rather than left to call back into a dismissed dialog.
            btnClose.setOnClickListener(v -> {
                if (isPaying()) {
                    showCancelConfirmDialog();
                } else {
                    dismiss();
                }
            });
        }

        Button btnManualInput = view.findViewById(R.id.btn_manual_input);
        if (btnManualInput != null) {
            btnManualInput.setOnClickListener(v -> showManualInputDialog());
        }
    }

    /**
     * Maps a gateway JSON reply to {state, out_trade_no, total_fee, msg}. A return_code other than
     * "01", an unrecognised result_code, or unparseable JSON gives PAY_STATE_UNKNOWN; return_msg,
     * when present, becomes msg.
     */
    static public String[] barcode_AnalyzeResult(String JsonString) {
        JSONObject jsonObject;
        // Starts as WAIT, but every path below assigns a state, so this default never reaches the
        // caller.
        String state = PAY_STATE_WAIT;
        String out_trade_no = "";
        String msg = "未知错误";
        String total_fee = "";
        try {
            jsonObject = new JSONObject(JsonString);
            if (jsonObject.has("return_msg"))
                msg = jsonObject.getString("return_msg");
            // return_code "01" marks a reply that was processed; result_code then decides: "01"
            // success with fee and order number, "02" an error or a retryable wait, "03" still
            // pending.
            if ("01".equals(jsonObject.optString("return_code"))) {
                switch (jsonObject.optString("result_code")) {
                    case "01":
                        // total_fee is kept as the raw string of integer cents; processPayment
                        // divides it by 100.
                        total_fee = jsonObject.optString("total_fee");
                        out_trade_no = jsonObject.optString("out_trade_no");
                        state = PAY_STATE_SUCCESS;
                        msg = "";
                        break;
                    case "02":
                        // These messages still mean the payment may complete, keep waiting
                        if (msg.contains("每个二维码仅限使用一次")
                                || msg.equals("授权码无效")) {
                            state = PAY_STATE_WAIT;
                        } else {
                            // A message that names the auth_code field is replaced with a short
                            // invalid-code text before it goes to the caller.
                            if (msg.contains("/body/payer/auth_code")) {
                                msg = "支付码无效。";
                            }
                            state = PAY_STATE_ERROR;
                        }
                        break;
                    case "03":
                        // A pending reply may already carry the gateway order number; when it
                        // does, the query loop looks the order up by that number.
                        if (jsonObject.has("out_trade_no")) {
                            out_trade_no = jsonObject.optString("out_trade_no");
                        }
                        state = PAY_STATE_WAIT;
                        break;
                    default:
                        state = PAY_STATE_UNKNOWN;
                        out_trade_no = "";
                        break;
                }
            } else
                state = PAY_STATE_UNKNOWN;
        } catch (JSONException e) {
            state = PAY_STATE_UNKNOWN;
            Log.e(TAG, "Parse JSON error", e);
        }
        return new String[]{
                state,
                out_trade_no,
                total_fee,
                msg
        };
    }

    @Override
    public void onResume() {
        super.onResume();
        // Replaces the key listener installed in onCreateDialog with one that also reads scanner
        // input, since a barcode scanner delivers keystrokes to the focused window.
        if (getDialog() == null) return;

        getDialog().setOnKeyListener((dialog, keyCode, event) -> {
            // Only key-down events are acted on, so each scanned digit is appended once and not
            // twice.
            if (event.getAction() != KeyEvent.ACTION_DOWN) {
                return false;
            }

            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (isPaying()) {
                    showCancelConfirmDialog();
                    return true;
                }
                return false;
            }

            if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
                // Turns the keycode back into a digit, e.g. KEYCODE_7 minus KEYCODE_0 is 7, giving
                // '7'.
                char c = (char) ('0' + (keyCode - KeyEvent.KEYCODE_0));
                scanBuffer.append(c);
                return true;
            }

            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                String code = scanBuffer.toString().trim();
                scanBuffer.setLength(0);

                // Enter with an empty buffer is consumed but ignored; codes shorter than 16 digits
                // are rejected with a toast and never reach processPayment.
                if (!code.isEmpty() && !isDestroyed.get()) {
                    if (code.length() >= 16) {
                        processPayment(code);
                    } else {
                        Toast.makeText(getContext(), "支付码无效(长度不足)", Toast.LENGTH_SHORT).show();
                    }
                }
                return true;
            }

            return false;
        });
    }

    /**
     * Shows a status toast, then submits one job that probes the network, reads the keys, builds
     * and MD5-signs a sale (service 010) or refund (service 030) request, polls pending sales,
     * writes a record for a successful sale, and posts the outcome to the main thread.
     */
    private void processPayment(String authCode) {
        if (isDestroyed.get()) return;
        boolean bRefund = this.iTypeRefund > 0;
        showLoading(bRefund ? "正在处理退款..." : "正在处理支付...");

        currentTask = executorService.submit(() -> {
            // Captured once on the worker; a null context later only skips the local record write.
            final Context context = getContext();
            try {
                String pay_ver = "100";
                String errMsg = "未知错误";
                String str = pub.httpGet(TradeUrl);
                // An empty body from the probe is treated as no network, and the job ends before
                // any key or amount is read.
                if (str.isEmpty()) {
                    mainHandler.post(() -> {
                        hideLoading();
                        if (callback != null) {
                            callback.onPaymentFailed("网络连接失败，请检查网络");
                        }
                    });
                    return;
                }

                String merchant_no, terminal_id, access_token;
                List<String> keys = dataManager.getPayKeys();
                // At least three entries are needed, ordered merchant number, terminal id, access
                // token, and the merchant number must be non-empty.
                if (!(keys == null || keys.size() < 3 || keys.get(0).isEmpty())) {
                    merchant_no = keys.get(0);
                    terminal_id = keys.get(1);
                    access_token = keys.get(2);
                }
                else {
                    mainHandler.post(() -> {
                        hideLoading();
                        if (callback != null)   callback.onPaymentFailed("请先让管理员设置支付KEY");
                    });
                    return;
                }

                final int iShopID = dataManager.getShopId();


                final long salesID = dataManager.getLsh();
                // Makes the terminal trace from the sales serial plus one random digit, e.g.
                // serial 4521 gives a value between 45210 and 45219.
                long nTrace = salesID * 10 + new Random().nextInt(10);

                String terminal_time = pub.getDateTimeStr_NoAllSep(0);

                // Pay type follows the auth code prefix: 25-30 Alipay, 10-15 WeChat, anything else UnionPay
                int type = 0;
                int cardType = 0;
                // In refund mode the prefix is not checked, because the scanned code is sent as
                // out_trade_no and not as a payer auth code; cardType stays 0 there.
                if( bRefund )   type = this.iTypeRefund;
                else if (authCode.startsWith("25") || authCode.startsWith("26") || authCode.startsWith("27") || authCode.startsWith("28") || authCode.startsWith("29") || authCode.startsWith("30")) {
                    cardType = PayType_ali;
                    type = 20;
                } else if (authCode.startsWith("10") || authCode.startsWith("11") || authCode.startsWith("12") || authCode.startsWith("13") || authCode.startsWith("14")
                        || authCode.startsWith("15")) {
                    cardType = PayType_WX;
                    type = 10;
                } else {
                    cardType = PayType_YUNSHANFU;
                    type = PayType_YUNSHANFU;

                }
                // Copied into a final local so the main-thread lambda can capture it.
                final int payType = type;


                // Converts yuan to whole cents and drops the sign, so a negative refund amount is
                // accepted, e.g. -12.34 gives 1234; anything below 10 cents, such as 0.09 giving
                // 9, is rejected.
                long total_fee = Math.abs(Math.round(amountValue * 100.0));
                if (total_fee < 10) {
                    mainHandler.post(() -> {
                        hideLoading();
                        if (callback != null)    callback.onPaymentFailed("金额不足0.10元");
                    });
                    return;
                }


                String key_sign, request, url;
                // The signature is the MD5 of the parameters joined in a fixed order with the
                // access token last; the token goes into the signature but not into the request
                // body. pay_type is zero-padded, so 20 becomes "020".
                if( bRefund )
                        key_sign = pub.md5(String.format("pay_ver=%s&pay_type=%03d&service_id=%s&merchant_no=%s&terminal_id=%s&terminal_trace=%d&terminal_time=%s&refund_fee=%d&out_trade_no=%s&access_token=%s",
                                pay_ver, type, "030", merchant_no, terminal_id, nTrace, terminal_time, total_fee, authCode, access_token));
                else
                    key_sign = pub.md5(String.format("pay_ver=%s&pay_type=%03d&service_id=%s&merchant_no=%s&terminal_id=%s&terminal_trace=%d&terminal_time=%s&auth_no=%s&total_fee=%d&access_token=%s",
                            pay_ver, type, "010", merchant_no, terminal_id, nTrace, terminal_time, authCode, total_fee, access_token));
                if( bRefund ) {
                        request = String.format("{\"pay_ver\":\"%s\",\"pay_type\":\"%03d\",\"service_id\":\"%s\",\"merchant_no\":\"%s\",\"terminal_id\":\"%s\",\"terminal_trace\":\"%d\",\"terminal_time\":\"%s\",\"refund_fee\":\"%d\",\"out_trade_no\":\"%s\",\"key_sign\":\"%s\"}",
                                pay_ver, type, "030", merchant_no, terminal_id, nTrace, terminal_time, total_fee, authCode, key_sign);
                    url = "https://pay.lcsw.cn/lcsw/pay/100/refund";
                    }
                else {
                    // order_body carries the shop id and attach is fixed at 0; the values have to
                    // match the signed fields exactly or the signature fails.
                    request = String.format("{\"pay_ver\":\"%s\",\"pay_type\":\"%03d\",\"service_id\":\"%s\",\"merchant_no\":\"%s\",\"terminal_id\":\"%s\",\"terminal_trace\":\"%d\",\"terminal_time\":\"%s\",\"auth_no\":\"%s\",\"total_fee\":\"%d\",\"order_body\":\"%d\",\"goods_tag\":\"%s\",\"attach\":\"%d\",\"key_sign\":\"%s\"}",
                            pay_ver, type, "010", merchant_no, terminal_id, nTrace, terminal_time, authCode, total_fee, iShopID, "",0, key_sign);
                    url = "https://pay.lcsw.cn/lcsw/pay/100/barcodepay";
                }
                Log.d(TAG,(bRefund?"退款":"支付")+ "请求："+request);
                String[] retArray = barcode_AnalyzeResult(pub.httpPost(url, request));
                Log.d(TAG, String.format("返回：state=%s, billNo=%s",retArray[0], retArray[1] ));
                // Keeps the gateway message for any result other than success, so a sale that
                // never leaves WAIT reports the last message from the first reply.
                if( !retArray[0].equals(PAY_STATE_SUCCESS) )
                      errMsg =  retArray[3];


                // Refunds are never polled; a pending refund falls through and is reported as a
                // failure.
                if (!bRefund && retArray[0].equals(PAY_STATE_WAIT)) {
                    // Poll the order status every 5 seconds, at most 12 times
                    int count = 0;
                    while (count++ < 12) {
                        int i = 0;
                        // Sleeps 5 seconds in 500 ms steps, so cancellation or destruction is
                        // noticed within half a second; 12 rounds bound the wait to about one
                        // minute.
                        while (i++ < 10) {
                            if (isDestroyed.get() || Thread.currentThread().isInterrupted()) {
                                return;
                            }
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                Thread.currentThread().interrupt();
                                return;
                            }
                        }
                        if (isDestroyed.get()) {
                            return;
                        }

                        String query_time = pub.getDateTimeStr_NoAllSep(0);
                        // Each query gets its own trace: the query time followed by the shop id
                        // padded to three digits, e.g. shop 7 gives "...007".
                        String terminal_trace_Tmp = String.format("%s%03d", query_time, iShopID);

                        // When the order number is known the query uses only out_trade_no;
                        // otherwise it also sends the original trace and time as pay_trace and
                        // pay_time so the gateway can find the order.
                        if (retArray[1].length() > 0)
                            key_sign = pub.md5(String.format("pay_ver=%s&pay_type=%03d&service_id=%s&merchant_no=%s&terminal_id=%s&terminal_trace=%s&terminal_time=%s&out_trade_no=%s&access_token=%s",
                                    pay_ver, type, "020", merchant_no, terminal_id, terminal_trace_Tmp, query_time, retArray[1], access_token));
                        else
                            key_sign = pub.md5(String.format("pay_ver=%s&pay_type=%03d&service_id=%s&merchant_no=%s&terminal_id=%s&terminal_trace=%s&terminal_time=%s&pay_trace=%s&pay_time=%s&out_trade_no=%s&access_token=%s",
                                    pay_ver, type, "020", merchant_no, terminal_id, terminal_trace_Tmp, query_time, nTrace, terminal_time, retArray[1], access_token));

                        if (retArray[1].length() > 0) {
                            request = String.format("{\"pay_ver\":\"%s\",\"pay_type\":\"%03d\",\"service_id\":\"%s\",\"merchant_no\":\"%s\"," +
                                            "\"terminal_id\":\"%s\",\"terminal_trace\":\"%s\",\"terminal_time\":\"%s\",\"out_trade_no\":\"%s\",\"key_sign\":\"%s\"}",
                                    pay_ver, type, "020", merchant_no, terminal_id, terminal_trace_Tmp, query_time, retArray[1], key_sign);
                        } else {
                            request = String.format("{\"pay_ver\":\"%s\",\"pay_type\":\"%03d\",\"service_id\":\"%s\",\"merchant_no\":\"%s\"," +
                                            "\"terminal_id\":\"%s\",\"terminal_trace\":\"%s\",\"terminal_time\":\"%s\",\"pay_trace\":\"%s\",\"pay_time\":\"%s\",\"out_trade_no\":\"%s\",\"key_sign\":\"%s\"}",
                                    pay_ver, type, "020", merchant_no, terminal_id, terminal_trace_Tmp, query_time, nTrace, terminal_time, retArray[1], key_sign);
                        }

                        Log.d(TAG,"查询请求："+request);
                        retArray = barcode_AnalyzeResult(pub.httpPost("https://pay.lcsw.cn/lcsw/pay/100/query", request));
                        // Success ends polling with the order data in retArray; an error or
                        // unknown state ends it with that message; a further WAIT continues.
                        if (retArray[0].equals(PAY_STATE_SUCCESS)) {
                            break;
                        } else if (!retArray[0].equals(PAY_STATE_WAIT)) {
                            errMsg = retArray[3];
                            break;
                        }
                    }

                }


                final boolean bRet = retArray[0].equals(PAY_STATE_SUCCESS) ;
                final String orderNo = retArray[1];
                // Converts the returned cents to yuan, e.g. "1234" gives 12.34; a success reply
                // with an empty total_fee throws here, and the catch below reports a generic
                // failure.
                final double amount = bRet ? Double.valueOf(retArray[2]) / 100 : 0.0;
                final String failMsg = errMsg;
                // A record is written only for a successful sale, not a refund; single quotes in
                // the order number are doubled so the literal stays intact.
                if( bRet && context != null && !bRefund)
                      PosDataManager.saveSqlToFile(context, String.format("insert BankCardSales(FSalesID,FCardType,FCardNo,FOutMoney,FCustID,FUploadtime) values(%d,%d,'%s',%f,0,now())",
                              salesID, cardType, orderNo.replace("'", "''"), amount));

                // Drops the result if the dialog was destroyed during the request, so no callback
                // runs against a closed fragment.
                if (isDestroyed.get()) {
                    return;
                }

                mainHandler.post(() -> {
                    // Checked again because the fragment can be destroyed between posting and
                    // running this block.
                    if (isDestroyed.get() || getContext() == null) {
                        return;
                    }

                    hideLoading();

                    if (bRet) {
                        if (callback != null) {
                            callback.onPaymentSuccess(payType, orderNo, amount);
                        }
                        // Allows state loss, since this can run after the host has saved its
                        // state, when a plain dismiss would throw.
                        dismissAllowingStateLoss();
                    } else {
                        if (callback != null) {
                            callback.onPaymentFailed(failMsg);
                        }
                    }
                });

            } catch (Exception e) {
                // Catches every failure in the job, including a NumberFormatException from the
                // fee, and reports a generic retry message.
                Log.e(TAG, bRefund ? "Refund error" : "Payment error", e);

                if (isDestroyed.get()) {
                    return;
                }

                mainHandler.post(() -> {
                    if (isDestroyed.get() || getContext() == null) {
                        return;
                    }

                    hideLoading();
                    final String msg = bRefund ? "退款时异常，请重试" : "支付时异常，请重试";
                    if (callback != null) {
                        callback.onPaymentFailed(msg);
                    }
                });
            }
        });
    }
    private void showManualInputDialog() {
        Context context = getContext();
        // Does nothing without a context or after destruction, because the builder needs a live
        // context.
        if (context == null || isDestroyed.get()) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("手动输入付款码");

        final EditText input = new EditText(context);
        input.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        input.setHint("请输入付款码数字");
        input.setPadding(40, 40, 40, 40);
        input.setTextSize(18);

        builder.setView(input);

        builder.setPositiveButton("确定", (dialog, which) -> {
            String code = input.getText().toString().trim();

            // Applies the same empty and 16-digit checks as the scanner Enter path before starting
            // a payment.
            if (!code.isEmpty() && !isDestroyed.get()) {
                if (code.length() >= 16) {
                    processPayment(code);
                } else {
                    Toast.makeText(getContext(), "支付码无效(长度不足)", Toast.LENGTH_SHORT).show();
                }
            }
        });

        builder.setNegativeButton("取消", null);

        AlertDialog dialog = builder.create();
        dialog.show();

        input.requestFocus();
        if (dialog.getWindow() != null) {
            // Forces the soft keyboard up so the numeric field can be typed into at once.
            dialog.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    private void showCancelConfirmDialog() {
        // Stops a second confirmation from stacking on one already showing, for example after
        // repeated Back presses.
        if (confirmDialog != null && confirmDialog.isShowing()) {
            return;
        }

        Context context = getContext();
        if (context == null) return;

        confirmDialog = new AlertDialog.Builder(context)
                .setTitle("确认取消")
                .setMessage("正在支付中，确定要取消吗？")
                .setPositiveButton("确定取消", (dialog, which) -> {
                    // Cancels first, so the worker is interrupted before the dialog goes away and
                    // its posted result is discarded.
                    cancelPayment();
                    dismiss();
                })
                .setNegativeButton("继续支付", null)
                .setCancelable(true)
                .create();

        confirmDialog.show();
    }

    private boolean isPaying() {
        // False before any code is scanned and once the job has finished, failed or been
        // cancelled.
        return currentTask != null && !currentTask.isDone();
    }

    private void cancelPayment() {
        if (currentTask != null && !currentTask.isDone()) {
            // Passing true interrupts the worker, which the polling loop checks during its sleeps;
            // an HTTP call already in progress is not stopped by this method.
            currentTask.cancel(true);
        }
        scanBuffer.setLength(0);
    }

    private void showLoading(String message) {

        if (isDestroyed.get()) return;
        // Shown through the main handler, because processPayment may be entered from a dialog
        // callback and the toast needs the main thread.
        mainHandler.post(() -> {
            if (getContext() != null) {
                Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void hideLoading() {
    }

    /**
     * Should be set before a code is processed; with a null callback the results are silently
     * dropped.
     */
    public void setPaymentCallback(PaymentCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Set before cancelling, so a worker that wakes after the interrupt exits without posting.
        isDestroyed.set(true);

        cancelPayment();

        if (confirmDialog != null && confirmDialog.isShowing()) {
            confirmDialog.dismiss();
        }

        if (executorService != null && !executorService.isShutdown()) {
            // Shuts the single worker down and interrupts any task still queued or running;
            // processing is not possible on this instance afterwards.
            executorService.shutdownNow();
        }
    }
}
