package de.valrovik.host;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Stand-in for the update server, which can't be had: an HTTP server on this machine (the JDK's
 * com.sun.net.httpserver, on a free loopback port) that answers GET /path with the file
 * folder/path, or 404. The app's setting PrefKeys.keyUpdateUrl() points at {@link #url()}; the
 * app then asks for its descriptors at UrlBuilder's addresses (apkUrl, datasetUrl) and for the
 * files they name.
 * <p>
 * Descriptor format (apk.xml, dataset.xml): UTF-8 text, one key=value a line (java.util.Properties;
 * '#' starts a comment):
 * <pre>
 * version  the update's version: the app's version code (apk.xml), or the map's version from its
 *          info.txt, dotted numbers (dataset.xml)
 * file     the update's file name, in the descriptor's folder
 * size     the file's length in bytes
 * md5      the file's MD5 digest, 32 hex digits
 * </pre>
 * A missing descriptor means the server has no update of that kind. {@link #publish} writes a
 * descriptor for a file and puts the file next to it.
 */
public class UpdateServer implements AutoCloseable {

    private final File folder;
    private final HttpServer server;

    public UpdateServer(File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            File file = new File(folder, exchange.getRequestURI().getPath());
            boolean found = "GET".equals(exchange.getRequestMethod()) && file.isFile()
                    && file.getCanonicalPath().startsWith(folder.getCanonicalPath());
            byte[] body = found ? Files.readAllBytes(file.toPath()) : new byte[0];
            exchange.sendResponseHeaders(found ? HttpURLConnection.HTTP_OK : HttpURLConnection.HTTP_NOT_FOUND, found ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** The server's address, for the app's update server setting. */
    public String url() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/";
    }

    /**
     * Publishes content as the file name next to the descriptor at descriptorUrl (an address
     * below {@link #url()}), with the given version.
     */
    public File publish(String descriptorUrl, String name, byte[] content, String version) throws IOException {
        File descriptor = new File(folder, URI.create(descriptorUrl).getPath());
        descriptor.getParentFile().mkdirs();
        File file = new File(descriptor.getParentFile(), name);
        Files.write(file.toPath(), content);
        StringBuilder md5 = new StringBuilder();
        try {
            for (byte b : MessageDigest.getInstance("MD5").digest(content)) {
                md5.append(String.format("%02x", b));
            }
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        Files.write(descriptor.toPath(), ("version=" + version + "\nfile=" + name + "\nsize=" + content.length
                + "\nmd5=" + md5 + "\n").getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
