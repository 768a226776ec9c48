/*
 * Runs a right-hand cash keypad panel that takes the amount due from its arguments and builds the
 * amount received as a text buffer from key presses. Each input handler edits inputBuffer and then
 * calls updateDisplay, which parses the buffer into actualPayAmount and recomputes what is still
 * owed or the change. The confirm button is enabled only once the amount received covers the
 * amount due within PosDataManager.PRICE_EPSILON. Close and confirm both report to the listener
 * set through setOnPaymentListener and then dismiss the dialog.
 */
package com.ralterix.catering;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.ralterix.catering.data.PosDataManager;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class CashPaymentDialog extends DialogFragment {

    /**
     * Read from the arguments in onCreateView and stays 0.0 when no arguments were set.
     */
    private double shouldPayAmount = 0.0;   // 应收
    private double actualPayAmount = 0.0;   // 实收
    /**
     * Digits typed so far, and the only source of actualPayAmount, which updateDisplay derives
     * from it again after every edit.
     */
    private StringBuilder inputBuffer = new StringBuilder();
    /**
     * The pattern has no grouping, and the China-locale symbols give a '.' decimal separator, so
     * text that addAmount writes back into inputBuffer still parses with Double.parseDouble.
     */
    private DecimalFormat df = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.CHINA));

    // UI控件
    private TextView tvShouldPay, tvActualPay, tvRemain;
    private Button btnConfirm;

    // 支付回调
    public interface OnPaymentListener {
        void onPaymentConfirmed(double receivedAmount, double changeAmount);
        void onPaymentCanceled();
    }
    /**
     * Held only in a field and not in the arguments, so it reaches the dialog only through
     * setOnPaymentListener on the instance that is shown.
     */
    private OnPaymentListener listener;

    public void setOnPaymentListener(OnPaymentListener listener) {
        this.listener = listener;
    }

    /**
     * Passes the amount due under the "should_pay" key, where onCreateView reads it back.
     */
    public static CashPaymentDialog newInstance(double shouldPayAmount) {
        CashPaymentDialog fragment = new CashPaymentDialog();
        Bundle args = new Bundle();
        args.putDouble("should_pay", shouldPayAmount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                // Runs on every start and turns the window into a full-height panel half the
                // screen wide, pinned to the right edge over a dimmed screen.
                WindowManager.LayoutParams params = window.getAttributes();
                // 宽度占屏幕50%
                int screenWidth = getResources().getDisplayMetrics().widthPixels;
                params.width = (int) (screenWidth * 0.5);
                params.height = WindowManager.LayoutParams.MATCH_PARENT;
                params.gravity = Gravity.RIGHT; // 靠右

                // A transparent window background lets only the inflated layout's own background
                // show.
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                // 设置背景变暗
                params.dimAmount = 0.3f;
                params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                window.setAttributes(params);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The no-title feature must be requested before the dialog's content is set, so it is done
        // here while the view is still being built.
        if (getDialog() != null && getDialog().getWindow() != null) {
            // 移除系统默认标题
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        View view = inflater.inflate(R.layout.activity_cash_payment, container, false);

        // 获取传入的应收金额
        if (getArguments() != null) {
            // Read before initViews so that the amount-due label and the first updateDisplay use
            // the real value.
            shouldPayAmount = getArguments().getDouble("should_pay", 0.0);
        }

        initViews(view);
        updateDisplay();
        return view;
    }

    private void initViews(View view) {
        // 初始禁用确认按钮
        btnConfirm = view.findViewById(R.id.btn_confirm);
        btnConfirm.setEnabled(false);  // 初始禁用
        btnConfirm.setAlpha(0.5f);     // 半透明效果
        tvShouldPay = view.findViewById(R.id.tv_should_pay);
        tvActualPay = view.findViewById(R.id.tv_actual_pay);
        tvRemain = view.findViewById(R.id.tv_remain);

        // Set only once, because the amount due does not change while the dialog is open.
        tvShouldPay.setText("￥" + df.format(shouldPayAmount));

        // 关闭按钮
        view.findViewById(R.id.btn_close).setOnClickListener(v -> {
            if (listener != null) listener.onPaymentCanceled();
            dismiss();
        });

        // 数字按钮
        int[] numberIds = {R.id.btn_0, R.id.btn_1, R.id.btn_2, R.id.btn_3, R.id.btn_4,
                R.id.btn_5, R.id.btn_6, R.id.btn_7, R.id.btn_8, R.id.btn_9};
        // Each listener captures its own digit through the final copy num.
        for (int i = 0; i < 10; i++) {
            final int num = i;
            view.findViewById(numberIds[i]).setOnClickListener(v -> inputNumber(String.valueOf(num)));
        }

        // 功能按钮
        view.findViewById(R.id.btn_dot).setOnClickListener(v -> {
            String current = inputBuffer.toString();
            // Only one decimal point is allowed, and on an empty buffer the point is entered as
            // "0." so the text still parses.
            if (!current.contains(".")) {
                if (inputBuffer.length() == 0) inputBuffer.append("0");
                inputBuffer.append(".");
                updateDisplay();
            }
        });

        view.findViewById(R.id.btn_00).setOnClickListener(v -> {
            // Ignored on an empty buffer or a lone "0", so this key cannot add leading zeros.
            if (inputBuffer.length() > 0 && !inputBuffer.toString().equals("0")) {
                inputBuffer.append("00");
                updateDisplay();
            }
        });

        view.findViewById(R.id.btn_clear).setOnClickListener(v -> {
            inputBuffer.setLength(0);
            actualPayAmount = 0.0;
            updateDisplay();
        });

        view.findViewById(R.id.btn_delete).setOnClickListener(v -> {
            if (inputBuffer.length() > 0) {
                // Deleting the last remaining character leaves an empty buffer, which
                // updateDisplay shows as 0.
                inputBuffer.deleteCharAt(inputBuffer.length() - 1);
                updateDisplay();
            }
        });

        // 快速金额
        view.findViewById(R.id.btn_10).setOnClickListener(v -> addAmount(10));
        view.findViewById(R.id.btn_20).setOnClickListener(v -> addAmount(20));
        view.findViewById(R.id.btn_50).setOnClickListener(v -> addAmount(50));
        view.findViewById(R.id.btn_100).setOnClickListener(v -> addAmount(100));

        // 确认按钮
        view.findViewById(R.id.btn_confirm).setOnClickListener(v -> confirmPayment());
    }

    private void inputNumber(String num) {
        // Input is capped at 8 characters, and any decimal point counts toward the cap, so
        // "12345678" ignores further digits.
        if (inputBuffer.length() >= 8) return;

        String current = inputBuffer.toString();
        // A lone "0" is replaced by the next non-zero digit, so "0" then "5" gives "5", while "0"
        // then "0" stays "0".
        if (current.equals("0") && num.equals("0")) return;
        if (current.equals("0") && !num.equals("0")) inputBuffer.setLength(0);

        inputBuffer.append(num);
        updateDisplay();
    }

    /**
     * Adds a quick amount to the current entry and rewrites the buffer as the formatted total:
     * "12.5" plus 20 becomes "32.50", and "30" plus 20 becomes "50.00", then "50" once the
     * trailing ".00" is cut. Empty or unparseable text counts as 0.
     */
    private void addAmount(double amount) {
        double current = 0;
        try {
            if (inputBuffer.length() > 0) current = Double.parseDouble(inputBuffer.toString());
        } catch (NumberFormatException ignored) { }
        double newAmount = current + amount;
        inputBuffer.setLength(0);
        inputBuffer.append(df.format(newAmount));
        if (inputBuffer.toString().endsWith(".00")) {
            inputBuffer.setLength(inputBuffer.length() - 3);
        }

        updateDisplay();
    }

    /**
     * Parse failures fall back to 0, so the figures below never rest on a stale amount.
     */
    private void updateDisplay() {
        if (inputBuffer.length() == 0) {
            actualPayAmount = 0.0;
            tvActualPay.setText("0");
        } else {
            try {
                actualPayAmount = Double.parseDouble(inputBuffer.toString());
                tvActualPay.setText(inputBuffer.toString());
            } catch (NumberFormatException e) {
                actualPayAmount = 0.0;
                tvActualPay.setText("0");
            }
        }

        // Worked case: with 38.5 due and 50 received, remain is -11.5, which takes the last branch
        // and shows 找零 ￥11.50.
        double remain = shouldPayAmount - actualPayAmount;
        // The tolerance absorbs floating-point error from the subtraction, so an exact payment is
        // not shown as a tiny debt.
        if (Math.abs(remain) < PosDataManager.PRICE_EPSILON) {
            // 正好相等
            tvRemain.setText("￥0");
            tvRemain.setTextColor(getResources().getColor(android.R.color.holo_green_dark));
            btnConfirm.setEnabled(true);
            btnConfirm.setAlpha(1.0f);
        } else if (remain > PosDataManager.PRICE_EPSILON) {
            // 不够 → 欠账，不能确认
            tvRemain.setText("￥" + df.format(remain));
            tvRemain.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
            btnConfirm.setEnabled(false);
            btnConfirm.setAlpha(0.5f);
        } else {
            // 多收 → 找零，可以确认
            tvRemain.setText("找零 ￥" + df.format(Math.abs(remain)));
            tvRemain.setTextColor(getResources().getColor(android.R.color.holo_green_dark));
            btnConfirm.setEnabled(true);
            btnConfirm.setAlpha(1.0f);
        }
    }

    private void confirmPayment() {
        // This covers a case the enabled button does not rule out: with 0 due and nothing typed,
        // remain is 0 and confirm is enabled, yet nothing has been received.
        if (actualPayAmount <= 0) {
            Toast.makeText(getContext(), "请输入收款金额", Toast.LENGTH_SHORT).show();
            return;
        }

        // Change is never below minus PRICE_EPSILON, because confirm is only enabled when remain
        // does not exceed that tolerance.
        double change = actualPayAmount - shouldPayAmount;
        // The listener is notified before dismiss.
        if (listener != null) listener.onPaymentConfirmed(actualPayAmount, change);
        dismiss();
    }
}
