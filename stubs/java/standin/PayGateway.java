/*
 * Plain stand-in for the payment gateway https://pay.lcsw.cn (a billing service is not rebuilt).
 * GET / answers a page (the app's network check). barcodepay, query and refund under
 * /lcsw/pay/100/ answer in the fields ScanPaymentDialog reads. By default nothing is paid
 * (return_code "01", result_code "02"); only a test's own command (StandIns.command("pay settle")
 * or "pay settle-wait") makes payments settle: at once, or first "03" (waiting) and "01" on the
 * query that follows. Refunds succeed only while payments settle.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

final class PayGateway {
    private String mode = "unpaid";
    private int orders = 0;
    /** out_trade_no -> total_fee of payments still waiting */
    private final Map<String, String> waiting = new HashMap<>();

    synchronized void setMode(String mode) {
        this.mode = mode;
        waiting.clear();
    }

    synchronized void handle(HttpExchange ex, String body) throws Exception {
        String path = ex.getRequestURI().getPath();
        if (path.equals("/")) {
            StandIns.send(ex, 200, "text/html", "<html><body>pay gateway</body></html>");
            return;
        }
        JSONObject req = new JSONObject(body);
        JSONObject res = new JSONObject().put("return_code", "01");
        boolean settles = !mode.equals("unpaid");
        if (path.endsWith("/barcodepay") && settles) {
            String no = "PAY" + (++orders);
            res.put("out_trade_no", no);
            if (mode.equals("settle-wait")) {
                waiting.put(no, req.getString("total_fee"));
                res.put("result_code", "03").put("return_msg", "等待用户付款");
            } else {
                res.put("result_code", "01").put("return_msg", "支付成功").put("total_fee", req.getString("total_fee"));
            }
        } else if (path.endsWith("/query") && waiting.containsKey(req.optString("out_trade_no"))) {
            res.put("result_code", "01").put("return_msg", "支付成功")
                    .put("out_trade_no", req.getString("out_trade_no"))
                    .put("total_fee", waiting.remove(req.getString("out_trade_no")));
        } else if (path.endsWith("/refund") && settles) {
            res.put("result_code", "01").put("return_msg", "退款成功")
                    .put("out_trade_no", req.getString("out_trade_no")).put("total_fee", req.getString("refund_fee"));
        } else {
            res.put("result_code", "02").put("return_msg", "订单未支付");
        }
        StandIns.send(ex, 200, "application/json", res.toString());
    }
}
