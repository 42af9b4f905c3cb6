/* Stand-in for the log upload server (https://logs.example/utils/send_log_file.php) that
 * Utils.sendFileToServer posts the app's zipped logs to: takes the multipart/form-data request (a
 * "description" field and "file[]" parts), stores each upload in its own folder under a base folder
 * (description.txt and the files under their names) and keeps a list of uploads tests can read.
 * Served through stubs.https.HttpsStandIn under "/utils/". */
package stubs.logs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.https.HttpsStandIn;

public class LogUploadStandIn implements HttpHandler {
    /** One received upload: its folder, description and files (name -> bytes). */
    public static class Upload {
        public final Path folder;
        public final String description;
        public final Map<String, byte[]> files;

        Upload(Path folder, String description, Map<String, byte[]> files) {
            this.folder = folder;
            this.description = description;
            this.files = files;
        }
    }

    private final Path baseDir;
    private final List<Upload> uploads = new ArrayList<>();

    public LogUploadStandIn(Path baseDir) {
        this.baseDir = baseDir;
    }

    public synchronized List<Upload> uploads() {
        return new ArrayList<>(uploads);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String contentType = ex.getRequestHeaders().getFirst("Content-Type");
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType == null ? "" : contentType);
        if (!"POST".equals(ex.getRequestMethod()) || !ex.getRequestURI().getPath().endsWith("/send_log_file.php") || !m.find()) {
            HttpsStandIn.send(ex, 400, "text/plain", "POST multipart/form-data to /utils/send_log_file.php expected");
            return;
        }
        byte[] body = ex.getRequestBody().readAllBytes();
        byte[] delimiter = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        String description = null;
        Map<String, byte[]> files = new LinkedHashMap<>();
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int partStart = pos + delimiter.length;
            if (partStart + 2 <= body.length && body[partStart] == '-' && body[partStart + 1] == '-') {
                break; // closing delimiter
            }
            partStart += 2; // CRLF after the delimiter
            int next = indexOf(body, delimiter, partStart);
            if (next < 0) {
                break;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
            if (headersEnd < 0 || headersEnd > next) {
                break;
            }
            String headers = new String(body, partStart, headersEnd - partStart, StandardCharsets.UTF_8);
            int contentEnd = next - 2; // CRLF before the next delimiter
            byte[] content = java.util.Arrays.copyOfRange(body, headersEnd + 4, Math.max(headersEnd + 4, contentEnd));
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            Matcher filename = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (filename.find()) {
                files.put(Paths.get(filename.group(1)).getFileName().toString(), content);
            } else if (name.find() && "description".equals(name.group(1))) {
                description = new String(content, StandardCharsets.UTF_8);
            }
            pos = next;
        }
        Upload upload;
        synchronized (this) {
            Path folder = baseDir.resolve(String.format("upload-%03d-%d", uploads.size() + 1, System.currentTimeMillis()));
            Files.createDirectories(folder);
            Files.write(folder.resolve("description.txt"), String.valueOf(description).getBytes(StandardCharsets.UTF_8));
            for (Map.Entry<String, byte[]> f : files.entrySet()) {
                Files.write(folder.resolve(f.getKey()), f.getValue());
            }
            upload = new Upload(folder, description, files);
            uploads.add(upload);
        }
        System.out.println("log upload stand-in: \"" + description + "\" " + files.keySet() + " -> " + upload.folder);
        HttpsStandIn.send(ex, 200, "text/plain", "OK " + files.size());
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
