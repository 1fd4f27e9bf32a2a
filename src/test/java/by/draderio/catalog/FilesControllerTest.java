package by.draderio.catalog;

import static org.hamcrest.Matchers.matchesPattern;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import org.junit.jupiter.api.Test;

class FilesControllerTest extends CatalogTest {

    @Test
    void uploadAnswersTheNewFileId() throws Exception {
        String id = upload("content");
        assertTrue(id.matches("[0-9a-f]{24}"));
        mvc.perform(get("/catalog/files/file/" + id)).andExpect(jsonPath("$.id").value(id));
    }

    @Test
    void readRecordWithoutStream() throws Exception {
        String id = upload("content");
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
        mvc.perform(get("/catalog/files/file/stream/" + id)).andExpect(content().string(""));
    }
}
