/*
 * Checks the /device/crpt/check and /device/logs/ endpoints against local HTTPS handlers on port
 * 443. One is a CRPT API handler built from stubs/crpt-codes.tsv that accepts only the token
 * token-1; the other is a log receiver that stores uploads in a temporary directory. check
 * hex-encodes the marking codes, posts them with the token and environment flag, and returns the
 * answer's data. The log test runs one check first so the CRPT log has content, then reads back
 * the zipped files the app sent.
 */
package ru.raldenor.client.android.v3.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipInputStream;

import com.sun.net.httpserver.HttpHandler;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.raldenor.client.android.AppHarness;
import stubs.crpt.CrptStandIn;
import stubs.https.HttpsStandIn;
import stubs.logs.LogUploadStandIn;

/** Marking-code checks (/device/crpt/check) and log sending (/device/logs/) against the HTTPS stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class CrptAndLogsTest {
    /**
     * Fixed marking codes the assertions treat as valid, already sold and unknown.
     */
    static final String VALID = "0104600439931256215vJtNMCN6VoXx\u001d93dGVz";
    static final String SOLD = "0104600439931256215aB3cD4eF5gH6\u001d93xYz1";
    static final String UNKNOWN = "0104600439931256215zzzzzzzzzzzz\u001d93zzzz";

    private HttpsStandIn https;
    private LogUploadStandIn logs;
    private AppHarness app;

    @Before
    public void start() throws Exception {
        // Path prefixes mapped to their handlers, all served by one HTTPS server.
        Map<String, HttpHandler> handlers = new LinkedHashMap<>();
        handlers.put("/api/v4/true-api/", new CrptStandIn(Files.readAllLines(Paths.get("stubs/crpt-codes.tsv")), Arrays.asList("token-1")));
        Path dir = Files.createTempDirectory("log-uploads");
        logs = new LogUploadStandIn(dir);
        handlers.put("/utils/", logs);
        https = HttpsStandIn.start(443, handlers);
        app = AppHarness.start();
    }

    @After
    public void stop() {
        if (app != null) {
            app.close();
        }
        https.close();
    }

    /**
     * Encodes the UTF-8 bytes as lowercase two-digit hex separated by spaces, e.g. "AB" gives "41
     * 42"; the trailing space is trimmed off.
     */
    private static String hex(String s) {
        StringBuilder b = new StringBuilder();
        for (byte x : s.getBytes(StandardCharsets.UTF_8)) {
            b.append(String.format("%02x ", x));
        }
        return b.toString().trim();
    }

    private JsonNode check(String token, boolean testEnv, String... codes) throws Exception {
        StringBuilder list = new StringBuilder();
        for (String c : codes) {
            // Quoted hex strings joined by commas, with no comma before the first.
            list.append(list.length() == 0 ? "" : ",").append('"').append(hex(c)).append('"');
        }
        // The fnSerialNumber is fixed; only the codes, the environment flag and the token vary.
        JsonNode r = app.post("/device/crpt/check", "{\"fnSerialNumber\":\"7281440500012345\",\"markList\":[" + list
                + "],\"isTestEnv\":" + testEnv + ",\"token\":\"" + token + "\"}");
        assertTrue(r.toString(), r.get("isSuccess").asBoolean());
        return r.get("data");
    }

    @Test
    public void codesComeBackWithTheirStates() throws Exception {
        JsonNode items = check("token-1", false, VALID, SOLD, UNKNOWN).get("itemList");
        assertEquals(3, items.size());
        assertTrue(items.get(0).get("valid").asBoolean());
        // The mark comes back as the same hex, uppercased.
        assertEquals(hex(VALID).toUpperCase(), items.get(0).get("mark").asText());
        assertEquals("01.06.2025 00:00:00", items.get(0).get("productionDate").asText());
        assertFalse(items.get(1).get("valid").asBoolean());
        assertEquals("Данный товар уже реализован, повторная продажа запрещена", items.get(1).get("helpText").asText());
        assertEquals("Марка не найдена в ГИС МТ", items.get(2).get("message").asText());
        // All three codes go out in one request, so they share a reqId.
        assertEquals(items.get(0).get("reqId").asText(), items.get(2).get("reqId").asText());

        // the sandbox is its own host; a token the service does not know
        assertTrue(check("token-1", true, VALID).get("itemList").get(0).get("valid").asBoolean());
        // token-2 is unknown to the CRPT handler, so the answer flags a wrong token and itemList
        // holds no text.
        JsonNode wrong = check("token-2", false, VALID);
        assertTrue(wrong.get("isWrongToken").asBoolean());
        assertNull(wrong.get("itemList").textValue());
    }

    @Test
    public void logsAreZippedAndUploaded() throws Exception {
        check("token-1", false, VALID); // something for crpt.log
        // The name becomes the upload's description and is also saved as description.txt in its
        // folder.
        JsonNode r = app.post("/device/logs/", "{\"name\":\"Касса на кухне\"}");
        assertTrue(r.toString(), r.get("isSuccess").asBoolean());
        assertEquals(1, logs.uploads().size());
        LogUploadStandIn.Upload upload = logs.uploads().get(0);
        assertEquals("Касса на кухне", upload.description);
        // Each of the four log families must arrive as a .zip file of its own.
        for (String prefix : new String[]{"ytc.", "front.", "crpt.", "pinpad."}) {
            assertTrue(prefix + " in " + upload.files.keySet(),
                    upload.files.keySet().stream().anyMatch(n -> n.startsWith(prefix) && n.endsWith(".zip")));
        }
        // The unzipped CRPT log must mention the host the check called.
        String crptLog = unzip(upload.files.entrySet().stream().filter(e -> e.getKey().startsWith("crpt.")).findFirst().get().getValue());
        assertTrue(crptLog, crptLog.contains("cdn.crpt.ru"));
        assertTrue(Files.exists(upload.folder.resolve("description.txt")));
    }

    /**
     * Reads only the first entry of the archive as UTF-8 text, and fails if the archive has no
     * entries.
     */
    private static String unzip(byte[] zip) throws Exception {
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            assertTrue(in.getNextEntry() != null);
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
