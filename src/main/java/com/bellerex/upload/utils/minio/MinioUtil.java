/*
 * A Spring service that uploads, downloads and deletes MinIO objects. Connection settings come
 * from minio.* properties. Each operation builds a fresh client through getClient, which rejects
 * unresolved settings and creates the configured bucket if it is absent. Download and delete take
 * their own bucket name, but getClient checks and creates only the configured bucket. Client
 * failures are logged and rethrown wrapped in RuntimeException.
 */
package com.bellerex.upload.utils.minio;

import com.bellerex.core.logger.LoggerBox;

import io.minio.MinioClient;

import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

@Service
public class MinioUtil {
    private Logger logger = LoggerFactory.getLogger("MinioUtilLogger");

    @Value("${minio.Endpoint}")
    private String endpoint;

    @Value("${minio.AccessKey}")
    private String accessKey;

    @Value("${minio.SecretKey}")
    private String secretKey;

    @Value("${minio.bucketName}")
    private String bucketName;

    /**
     * 获取 bucketName
     *
     * @return
     */
    public String getBucketName() {
        // An unresolved @Value placeholder leaves its literal "${...}" text in the field, so
        // comparing against that text detects missing configuration. Assert.isTrue then throws
        // IllegalArgumentException with the message.
        Assert.isTrue(!"${minio.bucketName}".equals(bucketName), "请在contextVariables.properties文件中配置minio.bucketName参数");
        return bucketName;
    }

    /**
     * 根据 endpoint、accessKey、secretKey 获取Minio客户端对象
     *
     * @return
     */
    private MinioClient getClient() {
        // All three connection settings are checked before any network call is made.
        Assert.isTrue(!"${minio.Endpoint}".equals(endpoint), "请在contextVariables.properties文件中配置minio.Endpoint参数");
        Assert.isTrue(!"${minio.AccessKey}".equals(accessKey), "请在contextVariables.properties文件中配置minio.AccessKey参数");
        Assert.isTrue(!"${minio.SecretKey}".equals(secretKey), "请在contextVariables.properties文件中配置minio.SecretKey参数");
        MinioClient minioClient = null;

        try {

            minioClient = new MinioClient(endpoint, accessKey, secretKey);

            // Every operation pays for this existence check, and for bucket creation on first use.
            boolean isExist = minioClient.bucketExists(bucketName);
            if (isExist) {
                logger.debug("Bucket 【{}】 already exists.", bucketName);
            } else {
                minioClient.makeBucket(bucketName);
            }

        } catch (Exception e) {
            // Any failure here, including a bad endpoint or rejected credentials, is logged and
            // wrapped, so callers see only RuntimeException.
            LoggerBox.EXCEPTION_LOGGER.record("取得Minio客户端对象发生错误", e);
            throw new RuntimeException(e);
        }

        return minioClient;
    }

    /**
     * 上传文件
     *
     * @param inputStream
     * @param objectName
     * @param size
     * @param contentType 设置上传内容的类型，image/jpeg代表jpg格式，如果是上传其他格式，需要设置其他的Content-Type
     */
    public void upload(InputStream inputStream, String objectName, long size, String contentType) {
        // getClient is called outside the try, so its RuntimeException propagates directly without
        // being logged a second time.
        MinioClient client = getClient();
        try {
            // size must be the stream's byte length. Because getBucketName runs inside the try,
            // its assertion failure is also caught, logged and wrapped.
            client.putObject(getBucketName(), objectName, inputStream, size, contentType);
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("上传文件到minio中发生错误", e);
            throw new RuntimeException(e);
        }

    }

    /**
     * 下载文件
     *
     * @param bucketName
     * @param objectName
     * @return
     */
    public InputStream download(String bucketName, String objectName) {
        MinioClient client = getClient();
        InputStream inputStream = null;

        try {
            // Offset 0L reads the object from its start. The caller receives the open stream and
            // is responsible for closing it.
            inputStream = client.getObject(bucketName, objectName, 0L);
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("从minio中下载文件发生错误", e);
            throw new RuntimeException(e);
        }
        return inputStream;
    }

    /**
     * 删除文件
     *
     * @param bucketName
     * @param objectName
     */
    public void delete(String bucketName, String objectName) {
        MinioClient client = getClient();
        try {

            client.removeObject(bucketName, objectName);

        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("从minio中删除文件发生错误", e);
            throw new RuntimeException(e);
        }
    }
}
