/*
 * Stand-in for the launcher's backend (the game's web server), which is not rebuilt here. It serves
 * the files under stubs/backend/files on 127.0.0.1 at a free port: the launcher manifest, api.json,
 * news.json, servers.json, and the game-data archive that it zips at start from
 * stubs/backend/gamedata. In the manifest, ${BASE}, ${ARCHIVE_SIZE} and ${ARCHIVE_SHA256} become this
 * server's address and the archive's size and SHA-256. A run can replace a path's answer (put, fail).
 * GET only; a "Range: bytes=N-" request gets 206 and the rest of the body.
 */
package com.valvidex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.valvidex.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class BackendStandIn implements AutoCloseable {

    public static final String ARCHIVE_PATH = "/glory/gamedata.zip";
    public static final String MANIFEST_PATH = "/launcher/manifest.json";

    private final HttpServer server;
    private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
    private final Map<String, Integer> failures = new ConcurrentHashMap<>();
    /** The request lines seen, "GET /path" plus " Range: ..." when one was asked for. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    private BackendStandIn(File root) throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        byte[] archive = zip(new File(root, "gamedata"));
        bodies.put(ARCHIVE_PATH, archive);
        Path files = new File(root, "files").toPath();
        try (Stream<Path> walk = Files.walk(files)) {
            for (Path p : walk.filter(Files::isRegularFile).collect(Collectors.toList())) {
                String path = "/" + files.relativize(p).toString().replace(File.separatorChar, '/');
                String text = new String(Files.readAllBytes(p), StandardCharsets.UTF_8)
                        .replace("${BASE}", baseUrl())
                        .replace("${ARCHIVE_SIZE}", String.valueOf(archive.length))
                        .replace("${ARCHIVE_SHA256}", sha256(archive));
                bodies.put(path, text.getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    /** Starts serving stubs/backend (relative to the project folder, where Maven runs). */
    public static BackendStandIn start() throws Exception {
        return new BackendStandIn(new File("stubs/backend"));
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Points Config's API and manifest addresses at this server. */
    public BackendStandIn pointConfig() {
        Config.API_LINK = baseUrl();
        Config.MANIFEST_URL = baseUrl() + MANIFEST_PATH.substring(1);
        return this;
    }

    public byte[] body(String path) {
        return bodies.get(path);
    }

    public void put(String path, String body) {
        bodies.put(path, body.getBytes(StandardCharsets.UTF_8));
        failures.remove(path);
    }

    /** Answers the path with this HTTP status from now on. */
    public void fail(String path, int status) {
        failures.put(path, status);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String range = ex.getRequestHeaders().getFirst("Range");
        requests.add("GET " + path + (range != null ? " Range: " + range : ""));
        byte[] body = bodies.get(path);
        Integer failure = failures.get(path);
        if (failure != null || body == null) {
            ex.sendResponseHeaders(failure != null ? failure : 404, -1);
            ex.close();
            return;
        }
        int from = 0;
        if (range != null && range.startsWith("bytes=")) {
            from = Integer.parseInt(range.substring(6, range.indexOf('-')));
            ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
        }
        ex.sendResponseHeaders(from > 0 ? 206 : 200, body.length - from);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body, from, body.length - from);
        } catch (IOException clientLeft) {
            // A paused or cancelled download closes the connection mid-body.
        }
        ex.close();
    }

    private static byte[] zip(File dir) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Path base = dir.toPath();
        try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> walk = Files.walk(base)) {
            for (Path p : walk.sorted().collect(Collectors.toList())) {
                if (p.equals(base)) continue;
                String name = base.relativize(p).toString().replace(File.separatorChar, '/');
                if (Files.isDirectory(p)) {
                    zip.putNextEntry(new ZipEntry(name + "/"));
                } else {
                    zip.putNextEntry(new ZipEntry(name));
                    zip.write(Files.readAllBytes(p));
                }
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    public static String sha256(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", b));
        return hex.toString();
    }
}
