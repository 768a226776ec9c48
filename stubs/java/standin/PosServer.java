/*
 * Stand-in for the shop's POS server (https://pos.example/dkf/), a small working replacement:
 *  GET  download.php?shopid=S&posid=P[&lsh=1]  the shop's base data from the files in stubs/data,
 *       with lsh=1 also MaxBillID, the next free bill number of POS P;
 *  POST upload.php?shopid=S&date=D&crc=C       bills, one JSON a line, checked against C and
 *       stored once each (target/standin-state/bills-S.txt, one stored line a line);
 *  GET  update.php                              stubs/data/update.json; other files of stubs/data
 *       by name (the APK that update.json names).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class PosServer {
    private final File data;
    private final File state;
    /** shop id -> bill id -> stored line */
    private final Map<Integer, Map<Long, String>> bills = new HashMap<>();

    PosServer(File data, File state) {
        this.data = data;
        this.state = state;
        reset();
    }

    synchronized void reset() {
        bills.clear();
        File[] old = state.listFiles();
        if (old != null) for (File f : old) f.delete();
        state.mkdirs();
    }

    synchronized void handle(HttpExchange ex, String body) throws Exception {
        String path = ex.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        Map<String, String> q = StandIns.query(ex);
        switch (name) {
            case "download.php":
                StandIns.send(ex, 200, "application/json", download(q).toString());
                break;
            case "upload.php":
                StandIns.send(ex, 200, "application/json", upload(q, body).toString());
                break;
            case "update.php":
                StandIns.send(ex, 200, "application/json", read("update.json"));
                break;
            default:
                File f = new File(data, name);
                if (name.isEmpty() || !f.isFile()) StandIns.send(ex, 404, "text/plain", "not found");
                else StandIns.send(ex, 200, "application/octet-stream", read(name));
        }
    }

    private JSONObject download(Map<String, String> q) throws Exception {
        int shop = Integer.parseInt(q.get("shopid"));
        long pos = Long.parseLong(q.get("posid"));
        JSONObject json = new JSONObject();
        List<String> shops = lines("shops.txt");
        if (shops.stream().noneMatch(l -> l.startsWith(shop + ","))) {
            return json.put("error", 1).put("message", "门店" + shop + "不存在");
        }
        json.put("error", 0)
                .put("shops", new JSONArray(shops))
                .put("PayKey", read("PayKey.txt").trim())
                .put("goods", new JSONArray(lines("goods.txt")))
                .put("PosUser", new JSONArray(lines("PosUser.txt")))
                .put("category", new JSONArray(lines("category.txt")))
                .put("package_rand", new JSONArray(lines("package_rand.txt")))
                .put("package_fixed", new JSONArray(lines("package_fixed.txt")));
        if ("1".equals(q.get("lsh"))) {
            long max = pos * 10000000;
            for (Map<Long, String> shopBills : bills.values()) {
                for (long id : shopBills.keySet()) {
                    if (id / 10000000 == pos) max = Math.max(max, id);
                }
            }
            json.put("MaxBillID", max + 1);
        }
        return json;
    }

    private JSONObject upload(Map<String, String> q, String body) throws Exception {
        String crc = new BigInteger(1, MessageDigest.getInstance("MD5")
                .digest(("CRC_SALT_PLACEHOLDER" + body).getBytes(StandardCharsets.UTF_8))).toString(16);
        crc = "0".repeat(32 - crc.length()) + crc;
        if (!crc.equals(q.get("crc"))) {
            return new JSONObject().put("error", 1).put("message", "校验码错误");
        }
        int shop = Integer.parseInt(q.get("shopid"));
        Map<Long, String> stored = bills.computeIfAbsent(shop, k -> new HashMap<>());
        JSONArray ok = new JSONArray(), dup = new JSONArray(), err = new JSONArray();
        int lineNo = 0;
        for (String line : body.split("\n")) {
            lineNo++;
            if (line.trim().isEmpty()) continue;
            long id;
            try {
                id = Long.parseLong(new JSONObject(line).getString("main").split(",")[0]);
            } catch (Exception e) {
                err.put(lineNo);
                continue;
            }
            if (stored.containsKey(id)) {
                dup.put(id);
            } else {
                stored.put(id, line);
                ok.put(id);
                Files.write(new File(state, "bills-" + shop + ".txt").toPath(),
                        (line + "\n").getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
        }
        return new JSONObject().put("error", 0).put("list_ok", ok).put("list_dup", dup).put("list_err", err);
    }

    private String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(data, name).toPath()), StandardCharsets.UTF_8);
    }

    private List<String> lines(String name) throws IOException {
        List<String> out = new ArrayList<>();
        for (String l : read(name).split("\n")) if (!l.trim().isEmpty()) out.add(l.trim());
        return out;
    }
}
