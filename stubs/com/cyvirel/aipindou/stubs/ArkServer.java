// Stand-in for the AI image-generation service that ArkClient calls (a renderer, not rebuilt).
// It takes ArkClient's POST (model, prompt, image as a JPEG data URI, size, response_format
// b64_json) with a Bearer key and answers {"data":[{"b64_json": ...}]} holding a PNG made from
// the uploaded image: that image, re-encoded. No key gives 401 with an error message.
// Run on its own: see README (stubs/).
package com.cyvirel.aipindou.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import javax.imageio.ImageIO;

public final class ArkServer {

    static final String PATH = "/api/v3/images/generations";
    private static final String JPEG_PREFIX = "data:image/jpeg;base64,";

    /** Images rendered so far. */
    final AtomicInteger rendered = new AtomicInteger();
    private final HttpServer server;

    public ArkServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, this::handle);
        server.start();
    }

    /** The endpoint address to hand ArkClient. */
    public String endpoint() { return "http://127.0.0.1:" + server.getAddress().getPort() + PATH; }

    public void stop() { server.stop(0); }

    public static void main(String[] args) throws IOException {
        ArkServer s = new ArkServer(args.length > 0 ? Integer.parseInt(args[0]) : 8788);
        System.out.println("image-generation stand-in at " + s.endpoint());
    }

    private void handle(HttpExchange ex) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).isBlank()) {
            answer(ex, 401, error("missing or empty API key"));
            return;
        }
        Map<String, String> in;
        try {
            in = Json.parseFlat(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            answer(ex, 400, error("request body is not JSON"));
            return;
        }
        // Of the request's fields, only image and response_format are read. Model, prompt and size
        // change nothing, so the answer is always the upload's own pixels re-encoded, whereas the
        // generation service this imitates draws a new image from the prompt.
        String image = in.getOrDefault("image", "");
        if (!image.startsWith(JPEG_PREFIX) || !"b64_json".equals(in.get("response_format"))) {
            answer(ex, 400, error("image must be a JPEG data URI and response_format b64_json"));
            return;
        }
        BufferedImage upload;
        try {
            upload = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(image.substring(JPEG_PREFIX.length()))));
        } catch (IllegalArgumentException e) {
            upload = null;
        }
        if (upload == null) {
            answer(ex, 400, error("image could not be decoded"));
            return;
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(upload, "png", png);
        rendered.incrementAndGet();
        answer(ex, 200, Map.of("data", List.of(Map.of("b64_json", Base64.getEncoder().encodeToString(png.toByteArray())))));
    }

    private static Map<String, Object> error(String message) {
        return Map.of("error", Map.of("message", message));
    }

    private static void answer(HttpExchange ex, int status, Object body) throws IOException {
        byte[] bytes = Json.write(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
    }
}
