/*
 * Keeps the POS master data in memory and in plain-text files in the app's external files
 * directory: machine settings, shops, pay keys, goods lines, users, categories and two package
 * lists. Each save method writes its file and then calls the matching load with the same text, so
 * memory matches what was just written. Each load that takes text and gets an empty string reads
 * its file instead. Most save methods first drop lines with too few comma fields. Bills and SQL
 * lines are only appended to files named by date. The constructor loads everything, and all reads
 * and writes of the data files go through one static lock.
 */
package com.ralterix.catering.data;

import android.content.Context;
import android.util.Log;

import com.ralterix.catering.auto_discount.package_fixed;
import com.ralterix.catering.auto_discount.package_rand;
import com.ralterix.catering.pub;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PosDataManager {
    private static final String TAG = "PosDataManager";
    /**
     * Static, so it orders file access across every instance in the process. It is held only
     * around the read or write, not while the maps are parsed or filled.
     */
    private static final Object FILE_LOCK = new Object();
    /**
     * Holds three lines in this order: shopId, lsh, lastSyncTime.
     */
    private static final String FILE_MACHINE = "machine.txt";
    private static final String FILE_SHOPS = "shops.txt";
    public static final String FILE_POS_USER = "posUser.txt";
    private static final String FILE_GOODS = "goods.txt";
    private static final String FILE_CATEGORY = "category.txt";
    private static final String FILE_PAYKEYS = "PayKeys.txt";
    private static final String FILE_PACKAGE_RAND = "package_rand.txt";
    private static final String FILE_PACKAGE_FIXED = "package_fixed.txt";
    public static final double PRICE_EPSILON = 1e-4;

    /**
     * One goods line parsed by parseGoodsList. imageUrl and sInfo start empty and are set after
     * construction.
     */
    public static class Goods {
        public int id;
        public int categoryId;
        public String barcode;
        public double price;
        public String name;
        public String imageUrl;
        public String sInfo;
        public Goods(int id, int categoryId, String barcode, double price, String name) {
            this.id = id;
            this.categoryId = categoryId;
            this.barcode = barcode;
            this.price = price;
            this.name = name;
            this.imageUrl = "";
            this.sInfo = "";
        }
    }

    private int shopId = 0;
    private long lsh = 0;
    private long lastSyncTime = 0;
    private Map<Integer, String> shopMap = new HashMap<>();
    private List<String> payKeys = new ArrayList<>();
    /**
     * Keyed by the line's index in the goods text, not by goods id. LinkedHashMap keeps file
     * order, so parseGoodsList returns goods in that order.
     */
    private Map<Integer, String> goodsMap = new LinkedHashMap<>();
    /**
     * The value is the whole raw user line, not one field, keyed by its first field.
     */
    private Map<Integer, String> posUserMap = new HashMap<>();
    /**
     * LinkedHashMap keeps file order for parseCategoryList.
     */
    private Map<Integer, String> categoryMap = new LinkedHashMap<>();
    //套餐
    public static ArrayList<package_rand> ListPackageRand = new ArrayList<>();
    public static ArrayList<package_fixed> ListPackageFixed = new ArrayList<>();
    private final Context context;

    public PosDataManager(Context context) {
        // The application context is kept so the manager does not hold a shorter-lived context
        // alive.
        this.context = context.getApplicationContext();
        // Reads every data file on the calling thread before the constructor returns.
        loadAllData();
    }

    // --- 机器配置管理 ---
    public void loadMachineConfig() {
        String content;
        synchronized (FILE_LOCK) {
            content = this.readFile(new File(context.getExternalFilesDir(null), FILE_MACHINE));
        }
        // A missing or empty file resets all three values to 0.
        if (content.isEmpty()) {
            this.shopId = 0; this.lsh = 0; this.lastSyncTime = 0;
            return;
        }
        String[] lines = content.split("\n");
        // Values are parsed in order, and the first bad number stops the rest. With "12\nabc\n5",
        // shopId becomes 12 while lsh and lastSyncTime keep their previous values.
        try {
            if (lines.length > 0) this.shopId = Integer.parseInt(lines[0].trim());
            if (lines.length > 1) this.lsh = Long.parseLong(lines[1].trim());
            if (lines.length > 2) this.lastSyncTime = Long.parseLong(lines[2].trim());
        } catch (NumberFormatException e) {
            Log.e(TAG, "解析机器配置失败", e);
        }
    }

    public void saveMachineConfig() {
        // Writes three lines in the order loadMachineConfig reads them, replacing the file.
        String content = String.format(Locale.CHINA, "%d\n%d\n%d\n", this.shopId, this.lsh, this.lastSyncTime);
        synchronized (FILE_LOCK) {
            writeFile(new File(context.getExternalFilesDir(null), FILE_MACHINE), content, false);
        }
    }

    public void loadShops(String content) {
        if (content.isEmpty()) {
            synchronized (FILE_LOCK) {
                content = this.readFile(new File(context.getExternalFilesDir(null), FILE_SHOPS));
            }
        }
        // Clearing first means shops missing from the new text disappear. A duplicate id keeps the
        // last line's name.
        shopMap.clear();
        if (content.isEmpty()) return;
        String[] lines = content.split("\n");
        for (String line : lines) {
            // 严格遵守格式，分割后长度必须大于等于2
            String[] parts = line.split(",", -1);
            if (parts.length >= 2) {
                try {
                    int id = Integer.parseInt(parts[0].trim());
                    shopMap.put(id, parts[1].trim());
                } catch (NumberFormatException ignored) {}
            }
        }
    }

    public void saveShops(JSONArray shopsArr) {
        StringBuilder b = new StringBuilder();
        // A JSONException stops the loop, and the lines collected before it are still written.
        try {
            for (int i = 0; i < shopsArr.length(); i++) {
                String line = shopsArr.getString(i);
                // 写入时也严格遵守格式
                if (line.split(",", -1).length >= 2) {
                    b.append(line).append("\n");
                }
            }
        } catch (JSONException ignored) {}
        String content = b.toString();
        synchronized (FILE_LOCK) {
            writeFile(new File(context.getExternalFilesDir(null), FILE_SHOPS), content, false);
        }
        // If every line was filtered out, content is empty, so loadShops rereads the file just
        // emptied and ends with no shops.
        loadShops(content);
    }

    public void loadPayKeys(String data) {
        if (data.isEmpty()) {
            synchronized (FILE_LOCK) {
                data = readFile(new File(context.getExternalFilesDir(null), FILE_PAYKEYS));
            }
        }
        payKeys.clear();
        if (data.isEmpty()) return;
        // Without a limit, "a,b,c,d" yields four parts and only a, b and c are kept. trim also
        // drops the newline that readFile adds after the last line.
        String[] parts = data.split(",");
        if (parts.length >= 3) {
            payKeys.add(parts[0].trim()); payKeys.add(parts[1].trim()); payKeys.add(parts[2].trim());
        }
    }

    public void savePayKeys(String data) {
        // 检查分割后能否得到3个部分，即至少包含两个逗号
        if (data.split(",", 3).length < 3) return;

        synchronized (FILE_LOCK) {
            writeFile(new File(context.getExternalFilesDir(null), FILE_PAYKEYS), data, false);
        }
        loadPayKeys(data);
    }

    public void loadGoods(String content) {
        if (content.isEmpty()) {
            synchronized (FILE_LOCK) {
                content = this.readFile(new File(context.getExternalFilesDir(null), FILE_GOODS));
            }
        }
        goodsMap.clear();
        if (content.isEmpty()) return;
        // Blank lines are skipped but still use up an index: "x\n\ny" stores keys 0 and 2. Fields
        // are not checked here; parseGoodsList checks them.
        String[] lines = content.split("\n");
        for (int i = 0; i < lines.length; i++) {
            if (!lines[i].trim().isEmpty()) goodsMap.put(i, lines[i].trim());
        }
    }

    public void saveGoods(JSONArray goodsArr) {
        StringBuilder b = new StringBuilder();
        try {
            // Unlike the other savers, no field-count filter is applied, and every element is
            // written.
            for (int i = 0; i < goodsArr.length(); i++) b.append(goodsArr.getString(i)).append("\n");
        } catch (JSONException ignored) {}
        String content = b.toString();
        synchronized (FILE_LOCK) {
            writeFile(new File(context.getExternalFilesDir(null), FILE_GOODS), content, false);
        }
        loadGoods(content);
        // Only the in-memory time changes. It reaches machine.txt only when saveMachineConfig is
        // called later.
        this.lastSyncTime = System.currentTimeMillis();
    }

    public List<Goods> parseGoodsList() {
        List<Goods> goodsList = new ArrayList<>();
        for (String line : goodsMap.values()) {
            // 严格遵守格式，分割后长度必须大于等于7
            String[] parts = line.split(",", -1);
            if (parts.length >= 7) {
                try {
                    Goods goods = new Goods(
                            Integer.parseInt(parts[0]), // id 商品id
                            Integer.parseInt(parts[1]), // categoryId 分类id
                            parts[2],                   // barcode 条码
                            Double.parseDouble(parts[3]),// price 售价
                            parts[4]                   // name 商品名称
                    );
                    goods.imageUrl = parts[5];
                    goods.sInfo = parts[6];
                    goodsList.add(goods);
                } catch (Exception e) {
                    Log.e(TAG, "解析商品失败: " + line);
                }
            }
        }
        return goodsList;
    }

    public Map<Integer, String> parseCategoryList() {
        LinkedHashMap<Integer, String> sortedMap = new LinkedHashMap<>();
        // -1 is inserted first and -2 last around the real categories. If categoryMap already has
        // -1 or -2, its name is replaced, but a -2 keeps the position of the category that held
        // it.
        sortedMap.put(-1, "全部");
        sortedMap.putAll(this.categoryMap);
        sortedMap.put(-2, "其它");
        return sortedMap;
    }

    public void loadPosUsers(String content) {
        if (content.isEmpty()) {
            synchronized (FILE_LOCK) {
                content = readFile(new File(context.getExternalFilesDir(null), FILE_POS_USER));
            }
        }
        posUserMap.clear();
        if (content.isEmpty()) return;
        String[] lines = content.split("\n");
        for (String line : lines) {
            // 严格遵守格式，分割后长度必须大于等于3
            String[] parts = line.split(",", -1);
            // The whole line is stored only if it has at least three fields and a numeric first
            // field.
            if (parts.length >= 3) {
                try {
                    int id = Integer.parseInt(parts[0].trim());
                    posUserMap.put(id, line);
                } catch (NumberFormatException e) {}
            }
        }
    }

    public void savePosUsers(JSONArray usersArr) {
        StringBuilder b = new StringBuilder();
        try {
            for (int i = 0; i < usersArr.length(); i++) {
                String line = usersArr.getString(i);
                // 写入时也严格遵守格式
                if (line.split(",", -1).length >= 3) {
                    b.append(line).append("\n");
                }
            }
        } catch (JSONException ignored) {}
        String content = b.toString();
        synchronized (FILE_LOCK) {
            writeFile(new File(context.getExternalFilesDir(null), FILE_POS_USER), content, false);
        }
        loadPosUsers(content);
    }

    public void loadCategories(String content) {
        if (content.isEmpty()) {
            synchronized (FILE_LOCK) {
                content = this.readFile(new File(context.getExternalFilesDir(null), FILE_CATEGORY));
            }
        }
        categoryMap.clear();
        if (content.isEmpty()) return;
        String[] lines = content.split("\n");
        for (String line : lines) {
            // 严格遵守格式，分割后长度必须大于等于2
            String[] parts = line.split(",", -1);
            // Same format as shops: numeric id, then name. A duplicate id keeps the last name.
            if (parts.length >= 2) {
                try {
                    int id = Integer.parseInt(parts[0].trim());
                    categoryMap.put(id, parts[1].trim());
                } catch (NumberFormatException ignored) {}
            }
        }
    }

    public void saveCategories(JSONArray arr) {
        StringBuilder b = new StringBuilder();
        try {
            for (int i = 0; i < arr.length(); i++) {
                String line = arr.getString(i);
                // 写入时也严格遵守格式
                if (line.split(",", -1).length >= 2) {
                    b.append(line).append("\n");
                }
            }
        } catch (JSONException ignored) {}
        String content = b.toString();
        synchronized (FILE_LOCK) {
            writeFile(new File(context.getExternalFilesDir(null), FILE_CATEGORY), content, false);
        }
        loadCategories(content);
    }

    public void loadPackageRand(String content) {
        if (content.isEmpty()) {
            synchronized (FILE_LOCK) {
                content = this.readFile(new File(context.getExternalFilesDir(null), FILE_PACKAGE_RAND));
            }
        }
        ListPackageRand.clear();
        if (content.isEmpty()) return;
        String[] lines = content.split("\n");
        for (String line : lines) {
            // 严格遵守套餐文件格式，至少有6个字段
            String[] parts = line.split(",", -1);
            if (parts.length >= 6) {
                package_rand pkg = new package_rand();
                try {
                    pkg.id = Integer.parseInt(parts[0].trim());
                    pkg.iRType = Integer.parseInt(parts[1].trim());
                    pkg.fM = Double.parseDouble(parts[2].trim());
                    pkg.fN = Double.parseDouble(parts[3].trim());
                    // parts[4] 未使用
                    for (int i = parts.length - 1; i >= 5; i--) {
                        pkg.goods_ids.add(Integer.parseInt(parts[i].trim()));
                    }
                    ListPackageRand.add(pkg);
                } catch (NumberFormatException e) {}
            }
        }
    }

    public void savePackageRand(JSONArray arr) {
        StringBuilder b = new StringBuilder();
        try {
            for (int i = 0; i < arr.length(); i++) {
                String line = arr.getString(i);
                // 写入时也严格遵守格式
                if (line.split(",", -1).length >= 6) {
                    b.append(line).append("\n");
                }
            }
        } catch (JSONException ignored) {}
        String content = b.toString();
        synchronized (FILE_LOCK) {
            writeFile(new File(context.getExternalFilesDir(null), FILE_PACKAGE_RAND), content, false);
        }
        loadPackageRand(content);
    }

    public void loadPackageFixed(String content) {
        if (content.isEmpty()) {
            synchronized (FILE_LOCK) {
                content = this.readFile(new File(context.getExternalFilesDir(null), FILE_PACKAGE_FIXED));
            }
        }
        ListPackageFixed.clear();
        if (content.isEmpty()) return;
        String[] lines = content.split("\n");
        for (String line : lines) {
            // 严格遵守套餐文件格式，至少有12个字段
            String[] parts = line.split(",", -1);
            // Fields map by position: total, discount, then five id and quantity pairs. Fields
            // after the twelfth are ignored, and any non-number drops the line.
            if (parts.length >= 12) {
                package_fixed pkg = new package_fixed();
                try {
                    pkg.FTotalMoney = Double.parseDouble(parts[0].trim());
                    pkg.FDiscount = Double.parseDouble(parts[1].trim());
                    pkg.FID1 = Integer.parseInt(parts[2].trim());
                    pkg.FNum1 = Integer.parseInt(parts[3].trim());
                    pkg.FID2 = Integer.parseInt(parts[4].trim());
                    pkg.FNum2 = Integer.parseInt(parts[5].trim());
                    pkg.FID3 = Integer.parseInt(parts[6].trim());
                    pkg.FNum3 = Integer.parseInt(parts[7].trim());
                    pkg.FID4 = Integer.parseInt(parts[8].trim());
                    pkg.FNum4 = Integer.parseInt(parts[9].trim());
                    pkg.FID5 = Integer.parseInt(parts[10].trim());
                    pkg.FNum5 = Integer.parseInt(parts[11].trim());
                    ListPackageFixed.add(pkg);
                } catch (NumberFormatException ignored) {}
            }
        }
    }

    public void savePackageFixed(JSONArray arr) {
        StringBuilder b = new StringBuilder();
        try {
            for (int i = 0; i < arr.length(); i++) {
                String line = arr.getString(i);
                // 写入时也严格遵守格式
                if (line.split(",", -1).length >= 12) {
                    b.append(line).append("\n");
                }
            }
        } catch (JSONException ignored) {}
        String content = b.toString();
        synchronized (FILE_LOCK) {
            writeFile(new File(context.getExternalFilesDir(null), FILE_PACKAGE_FIXED), content, false);
        }
        loadPackageFixed(content);
    }

    public Map<Integer, String> getCategories() {
        // Returns a HashMap copy, so unlike parseCategoryList it does not keep file order.
        return new HashMap<>(categoryMap);
    }

    // --- 账单管理 ---
    public boolean appendBill(String billData) {
        synchronized (FILE_LOCK) {
            // The file name is the same as the one getPendingBills builds for today. billData is
            // appended exactly as given, so each bill must end with a line break or it merges with
            // the next bill on one line. Returns false if the write fails.
            File f = new File(context.getExternalFilesDir(null), pub.getDateStr(0) + "s.txt");
            return writeFile(f, billData, true);
        }
    }

    public Map<Long, String> getPendingBills(String dateStr) {
        if (dateStr == null || dateStr.isEmpty()) {
            // A null or empty date means today's bill file.
            dateStr = pub.getDateStr(0);
        }
        // LinkedHashMap keeps file order. A repeated bill ID replaces the earlier line's value but
        // keeps its position.
        Map<Long, String> result = new LinkedHashMap<>();
        String content;

        synchronized (FILE_LOCK) {
            content = readFile(new File(context.getExternalFilesDir(null), dateStr + "s.txt"));
        }

        if (content.isEmpty()) return result;

        for (String line : content.split("\n")) {
            String trimmedLine = line.trim();
            if (trimmedLine.isEmpty()) continue;

            long billId = 0; // 默认为0，作为解析失败的标志
            try {
                JSONObject jsonObject = new JSONObject(trimmedLine);
                // The bill ID is the first field of "main". Fewer than nine fields, a JSON error or
                // an ID that is not a number leaves it at 0, and the line is skipped.
                String mainData = jsonObject.getString("main");

                // 调用 split 时，显式传入 limit 参数 -1
                String[] parts = mainData.split(",", -1);

                // 至少有9个字段时才取第一个字段
                if (parts.length >= 9) {
                    // parts[0] is not trimmed, so " 12" fails. A real ID of 0 is dropped as well,
                    // since 0 marks failure.
                    billId = Long.parseLong(parts[0]);
                }
            } catch (JSONException | NumberFormatException e) {
                // 标记为无效，不加入 Map
                billId = 0; // 确保ID为0
            }

            // 只有成功解析出有效 billId 时才放入 Map
            if (billId != 0) {
                result.put(billId, trimmedLine);
            }
        }
        return result;
    }

    // --- 底层IO工具 ---
    private String readFile(File file) {
        // A missing file reads as "", which the loaders treat as no data.
        if (!file.exists()) return "";
        StringBuilder sb = new StringBuilder();
        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            String line;
            // readLine removes "\r\n" or "\n", and one "\n" is added back after each line, so any
            // non-empty result ends with a newline. On an IOException the lines read so far are
            // returned and the error is logged.
            while ((line = br.readLine()) != null) {
                sb.append(line).append("\n");
            }
        } catch (IOException e) {
            Log.e(TAG, "读取文件失败: " + file.getName(), e);
        }
        return sb.toString();
    }

    private boolean writeFile(File file, String content, boolean append) {
        File parentDir = file.getParentFile();
        if (parentDir != null && !parentDir.exists()) {
            // The mkdirs result is not checked. If the directory still does not exist, FileWriter
            // throws and the method returns false.
            parentDir.mkdirs();
        }
        // With append false the file is truncated first, so the save methods replace the whole
        // file.
        try (FileWriter fw = new FileWriter(file, append)) {
            fw.write(content);
            return true;
        } catch (IOException e) {
            Log.e(TAG, "写入文件失败: " + file.getName(), e);
            return false;
        }
    }

    // --- 通用加载入口 ---
    public void loadAllData() {
        // The empty strings make each loader read its own file.
        this.loadMachineConfig();
        this.loadShops("");
        this.loadPayKeys("");
        this.loadGoods("");
        this.loadPosUsers("");
        this.loadCategories("");
        this.loadPackageRand("");
        this.loadPackageFixed("");
    }

    // --- Getters & Setters ---
    public int getShopId() { return shopId; }
    /**
     * Changes memory only; call saveMachineConfig to persist.
     */
    public void setShopId_Lsh(int id, long l) {
        this.shopId = id;
        this.lsh = l;
    }
    public long getLsh() { return lsh; }
    /**
     * Memory only, like setShopId_Lsh.
     */
    public void setLsh(long l) { this.lsh = l; }
    public long getLastSyncTime() { return lastSyncTime; }
    /**
     * Returns a copy, so callers cannot change shopMap.
     */
    public Map<Integer, String> getShops() { return new HashMap<>(shopMap); }
    /**
     * Returns null for an unknown id.
     */
    public String getShopName(int id) { return shopMap.get(id); }
    public List<String> getPayKeys() { return new ArrayList<>(payKeys); }
    public Map<Integer, String> getPosUsers() { return new HashMap<>(posUserMap); }

    /**
     * Appends one statement and a line break per call to a file named by date. Errors are dropped,
     * and FILE_LOCK is not taken.
     */
    public static void saveSqlToFile(Context context, String sql) {

        try {
            // One file per date string, so statements from the same date go into the same file.
            String filename = pub.getDateStr_NoAllSep() + ".sql";     // 文件名
            File dir = context.getExternalFilesDir(null);             // Android/data/包名/files
            File file = new File(dir, filename);

            BufferedWriter writer = new BufferedWriter(new FileWriter(file, true)); // true = append
            writer.write(sql);
            writer.newLine();
            writer.flush();
            writer.close();
        } catch (Exception e) {

        }
    }
}
