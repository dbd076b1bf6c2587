/*
 * Tests storage type "0" end to end. An uploaded file's bytes go into a blob row linked from
 * sys_attachment and come back unchanged through download and preview. Cancelling removes both
 * rows. A direct service call also checks that the content is read from the whole stream.
 */
package com.bellerex.upload;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.bellerex.upload.domain.Attachment;
import com.bellerex.upload.service.AttachmentService;

import java.io.ByteArrayInputStream;
import java.io.SequenceInputStream;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;

/** saveType 0: the bytes live in sys_attachment_blobentity. */
class DatabaseStorageTest extends UploadTestSupport {

    @Autowired
    AttachmentService attachmentService;

    @Test
    void storedBytesAreDownloadedPreviewedAndCancelled() throws Exception {
        byte[] png = png();
        JSONObject att = upload("stored.png", png, "0", "0");
        String id = att.getString("id");
        // The blob id is read straight from the attachment row so the blob row can be counted
        // before and after cancel.
        String blobId = jdbc.queryForObject("select blobentityid from sys_attachment where id=?", String.class, id);
        assertEquals(1, count("sys_attachment_blobentity", "id", blobId));

        ResponseEntity<byte[]> download = postForBytes("/rest/upload/download/" + id);
        assertArrayEquals(png, download.getBody());
        // The download response also carries the original file name in its Content-disposition
        // header.
        assertEquals("attachment; filename=stored.png", download.getHeaders().getFirst("Content-disposition"));
        assertArrayEquals(png, postForBytes("/rest/upload/previewImg/" + id).getBody());

        assertEquals(200, cancel(id).getInt("code"));
        assertEquals(0, count("sys_attachment", "id", id));
        assertEquals(0, count("sys_attachment_blobentity", "id", blobId));
    }

    @Test
    void uploadNeedsNoFolder() throws Exception {
        byte[] png = png();
        // Only saveType is posted, showing that type "0" storage works without a folder field.
        JSONObject att = new JSONObject(post("nofolder.png", png, "saveType", "0").getBody());
        assertArrayEquals(png, postForBytes("/rest/upload/download/" + att.getString("id")).getBody());
    }

    @Test
    void everyByteOfAStreamIsStored() throws Exception {
        byte[] png = png();
        // SequenceInputStream reads the first stream to its end and then continues with the
        // second, so storing it must read both copies. The size and the stored content length are
        // each twice the PNG length.
        Attachment joined = attachmentService.saveAttachment("joined.bin", "", new SequenceInputStream(new ByteArrayInputStream(png), new ByteArrayInputStream(png)));
        assertEquals(String.valueOf(2 * png.length), joined.getSize());
        assertEquals(2 * png.length, joined.getBlobEntity().getAttachContent().length);
    }
}
