/*
 * Stand-in for the company's web service (an ASMX service on port 62022), written from the
 * app's callers. The real service can't be had here. It serves a data folder:
 *   POST /wws.asmx/gfc  u, p, fo, fn, o   answers the file fn in folder fo (o=1: Base64 of its
 *                                          bytes), or the error number 8093 if it is not there
 *   POST /wws.asmx/pfc  u, p, fo, fn, o, ct   stores ct as the file fn in folder fo, answers OK
 *                       (the options' upload sends id, fo, sf, fn, ct: sf is a subfolder of fo)
 * In fo, ",5C" (an escaped backslash) and "\" separate folders. Answers are wrapped as ASMX
 * does: <?xml ...?><string xmlns="...">TEXT</string>, TEXT XML-escaped. It has no accounts.
 *
 * Run: java stubs/WebService.java [dataFolder] [port]   (defaults: stubs/data, 62022)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public class WebService {
    /** The error number the app reads as "file not there". */
    public static final String NOT_FOUND = "8093";
    /** The error number for a request without a file name. */
    public static final String NO_FILE_NAME = "8094";

    private final Path data;
    private final HttpServer server;

    public WebService(Path data, int port) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/wws.asmx/gfc", ex -> answer(ex, getFile(form(ex))));
        server.createContext("/wws.asmx/pfc", ex -> answer(ex, putFile(form(ex))));
    }

    public WebService start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** The file fn in folder fo (and subfolder sf), inside the data folder. */
    Path file(Map<String, String> f) {
        Path dir = data;
        String folders = f.getOrDefault("fo", "") + "\\" + f.getOrDefault("sf", "");
        for (String part : folders.replace(",5C", "\\").split("\\\\"))
            if (!part.isEmpty())
                dir = dir.resolve(part);
        return dir.resolve(f.get("fn"));
    }

    String getFile(Map<String, String> f) throws IOException {
        if (f.getOrDefault("fn", "").isEmpty())
            return NO_FILE_NAME;
        Path file = file(f);
        if (!Files.isRegularFile(file))
            return NOT_FOUND;
        byte[] bytes = Files.readAllBytes(file);
        if ("1".equals(f.get("o")))
            return Base64.getEncoder().encodeToString(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    String putFile(Map<String, String> f) throws IOException {
        if (f.getOrDefault("fn", "").isEmpty())
            return NO_FILE_NAME;
        Path file = file(f);
        Files.createDirectories(file.getParent());
        Files.write(file, f.getOrDefault("ct", "").getBytes(StandardCharsets.UTF_8));
        return "OK";
    }

    static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> f = new HashMap<>();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                f.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return f;
    }

    static void answer(HttpExchange ex, String text) throws IOException {
        String escaped = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        byte[] body = ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n"
                + "<string xmlns=\"http://tempuri.org/\">" + escaped + "</string>")
                .getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        Path data = Paths.get(args.length > 0 ? args[0] : "stubs/data");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 62022;
        new WebService(data, port).start();
        System.out.println("web service stand-in on http://127.0.0.1:" + port + "/wws.asmx/ serving " + data.toAbsolutePath());
    }
}
