/*
 * Stand-in for the owner's Apps Script Web App (the Google Sheet server), which can't be had here.
 * It is not that server: a small HTTPS server on 127.0.0.1 that takes the form posts that
 * SendWorker makes and appends each accepted entry as a row to a CSV file, the "sheet".
 * Like Apps Script it answers a POST with a 302, and the JSON reply is read by a GET of that URL.
 *
 * java stubs/SheetServer.java <keystore.p12> <password> <port, 0 for any> <sheet.csv> <key>[,<key>...]
 * Prints "SheetServer https://127.0.0.1:<port>/exec" when it is ready.
 */
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

import static java.nio.charset.StandardCharsets.UTF_8;

public class SheetServer {
    static final String[] COLUMNS = {"time", "action", "from", "text", "amount", "name", "via", "tid",
        "note", "src", "attachment"};
    static final Map<String, String> replies = new ConcurrentHashMap<>();

    public static void main(String[] a) throws Exception {
        char[] pw = a[1].toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(a[0])) { ks.load(in, pw); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        ServerSocket server = ssl.getServerSocketFactory()
            .createServerSocket(Integer.parseInt(a[2]), 50, InetAddress.getByName("127.0.0.1"));
        Path sheet = Path.of(a[3]).toAbsolutePath();
        Set<String> keys = Set.of(a[4].split(","));
        System.out.println("SheetServer https://127.0.0.1:" + server.getLocalPort() + "/exec");
        while (true) {
            Socket s = server.accept();
            new Thread(() -> {
                try (s) { serve(s, sheet, keys); } catch (IOException e) { System.err.println(e); }
            }).start();
        }
    }

    /** One HTTP/1.1 request a connection: a POST gets a 302 to its reply, a GET of that URL the JSON. */
    static void serve(Socket s, Path sheet, Set<String> keys) throws IOException {
        InputStream in = new BufferedInputStream(s.getInputStream());
        String[] request = line(in).split(" ");
        int length = 0;
        for (String h; !(h = line(in)).isEmpty(); ) {
            if (h.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(h.substring(15).trim());
        }
        String body = new String(in.readNBytes(length), UTF_8);
        String head = "HTTP/1.1 ", reply = "";
        if (request[0].equals("POST")) {
            String t = UUID.randomUUID().toString();
            replies.put(t, handle(form(body), sheet, keys));
            // The Location here is a relative path on this same server, whereas an Apps Script web
            // app redirects a POST to an absolute URL on a separate Google host.
            head += "302 Found\r\nLocation: /echo?t=" + t;
        } else {
            String path = request.length > 1 ? request[1] : "";
            reply = replies.remove(path.substring(path.indexOf("t=") + 2));
            head += reply == null ? "404 Not Found\r\nContent-Type: text/html" : "200 OK\r\nContent-Type: application/json";
            if (reply == null) reply = "<html>Not found</html>";
        }
        byte[] b = reply.getBytes(UTF_8);
        s.getOutputStream().write((head + "\r\nContent-Length: " + b.length + "\r\nConnection: close\r\n\r\n").getBytes(UTF_8));
        s.getOutputStream().write(b);
        s.getOutputStream().flush();
    }

    static String line(InputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        for (int c; (c = in.read()) != -1 && c != '\n'; ) if (c != '\r') b.append((char) c);
        return b.toString();
    }

    static Map<String, String> form(String body) {
        Map<String, String> f = new HashMap<>();
        for (String kv : body.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) f.put(URLDecoder.decode(kv.substring(0, i), UTF_8), URLDecoder.decode(kv.substring(i + 1), UTF_8));
        }
        return f;
    }

    /** Checks one entry against the sheet, appends it when accepted, and returns the JSON reply. */
    static synchronized String handle(Map<String, String> f, Path sheet, Set<String> keys) throws IOException {
        if (!keys.contains(f.getOrDefault("key", ""))) return "{\"ok\":false,\"error\":\"unauthorized\"}";
        List<String[]> rows = read(sheet);
        String action = f.getOrDefault("action", ""), text = f.getOrDefault("text", ""), tid = f.getOrDefault("tid", "");
        String reply = "{\"ok\":true";
        if (action.equals("sms")) {
            for (String[] r : rows) if (r[1].equals("sms") && r[3].equals(text)) return skipped("duplicate");
            for (String[] r : rows) {
                if (r[1].equals("manual") && !r[7].isEmpty() && text.contains(r[7])) { reply += ",\"confirmed\":true"; break; }
            }
        } else if (!tid.isEmpty()) {
            for (String[] r : rows) if (r[7].equals(tid)) return skipped("duplicate");
            for (String[] r : rows) if (r[1].equals("sms") && r[3].contains(tid)) return skipped("already_confirmed_by_bank");
        }
        String photo = "";
        if (f.containsKey("photo")) {
            photo = Path.of(f.getOrDefault("photoName", "receipt.jpg")).getFileName().toString();
            Files.write(sheet.resolveSibling(photo), Base64.getDecoder().decode(f.get("photo")));
            reply += ",\"attachment\":" + quote(photo);
        }
        StringBuilder line = new StringBuilder(rows.isEmpty() ? String.join(",", COLUMNS) + "\n" : "");
        for (String c : COLUMNS) {
            String v = c.equals("time") ? new Date().toString() : c.equals("attachment") ? photo : f.getOrDefault(c, "");
            line.append(c.equals("time") ? "" : ",").append('"').append(v.replace("\"", "\"\"")).append('"');
        }
        Files.writeString(sheet, line.append('\n'), UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return reply + "}";
    }

    static String skipped(String why) { return "{\"ok\":true,\"skipped\":" + quote(why) + "}"; }

    static String quote(String s) { return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""; }

    /** The sheet's rows, header included; quoted cells may hold commas, quotes and line breaks. */
    static List<String[]> read(Path sheet) throws IOException {
        List<String[]> rows = new ArrayList<>();
        if (!Files.exists(sheet)) return rows;
        String s = Files.readString(sheet, UTF_8);
        List<String> row = new ArrayList<>();
        StringBuilder cell = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (quoted && ch == '"' && i + 1 < s.length() && s.charAt(i + 1) == '"') { cell.append('"'); i++; }
            else if (ch == '"') quoted = !quoted;
            else if (!quoted && (ch == ',' || ch == '\n')) {
                row.add(cell.toString());
                cell.setLength(0);
                if (ch == '\n') { rows.add(row.toArray(new String[0])); row = new ArrayList<>(); }
            } else cell.append(ch);
        }
        return rows;
    }
}
