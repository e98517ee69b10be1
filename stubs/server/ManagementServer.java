/*
 * STAND-IN: not the real management server nor the real relay, which this project cannot have.
 * One small HTTP server that answers the controller's commands (POST /kb/<command>, JSON in and
 * out) from a settings file and from what it was sent, and works as the relay's HTTP proxy: a
 * request with an absolute URL is answered with the file contents/<host>/<path> beside the
 * settings file, or 404. "log" writes the zip to logs/ beside the settings file.
 * Run: mvn -B -q test-compile exec:java -Dexec.args="stubs/server/settings.json 8080"
 * It is in the default package; tests reach it through jp.privatra.kb.client.StandInServer.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

public class ManagementServer {

    // AuthenticationException の値
    private static final int INVALIDUSER = 2;
    private static final int PASSWORD_POLICY_ERROR = 14;

    private final File dir;
    private final JSONObject settings;
    private final HttpServer server;
    private final String token = UUID.randomUUID().toString();
    private String pushId = null;

    private ManagementServer(File settingsJson, int port) throws IOException {
        dir = settingsJson.getAbsoluteFile().getParentFile();
        try {
            settings = new JSONObject(new String(Files.readAllBytes(settingsJson.toPath()), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IOException(e.toString());
        }
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static ManagementServer start(File settingsJson, int port) throws IOException {
        return new ManagementServer(settingsJson, port);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** テスト用: 設定そのもの（書き換えると次の応答から反映される） */
    public JSONObject getSettings() {
        return settings;
    }

    public static void main(String[] args) throws IOException {
        ManagementServer s = start(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("ManagementServer (stand-in) on port " + s.getPort());
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            byte[] body = ex.getRequestBody().readAllBytes();
            if (uri.getHost() != null) {
                proxy(ex, uri);
            } else if (uri.getPath().startsWith("/kb/")) {
                String command = uri.getPath().substring(4);
                JSONObject res = command.equals("log") ? log(body)
                        : answer(command, new JSONObject(new String(body, StandardCharsets.UTF_8)));
                send(ex, HttpURLConnection.HTTP_OK, "application/json", res.toString().getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, HttpURLConnection.HTTP_NOT_FOUND, "text/plain", new byte[0]);
            }
        } catch (Exception e) {
            send(ex, HttpURLConnection.HTTP_INTERNAL_ERROR, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private JSONObject answer(String command, JSONObject req) throws Exception {
        JSONObject user = settings.getJSONObject("user");
        boolean known = user.getString("uid").equals(req.optString("uid"))
                && user.getString("password").equals(req.optString("password"));
        JSONObject res = new JSONObject();
        switch (command) {
            case "auth":
                if (!known) {
                    return res.put("auth", false).put("status", INVALIDUSER);
                }
                return versions().put("token", token);
            case "versions":
                return versions();
            case "data":
                JSONObject part = settings.getJSONObject(req.getString("kind"));
                return res.put("version", part.getString("version")).put("data", part.get("data"));
            case "route":
                return res.put("status", 0).put("relay", "localhost").put("port", getPort());
            case "session":
                return res.put("status", 0).put("sessionId", UUID.randomUUID().toString());
            case "disconnect":
                return res.put("status", 0);
            case "push":
                String id = req.getString("pushId");
                if (id.equals(pushId)) {
                    return res.put("status", 3);
                }
                pushId = id;
                return res.put("status", 0);
            case "password":
                if (!known) {
                    return res.put("status", INVALIDUSER);
                }
                // パスワードポリシー: 6文字以上
                if (req.optString("newPassword").length() < 6) {
                    return res.put("status", PASSWORD_POLICY_ERROR);
                }
                user.put("password", req.getString("newPassword"));
                return res.put("status", 0);
            case "app":
                return res.put("version", settings.getString("appVersion")).put("url", settings.getString("appUrl"));
            default:
                throw new IllegalArgumentException("unknown command " + command);
        }
    }

    private JSONObject versions() throws Exception {
        JSONObject res = new JSONObject().put("auth", true)
                .put("permissionOffline", settings.optBoolean("permissionOffline"))
                .put("logOutput", settings.optInt("logOutput"))
                .put("logSend", settings.optInt("logSend"))
                .put("appVersion", settings.getString("appVersion"));
        String[][] names = {{"epl", "eplVersion"}, {"access", "acessVersion"}, {"lock", "lockVersion"},
                {"menu", "menuVersion"}, {"appWl", "appWlVersion"}, {"extPageWl", "extPageWlVersion"}};
        for (String[] n : names) {
            res.put(n[1], settings.getJSONObject(n[0]).getString("version"));
        }
        return res;
    }

    /** ログのzipを設定ファイルの横の logs/ に書く */
    private JSONObject log(byte[] body) throws Exception {
        File logs = new File(dir, "logs");
        logs.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(logs, System.currentTimeMillis() + ".zip"))) {
            out.write(body);
        }
        return new JSONObject().put("status", 0);
    }

    private void proxy(HttpExchange ex, URI uri) throws IOException {
        File file = new File(new File(dir, "contents"), uri.getHost() + uri.getPath());
        if (!file.isFile()) {
            send(ex, HttpURLConnection.HTTP_NOT_FOUND, "text/plain", new byte[0]);
            return;
        }
        String name = file.getName();
        String type = name.endsWith(".html") ? "text/html" : name.endsWith(".js") ? "application/javascript"
                : name.endsWith(".css") ? "text/css" : name.endsWith(".pdf") ? "application/pdf"
                : name.endsWith(".png") ? "image/png" : "application/octet-stream";
        send(ex, HttpURLConnection.HTTP_OK, type, Files.readAllBytes(file.toPath()));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }
}
