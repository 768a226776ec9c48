/*
 * Synchronizes the POS with the server over plain HttpURLConnection on background threads.
 * downloadData fetches base data by GET, hands each JSON section to PosDataManager, may update the
 * bill number, and can then chain uploadOrder_autoAll. uploadOrder_autoAll collects pending bills
 * from PosDataManager, drops the ones listed in a per-date "s.txt.ini" file in the app's external
 * files directory, and passes them to uploadOrder_one. uploadOrder_one POSTs them and, from the
 * server's reply, record_doneInformation_to_file appends the accepted IDs to that file. All
 * outcomes go through notifySuccess and notifyFailed on the main thread, so setCallback must be
 * called before starting work for the caller to see the results.
 */
package com.ralterix.catering.sync;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.ralterix.catering.data.PosDataManager;
import com.ralterix.catering.pub;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 同步管理器
 *
 * 下载接口: http://[域名]/dkf/download.php
 * 上传接口: http://[域名]/dkf/upload.php?shopid=xxx&date=xxx
 */
public class PosSyncManager {
	/**
	 * Decides whether a download chains an upload. The silent variant only suppresses the "nothing
	 * to upload" toast; failure toasts from notifyFailed still appear.
	 */
	public enum TYPE_UPLOAD {
		tuNOT,  //不上传
		tuUpload, //要上传，弹出提示
		tuUpload_AndSilence, //要上传，不弹出提示
	}

	private static final String TAG = "PosSyncManager";

    /**
     * Base for both endpoints; the URLs are built by appending "/download.php" or "/upload.php" to
     * it with a format string.
     */
    private String WWW_ROOT;

    private final Context context;
    private final PosDataManager dataManager;
    /**
     * May stay null; the notify methods check it when each posted task runs, not when it is
     * queued.
     */
    private SyncCallback callback;
    /**
     * Bound to the main looper, so callbacks and Toasts run on the UI thread even though the
     * network work runs on worker threads.
     */
    private final Handler mainHandler;

    public interface SyncCallback {
        void onSyncSuccess(String action, JSONObject result);
        void onSyncFailed(String error);
    }

    public PosSyncManager(Context context, PosDataManager dataManager) {
        this.context = context;
        this.dataManager = dataManager;
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.WWW_ROOT = "https://pos.example/dkf/";
    }

    public void setCallback(SyncCallback callback) {
        this.callback = callback;
    }

    /**
     * 同步下载基础数据 (商品、分类、用户、打包规则等)
     * @param type_upload - 下载结束后是否顺便上传积压订单(及是否弹出提示)
     * @param bIndeterminate - true时请求带上 &lsh=1
     */
	public void downloadData(TYPE_UPLOAD type_upload, Boolean bIndeterminate) {
        int iShopID = dataManager.getShopId();
        long lsh = dataManager.getLsh();
        if (iShopID == 0 || lsh == 0) {
            notifyFailed("请先设置门店和POS机号");
			return;
        }
        // Integer division takes the leading digits of the bill number as the POS ID; for example,
        // lsh 30000123 gives posid 3.
        long lPosID = lsh / 10000000;

		String add_s="";
		if(bIndeterminate) {
			add_s = "&lsh=1";
		}
		final String url = String.format(Locale.CHINA,
				"%s/download.php?shopid=%d&posid=%d", WWW_ROOT, iShopID,lPosID)+add_s;

        // The method returns right away; every result, including the chained upload, happens on
        // this thread.
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                URL httpUrl = new URL(url);
                conn = (HttpURLConnection) httpUrl.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(30000);
                conn.setInstanceFollowRedirects(true);
                conn.setUseCaches(false);

                int responseCode = conn.getResponseCode();
                String result = null;

                // A non-200 status or a nonzero "error" returns from the lambda, so the upload
                // step after the try block is skipped. Only exceptions caught below fall through
                // to it.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    InputStream is = conn.getInputStream();
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int len;
                    while ((len = is.read(buffer)) != -1) {
                        baos.write(buffer, 0, len);
                    }
                    // The whole body is buffered before decoding, so UTF-8 characters split across
                    // 8192-byte reads decode correctly.
                    result = baos.toString("UTF-8");
                    is.close();
                } else {
                    notifyFailed("下载时服务器错误: " + responseCode);
                    return;
                }

