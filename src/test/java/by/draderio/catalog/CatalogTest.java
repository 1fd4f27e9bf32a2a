/*
 * Base for the controller tests: it boots the Spring context with MockMvc, points Spring Data at
 * an in-process MongoServer, and offers helpers that create nodes, lists, images and files through
 * the same HTTP endpoints the tests check, each answering the new id. Subclasses build their
 * fixtures from these helpers, so a failing helper fails the calling test at its ok() check. Names
 * come from fresh(), which appends a new ObjectId, so tests in different classes sharing one
 * database avoid clashing on names that must be unique.
 */
package by.draderio.catalog;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.jayway.jsonpath.JsonPath;

import de.bwaldvogel.mongo.MongoServer;
import mongo.MongoStandIn;

import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * Starts the whole application against the MongoDB stand-in from stubs/, on a free port. All test
 * classes share it, so each test makes its own names.
 */
@SpringBootTest
@AutoConfigureMockMvc
public abstract class CatalogTest {

    static final String NODES = "/catalog/ics/nodes";

    /**
     * Started in a static initialiser, so the server is already listening when mongoUri's supplier
     * asks for its port during context startup.
     */
    static final MongoServer mongo = MongoStandIn.start(0);

    @Autowired
    protected MockMvc mvc;

    @DynamicPropertySource
    static void mongoUri(DynamicPropertyRegistry registry) {
        // The supplier is read when the context starts and uses the port the server actually
        // bound; "catalog" is the database name.
        registry.add("spring.data.mongodb.uri",
                () -> "mongodb://127.0.0.1:" + mongo.getLocalAddress().getPort() + "/catalog");
    }

    static String fresh(String prefix) {
        // A new ObjectId adds 24 hex characters, e.g. fresh("node") gives "node" plus 24 hex;
        // tests later cut off the prefix by its length, such as substring(4) for "node", to search
        // by the hex part alone.
        return prefix + new ObjectId();
    }

    /** The body of a request that must answer 200. */
    String ok(MockHttpServletRequestBuilder request) throws Exception {
        // Fails the test on any status but 200; the body may be empty when an endpoint answers
        // nothing.
        return mvc.perform(request).andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
    }

    /** A request that must be refused with an ICSException of this message. */
    void refused(MockHttpServletRequestBuilder request, String message) throws Exception {
        // Expects 400 and compares the error body's message field exactly, punctuation included.
        mvc.perform(request).andExpect(status().isBadRequest()).andExpect(jsonPath("$.message").value(message));
    }

    /** Creates a node with a fresh name and the given parameter, value pairs; answers its id. */
    String node(int type, String... params) throws Exception {
        MockHttpServletRequestBuilder request = post(NODES + "/node/new")
                .param("name", fresh("node")).param("type", String.valueOf(type));
        // Parameters are read as name, value pairs, so an odd count throws at params[i + 1];
        // ("company", "acme", "parent_id", top) adds two parameters.
        for (int i = 0; i < params.length; i += 2) {
            request.param(params[i], params[i + 1]);
        }
        // Node JSON names its id "_id", written as a 24-character hex string.
        return JsonPath.read(ok(request), "$._id");
    }

    /**
     * Creates a list with one value, key "s" named "Small", for the given company, and answers its
     * id from "$.id"; list JSON uses "id", not "_id". Name and company are pasted into the JSON
     * text, so they must contain no quotes.
     */
    String lov(String name, String company) throws Exception {
        return JsonPath.read(ok(post("/catalog/lov/lovs/new").contentType(MediaType.APPLICATION_JSON)
                .content("{\"name\":\"" + name + "\",\"lovs\":{\"s\":\"Small\"},\"company\":\"" + company + "\"}")),
                "$.id");
    }

    String image() throws Exception {
        // Sends three bytes titled "Logo" as multipart parts; the response body is the bare new
        // image id, not JSON.
        return ok(multipart("/catalog/img/image/upload")
                .file(new MockMultipartFile("title", "", "text/plain", "Logo".getBytes()))
                .file(new MockMultipartFile("file", "logo.png", "image/png", new byte[]{1, 2, 3})));
    }

    String upload(String content) throws Exception {
        // Title and type travel as multipart parts, not request parameters; the body answered is
        // the bare new file record id.
        return ok(multipart("/catalog/files/file/upload")
                .file(new MockMultipartFile("title", "", "text/plain", "Manual".getBytes()))
                .file(new MockMultipartFile("type", "", "text/plain", "pdf".getBytes()))
                .file(new MockMultipartFile("file", "m.pdf", "application/pdf", content.getBytes())));
    }
}
