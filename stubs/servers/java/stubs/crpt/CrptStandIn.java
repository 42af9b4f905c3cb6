/* Stand-in for the CRPT marking API (ГИС МТ "true API") that CrptService / CdnService / MarkService call
 * at https://cdn.crpt.ru and https://markirovka.sandbox.crptech.ru: GET /api/v4/true-api/cdn/info
 * lists this stand-in's own host (the host the request was sent to), GET .../cdn/health/check answers
 * with the average time its code checks took, POST .../codes/check looks each code up in a data file of
 * codes and their states (stubs/crpt-codes.tsv) and answers codes it does not hold as not found.
 * A token (X-API-KEY) not in its token list answers 401. Served through stubs.https.HttpsStandIn
 * under "/api/v4/true-api/". */
package stubs.crpt;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import stubs.https.HttpsStandIn;

public class CrptStandIn implements HttpHandler {
    private final ObjectMapper mapper = new ObjectMapper();
    /** cis -> column name -> value, as in the data file */
    private final Map<String, Map<String, String>> codes;
    private final Set<String> tokens = new HashSet<>();
    private long checks, checkNanos;

    /**
     * codes file: tab-separated, first non-comment line names the columns (cis first, then any of
     * the code check answer's fields: valid, found, utilised, verified, realizable, sold, isBlocked,
     * ogvs, expireDate, productionDate, mrp, smp, groupIds, packageType, innerUnitCount,
     * soldUnitCount, grayZone...); "<GS>" in a code stands for the group separator (0x1D); list
     * fields are comma-separated. Tokens from -Dcrpt.tokens=a,b (default "crpt-test-token").
     */
    public static CrptStandIn fromFile(Path file) throws IOException {
        return new CrptStandIn(Files.readAllLines(file, StandardCharsets.UTF_8),
                Arrays.asList(System.getProperty("crpt.tokens", "crpt-test-token").split(",")));
    }

    public CrptStandIn(List<String> fileLines, List<String> tokens) {
        this.tokens.addAll(tokens);
        codes = new LinkedHashMap<>();
        String[] header = null;
        for (String line : fileLines) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] cells = line.split("\t", -1);
            if (header == null) {
                header = cells;
                continue;
            }
            Map<String, String> row = new LinkedHashMap<>();
            for (int k = 0; k < header.length && k < cells.length; k++) {
                if (!cells[k].isEmpty()) {
                    row.put(header[k], cells[k].replace("<GS>", "\u001d"));
                }
            }
            codes.put(row.get("cis"), row);
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().replaceFirst("^/api/v4/true-api", "");
        String token = ex.getRequestHeaders().getFirst("X-API-KEY");
        String body = HttpsStandIn.body(ex);
        if (token == null || !tokens.contains(token)) {
            HttpsStandIn.send(ex, 401, "application/json", "{\"code\":401,\"description\":\"Unauthorized\"}");
            return;
        }
        ObjectNode answer = mapper.createObjectNode();
        answer.put("code", 0);
        answer.put("description", "ok");
        if ("/cdn/info".equals(path) && "GET".equals(ex.getRequestMethod())) {
            String host = ex.getRequestHeaders().getFirst("Host");
            answer.putArray("hosts").addObject().put("host", "https://" + host);
        } else if ("/cdn/health/check".equals(path) && "GET".equals(ex.getRequestMethod())) {
            synchronized (this) {
                answer.put("avgTimeMs", checks == 0 ? 0 : checkNanos / checks / 1_000_000);
            }
        } else if ("/codes/check".equals(path) && "POST".equals(ex.getRequestMethod())) {
            long start = System.nanoTime();
            JsonNode req = mapper.readTree(body);
            if (req == null || !req.path("codes").isArray()) {
                answer.put("code", 400);
                answer.put("description", "codes: list expected");
            } else {
                ArrayNode out = answer.putArray("codes");
                for (JsonNode c : req.path("codes")) {
                    out.add(checkCode(c.asText()));
                }
                answer.put("reqId", UUID.randomUUID().toString());
                answer.put("reqTimestamp", System.currentTimeMillis());
            }
            synchronized (this) {
                checks++;
                checkNanos += System.nanoTime() - start;
            }
        } else {
            HttpsStandIn.send(ex, 404, "application/json", "{\"code\":404,\"description\":\"Not found: " + path + "\"}");
            return;
        }
        HttpsStandIn.send(ex, 200, "application/json", mapper.writeValueAsString(answer));
    }

    /** The answer for one code: the data file's row (by the whole code or by its GTIN + serial part). */
    private ObjectNode checkCode(String code) {
        ObjectNode item = mapper.createObjectNode();
        item.put("cis", code);
        Map<String, String> row = codes.get(code);
        if (row == null) {
            int gs = code.indexOf('\u001d');
            String identity = gs > 0 ? code.substring(0, gs) : code;
            for (Map.Entry<String, Map<String, String>> e : codes.entrySet()) {
                String k = e.getKey();
                int kgs = k.indexOf('\u001d');
                if ((kgs > 0 ? k.substring(0, kgs) : k).equals(identity)) {
                    row = e.getValue();
                    break;
                }
            }
        }
        boolean wellFormed = code.matches("(?s)01\\d{14}21.+");
        if (wellFormed) {
            item.put("gtin", code.substring(2, 16));
        }
        if (row == null) {
            item.put("valid", wellFormed);
            item.put("found", false);
            item.put("message", wellFormed ? "Код не найден" : "Код имеет неверный формат");
            return item;
        }
        for (Map.Entry<String, String> e : row.entrySet()) {
            String k = e.getKey(), v = e.getValue();
            if (k.equals("cis")) {
                continue;
            }
            if (v.equals("true") || v.equals("false")) {
                item.put(k, Boolean.parseBoolean(v));
            } else if (k.equals("groupIds")) {
                ArrayNode a = item.putArray(k);
                for (String s : v.split(",")) a.add(Integer.parseInt(s.trim()));
            } else if (k.equals("ogvs")) {
                ArrayNode a = item.putArray(k);
                for (String s : v.split(",")) a.add(s.trim());
            } else if (v.matches("-?\\d+")) {
                item.put(k, Long.parseLong(v));
            } else {
                item.put(k, v);
            }
        }
        return item;
    }
}
