/*
 * Exercises the object-storage side of the upload service end to end. Each storage test sends a
 * PNG through the shared multipart helper and checks the stored key, the bucket recorded in the
 * database, the download and the preview. It then opens the bucket with the vendor's own client
 * before and after cancelling. The two signing tests recompute on the client side what the server
 * produced: the HMAC-SHA1 signature over the direct-upload policy, and an RSA callback signature
 * checked against a public key that the test serves from a local HTTP server. Helpers such as
 * upload, cancel, count and getJson come from the shared base class.
 */
package com.bellerex.upload;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aliyun.oss.OSS;
import com.aliyun.oss.OSSClientBuilder;
import com.sun.net.httpserver.HttpServer;

import io.minio.MinioClient;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;

/** saveType 2 (MinIO) and 3 (Aliyun OSS) against the S3Mock stand-in, and the OSS signed direct upload. */
class ObjectStorageTest extends UploadTestSupport {

    /**
     * Credentials for the test's own MinIO client, which inspects the bucket directly instead of
     * going through the service's download path.
     */
    @Value("${minio.Endpoint}")
    String minioEndpoint;
    @Value("${minio.AccessKey}")
    String minioAccessKey;
    @Value("${minio.SecretKey}")
    String minioSecretKey;
    /**
     * The OSS secret key also serves as the HMAC key when the direct-upload signature is
     * recomputed below.
     */
    @Value("${oss.Endpoint}")
    String ossEndpoint;
    @Value("${oss.AccessKey}")
    String ossAccessKey;
    @Value("${oss.SecretKey}")
    String ossSecretKey;

    /** Uploads, downloads, previews and cancels one attachment; answers its JSON. */
    private JSONObject roundTrip(String saveType, String bucket) throws Exception {
        byte[] png = png();
        JSONObject att = upload("cloud.png", png, saveType, "3");
        // The date folder is taken from the test's clock, so the pattern expects the upload and
        // this line to fall on the same day.
        String today = new SimpleDateFormat("yyyy/MM/dd").format(new Date());
        // Expected key is the uniqueFolder() name ("t" plus 8 characters), then yyyy/MM/dd from
        // folderPolicy "3", then a 36-character UUID with the original .png suffix; unlike disk
        // storage, the key has no leading slash.
        assertTrue(att.getString("fileName").matches("t\\w{8}/" + today + "/[0-9a-f-]{36}\\.png"), att.toString());
        assertEquals(saveType, att.getString("attachType"));
        // The bucket name is not part of the JSON answer, so it is read straight from the
        // attachment row.
        assertEquals(bucket, jdbc.queryForObject("select bucketname from sys_attachment where id=?", String.class, att.getString("id")));
        // Download and preview both go through the service, so byte equality shows the object can
        // be fetched back from whichever storage saveType selected.
        assertArrayEquals(png, postForBytes("/rest/upload/download/" + att.getString("id")).getBody());
        assertArrayEquals(png, postForBytes("/rest/upload/previewImg/" + att.getString("id")).getBody());
        return att;
    }

    @Test
    void minioObjectsAreStoredReadAndRemoved() throws Exception {
        JSONObject att = roundTrip("2", "bellerex-minio");
        // statObject throws when the object is missing, so a plain call without an assertion is
        // the existence check.
        MinioClient minio = new MinioClient(minioEndpoint, minioAccessKey, minioSecretKey);
        minio.statObject("bellerex-minio", att.getString("fileName"));
        assertEquals(200, cancel(att.getString("id")).getInt("code"));
        assertEquals(0, count("sys_attachment", "id", att.getString("id")));
        // After cancel, the same lookup must fail, which shows the object was removed from the
        // bucket and not just the row.
        assertThrows(Exception.class, () -> minio.statObject("bellerex-minio", att.getString("fileName")));
    }

    @Test
    void ossObjectsAreStoredReadAndRemoved() throws Exception {
        JSONObject att = roundTrip("3", "bellerex-oss");
        // The OSS client holds connections, so it is shut down in the finally block even when an
        // assertion fails.
        OSS oss = new OSSClientBuilder().build(ossEndpoint, ossAccessKey, ossSecretKey);
        try {
            assertTrue(oss.doesObjectExist("bellerex-oss", att.getString("fileName")));
            assertEquals(200, cancel(att.getString("id")).getInt("code"));
            assertEquals(0, count("sys_attachment", "id", att.getString("id")));
            assertFalse(oss.doesObjectExist("bellerex-oss", att.getString("fileName")));
        } finally {
            oss.shutdown();
        }
    }

