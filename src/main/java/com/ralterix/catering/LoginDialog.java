/*
 * Shows a modal, centered login form that checks a numeric staff id and password against a
 * comma-separated user file in the app's external files directory. attemptLogin checks the fields,
 * disables the button and passes the lookup to a single background thread. validateLogin encodes
 * the password with enPasswd and compares it with the stored value, and the outcome is posted back
 * to the main thread for the listener. The isDestroyed flag, set in onDestroy, stops late results
 * from touching views or the listener.
 */
package com.ralterix.catering;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.ralterix.catering.data.PosDataManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 登录对话框
 */
public class LoginDialog extends DialogFragment {

    private static final String TAG = "LoginDialog";

    private EditText etUserId;
    private EditText etPassword;
    private TextView tvError;
    private Button btnLogin;
    private OnLoginListener listener;

    /**
     * A single worker thread, so lookups run one at a time in the order they were submitted. It is
     * created in onCreate and shut down in onDestroy.
     */
    private ExecutorService executorService;
    /**
     * Posts lookup results back to the UI thread, the only thread that touches the views and the
     * listener.
     */
    private Handler mainHandler;
    // 使用AtomicBoolean确保线程安全
    private final AtomicBoolean isDestroyed = new AtomicBoolean(false);

    public interface OnLoginListener {
        void onLoginSuccess(int userId, String userName);
        void onLoginFailed(String error);
        void onCancel();
    }

    public static LoginDialog newInstance() {
        return new LoginDialog();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        executorService = Executors.newSingleThreadExecutor();
        mainHandler = new Handler(Looper.getMainLooper());

        // Blocks cancelling by a touch outside the dialog and the framework's own back handling,
        // so the dialog closes only through login or the back-key listener set in onCreateDialog.
        setCancelable(false);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // The no-title feature must be requested before content is set, so it is done while
            // the dialog is created.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        // Dialog key listeners run before the dialog's own back handling, so back still reports
        // onCancel and dismisses even though the dialog is not cancelable.
        dialog.setOnKeyListener((d, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                if (listener != null) {
                    listener.onCancel();
                }
                dismiss();
                return true;
            }
            return false;
        });

        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_login, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            int dialogWidth = (int) (screenWidth * 0.5);

            // Half the screen width with height sized to the content, computed again on every
            // start.
            dialog.getWindow().setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().setGravity(Gravity.CENTER);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Cleared each time a view is built, so results for this view are delivered.
        isDestroyed.set(false);

        etUserId = view.findViewById(R.id.et_user_id);
        etPassword = view.findViewById(R.id.et_password);
        tvError = view.findViewById(R.id.tv_error);
        btnLogin = view.findViewById(R.id.btn_login);

        // Both fields use a numeric keyboard, and the id is parsed to an int on success.
        etUserId.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        etPassword.setInputType(android.text.InputType.TYPE_CLASS_NUMBER |
                android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD);

        etPassword.setImeOptions(EditorInfo.IME_ACTION_DONE);
        etPassword.setOnEditorActionListener((v, actionId, event) -> {
            // Either Done or an Enter key event submits the form. The event can be null when an
            // IME action fires, which is why it is checked first.
            if (actionId == EditorInfo.IME_ACTION_DONE ||
                    (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                attemptLogin();
                return true;
            }
            return false;
        });

        btnLogin.setOnClickListener(v -> attemptLogin());

        etUserId.requestFocus();
    }

    private void attemptLogin() {
        // The values are read here on the UI thread and captured by the worker, which never reads
        // the views itself.
        String userIdStr = etUserId.getText().toString().trim();
        String password = etPassword.getText().toString().trim();

        if (userIdStr.isEmpty()) {
            showError("请输入工号");
            etUserId.requestFocus();
            return;
        }

        if (password.isEmpty()) {
            showError("请输入密码");
            etPassword.requestFocus();
            return;
        }

        // Passwords shorter than 6 characters, such as "12345", stop here before any file access.
        if (password.length() < 6) {
            showError("密码长度需为6至8位");
            etPassword.requestFocus();
            return;
        }

        // Hides any earlier error. The button stays disabled until the result is posted back, so
        // clicking it cannot start a second lookup in the meantime.
        showError("");
        btnLogin.setEnabled(false);
        btnLogin.setText("验证中...");

        executorService.execute(() -> {
            String userName = validateLogin(userIdStr, password);
            boolean success = (userName != null);

            // Checked on the worker to skip posting if the fragment was destroyed during the
            // lookup, and checked again on the main thread because destruction can happen between
            // post and run.
            if (isDestroyed.get()) {
                return;
            }
            mainHandler.post(() -> {
                if (isDestroyed.get()) {
                    return;
                }
                btnLogin.setEnabled(true);
                btnLogin.setText("登 录");

                if (success) {
                    if (listener != null) {
                        // Reports the id as typed, not the one read from the file, parsed to an
                        // int here.
                        listener.onLoginSuccess(Integer.parseInt(userIdStr), userName);
                    }
                    // Allows state loss because the result can arrive after the host has saved its
                    // state.
                    dismissAllowingStateLoss();
                } else {
                    showError("工号或密码错误");
                    etPassword.setText("");
                    etPassword.requestFocus();
                    if (listener != null) {
                        listener.onLoginFailed("工号或密码错误");
                    }
                }
            });
        });
    }

