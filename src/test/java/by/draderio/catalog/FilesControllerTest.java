/*
 * Drives the files endpoints: upload answers the record id, reading the record answers title, type
 * and file_id without the stream, streaming answers the stored bytes, a deleted file streams an
 * empty body, and a record with no GridFS content still reads. The repository is injected only to
 * insert such a record directly, bypassing upload.
 */
package by.draderio.catalog;

import static org.hamcrest.Matchers.matchesPattern;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import by.draderio.catalog.model.FileDocument;
import by.draderio.catalog.repository.FilesRepository;

import org.bson.types.ObjectId;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class FilesControllerTest extends CatalogTest {

    @Autowired
    FilesRepository files;

    @Test
    void uploadAnswersTheNewFileId() throws Exception {
        String id = upload("content");
        // The upload body is the bare id: 24 lowercase hex characters.
        assertTrue(id.matches("[0-9a-f]{24}"));
        mvc.perform(get("/catalog/files/file/" + id)).andExpect(jsonPath("$.id").value(id));
    }

    @Test
    void readRecordWithoutStream() throws Exception {
        String id = upload("content");
        // file_id is a separate GridFS id, so only its hex shape is checked, not its value.
        mvc.perform(get("/catalog/files/file/" + id))
                .andExpect(jsonPath("$.title").value("Manual"))
                .andExpect(jsonPath("$.type").value("pdf"))
                .andExpect(jsonPath("$.file_id").value(matchesPattern("[0-9a-f]{24}")))
                .andExpect(jsonPath("$.stream").doesNotExist());
    }

    @Test
    void downloadTheBytesUploaded() throws Exception {
        String id = upload("the bytes");
        mvc.perform(get("/catalog/files/file/stream/" + id)).andExpect(content().string("the bytes"));
    }

    @Test
    void deletedFileIsGone() throws Exception {
        String id = upload("content");
        ok(delete("/catalog/files/file/removable/" + id));
        // After deletion the stream endpoint still answers, with an empty body instead of an
        // error.
        mvc.perform(get("/catalog/files/file/stream/" + id)).andExpect(content().string(""));
    }

    /** A record whose GridFS content is gone still reads, and its stream is empty. */
    @Test
    void recordWithoutContent() throws Exception {
        FileDocument record = new FileDocument();
        record.setTitle("Manual");
        // A fresh ObjectId names no GridFS content, giving a record whose bytes are missing.
        record.setFile_id(new ObjectId().toString());
        String id = files.insert(record).getId();
        mvc.perform(get("/catalog/files/file/" + id)).andExpect(jsonPath("$.title").value("Manual"));
        // Streaming such a record answers 200 with an empty body, so missing content is not an
        // error.
        mvc.perform(get("/catalog/files/file/stream/" + id)).andExpect(status().isOk()).andExpect(content().string(""));
    }
}
