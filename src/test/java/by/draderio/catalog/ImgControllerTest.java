/*
 * Checks the image endpoints: upload answers the new id, reading answers the title and the bytes
 * under image.data, and deletion answers an empty body and removes the record, confirmed through
 * the repository rather than the HTTP reply.
 */
package by.draderio.catalog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import by.draderio.catalog.repository.ImagesRepository;

import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class ImgControllerTest extends CatalogTest {

    @Autowired
    ImagesRepository imagesRepository;

    @Test
    void uploadAnswersTheNewImageId() throws Exception {
        String id = image();
        mvc.perform(get("/catalog/img/image/" + id)).andExpect(jsonPath("$.id").value(id));
    }

    @Test
    void readTitleAndBytes() throws Exception {
        mvc.perform(get("/catalog/img/image/" + image()))
                .andExpect(jsonPath("$.title").value("Logo"))
                .andExpect(jsonPath("$.image.data").value(Base64.getEncoder().encodeToString(new byte[]{1, 2, 3})));
    }

    @Test
    void deleteAnswersEmpty() throws Exception {
        String id = image();
        assertEquals("", ok(delete("/catalog/img/image/removable/" + id)));
        // Checking the repository shows the record is gone, since an empty reply alone would not
        // prove it.
        assertFalse(imagesRepository.existsById(id));
    }
}
