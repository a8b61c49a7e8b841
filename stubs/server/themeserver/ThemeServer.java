/*
 * Stand-in for the two servers that the app names and that can't be had here: the theme service
 * (apps.service.example, SOAP GetAppsData) and the themes host (themes-host.example, thumbnails
 * and zips). Both host names point at 127.0.0.1 through stubs/hosts (-Djdk.net.hosts.file).
 *
 * It serves DATA/PACKAGE/FOLDER/NAME/ (mask, hours, minutes, seconds, dialpad and sample PNGs):
 *   POST /AppDataAccessService.asmx  GetAppsData: NAME.png of each theme of the PackageId and
 *                                    FolderName asked; "Invalid Arguments !" when one is missing
 *   GET  /admin/apps/PACKAGE/FOLDER/NAME.png  the theme's sample.png
 *   GET  /admin/apps/PACKAGE/FOLDER/NAME.zip  the folder NAME/ zipped
 * Start: java stubs/server/themeserver/ThemeServer.java stubs/themes [port, default 80]
 */
package themeserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Parses each SOAP POST with a namespace-aware parser and takes the trimmed text of the first
 * element, in any namespace, named by each entry in ARGUMENTS; a blank value counts as missing,
 * and XML that can't be read gets a 500 soap:Client fault. Theme names are the folder entries
 * sorted by name, and an absent folder gives an empty result. A GET path drops its last four
 * characters to find the theme folder, answers 404 for "..", any suffix other than .png or .zip,
 * or no such folder, and builds each zip in memory.
 */
public class ThemeServer {
    private static final String[] ARGUMENTS = {"UserId", "Password", "PackageId", "FolderName"};

    public static HttpServer start(File data, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/AppDataAccessService.asmx", exchange -> answer(exchange, data));
        server.createContext("/admin/apps/", exchange -> serve(exchange, data));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 80);
        System.out.println("theme server on 127.0.0.1, serving " + args[0]);
    }

    private static void answer(HttpExchange exchange, File data) throws IOException {
        String[] values = new String[ARGUMENTS.length];
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document request = factory.newDocumentBuilder().parse(exchange.getRequestBody());
            for (int i = 0; i < ARGUMENTS.length; i++) {
                NodeList found = request.getElementsByTagNameNS("*", ARGUMENTS[i]);
                values[i] = found.getLength() == 0 ? "" : found.item(0).getTextContent().trim();
            }
        } catch (Exception e) {
            send(exchange, 500, "text/xml; charset=utf-8", envelope("<soap:Fault><faultcode>soap:Client</faultcode><faultstring>"
                    + "Unreadable request</faultstring></soap:Fault>"));
            return;
        }
        StringBuilder result = new StringBuilder();
        if (Arrays.asList(values).contains("")) {
            result.append("<string>Invalid Arguments !</string>");
        } else {
            String[] names = new File(data, values[2] + "/" + values[3]).list();
            if (names != null) {
                Arrays.sort(names);
                for (String name : names) {
                    result.append("<string>").append(name).append(".png</string>");
                }
            }
        }
        send(exchange, 200, "text/xml; charset=utf-8", envelope("<GetAppsDataResponse xmlns=\"GetAppsData\"><GetAppsDataResult>"
                + result + "</GetAppsDataResult></GetAppsDataResponse>"));
    }

    private static byte[] envelope(String body) {
        return ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soap:Body>" + body + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
    }

    private static void serve(HttpExchange exchange, File data) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/admin/apps/".length());
        boolean png = path.endsWith(".png");
        File theme = new File(data, path.substring(0, Math.max(0, path.length() - 4)));
        if (path.contains("..") || !(png || path.endsWith(".zip")) || !theme.isDirectory()) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } else if (png) {
            send(exchange, 200, "image/png", Files.readAllBytes(new File(theme, "sample.png").toPath()));
        } else {
            ByteArrayOutputStream zip = new ByteArrayOutputStream();
            try (ZipOutputStream out = new ZipOutputStream(zip)) {
                out.putNextEntry(new ZipEntry(theme.getName() + "/"));
                for (File file : theme.listFiles()) {
                    out.putNextEntry(new ZipEntry(theme.getName() + "/" + file.getName()));
                    out.write(Files.readAllBytes(file.toPath()));
                }
            }
            send(exchange, 200, "application/zip", zip.toByteArray());
        }
    }

    /** Sends the whole body with its Content-Length. */
    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
