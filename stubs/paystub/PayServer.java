/*
 * Stand-in for the merchant's pay server: checks each request's MD5 sign with its appKey and
 * keeps every order unpaid (NOTPAY). Run: java stubs/paystub/PayServer.java 8090 demo-key
 */
package paystub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PayServer {

	/** outTradeNo to transStatus; only tests change a state */
	public static final Map<String, String> orders = new ConcurrentHashMap<String, String>();

	private static final Pattern FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), args[1]);
		System.out.println("pay stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}

	public static HttpServer start(int port, final String appKey) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/pay/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String path = exchange.getRequestURI().getPath();
				Map<String, String> req = fields(exchange.getRequestBody());
				String outTradeNo = "" + req.get("outTradeNo");
				if (path.equals("/pay/page")) {
					Matcher no = Pattern.compile("outTradeNo=(\\w+)").matcher("" + exchange.getRequestURI().getQuery());
					reply(exchange, "text/html", "<html><body>微信支付<script>location.href='weixin://wap/pay?prepayid="
							+ (no.find() ? no.group(1) : "") + "';</script></body></html>");
				} else if (path.equals("/pay/sign/wechat")) {
					if (!md5("appId=" + req.get("appId") + "&cpOrderId=" + req.get("cpOrderId") + "&uid="
							+ req.get("uid") + "&price=" + req.get("price") + "&goodsName=" + req.get("goodsName")
							+ "||" + appKey).equals(req.get("sign"))) {
						reply(exchange, "application/json", "{\"status\":\"YHZFQM_001\",\"msg\":\"签名错误\"}");
						return;
					}
					outTradeNo = UUID.randomUUID().toString().replace("-", "");
					orders.put(outTradeNo, "NOTPAY");
					reply(exchange, "application/json", "{\"status\":\"YHZFQM_000\",\"outTradeNo\":\"" + outTradeNo
							+ "\",\"msg\":\"http://127.0.0.1:" + exchange.getLocalAddress().getPort()
							+ "/pay/page?outTradeNo=" + outTradeNo + "\"}");
				} else if (!path.equals("/pay/query/wechat")) {
					exchange.sendResponseHeaders(404, -1);
					exchange.close();
				} else if (!md5("appId=" + req.get("appId") + "&outTradeNo=" + outTradeNo + "||" + appKey)
						.equals(req.get("sign"))) {
					reply(exchange, "application/json", "{\"status\":\"YHZFCX_001\",\"msg\":\"签名错误\"}");
				} else if (!orders.containsKey(outTradeNo)) {
					reply(exchange, "application/json", "{\"status\":\"YHZFCX_001\",\"msg\":\"订单不存在\"}");
				} else {
					reply(exchange, "application/json", "{\"status\":\"YHZFCX_000\",\"transStatus\":\""
							+ orders.get(outTradeNo) + "\"}");
				}
			}
		});
		server.start();
		return server;
	}

	/** the string fields of a flat JSON object */
	private static Map<String, String> fields(InputStream in) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1;) {
			body.write(buffer, 0, n);
		}
		Map<String, String> fields = new HashMap<String, String>();
		Matcher field = FIELD.matcher(new String(body.toByteArray(), StandardCharsets.UTF_8));
		while (field.find()) {
			fields.put(field.group(1), field.group(2).replaceAll("\\\\(.)", "$1"));
		}
		return fields;
	}

	private static String md5(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static void reply(HttpExchange exchange, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
		exchange.sendResponseHeaders(200, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
