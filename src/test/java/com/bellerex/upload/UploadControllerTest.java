/*
 * Drives the disk storage path (saveType 1) of the upload endpoint over HTTP and checks both the
 * answers and their side effects: files under the servlet web root, rows in sys_attachment and
 * relation rows in sys_project. It also calls the folder and file-name policy classes directly. It
 * changes upload limits on the injected FileUploadUtils bean and restores the empty value in
 * finally blocks, so the change does not leak into other tests that share the running context. The
 * last test reads the hook calls recorded by the base class's business bean.
 */
package com.bellerex.upload;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bellerex.upload.utils.UploadUtil;
import com.bellerex.upload.utils.builder.FileUploadUtils;
import com.bellerex.upload.utils.filePolicy.FolderPolicy;
import com.bellerex.upload.utils.policy.FileNamePolicy;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;

/** The disk-storage jobs of /rest/upload, and the rules they rest on. */
class UploadControllerTest extends UploadTestSupport {

    /**
     * A shared Spring bean: its setters change the limits for the whole running service, which is
     * why every change is undone in finally.
     */
    @Autowired
    FileUploadUtils utils;

    @Test
    void diskUploadWritesTheFileInDateFoldersUnderTheWebRoot() throws Exception {
        byte[] png = png();
        JSONObject att = upload("photo.png", png, "1", "3");
        String today = new SimpleDateFormat("yyyy/MM/dd").format(new Date());
        // Disk names start with a slash and are relative to the web root, which is how the
        // readAllBytes check below finds the file.
        assertTrue(att.getString("fileName").matches("/t\\w{8}/" + today + "/[0-9a-f-]{36}\\.png"), att.toString());
        assertEquals("photo.png", att.getString("attachName"));
        assertEquals(String.valueOf(png.length), att.getString("size"));
        assertEquals("1", att.getString("attachType"));
        // Paths.get joins the leading-slash name under the root instead of treating it as
        // absolute.
        assertArrayEquals(png, Files.readAllBytes(Paths.get(webRoot(), att.getString("fileName"))));
        assertEquals(1, count("sys_attachment", "id", att.getString("id")));
    }

    @Test
    void folderAndFileNamePoliciesFollowTheirType() {
        String year = new SimpleDateFormat("yyyy").format(new Date());
        String month = new SimpleDateFormat("MM").format(new Date());
        String day = new SimpleDateFormat("dd").format(new Date());
        // Policy "0" leaves the root unchanged; each higher value adds one more date level: 1 the
        // year, 2 the month, 3 the day.
        assertEquals("/r", FolderPolicy.generatePathByPolicy("0", "/r"));
        assertEquals("/r/" + year, FolderPolicy.generatePathByPolicy("1", "/r"));
        assertEquals("/r/" + year + "/" + month, FolderPolicy.generatePathByPolicy("2", "/r"));
        assertEquals("/r/" + year + "/" + month + "/" + day, FolderPolicy.generatePathByPolicy("3", "/r"));
        // Only the last suffix survives: "a.b.png" becomes a 36-character UUID plus ".png"; "UUID"
        // here and "uuid" in the helpers both give UUID names.
        assertTrue(FileNamePolicy.reName(new File("a.b.png"), "UUID").getName().matches("[0-9a-f-]{36}\\.png"));
        // "date" yields 20 digits before the suffix; any other value falls back to a digit string
        // of unfixed length.
        assertTrue(FileNamePolicy.reName(new File("a.png"), "date").getName().matches("\\d{20}\\.png"));
        assertTrue(FileNamePolicy.reName(new File("a.png"), "other").getName().matches("\\d+\\.png"));
        // Renaming replaces only the name and keeps the parent directory.
        assertEquals(new File("dir"), FileNamePolicy.reName(new File("dir/a.png"), "uuid").getParentFile());
    }

    @Test
    void diskUploadWithoutFolderOrSuffixIsKeptInTheWebRoot() throws Exception {
        byte[] png = png();
        // With no folder and a name without a suffix, the file lands directly under the web root
        // as "/" plus a bare UUID, and it still downloads.
        JSONObject att = new JSONObject(post("notes", png, "saveType", "1", "plicyType", "uuid", "folderPolicy", "0").getBody());
        assertTrue(att.getString("fileName").matches("/[0-9a-f-]{36}"), att.toString());
        assertArrayEquals(png, postForBytes("/rest/upload/download/" + att.getString("id")).getBody());
    }

