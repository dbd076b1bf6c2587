/*
 * Calls the static UploadUtil API directly, the way application code would, on attachments that
 * were first uploaded over HTTP. Relations are keyed by owner class or its name, a field name and
 * a record id, and are stored in sys_project. The tests cover saving, listing, replacing, clearing
 * and deleting relations, and whether deleting them also deletes the attachments.
 */
package com.bellerex.upload;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.bellerex.upload.domain.Attachment;
import com.bellerex.upload.utils.UploadUtil;

import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** UploadUtil, as business code in the application calls it. */
class UploadUtilTest extends UploadTestSupport {

    /** A business entity that owns attachments. */
    static class Note {
    }

    /**
     * Reducing to ids lets membership and order be compared with plain List equality.
     */
    private static List<String> ids(List<Attachment> list) {
        return list.stream().map(Attachment::getId).collect(Collectors.toList());
    }

    @Test
    void relationsAreSavedListedAndReplaced() throws Exception {
        String a = upload("a.png", png(), "1", "0").getString("id");
        String b = upload("b.png", png(), "1", "0").getString("id");
        String record = UUID.randomUUID().toString();
        UploadUtil.saveAttachRelation(Note.class, "files", record, new String[]{a});
        assertEquals(List.of(a), ids(UploadUtil.getAttachmentList(Note.class, "files", record)));
        // The class-name string overload must find the same relation as the Class overload.
        assertEquals(List.of(a), ids(UploadUtil.getAttachmentList(Note.class.getName(), "files", record)));
        // The same record under another field has no attachments, so the field name is part of the
        // key.
        assertEquals(List.of(), ids(UploadUtil.getAttachmentList(Note.class, "other", record)));
        // Updating replaces the previous set instead of adding to it; null then clears it.
        UploadUtil.updateAttachmentRow(Note.class, "files", record, new String[]{b});
        assertEquals(List.of(b), ids(UploadUtil.getAttachmentList(Note.class, "files", record)));
        UploadUtil.updateAttachmentRow(Note.class, "files", record, null);
        assertEquals(List.of(), ids(UploadUtil.getAttachmentList(Note.class, "files", record)));
    }

    @Test
    void deleteAttachmentRowKeepsOrDeletesTheAttachments() throws Exception {
        String kept = upload("kept.png", png(), "1", "0").getString("id");
        String dropped = upload("dropped.png", png(), "1", "0").getString("id");
        String first = UUID.randomUUID().toString();
        String second = UUID.randomUUID().toString();
        UploadUtil.saveAttachRelation(Note.class, "files", first, new String[]{kept});
        UploadUtil.saveAttachRelation(Note.class, "files", second, new String[]{dropped});
        // false drops only the relation rows and keeps the attachment; true below deletes the
        // attachment row as well.
        UploadUtil.deleteAttachmentRow(new String[]{first}, Note.class, "files", false);
        assertEquals(0, count("sys_project", "recordid", first));
        assertEquals(1, count("sys_attachment", "id", kept));
        UploadUtil.deleteAttachmentRow(new String[]{second}, Note.class, "files", true);
        assertEquals(0, count("sys_project", "recordid", second));
        assertEquals(0, count("sys_attachment", "id", dropped));
    }
}
