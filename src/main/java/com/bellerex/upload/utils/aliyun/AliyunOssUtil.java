/*
 * Wraps the Aliyun OSS client for uploads, downloads, deletes and signed URLs, and supports direct
 * upload from the browser. ossGetSign issues a time-limited post policy together with a callback
 * description. ossCallBack verifies the RSA signature on the callback request and returns its form
 * fields. Each operation builds a fresh client through getClient, which also stores it in the
 * shared ossClient field, and every method that builds one, except download, shuts it down before
 * returning.
 */
package com.bellerex.upload.utils.aliyun;

import com.aliyun.oss.OSS;
import com.aliyun.oss.OSSClientBuilder;
import com.aliyun.oss.common.utils.BinaryUtil;
import com.aliyun.oss.model.MatchMode;
import com.aliyun.oss.model.PolicyConditions;
import com.bellerex.core.logger.LoggerBox;

import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;
import org.springframework.util.StreamUtils;

/**
 * 阿里云OSS工具类
 */
@Service
public class AliyunOssUtil {

    /** 签名URL和直传策略的有效期（秒） */
    private static final long EXPIRE_SECONDS = 300;

    @Value("${oss.Endpoint}")
    private String endpoint;

    @Value("${oss.AccessKey}")
    private String accessKey;

    @Value("${oss.SecretKey}")
    private String secretKey;

    @Value("${oss.bucketName}")
    private String bucketName;

    /** 服务端签名直传时的上传目录 */
    @Value("${oss.dir}")
    private String dir;

    /** 直传完成后OSS回调的地址 */
    @Value("${oss.callbackUrl}")
    private String callbackUrl;

    /** 最近一次创建的客户端，download 之后由调用方关闭 */
    private OSS ossClient;

    public String getBucketName() {
        return bucketName;
    }

    /**
     * Returns the client built by the latest getClient call. A caller of download must fetch it
     * before any other call on this bean replaces it.
     */
    public OSS getOssClient() {
        return ossClient;
    }

    private OSS getClient() {
        // Overwrites the shared field on every call, including for clients that are shut down
        // right after use.
        ossClient = new OSSClientBuilder().build(endpoint, accessKey, secretKey);
        return ossClient;
    }

    /**
     * 上传文件，bucket 不存在时先创建
     * @param inputStream 文件内容
     * @param objectName 对象名称
     */
    public void upload(InputStream inputStream, String objectName) {
        OSS client = getClient();
        try {
            // The bucket checked and created is the configured one, not a name chosen by the
            // caller.
            if (!client.doesBucketExist(bucketName)) {
                client.createBucket(bucketName);
            }
            client.putObject(bucketName, objectName, inputStream);
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("上传文件到OSS中发生错误", e);
            throw new RuntimeException(e);
        } finally {
            // Runs whether the upload succeeded or failed, so the client is shut down in both
            // cases.
            client.shutdown();
        }
    }

    /**
     * 下载文件，客户端保持打开，读取完毕后通过 getOssClient().shutdown() 关闭
     */
    public InputStream download(String bucketName, String objectName) {
        // Only the object content stream is returned. Closing it, and shutting down
        // getOssClient(), are left to the caller.
        return getClient().getObject(bucketName, objectName).getObjectContent();
    }

    public void delete(String bucketName, String objectName) {
        OSS client = getClient();
        try {
            client.deleteObject(bucketName, objectName);
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("从OSS中删除文件发生错误", e);
            throw new RuntimeException(e);
        } finally {
            client.shutdown();
        }
    }

    /**
     * @return 有时效的签名访问地址
     */
    public URL getTempURL(String bucketName, String objectName) {
        OSS client = getClient();
        try {
            // 300 seconds times 1000 gives an expiry 300000 ms after the current time.
            return client.generatePresignedUrl(bucketName, objectName, new Date(System.currentTimeMillis() + EXPIRE_SECONDS * 1000));
        } finally {
            client.shutdown();
        }
    }

