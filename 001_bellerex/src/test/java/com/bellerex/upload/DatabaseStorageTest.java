package com.bellerex.upload;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.http.ResponseEntity;

/** saveType 0: the bytes live in sys_attachment_blobentity. */
class DatabaseStorageTest extends UploadTestSupport {

    @Test
    void storedBytesAreDownloadedPreviewedAndCancelled() throws Exception {
        byte[] png = png();
        JSONObject att = upload("stored.png", png, "0", "0");
        String id = att.getString("id");
        String blobId = jdbc.queryForObject("select blobentityid from sys_attachment where id=?", String.class, id);
        assertEquals(1, count("sys_attachment_blobentity", "id", blobId));

        ResponseEntity<byte[]> download = postForBytes("/rest/upload/download/" + id);
        assertArrayEquals(png, download.getBody());
        assertEquals("attachment; filename=stored.png", download.getHeaders().getFirst("Content-disposition"));
        assertArrayEquals(png, postForBytes("/rest/upload/previewImg/" + id).getBody());

        assertEquals(200, cancel(id).getInt("code"));
        assertEquals(0, count("sys_attachment", "id", id));
        assertEquals(0, count("sys_attachment_blobentity", "id", blobId));
    }
}
