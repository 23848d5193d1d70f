// Stand-in for the coupon server (/coupon/queryCoupon, /coupon/sendCoupon), which can't be had here.
// Coupons come from a data file of lsn=coupon list JSON; a report's sign is MD5(ordertList + key).
// Run: java stubs/server/coupon/CouponServer.java [port, 6601] [data file] [sign key]
package coupon;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CouponServer {
    private static final Pattern LSN = Pattern.compile("\"lsn\":\"([^\"]*)\"");
    private static final Pattern REPORT = Pattern.compile("\\{\"ordertList\":(.*),\"sign\":\"(\\w*)\"}", Pattern.DOTALL);
    private final HttpServer server;

    public CouponServer(int port, Path data, String key) throws IOException {
        Properties coupons = new Properties();
        try (Reader in = Files.newBufferedReader(data)) {
            coupons.load(in);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/coupon/queryCoupon", exchange -> {
            Matcher m = LSN.matcher(value(exchange));
            String list = m.find() ? coupons.getProperty(m.group(1)) : null;
            answer(exchange, list == null ? "{\"ret\":\"0002\",\"msg\":\"no coupon\"}"
                    : "{\"ret\":\"0000\",\"data\":\"" + encode(list) + "\"}");
        });
        server.createContext("/coupon/sendCoupon", exchange -> {
            Matcher m = REPORT.matcher(value(exchange));
            if (m.matches() && m.group(2).equals(md5(m.group(1) + key))) {
                System.out.println("orders taken: " + m.group(1));
                answer(exchange, "{\"ret\":\"0000\",\"msg\":\"ok\"}");
            } else {
                answer(exchange, "{\"ret\":\"0003\",\"msg\":\"bad sign or data\"}");
            }
        });
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The request's value parameter, Base64 decoded; "" when missing or not Base64. */
    private static String value(HttpExchange exchange) {
        String query = exchange.getRequestURI().getRawQuery();
        for (String param : query == null ? new String[0] : query.split("&")) {
            if (param.startsWith("value=")) {
                try {
                    return new String(Base64.getDecoder().decode(param.substring(6)), StandardCharsets.UTF_8);
                } catch (IllegalArgumentException e) {
                    return "";
                }
            }
        }
        return "";
    }

    private static String encode(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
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

    private static void answer(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        CouponServer server = new CouponServer(args.length > 0 ? Integer.parseInt(args[0]) : 6601,
                Paths.get(args.length > 1 ? args[1] : "stubs/server/coupons.properties"),
                args.length > 2 ? args[2] : "YOUR_SIGN_KEY");
        System.out.println("coupon server on http://127.0.0.1:" + server.port());
    }
}
