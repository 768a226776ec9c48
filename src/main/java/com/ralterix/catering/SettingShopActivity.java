/*
 * Lets the user set the shop number and POS number, showing the current setting and the sorted
 * shop list. On save it checks that both are positive integers and stores the shop id together
 * with a bill number derived from the POS number. It then saves the machine config, starts a data
 * download and closes the screen. Managers passed in through setDataManager before launch are
 * picked up once in onCreate; without them the screen builds its own, and onDestroy clears the
 * static fields.
 */
package com.ralterix.catering;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.ralterix.catering.data.PosDataManager;
import com.ralterix.catering.sync.PosSyncManager;

import java.util.Map;
import java.util.TreeMap;

/**
 * 门店设置: 门店号和POS机号, 保存后带 &lsh=1 下载基础数据, 由服务器给出收银单号
 */
public class SettingShopActivity extends AppCompatActivity {

    /**
     * Static handoff fields, read once in onCreate and nulled in onDestroy, so a later start
     * without setDataManager builds fresh managers.
     */
    private static PosDataManager staticDataManager;
    private static PosSyncManager staticSyncManager;

    /**
     * Must be called before this activity starts, like OthersFunActivity.setDataManager.
     */
    public static void setDataManager(PosDataManager dataManager, PosSyncManager syncManager) {
        staticDataManager = dataManager;
        staticSyncManager = syncManager;
    }

    private PosDataManager dataManager;
    private PosSyncManager syncManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_shop);

        // Without injected managers a new PosDataManager is made for this activity, and a new sync
        // manager is given the app's shared callback from MainApp.getSyncCallback().
        dataManager = (staticDataManager != null) ? staticDataManager : new PosDataManager(this);
        if (staticSyncManager != null) {
            syncManager = staticSyncManager;
        } else {
            syncManager = new PosSyncManager(this, dataManager);
            syncManager.setCallback(MainApp.getSyncCallback());
        }

        TextView tvCurrent = findViewById(R.id.tv_current_setting);
        // The bill number is the POS number times 10000000 plus a serial, so integer division
        // recovers the POS number: 30000012 / 10000000 = 3.
        tvCurrent.setText(String.format("当前门店:%d  POS机号:%d",
                dataManager.getShopId(), dataManager.getLsh() / 10000000));

        StringBuilder shops = new StringBuilder();
        // Copying into a TreeMap sorts the shops by id ascending whatever the source map's order,
        // giving one "id.name" line each.
        for (Map.Entry<Integer, String> e : new TreeMap<>(dataManager.getShops()).entrySet()) {
            shops.append(e.getKey()).append('.').append(e.getValue()).append('\n');
        }
        ((TextView) findViewById(R.id.tv_shop_list)).setText(shops.toString());

        EditText etShopId = findViewById(R.id.et_shop_id);
        EditText etPosNo = findViewById(R.id.et_pos_no);
        findViewById(R.id.btn_save).setOnClickListener(v -> {
            int shopId, posNo;
            try {
                shopId = Integer.parseInt(etShopId.getText().toString().trim());
                posNo = Integer.parseInt(etPosNo.getText().toString().trim());
            } catch (NumberFormatException e) {
                // Any unparsable field (empty, letters, beyond int range) zeroes both numbers so
                // the check below rejects the input.
                shopId = posNo = 0;
            }
            if (shopId <= 0 || posNo <= 0) {
                Toast.makeText(this, "门店号和POS机号须为大于0的整数", Toast.LENGTH_SHORT).show();
                return;
            }
            // The long multiply gives POS 3 the first bill number 30000001; in int arithmetic any
            // POS number of 215 or more would overflow.
            dataManager.setShopId_Lsh(shopId, posNo * 10000000L + 1);
            dataManager.saveMachineConfig();
            // The config is saved before the download starts, so the stored values already hold
            // the new shop and POS numbers.
            syncManager.downloadData(PosSyncManager.TYPE_UPLOAD.tuNOT, true);
            Toast.makeText(this, "已保存，正在下载数据...", Toast.LENGTH_SHORT).show();
            finish();
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        staticDataManager = null;
        staticSyncManager = null;
    }
}