    /**
     * 服务端签名直传：生成浏览器直接上传到OSS所需的参数
     */
    public Map<String, String> ossGetSign(HttpServletRequest request, HttpServletResponse response) {
        OSS client = getClient();
        try {
            // Uses the same 300-second window. The expire value returned is this instant in whole
            // seconds, so 5000123 ms becomes "5000".
            long expireEndTime = System.currentTimeMillis() + EXPIRE_SECONDS * 1000;
            PolicyConditions conditions = new PolicyConditions();
            // The policy allows only object keys that start with dir, so the browser must upload
            // under that prefix.
            conditions.addConditionItem(MatchMode.StartWith, PolicyConditions.COND_KEY, dir);
            String postPolicy = client.generatePostPolicy(new Date(expireEndTime), conditions);
            JSONObject callback = new JSONObject();
            callback.put("callbackUrl", callbackUrl);
            // The ${...} variables stay literal for OSS to fill in when it calls back; ossCallBack
            // later parses this form body.
            callback.put("callbackBody", "filename=${object}&size=${size}&mimeType=${mimeType}");
            callback.put("callbackBodyType", "application/x-www-form-urlencoded");
            Map<String, String> result = new LinkedHashMap<>();
            result.put("accessid", accessKey);
            result.put("host", bucketHost());
            // The policy and the callback are sent as Base64 of their UTF-8 bytes, and the client
            // computes the signature from the same policy string.
            result.put("policy", BinaryUtil.toBase64String(postPolicy.getBytes(StandardCharsets.UTF_8)));
            result.put("signature", client.calculatePostSignature(postPolicy));
            result.put("dir", dir);
            result.put("expire", String.valueOf(expireEndTime / 1000));
            result.put("callback", BinaryUtil.toBase64String(callback.toString().getBytes(StandardCharsets.UTF_8)));
            return result;
        } finally {
            client.shutdown();
        }
    }

    /**
     * bucket 的访问地址：endpoint 为IP或localhost时按路径访问，否则为二级域名
     */
    private String bucketHost() {
        URI uri = URI.create(endpoint);
        if (uri.getHost().matches("[\\d.]+") || "localhost".equals(uri.getHost())) {
            return endpoint + "/" + bucketName;
        }
        return uri.getScheme() + "://" + bucketName + "." + uri.getAuthority();
    }

    /**
     * 校验OSS上传回调请求的签名，通过时返回回调参数
     */
    public Map<String, String> ossCallBack(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // The body is read once and used both in the signed string and for the returned
        // parameters.
        String body = StreamUtils.copyToString(request.getInputStream(), StandardCharsets.UTF_8);
        String authorization = request.getHeader("Authorization");
        String pubKeyUrl = request.getHeader("x-oss-pub-key-url");
        // Both headers are required; Assert.isTrue throws IllegalArgumentException when either one
        // is missing.
        Assert.isTrue(authorization != null && pubKeyUrl != null, "OSS回调缺少签名信息");
        String pem;
        // The header holds a Base64-encoded URL, which is decoded and then read to fetch the PEM
        // public key.
        try (InputStream in = new URL(new String(BinaryUtil.fromBase64String(pubKeyUrl), StandardCharsets.UTF_8)).openStream()) {
            pem = StreamUtils.copyToString(in, StandardCharsets.UTF_8);
        }
        // Removing the PEM markers and all whitespace leaves the Base64 text of the X.509 key
        // bytes.
        pem = pem.replace("-----BEGIN PUBLIC KEY-----", "").replace("-----END PUBLIC KEY-----", "").replaceAll("\\s", "");
        PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(BinaryUtil.fromBase64String(pem)));
        // The signed string is the URL-decoded path, then "?" and the raw query only when there is
        // a query, then a newline and the body.
        String authStr = URLDecoder.decode(request.getRequestURI(), "UTF-8");
        if (request.getQueryString() != null && !request.getQueryString().isEmpty()) {
            authStr += "?" + request.getQueryString();
        }
        authStr += "\n" + body;
        // Authorization carries the Base64 signature. A mismatch throws SecurityException before
        // any parameter is parsed.
        Signature signature = Signature.getInstance("MD5withRSA");
        signature.initVerify(publicKey);
        signature.update(authStr.getBytes(StandardCharsets.UTF_8));
        if (!signature.verify(BinaryUtil.fromBase64String(authorization))) {
            throw new SecurityException("OSS回调签名校验失败");
        }
        Map<String, String> params = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            // Pairs with no "=" or an empty name are skipped. For example,
            // "filename=a%2Fb.png&size=10" gives filename "a/b.png" and size "10".
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }
}