    @Test
    void ossGetSignAnswersASignedPostPolicy() throws Exception {
        JSONObject data = getJson("/rest/upload/ossGetSign").getJSONObject("data");
        assertEquals(ossAccessKey, data.getString("accessid"));
        assertEquals(ossEndpoint + "/bellerex-oss", data.getString("host"));
        // HMAC-SHA1 is keyed with the OSS secret and run over the Base64 policy string exactly as
        // returned, not over its decoded JSON, then Base64-encoded again; any mismatch in key,
        // charset or input breaks equality.
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(ossSecretKey.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        String expected = Base64.getEncoder().encodeToString(mac.doFinal(data.getString("policy").getBytes(StandardCharsets.UTF_8)));
        assertEquals(expected, data.getString("signature"));
        // The policy decodes to JSON whose first condition must confine uploaded object keys to
        // the returned dir prefix.
        JSONObject policy = new JSONObject(new String(Base64.getDecoder().decode(data.getString("policy")), StandardCharsets.UTF_8));
        assertEquals("[\"starts-with\",\"$key\",\"" + data.getString("dir") + "\"]", policy.getJSONArray("conditions").get(0).toString());
        // expire is in epoch seconds, hence the division of the millisecond clock by 1000.
        assertTrue(Long.parseLong(data.getString("expire")) > System.currentTimeMillis() / 1000);
        JSONObject callback = new JSONObject(new String(Base64.getDecoder().decode(data.getString("callback")), StandardCharsets.UTF_8));
        assertEquals("filename=${object}&size=${size}&mimeType=${mimeType}", callback.getString("callbackBody"));
        assertEquals("application/x-www-form-urlencoded", callback.getString("callbackBodyType"));
        assertTrue(callback.getString("callbackUrl").endsWith("/rest/upload/ossCallBack"));
    }

    @Test
    void ossCallBackAcceptsOnlyAValidSignature() throws Exception {
        // A fresh RSA key pair for each run; only the public half is published, PEM-wrapped, by
        // the local key server.
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        String pem = "-----BEGIN PUBLIC KEY-----\n" + Base64.getMimeEncoder().encodeToString(keys.getPublic().getEncoded())
                + "\n-----END PUBLIC KEY-----\n";
        // Port 0 lets the system pick a free port, which is read back through getAddress() when
        // the key URL is built.
        HttpServer keyServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        keyServer.createContext("/key.pem", exchange -> {
            byte[] bytes = pem.getBytes(StandardCharsets.UTF_8);
            // The exact byte length is declared before the body is written, so the client knows
            // where the PEM ends.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        keyServer.start();
        try {
            // URL-encoded form body; decoded, it gives filename upload/a.png and mimeType
            // image/png, which the answer must echo.
            String body = "filename=upload%2Fa.png&size=69&mimeType=image%2Fpng";
            Signature signer = Signature.getInstance("MD5withRSA");
            signer.initSign(keys.getPrivate());
            // The signed text is the request path with its query, a newline, then the raw body;
            // the call succeeds only if the server rebuilds exactly this string and verifies it
            // with MD5withRSA.
            signer.update(("/rest/upload/ossCallBack?from=oss\n" + body).getBytes(StandardCharsets.UTF_8));
            String keyUrl = "http://127.0.0.1:" + keyServer.getAddress().getPort() + "/key.pem";
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
            // The server is told where to fetch the key through this header, as Base64 of the URL.
            headers.set("x-oss-pub-key-url", Base64.getEncoder().encodeToString(keyUrl.getBytes(StandardCharsets.UTF_8)));
            headers.set("Authorization", Base64.getEncoder().encodeToString(signer.sign()));
            JSONObject ok = new JSONObject(http.postForObject("/rest/upload/ossCallBack?from=oss", new HttpEntity<>(body, headers), String.class));
            assertEquals(200, ok.getInt("code"));
            assertEquals("upload/a.png", ok.getJSONObject("data").getString("filename"));
            assertEquals("image/png", ok.getJSONObject("data").getString("mimeType"));

            // Same body and key URL, but a signature of zero bytes: the refusal with code 1001
            // shows that the success above depended on the signature.
            headers.set("Authorization", Base64.getEncoder().encodeToString(new byte[256]));
            JSONObject refused = new JSONObject(http.postForObject("/rest/upload/ossCallBack?from=oss", new HttpEntity<>(body, headers), String.class));
            assertEquals(1001, refused.getInt("code"));
        } finally {
            // stop(0) closes the key server at once, whether or not the assertions passed.
            keyServer.stop(0);
        }
    }
}
