package by.draderio.catalog;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.jupiter.api.Test;

class ICSControllerTest extends CatalogTest {

    @Test
    void initAnswersOk() throws Exception {
        mvc.perform(post("/catalog/ics/nodes/init"))
                .andExpect(status().isOk())
                .andExpect(content().string("OK"));
    }
}