                JSONObject json = new JSONObject(result);
                // getInt throws when "error" is absent or not numeric, which ends up as a parse
                // failure in the catch block.
                int error = json.getInt("error");

                if (error != 0) {
                    String msg = json.optString("message", "下载时失败(error!=0)");
                    notifyFailed(msg);
                    return;
                }

                // 处理下载数据
                if (json.has("shops")) dataManager.saveShops(json.getJSONArray("shops"));
                if (json.has("PayKey")) dataManager.savePayKeys(json.getString("PayKey"));
                if (json.has("goods")) dataManager.saveGoods(json.getJSONArray("goods"));
                if (json.has("PosUser")) dataManager.savePosUsers(json.getJSONArray("PosUser"));
                if (json.has("category")) dataManager.saveCategories(json.getJSONArray("category"));
                if (json.has("package_rand")) dataManager.savePackageRand(json.getJSONArray("package_rand"));
                if (json.has("package_fixed")) dataManager.savePackageFixed(json.getJSONArray("package_fixed"));

                // When MaxBillID is present, it replaces the local bill number, and
                // saveMachineConfig is called afterwards.
                if (json.has("MaxBillID")) {
					//以接口最后一次提供为准！
					dataManager.setLsh(json.getLong("MaxBillID"));
					dataManager.saveMachineConfig();
                }

