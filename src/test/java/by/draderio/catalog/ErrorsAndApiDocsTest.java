/*
 * Checks the error body's message, stack and uri fields for a not-found 400, a duplicate-name 409
 * and a validation 400, then that the generated OpenAPI description declares the bearer scheme,
 * attaches it to each operation, and that the Swagger UI page is served.
 */
package by.draderio.catalog;

import static org.hamcrest.Matchers.startsWith;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.jayway.jsonpath.JsonPath;

import java.util.List;

import org.bson.types.ObjectId;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

class ErrorsAndApiDocsTest extends CatalogTest {

    @Test
    void errorBodiesCarryMessageStackAndPath() throws Exception {
        // A random ObjectId names no node, so the file-id lookup fails inside
        // ICSService.getFileID.
        String path = NODES + "/node/fileId/" + new ObjectId();
        String body = mvc.perform(get(path)).andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.message").value("Error: Node not found"))
                .andExpect(jsonPath("$.stack").value(startsWith("by.draderio.catalog.service.impl.ICSService.getFileID(")))
                .andExpect(jsonPath("$.uri").value(path))
                .andReturn().getResponse().getContentAsString();
        // The stack field joins frames with ", "; the test fixes it at exactly three frames, the
        // first in getFileID.
        assertEquals(3, JsonPath.<String>read(body, "$.stack").split(", ").length);
        // Reuses an existing node's name so that creating it again answers 409 Conflict, whose
        // body also carries the request path.
        String name = JsonPath.read(ok(get(NODES + "/node/id/" + node(1))), "$.name");
        mvc.perform(post(NODES + "/node/new").param("name", name).param("type", "1"))
                .andExpect(status().isConflict())
                .andExpect(jsonPath("$.uri").value(NODES + "/node/new"));
        // An empty JSON body fails the NotBlank name check; this validation error answers an empty
        // stack string.
        mvc.perform(post("/catalog/lov/lovs/new").contentType(MediaType.APPLICATION_JSON).content("{}"))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.stack").value(""))
                .andExpect(jsonPath("$.uri").value("/catalog/lov/lovs/new"));
    }

    @Test
    void apiDescriptionMarksEveryEndpointWithBearerAuth() throws Exception {
        String docs = ok(get("/v3/api-docs"));
        assertEquals("bearer", JsonPath.read(docs, "$.components.securitySchemes.BearerAuth.scheme"));
        // "$.paths.*.*" collects each operation under each path; the next query keeps only those
        // whose first security entry names BearerAuth, so equal sizes mean no operation lacks it.
        List<Object> operations = JsonPath.read(docs, "$.paths.*.*");
        List<Object> secured = JsonPath.read(docs, "$.paths.*.*.security[0].BearerAuth");
        assertEquals(operations.size(), secured.size());
        ok(get("/swagger-ui/index.html"));
    }
}