    @Test
    void uploadRefusesBadSaveTypeFolderSuffixAndSize() throws Exception {
        // A random name, so the counts by attachname below only see rows this test could have
        // made.
        String name = "refused-" + UUID.randomUUID() + ".png";
        byte[] png = png();
        // An unknown saveType "9" is refused with 500.
        assertEquals(500, post(name, png, "saveType", "9", "folder", "x", "plicyType", "uuid", "folderPolicy", "0").getStatusCodeValue());
        // A folder containing ".." is refused; the last assertion confirms nothing was written
        // beside the web root.
        assertEquals(500, post(name, png, "saveType", "1", "folder", "../x", "plicyType", "uuid", "folderPolicy", "0").getStatusCodeValue());
        // A whitelist of jpg and gif excludes png, so an otherwise valid upload fails.
        utils.setUploadSuffixWhitelist("jpg,gif");
        try {
            assertEquals(500, post(name, png, "saveType", "1", "folder", "x", "plicyType", "uuid", "folderPolicy", "0").getStatusCodeValue());
        } finally {
            utils.setUploadSuffixWhitelist("");
        }
        // Earlier runs may leave rows named bare "png", so only the change from this baseline is
        // checked.
        int bare = count("sys_attachment", "attachname", "png");
        utils.setUploadSuffixWhitelist("jpeg,png");
        try {
            // With jpeg and png allowed, ".jpe" is still refused, so whole suffixes are compared
            // rather than prefixes; the dotless name "png" is refused as well.
            assertEquals(500, post(name.replace(".png", ".jpe"), png, "saveType", "0", "folder", "x").getStatusCodeValue());
            assertEquals(500, post("png", png, "saveType", "0", "folder", "x").getStatusCodeValue());
        } finally {
            utils.setUploadSuffixWhitelist("");
        }
        assertEquals(bare, count("sys_attachment", "attachname", "png"));
        assertEquals(0, count("sys_attachment", "attachname", name.replace(".png", ".jpe")));
        // A fileExt field of "png" refuses a name ending in ".pn", so a shorter suffix does not
        // match.
        assertEquals(500, post(name.replace(".png", ".pn"), png, "saveType", "0", "folder", "x", "fileExt", "png").getStatusCodeValue());
        assertEquals(0, count("sys_attachment", "attachname", name.replace(".png", ".pn")));
        // A maximum one byte below the PNG's length makes the upload exceed it by exactly one
        // byte.
        utils.setUploadFileMaxsize(String.valueOf(png.length - 1));
        try {
            assertEquals(500, post(name, png, "saveType", "1", "folder", "x", "plicyType", "uuid", "folderPolicy", "0").getStatusCodeValue());
        } finally {
            utils.setUploadFileMaxsize("");
        }
        assertEquals(0, count("sys_attachment", "attachname", name));
        assertFalse(Files.exists(Paths.get(webRoot()).getParent().resolve("x")));
    }

    @Test
    void cancelRemovesEachAttachmentItsFileAndItsRelations() throws Exception {
        JSONObject a = upload("a.png", png(), "1", "0");
        JSONObject b = upload("b.png", png(), "1", "0");
        String record = UUID.randomUUID().toString();
        UploadUtil.saveAttachRelation(String.class, "files", record, new String[]{a.getString("id"), b.getString("id")});
        // cancel takes the ids comma-separated in one path segment.
        assertEquals(200, cancel(a.getString("id") + "," + b.getString("id")).getInt("code"));
        for (JSONObject att : new JSONObject[]{a, b}) {
            assertEquals(0, count("sys_attachment", "id", att.getString("id")));
            assertFalse(Files.exists(Paths.get(webRoot(), att.getString("fileName"))));
        }
        // Cancel also removes the sys_project relation rows that pointed at the two attachments.
        assertEquals(0, count("sys_project", "recordid", record));
    }

    @Test
    void downloadSendsTheBytesWithTheOriginalName() throws Exception {
        byte[] png = png();
        JSONObject att = upload("report.png", png, "1", "1");
        ResponseEntity<byte[]> response = postForBytes("/rest/upload/download/" + att.getString("id"));
        assertArrayEquals(png, response.getBody());
        // The header carries the original upload name, not the stored UUID name.
        assertEquals("attachment; filename=report.png", response.getHeaders().getFirst("Content-disposition"));
    }

    @Test
    void checkDownloadAnswersErrorOnceTheFileIsGone() throws Exception {
        JSONObject att = upload("c.png", png(), "1", "0");
        String path = "/rest/upload/check_download/" + att.getString("id");
        assertEquals(200, getJson(path).getInt("code"));
        // The row still exists, but with its file gone check_download answers 1001, the same code
        // as for an unknown id.
        Files.delete(Paths.get(webRoot(), att.getString("fileName")));
        assertEquals(1001, getJson(path).getInt("code"));
        assertEquals(1001, getJson("/rest/upload/check_download/no-such-id").getInt("code"));
    }

    @Test
    void previewStreamsTheImage() throws Exception {
        byte[] png = png();
        JSONObject att = upload("p.png", png, "1", "2");
        assertArrayEquals(png, postForBytes("/rest/upload/previewImg/" + att.getString("id")).getBody());
    }

    @Test
    void listByRecordAnswersRelatedAttachmentsNewestFirst() throws Exception {
        JSONObject older = upload("older.png", png(), "1", "0");
        JSONObject newer = upload("newer.png", png(), "1", "0");
        upload("unrelated.png", png(), "1", "0");
        // Pushing the older upload's time far back keeps the newest-first order from depending on
        // how close together the two uploads ran.
        jdbc.update("update sys_attachment set uploadtime='20000101000000' where id=?", older.getString("id"));
        String record = UUID.randomUUID().toString();
        UploadUtil.saveAttachRelation(Path.class, "images", record, new String[]{older.getString("id"), newer.getString("id")});
        // The path is owner class name, field, record id; the list is nested as data.data, and the
        // unrelated upload must not be in it.
        JSONArray data = getJson("/rest/upload/" + Path.class.getName() + "/images/" + record).getJSONObject("data").getJSONArray("data");
        assertEquals(2, data.length());
        assertEquals(newer.getString("id"), data.getJSONObject(0).getString("id"));
        assertEquals("older.png", data.getJSONObject(1).getString("attachName"));
        assertEquals(older.getString("fileName"), data.getJSONObject(1).getString("fileName"));
    }

    @Test
    void businessHooksRunBeforeAndAfterTheInsert() throws Exception {
        String name = "hook-" + UUID.randomUUID() + ".png";
        JSONObject att = new JSONObject(post(name, png(), "saveType", "1", "folder", "h", "plicyType", "uuid", "folderPolicy", "0").getBody());
        // The before hook sees no id yet, while the after hook sees the id and a row count of 1,
        // so the insert happens between them.
        assertTrue(HOOK_CALLS.contains("before:" + name + ":null"), HOOK_CALLS.toString());
        assertTrue(HOOK_CALLS.contains("after:" + name + ":" + att.getString("id") + ":1"), HOOK_CALLS.toString());
    }
}