                notifySuccess("download", json);
            } catch (Exception e) {
                notifyFailed("下载时数据解析失败: " + e.getMessage());
            } finally {
                // Runs on the early returns as well, so the connection is released in every path.
                if (conn != null) {
                    conn.disconnect();
                }
            }

            // 下载结束后(包括解析失败时)，顺手上传积压订单
            if (type_upload != TYPE_UPLOAD.tuNOT) {
				// A null date makes uploadOrder_autoAll cover today and yesterday; it runs on this
				// download thread, which keeps file and database reads off the UI thread.
				uploadOrder_autoAll(null, type_upload==TYPE_UPLOAD.tuUpload_AndSilence);
			}
        }).start();
    }
    /**
     * Same as above without "&lsh=1".
     */
    public void downloadData(TYPE_UPLOAD type_upload) {
    	downloadData(type_upload, false);
	}

    /**
     * Merges the accepted and duplicate IDs from the server, appends to the file those not already
     * listed in it, and posts a summary as a successful "upload".
     */
    private void record_doneInformation_to_file(JSONArray list_ok, JSONArray list_dup, JSONArray list_err, int cnt_bills) {
		// If any of the three lists is null, nothing is recorded and no message is posted.
		if(list_ok==null || list_dup==null || list_err==null) {
			return;
		}
		List<Long> listDone = new ArrayList<>();
		try {
			// A single unreadable entry abandons the whole step, so no file write and no message
			// happen.
			for (int i = 0; i < list_ok.length(); i++) {
				if (list_ok.isNull(i)) {
					continue;
				}
				listDone.add(list_ok.getLong(i));
			}
			for (int i = 0; i < list_dup.length(); i++) {
				if (list_dup.isNull(i)) {
					continue;
				}
				listDone.add(list_dup.getLong(i));
			}
		}catch(Exception e){
			//数据一段报错,放弃
			return;
		}

		//从文件中，读取已传id
		Set<Long> listFileIDs = new HashSet<>();
		final String sDate = pub.getDateStr(0);
		File file = new File(context.getExternalFilesDir(null), sDate+"s.txt.ini");
		// The existing file is read only when there are IDs to record; it filters the new IDs
		// against what is already on disk.
		if(listDone.size()>0 && file.exists()) {
			try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
				String line;
				while ((line = reader.readLine()) != null) {
					line = line.trim();
					if (!line.isEmpty()) {
						try {
							listFileIDs.add(Long.parseLong(line));
						} catch (NumberFormatException e) {
							// 忽略非法数字
						}
					}
				}
			} catch (IOException e) {
				// 文件读取出错忽略
			}		}
		List<Long> list_new = new ArrayList<>();
		for(long l:listDone) {
			if(listFileIDs.contains(l)) continue;
			list_new.add(l);
		}

		//将list_new存到文件里
		if(list_new.size()>0) {
			// Append mode with one ID per line matches the format the readers parse.
			try (FileWriter writer = new FileWriter(file, true)) {
				for (long id : list_new) {
					writer.write(id + "\n");
				}
			} catch (IOException e) {
				// 文件写入出错忽略
			}		}

		try {
			JSONObject result = new JSONObject();
			result.put("error", 0);
			// For example, cnt_bills 5, three new IDs and no errors give "共5单，新上传了3单,已全部上传"; with
			// two errors it gives "共5单，新上传了3单，出错2单". The count covers only IDs not already in the
			// file.
			String msg="";
			if(cnt_bills>0) {
				msg += String.format("共%d单，", cnt_bills);
			}
			msg += String.format("新上传了%d单", list_new.size());
			int err_num = list_err.length();
			if(err_num>0) {
				msg += String.format("，出错%d单", err_num);
			}else if(cnt_bills>0) {
				msg += ",已全部上传";
			}
			result.put("msg",msg);
			// Posted with error 0 even when list_err is not empty; the error count appears only in
			// the text.
			notifySuccess("upload", result);
		}catch (JSONException e) {
		}
	}

    /**
     * 上传一单
     * @param sOrderBills - 待上传的收银单数据(每行一单)
     * @param iHowMuch - 总单数(用于提示)
     * @return true-已发出上传任务，false-参数错
     */
	public boolean uploadOrder_one(String sOrderBills, int iHowMuch) {
		int iShopID = dataManager.getShopId();
		// Returns false without starting a thread when no shop ID is set or the body is empty.
		if (iShopID == 0 || sOrderBills==null || sOrderBills.length()==0) {
			return false;
		}

        String sDate = pub.getDateStr(0);
        // The crc is the MD5 of a fixed prefix followed by the exact body, so the body must not
        // change after this line. The date is always today's, even when the body holds yesterday's
        // bills.
        String apiUrl = String.format(Locale.CHINA,
                "%s/upload.php?shopid=%d&date=%s&crc=%s",
                WWW_ROOT, iShopID, sDate, pub.md5("CRC_SALT_PLACEHOLDER"+sOrderBills));

        new Thread(() -> {
			DataOutputStream os = null;
			HttpURLConnection conn = null;
            try {
                URL url = new URL(apiUrl);
                conn = (HttpURLConnection) url.openConnection();

                conn.setRequestMethod("POST");
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(30000);
                conn.setInstanceFollowRedirects(true);
                conn.setUseCaches(false);
                conn.setDoOutput(true);

                byte[] jsonBytes = sOrderBills.getBytes(StandardCharsets.UTF_8);
				// The Content-Length is the UTF-8 byte count, which can be larger than the
				// character count for Chinese text.
				conn.setRequestProperty("Content-Length", String.valueOf(jsonBytes.length));

                os = new DataOutputStream(conn.getOutputStream());
                os.write(jsonBytes);
                os.flush();

                int responseCode = conn.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    InputStream is = conn.getInputStream();
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    int len;
                    while ((len = is.read(buffer)) != -1) {
                        baos.write(buffer, 0, len);
                    }
                    String result = baos.toString("UTF-8");
                    is.close();

                    JSONObject json = new JSONObject(result);
                    int error = json.getInt("error");

                    if (error != 0) {
                        String msg = json.optString("message", "上传时失败(error!=0)");
                        notifyFailed(msg);
                        return;
                    }

					//将已成功/重复的单号记录到文件(内部去重)
					// Ids are recorded only when all three lists are present. Otherwise no message
					// is posted.
					if (json.has("list_ok") && json.has("list_dup") && json.has("list_err")) {
						record_doneInformation_to_file(json.getJSONArray("list_ok"), json.getJSONArray("list_dup"), json.getJSONArray("list_err"), iHowMuch);
					}
                } else {
                    notifyFailed("上传时服务器错误: " + responseCode);
                }
            } catch (Exception e) {
                // Covers network errors and JSON problems, including a reply that has no "error"
                // field.
                notifyFailed("上传时数据解析失败: " + e.getMessage());
            }finally {
				// The output stream is closed before the connection is dropped; a failure to close
				// is ignored.
				if(os != null){
					try {
						os.close();
					} catch (IOException e) {
					}
				}
				if (conn != null) {
					conn.disconnect();
				}
			}
        }).start();
		// true only means the upload thread was started, not that the upload succeeded.
		return true;
    }

    /**
     * 上传所有待上传的订单
     * @param  sDate - 上传这天的全部历史记录
     *                 为空时，自动补传昨天+今天
     *                 其它-具体日期
	 * @param  bSilence - true-不显示提示消息
     */
    public void uploadOrder_autoAll(String sDate, Boolean bSilence) {
    	// A null or empty date means today plus yesterday; a given date uploads only that day.
    	boolean bEnableYesterday = (sDate == null || sDate.isEmpty());

    	if(bEnableYesterday) {
    		sDate = pub.getDateStr(0);
		}
		//通过xxxxs.txt.ini文件，得知本地哪些单号已传成功了
		Set<Long> listFileIDs = new HashSet<>();
		// Only the file for sDate is read, and its IDs also filter yesterday's bills in the
		// catch-up pass.
		File file = new File(context.getExternalFilesDir(null), sDate+"s.txt.ini");
		if(file.exists()) {
			try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
				String line;
				while ((line = reader.readLine()) != null) {
					line = line.trim();
					if (!line.isEmpty()) {
						try {
							listFileIDs.add(Long.parseLong(line));
						} catch (NumberFormatException e) {
							// 忽略非法数字
						}
					}
				}
			} catch (IOException e) {
				// 文件读取出错忽略
			}		}
		List<String> listBills = new ArrayList<>();

		//检查数据库中，哪些还没传上
		Map<Long,String> tmp = dataManager.getPendingBills(sDate); //返回未提交的订单
		// Counts all of sDate's pending bills, including those filtered out below, but not
		// yesterday's. For example, 4 today with 1 already recorded plus 2 from yesterday uploads
		// 5 lines with cnt_bills 4.
		int cnt_bills = tmp.size();
		for(Map.Entry<Long, String> it : tmp.entrySet()) {
			if(listFileIDs.contains(it.getKey())) {
				//本地记录已传,不再传
				continue;
			}
			listBills.add(it.getValue());
		}

		if(bEnableYesterday) {
			//同时补传昨天的
			String sYesterdayDate = pub.getDateStr(-1);
			tmp = dataManager.getPendingBills(sYesterdayDate);
			for (Map.Entry<Long, String> it : tmp.entrySet()) {
				if (listFileIDs.contains(it.getKey())) {
					//本地记录已传,不再传
					continue;
				}
				listBills.add(it.getValue());
			}
		}
		// One bill per line, each ending in a newline, which is the body format the upload
		// endpoint receives.
		StringBuilder pendingBills = new StringBuilder();
		for (String data : listBills) {
			pendingBills.append(data).append("\n");
		}
		if(pendingBills.length()>0) {
			// The return value is ignored; the request can only be refused for a missing shop ID
			// here, since the body is not empty.
			uploadOrder_one(pendingBills.toString(), cnt_bills);
		}else {
			if(bSilence == false) {
				// Posted to the main handler because this method can run on the download thread.
				mainHandler.post(() -> {
					String sMsg;
					if(cnt_bills==0) {
						sMsg = "没找到收银单";
					}else {
						sMsg = String.format("共%d单，在这之前已全部上传", cnt_bills);
					}
					Toast.makeText(context, sMsg, Toast.LENGTH_SHORT).show();
				});
			}
		}
    }

    private void notifySuccess(String action, JSONObject result) {
        mainHandler.post(() -> {
            if (callback != null) {
                callback.onSyncSuccess(action, result);
            }
        });
    }

    private void notifyFailed(String error) {
        mainHandler.post(() -> {
            if (callback != null) {
                callback.onSyncFailed(error);
            }
            // The Toast appears whether or not a callback is set and regardless of any silence
            // flag.
            Toast.makeText(context, error, Toast.LENGTH_LONG).show();
        });
    }
}