    /**
     * 密码加密
     */
    public static String enPasswd(String password) {
        // Turns a password of any length into 16 uppercase hex characters in three steps: it folds
        // the characters into 8 byte slots, chains the slots together, then spreads their bits
        // across the bytes.
        final int PW_LEN = 8;

        // 密码相加数组和最终密码加密数组
        int[] p_add_arr = new int[PW_LEN];
        int[] np_add_arr = new int[PW_LEN];

        // 第一步：密码字符相加，并确保结果在0-255范围内
        int index = 0;
        for (char c : password.toCharArray()) {
            // Characters are summed into the slots in turn, each slot kept mod 256. For example,
            // "abc" gives slots 97, 98 and 99 followed by five zeros, and a ninth character would
            // add into slot 0 again.
            p_add_arr[index] += c;
            p_add_arr[index] &= 0xFF;  // 限制在0-255范围内
            index = (index + 1) % PW_LEN;
        }

        // 第二步：逐字节累加后与0xDA异或
        int tmp_p_add = 0;
        for (int i = 0; i < PW_LEN; i++) {
            // Each slot becomes the running 8-bit sum XOR 0xDA, and that result feeds the next
            // slot, so every byte depends on all earlier ones. For "abc", slot 0 is (0 + 97) ^
            // 0xDA = 0x61 ^ 0xDA = 0xBB.
            tmp_p_add = ((tmp_p_add + p_add_arr[i]) & 0xFF) ^ 0xDA;
            tmp_p_add &= 0xFF;
            p_add_arr[i] = tmp_p_add;
        }

        // 按位重排：第byteIndex字节的各位依次放入后续字节的第byteIndex位
        for (int byteIndex = 0; byteIndex < PW_LEN; byteIndex++) {
            int cur_code = p_add_arr[byteIndex];
            int add_i = byteIndex;
            for (int i = 0; i < 8; i++) {  // 对应8个bit
                // Bit i of input byte b goes to bit b of output byte (b + i) % 8. Each output bit
                // is written exactly once, so the OR never merges two bits and the 64 bits are
                // only rearranged.
                np_add_arr[add_i % PW_LEN] |= (cur_code & 1) << byteIndex;
                cur_code >>= 1;
                add_i++;
            }
        }

        // 将处理后的密码字节转换为16进制字符串
        StringBuilder hexString = new StringBuilder();
        // Every output byte is written as two hex digits, so the result is always 16 characters
        // long.
        for (int byteValue : np_add_arr) {
            // 转换为16进制(确保字节值非负)
            String hex = Integer.toHexString(byteValue & 0xFF);
            // 确保每个字节转换为两位16进制数
            if (hex.length() < 2) {
                hexString.append('0');
            }
            hexString.append(hex);
        }

        // 转换成大写 X(0-9, A-F)
        return hexString.toString().toUpperCase();
    }

    /**
     * 从文件验证登录
     */
    private String validateLogin(String userId, String password) {
        // Runs on the worker thread. A detached fragment and a missing file both count as a failed
        // login.
        if (getContext() == null) return null;

        // 获取文件路径
        java.io.File file = new java.io.File(getContext().getExternalFilesDir(null), PosDataManager.FILE_POS_USER);

        if (!file.exists()) {
            return null;
        }

        // 密码加密
        String encryptedPassword = enPasswd(password);

        java.io.BufferedReader reader = null;
        try {
            reader = new java.io.BufferedReader(new java.io.FileReader(file));
            String line;

            // Expects lines such as "1001,name,<16 hex chars>". Blank lines and lines with fewer
            // than three fields are skipped, and each field is trimmed before comparison.
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty()) continue;

                // 格式: id,name,encryptedPassword
                String[] parts = line.split(",");
                if (parts.length >= 3) {
                    String fileUserId = parts[0].trim();
                    String fileEncryptedPassword = parts[2].trim();

                    // 验证工号和加密后的密码；工号匹配但密码不符时停止查找
                    if (fileUserId.equals(userId)) {
                        if (fileEncryptedPassword.equals(encryptedPassword)) {
                            return parts[1].trim();
                        }
                        // The first line with a matching id decides the result, so later lines
                        // that repeat the same id are never checked.
                        break;
                    }
                }
            }
        } catch (java.io.IOException e) {
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (java.io.IOException e) {
            }
        }

        // Reached when no line has the id, when the password differs, or when reading fails with
        // an IOException, which is swallowed.
        return null;
    }

    /**
     * An empty message hides the error line instead of showing blank text.
     */
    private void showError(String message) {
        if (message.isEmpty()) {
            tvError.setVisibility(View.GONE);
        } else {
            tvError.setText(message);
            tvError.setVisibility(View.VISIBLE);
        }
    }

    public void setOnLoginListener(OnLoginListener listener) {
        this.listener = listener;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The flag is set before shutdown. shutdown lets a lookup already running finish rather
        // than interrupting it, and the flag then drops its result.
        isDestroyed.set(true);
        if (executorService != null && !executorService.isShutdown()) {
            executorService.shutdown();
        }
    }
}
