// Stand-in for the app's two servers, which can't be had here: the Supabase auth service (only the
// requests that supabase-kt sends for a passwordless sign-in) and the photo-enhancement backend.
// Not the real services: users and tokens live in memory, and there is no mail, so a sign-in link
// is printed and kept in a mailbox (GET /mailbox?email=...). Listens on loopback only.
// Run: java stubs/StandInServer.java [port]   (default 54321)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class StandInServer {
    static final int FREE_LIMIT = 3;
    static final Map<String, String> userIds = new ConcurrentHashMap<>();       // email -> user id
    static final Map<String, String> accessTokens = new ConcurrentHashMap<>();  // token -> email
    static final Map<String, String> refreshTokens = new ConcurrentHashMap<>(); // token -> email
    static final Map<String, String> mailbox = new ConcurrentHashMap<>();       // email -> last link
    static final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 54321;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/auth/v1/otp", StandInServer::otp);
        server.createContext("/auth/v1/user", ex -> {
            String email = accessTokens.get(bearer(ex));
            if (email == null) send(ex, 401, "{\"code\":401,\"msg\":\"invalid JWT\"}");
            else send(ex, 200, user(email));
        });
        server.createContext("/auth/v1/logout", ex -> {
            String token = bearer(ex);
            // Only the access token is dropped here, so the refresh token still works at /token;
            // Supabase logout also revokes the session's refresh tokens.
            if (accessTokens.remove(token) == null) send(ex, 401, "{\"code\":401,\"msg\":\"invalid JWT\"}");
            else send(ex, 204, null);
        });
        server.createContext("/auth/v1/token", ex -> {
            String email = refreshTokens.remove(field(body(ex), "refresh_token"));
            if (email == null) send(ex, 400, "{\"error\":\"invalid_grant\",\"error_description\":\"Invalid Refresh Token\"}");
            else {
                String[] tokens = issue(email);
                send(ex, 200, "{\"access_token\":\"" + tokens[0] + "\",\"refresh_token\":\"" + tokens[1]
                        + "\",\"expires_in\":3600,\"token_type\":\"bearer\",\"user\":" + user(email) + "}");
            }
        });
        server.createContext("/mailbox", ex -> {
            String link = mailbox.get(query(ex, "email"));
            if (link == null) send(ex, 404, "");
            else send(ex, 200, link);
        });
        server.createContext("/enhance", StandInServer::enhance);
        server.start();
        System.out.println("Stand-in server listening on port " + port);
    }

    /** Creates the user if new, then "mails" a link back to the app that carries a new session. */
    static void otp(HttpExchange ex) throws IOException {
        String email = field(body(ex), "email");
        userIds.computeIfAbsent(email, e -> UUID.randomUUID().toString());
        // This stub creates the session as soon as a link is requested and puts it straight in the
        // link's fragment, whereas Supabase mails a link to its own verify endpoint and creates
        // the session only when that link is opened.
        String[] tokens = issue(email);
        String link = query(ex, "redirect_to") + "#access_token=" + tokens[0] + "&refresh_token=" + tokens[1]
                + "&expires_in=3600&token_type=bearer&type=magiclink";
        mailbox.put(email, link);
        System.out.println("Sign-in link for " + email + ": " + link);
        send(ex, 200, "{}");
    }

    /** Stretches each colour channel of the JPEG over the full 0..255 range. */
    static void enhance(HttpExchange ex) throws IOException {
        if (accessTokens.get(bearer(ex)) == null) {
            send(ex, 401, "{\"error\":\"Unauthorized\"}");
            return;
        }
        String body = body(ex);
        BufferedImage in = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(field(body, "imageBase64"))));
        if (in == null) {
            send(ex, 400, "{\"error\":\"Not an image\"}");
            return;
        }
        int count = Integer.parseInt(number(body, "enhancementCount"));
        int w = in.getWidth(), h = in.getHeight();
        int[] pixels = in.getRGB(0, 0, w, h, null, 0, w);
        int[] min = {255, 255, 255}, max = {0, 0, 0};
        for (int p : pixels) {
            for (int c = 0; c < 3; c++) {
                int v = (p >> (16 - 8 * c)) & 0xff;
                min[c] = Math.min(min[c], v);
                max[c] = Math.max(max[c], v);
            }
        }
        for (int i = 0; i < pixels.length; i++) {
            int out = 0;
            for (int c = 0; c < 3; c++) {
                int v = (pixels[i] >> (16 - 8 * c)) & 0xff;
                if (max[c] > min[c]) v = (v - min[c]) * 255 / (max[c] - min[c]);
                out |= v << (16 - 8 * c);
            }
            pixels[i] = out;
        }
        BufferedImage result = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        result.setRGB(0, 0, w, h, pixels, 0, w);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(result, "jpg", jpeg);
        send(ex, 200, "{\"imageBase64\":\"" + Base64.getEncoder().encodeToString(jpeg.toByteArray())
                + "\",\"shouldShowAd\":" + (count >= FREE_LIMIT)
                + ",\"freeEnhancementsRemaining\":" + Math.max(0, FREE_LIMIT - count - 1) + "}");
    }

    static String[] issue(String email) {
        String access = token(), refresh = token();
        accessTokens.put(access, email);
        refreshTokens.put(refresh, email);
        return new String[] {access, refresh};
    }

    /**
     * Tokens here are random strings, not the signed JWTs Supabase issues, and nothing expires
     * them: the 3600 sent as expires_in is never enforced.
     */
    static String token() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    static String user(String email) {
        return "{\"id\":\"" + userIds.get(email) + "\",\"aud\":\"authenticated\",\"role\":\"authenticated\",\"email\":\""
                + email + "\"}";
    }

    static String bearer(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        return auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
    }

    static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    static String query(HttpExchange ex, String name) {
        String query = ex.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv[0].equals(name) && kv.length == 2) return URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
        }
        return "";
    }

    /** A JSON string field, with \\uXXXX escapes (Gson writes '=' as \\u003d) undone. */
    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]++|\\\\.)*+)\"").matcher(json);
        if (!m.find()) return "";
        Matcher esc = Pattern.compile("\\\\u([0-9a-fA-F]{4})|\\\\(.)").matcher(m.group(1));
        StringBuilder out = new StringBuilder();
        while (esc.find()) {
            String ch = esc.group(1) != null ? String.valueOf((char) Integer.parseInt(esc.group(1), 16)) : esc.group(2);
            esc.appendReplacement(out, Matcher.quoteReplacement(ch));
        }
        return esc.appendTail(out).toString();
    }

    static String number(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*(-?\\d+)").matcher(json);
        return m.find() ? m.group(1) : "0";
    }

    static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, body == null ? -1 : bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
