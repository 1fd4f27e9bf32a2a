/*
 * Exercises the product endpoints under /catalog/ico. A product needs a designation, a company and
 * an icsDocId naming an existing node of the same company; further parameters, such as color or
 * length, are kept and answered under their own names. The tests cover creation, each refusal
 * message, search by part of a value ignoring case, attaching and detaching a file, and deletion.
 * Each product is made with a fresh designation and its own type-1 node, so a search can expect
 * exactly one match.
 */
package by.draderio.catalog;

import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.matchesPattern;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.jayway.jsonpath.JsonPath;

import org.bson.types.ObjectId;
import org.junit.jupiter.api.Test;

class ICOControllerTest extends CatalogTest {

    static final String ICO = "/catalog/ico";

    /**
     * Creates a product for company "acme" on a fresh type-1 node of that company, colored "Dark
     * Blue", and answers its "_id".
     */
    String product(String designation) throws Exception {
        return JsonPath.read(ok(post(ICO + "/product/new").param("designation", designation)
                .param("company", "acme").param("icsDocId", node(1, "company", "acme"))
                .param("color", "Dark Blue")), "$._id");
    }

    @Test
    void createProduct() throws Exception {
        String node = node(1, "company", "acme");
        mvc.perform(post(ICO + "/product/new").param("designation", fresh("Bolt"))
                        .param("company", "acme").param("icsDocId", node).param("length", "40"))
                .andExpect(jsonPath("$._id").value(matchesPattern("[0-9a-f]{24}")))
                .andExpect(jsonPath("$.icsDocId").value(node))
                .andExpect(jsonPath("$.length").value("40"));
    }

    @Test
    void productRefusals() throws Exception {
        String node = node(1, "company", "acme");
        // Each request below lacks exactly one requirement, so each message isolates one check; a
        // request with no parameters at all gets "list of attributes are empty".
        refused(post(ICO + "/product/new"), "Error: list of attributes are empty");
        refused(post(ICO + "/product/new").param("company", "acme").param("icsDocId", node),
                "Error: designation not found");
        refused(post(ICO + "/product/new").param("designation", "d").param("icsDocId", node),
                "Error: company not found");
        refused(post(ICO + "/product/new").param("designation", "d").param("company", "acme"),
                "Error: icsDocId not found");
        // A random ObjectId passes the presence check for icsDocId but names no node.
        refused(post(ICO + "/product/new").param("designation", "d").param("company", "acme")
                .param("icsDocId", new ObjectId().toString()), "Error: icsDocument not found");
        // The node belongs to "acme", so a product for "other" is refused for the company
        // mismatch.
        refused(post(ICO + "/product/new").param("designation", "d").param("company", "other")
                .param("icsDocId", node), "Error: company from document not equal company from ICO");
        // Search with no parameters is refused with the same message as creation with none.
        refused(get(ICO + "/products"), "Error: list of attributes are empty");
        String file = upload("content");
        // Uploading then deleting leaves a file id that names nothing, which attaching refuses
        // with "File not found".
        ok(delete("/catalog/files/file/removable/" + file));
        refused(post(ICO + "/product/added/file").param("id", product(fresh("Nut"))).param("file_id", file),
                "Error: File not found");
    }

    @Test
    void searchByPartsIgnoringCase() throws Exception {
        String designation = fresh("Washer");
        String id = product(designation);
        // fresh("Washer") is "Washer" plus 24 hex; substring(6) keeps the hex, upper-cased, and
        // "blue" is part of "Dark Blue", so both match by part and ignoring case, while
        // contains(id) demands this product alone.
        mvc.perform(get(ICO + "/products").param("designation", designation.substring(6).toUpperCase())
                        .param("color", "blue"))
                .andExpect(jsonPath("$[*]._id", contains(id)));
    }

    @Test
    void attachReadAndRemoveFile() throws Exception {
        String id = product(fresh("Screw"));
        String file = upload("content");
        ok(post(ICO + "/product/added/file").param("id", id).param("file_id", file));
        // The fileId endpoint answers the bare file id, and after removal an empty body with 200.
        assertEquals(file, ok(get(ICO + "/product/fileId/" + id)));
        ok(delete(ICO + "/product/removable/file/" + id));
        assertEquals("", ok(get(ICO + "/product/fileId/" + id)));
    }

    @Test
    void deleteProduct() throws Exception {
        String id = product(fresh("Rivet"));
        ok(delete(ICO + "/product/removable/" + id));
        // Once a product is deleted, its fileId lookup is refused with "ICO not found".
        refused(get(ICO + "/product/fileId/" + id), "Error: ICO not found");
    }
}
