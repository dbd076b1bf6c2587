/*
 * Base class for the upload tests: each subclass gets a running service on a random port,
 * TestRestTemplate for HTTP, JdbcTemplate for checking rows and the ServletContext for locating
 * files on disk. Helpers build real multipart posts, give every upload its own random folder and
 * wrap the endpoint answers as JSON. A test configuration adds a business hook bean that appends
 * each call to a static list. The list is not cleared here, so tests look for their own entries
 * with contains rather than by position or count.
 */
package com.bellerex.upload;

import com.bellerex.upload.domain.Attachment;
import com.bellerex.upload.utils.operation.AbstractAttachBusiness;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;
import javax.servlet.ServletContext;

import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * Runs the whole service on a random port against the local MariaDB (and S3Mock for saveType 2 and 3).
 * FileUploadUtils parses the raw request, so uploads are real multipart posts over HTTP.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@Import(UploadTestSupport.Hooks.class)
public abstract class UploadTestSupport {

    /**
     * Already bound to the random port, so the helpers pass only paths.
     */
    @Autowired
    protected TestRestTemplate http;

    @Autowired
    protected JdbcTemplate jdbc;

    @Autowired
    protected ServletContext servletContext;

    /** What the business hook bean saw: "before:" or "after:", the attachment name and id, and whether its row existed. */
    protected static final List<String> HOOK_CALLS = new CopyOnWriteArrayList<>();

    @TestConfiguration
    static class Hooks {
        /**
         * Spring supplies the JdbcTemplate so saveAfter can check whether the row already exists.
         */
        @Bean
        AbstractAttachBusiness recordingBusiness(JdbcTemplate jdbc) {
            return new AbstractAttachBusiness() {
                @Override
                public Attachment saveBefore(Attachment att) {
                    HOOK_CALLS.add("before:" + att.getAttachName() + ":" + att.getId());
                    return att;
                }

                @Override
                public Attachment saveAfter(Attachment att) {
                    Integer rows = jdbc.queryForObject("select count(*) from sys_attachment where id=?", Integer.class, att.getId());
                    HOOK_CALLS.add("after:" + att.getAttachName() + ":" + att.getId() + ":" + rows);
                    return att;
                }
            };
        }
    }

    /** Posts one file with the given form fields (name, value pairs); answers the raw response. */
    protected ResponseEntity<String> post(String fileName, byte[] content, String... fields) {
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        // Fields are read as name, value pairs; an odd number of strings indexes past the end and
        // throws.
        for (int i = 0; i < fields.length; i += 2) {
            form.add(fields[i], fields[i + 1]);
        }
        // The override gives the part a filename, so it is sent as a file part; a plain
        // ByteArrayResource has no filename.
        form.add("file", new ByteArrayResource(content) {
            @Override
            public String getFilename() {
                return fileName;
            }
        });
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        return http.postForEntity("/rest/upload/", new HttpEntity<>(form, headers), String.class);
    }

    /** Uploads and answers the saved attachment's JSON. */
    protected JSONObject upload(String fileName, byte[] content, String saveType, String folderPolicy) {
        // The name policy is fixed to uuid so the stored names match the UUID patterns in the
        // tests.
        ResponseEntity<String> response = post(fileName, content, "saveType", saveType, "folder", uniqueFolder(),
                "plicyType", "uuid", "folderPolicy", folderPolicy);
        return new JSONObject(response.getBody());
    }

    protected static String uniqueFolder() {
        // "t" plus the first 8 hex digits of a random UUID, which the tests match as t\w{8}.
        return "t" + UUID.randomUUID().toString().substring(0, 8);
    }

    protected ResponseEntity<byte[]> postForBytes(String path) {
        // Download and preview are called as POST with no body and read back as raw bytes.
        return http.postForEntity(path, null, byte[].class);
    }

    protected JSONObject getJson(String path) {
        return new JSONObject(http.getForObject(path, String.class));
    }

    protected JSONObject cancel(String ids) {
        // exchange is used so a DELETE still returns the body, which carries the result code.
        return new JSONObject(http.exchange("/rest/upload/cancel/" + ids, HttpMethod.DELETE, null, String.class).getBody());
    }

    protected int count(String table, String column, String value) {
        // Table and column are spliced into the SQL text, while the value is bound as a parameter.
        return jdbc.queryForObject("select count(*) from " + table + " where " + column + "=?", Integer.class, value);
    }

    protected String webRoot() {
        // The real path of "/" is the directory that disk upload names are resolved against.
        return servletContext.getRealPath("/");
    }

    /** A small valid PNG. */
    protected static byte[] png() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A 2 by 1 RGB image encoded by ImageIO, so every call returns a decodable PNG.
        ImageIO.write(new BufferedImage(2, 1, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }
}
