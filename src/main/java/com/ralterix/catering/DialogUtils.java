/*
 * Builds two small AlertDialogs in code: a decimal price editor and a numeric administrator
 * password prompt. In each, the soft-keyboard Done action, a hardware Enter press while the field
 * has focus, and the positive button all lead to one handler. That handler checks the text and
 * dismisses the dialog only when the text is accepted. The negative button closes the dialog
 * through the AlertDialog default of dismissing on a click. Both helpers return without showing
 * anything when the context is not an Activity.
 */
package com.ralterix.catering;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * 对话窗口工具类
 */
public class DialogUtils {
    /**
     * 强制键盘输入的价格编辑对话框
     */
    public static void showPriceEditDialog(Context context,
                                           String title,
                                           String message,
                                           String initialValue,
                                           OnPriceEditCallback callback) {
        // An Activity is needed to host the dialog window, so any other context makes the call a
        // no-op and the callback is never invoked.
        if (!(context instanceof Activity)) {
            return;
        }

        Activity activity = (Activity) context;

        // 创建自定义视图
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(50, 30, 50, 20);

        TextView tvMessage = new TextView(activity);
        tvMessage.setText(message);
        tvMessage.setTextSize(16);
        tvMessage.setPadding(0, 0, 0, 20);

        EditText etInput = new EditText(activity);
        etInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        etInput.setText(initialValue);
        // The initial value is selected when the field gains focus, so typing replaces it.
        etInput.setSelectAllOnFocus(true);
        etInput.setImeOptions(EditorInfo.IME_ACTION_DONE);

        layout.addView(tvMessage);
        layout.addView(etInput);

        // The buttons get null listeners here so that they exist. The positive button gets its
        // real listener after show, which replaces the default that closes the dialog on every
        // click.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(layout)
                .setPositiveButton("确定", null)
                .setNegativeButton("取消", null)
                .create();

        // 处理键盘回车事件
        etInput.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                handlePriceInput(etInput, dialog, callback);
                return true;
            }
            return false;
        });

        // 监听应用中的Enter按键
        dialog.setOnKeyListener((d, keyCode, event) -> {
            // A dialog's key listener runs before the view hierarchy sees the key, so an Enter
            // press while the field has focus is handled and consumed here.
            if ((keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER)
                    && event.getAction() == KeyEvent.ACTION_DOWN
                    && etInput.hasFocus()) {
                handlePriceInput(etInput, (AlertDialog) d, callback);
                return true;
            }
            return false;
        });

        // 禁用编辑框的默认按键处理
        etInput.setOnKeyListener((v, keyCode, event) -> {
            if ((keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER)
                    && event.getAction() == KeyEvent.ACTION_DOWN) {
                return true; // 返回true，不传递给父视图
            }
            return false;
        });

        // getButton returns null until the dialog is shown, so the positive listener can only be
        // attached after this call.
        dialog.show();

        // 手动设置确定按钮的点击事件(按钮自己的监听不会自动关闭对话框)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            handlePriceInput(etInput, dialog, callback);
        });

        // 显示对话框并设置焦点
        etInput.requestFocus();
    }

    /**
     * Shared by all three triggers. Surrounding spaces are trimmed first. Empty text, or text that
     * Double.parseDouble rejects, shows a toast and leaves the dialog open. Otherwise the value,
     * for example "12.5" as 12.5, goes to the callback before the dialog is dismissed, and a null
     * callback still dismisses it.
     */
    private static void handlePriceInput(EditText etInput, AlertDialog dialog,
                                         OnPriceEditCallback callback) {
        String inputValue = etInput.getText().toString().trim();

        // 检查输入
        if (inputValue.isEmpty()) {
            Toast.makeText(etInput.getContext(), "请输入价格", Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            double newPrice = Double.parseDouble(inputValue);
            // 回传结果
            if (callback != null) {
                callback.onSuccess(newPrice);
            }
            dialog.dismiss();
        } catch (NumberFormatException e) {
            Toast.makeText(etInput.getContext(), "请输入有效的价格", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 价格编辑回调接口
     */
    public interface OnPriceEditCallback {
        void onSuccess(double newPrice);
    }

    /**
     * 显示直接密码输入对话框
     */
    public static void showPasswordDialog(Context context, OnPasswordVerifyListener callback) {
        if (!(context instanceof Activity)) {
            return;
        }

        Activity activity = (Activity) context;

        // 创建密码输入框
        EditText etPassword = new EditText(activity);
        etPassword.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        etPassword.setHint("请输入管理员密码");
        etPassword.setImeOptions(EditorInfo.IME_ACTION_DONE);

        // As in the price dialog, the positive button's real listener is set after show, so a
        // wrong password can keep the dialog open.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("管理员验证")
                .setView(etPassword)
                .setPositiveButton("确定", null)
                .setNegativeButton("取消", null)
                .create();

        // 处理键盘回车事件
        etPassword.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                handlePasswordInput(etPassword, dialog, callback);
                return true;
            }
            return false;
        });

        // 监听应用中的Enter按键
        dialog.setOnKeyListener((d, keyCode, event) -> {
            if ((keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER)
                    && event.getAction() == KeyEvent.ACTION_DOWN
                    && etPassword.hasFocus()) {
                handlePasswordInput(etPassword, (AlertDialog) d, callback);
                return true;
            }
            return false;
        });

        dialog.show();

        // 手动设置确定按钮的点击事件(按钮自己的监听不会自动关闭对话框)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            handlePasswordInput(etPassword, dialog, callback);
        });

        // 显示对话框并设置焦点
        etPassword.requestFocus();
    }

    /**
     * The check is left to the callback, which runs synchronously on the UI thread. A true result
     * dismisses the dialog; a false result clears the field, refocuses it and shows a toast. Empty
     * input never reaches the callback, and with a null callback the dialog simply stays open.
     */
    private static void handlePasswordInput(EditText etPassword, AlertDialog dialog,
                                            OnPasswordVerifyListener callback) {
        String password = etPassword.getText().toString().trim();

        // 检查输入
        if (password.isEmpty()) {
            Toast.makeText(etPassword.getContext(), "请输入密码", Toast.LENGTH_SHORT).show();
            return;
        }

        if (callback != null) {
            boolean success = callback.onVerify(password);
            if (success) {
                dialog.dismiss();
            } else {
                // 密码错误，清空输入框并重新获取焦点
                etPassword.setText("");
                etPassword.requestFocus();
                Toast.makeText(etPassword.getContext(), "密码错误", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * 密码验证监听器
     */
    public interface OnPasswordVerifyListener {
        boolean onVerify(String password);
    }
}
