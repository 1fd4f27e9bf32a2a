/*
 * Tests the list-of-values endpoints under /catalog/lov: creation from a key-to-name map, its
 * refusals, lookups by id, name and company, editing single values, replacing a whole list, and
 * deletion, which is refused while a node or another list refers to the list. Names must be unique
 * only within a company, so tests use fresh names and, for listings, a fresh company to see only
 * their own data. Single-value edits take the list id, key and type as request parameters and the
 * value name in the path.
 */
package by.draderio.catalog;

import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.matchesPattern;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.bson.types.ObjectId;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

class LOVControllerTest extends CatalogTest {

    static final String LOV = "/catalog/lov";
    /**
     * The trailing period is part of the message and must match exactly.
     */
    static final String NOT_FOUND = "Error: LOV not found.";

    /**
     * Posts a JSON body, as the create and whole-list update endpoints expect.
     */
    MockHttpServletRequestBuilder json(String path, String body) {
        return post(LOV + path).contentType(MediaType.APPLICATION_JSON).content(body);
    }

    @Test
    void createList() throws Exception {
        String name = fresh("Colors");
        // A value made from the map gets type 0, and lovDocuments is answered as a JSON array.
        mvc.perform(json("/lovs/new", "{\"name\":\"" + name + "\",\"lovs\":{\"r\":\"Red\"},\"company\":\"acme\",\"parent\":\"p\"}"))
                .andExpect(jsonPath("$.id").value(matchesPattern("[0-9a-f]{24}")))
                .andExpect(jsonPath("$.name").value(name))
                .andExpect(jsonPath("$.lovDocuments[0].key").value("r"))
                .andExpect(jsonPath("$.lovDocuments[0].name").value("Red"))
                .andExpect(jsonPath("$.lovDocuments[0].type").value(0))
                .andExpect(jsonPath("$.company").value("acme"))
                .andExpect(jsonPath("$.parent").value("p"));
    }

    @Test
    void createRefusals() throws Exception {
        // A name of one space fails NotBlank with 400.
        mvc.perform(json("/lovs/new", "{\"name\":\" \"}")).andExpect(status().isBadRequest());
        String name = fresh("Colors");
        lov(name, "acme");
        // The same name in the same company answers 409 Conflict.
        mvc.perform(json("/lovs/new", "{\"name\":\"" + name + "\",\"company\":\"acme\"}"))
                .andExpect(status().isConflict());
        // The same name under another company is accepted, so uniqueness is per company.
        lov(name, "other");
    }

    @Test
    void readLists() throws Exception {
        String company = fresh("co");
        String name = fresh("Sizes");
        String id = lov(name, company);
        mvc.perform(get(LOV + "/lovs/" + id)).andExpect(jsonPath("$.name").value(name));
        // Lookup by name takes the company as a query parameter.
        mvc.perform(get(LOV + "/lovs/name/" + name).param("company", company)).andExpect(jsonPath("$.id").value(id));
        // "Sizes" is 5 characters, so substring(5) keeps the 24 hex characters; upper-casing them
        // shows the search matches part of a name ignoring case.
        mvc.perform(get(LOV + "/lovs/list/name/" + name.substring(5).toUpperCase()).param("company", company))
                .andExpect(jsonPath("$[*].id", contains(id)));
        mvc.perform(get(LOV + "/lovs/allByCompany").param("company", company))
                .andExpect(jsonPath("$[*].id", contains(id)));
        // The unfiltered listing also holds other tests' lists, so only membership is checked.
        mvc.perform(get(LOV + "/lovs/")).andExpect(jsonPath("$[*].id", hasItem(id)));
    }

    @Test
    void changeAddAndDeleteValue() throws Exception {
        String id = lov(fresh("Sizes"), "acme");
        // Updating key "s" renames its value to "Tiny" and sets type 2.
        mvc.perform(post(LOV + "/lov/updated/Tiny").param("id", id).param("key", "s").param("type", "2"))
                .andExpect(jsonPath("$.lovDocuments[?(@.key=='s')].name", contains("Tiny")))
                .andExpect(jsonPath("$.lovDocuments[?(@.key=='s')].type", contains(2)));
        // Inserting the new key "l" adds a value beside "s".
        mvc.perform(post(LOV + "/lov/inserted/Large").param("id", id).param("key", "l").param("type", "0"))
                .andExpect(jsonPath("$.lovDocuments[?(@.key=='l')].name", contains("Large")));
        // Removing key "s" leaves only "l", as the next read shows.
        ok(delete(LOV + "/lov/removable/s").param("id", id));
        mvc.perform(get(LOV + "/lovs/" + id)).andExpect(jsonPath("$.lovDocuments[*].key", contains("l")));
    }

    @Test
    void valueRefusals() throws Exception {
        String id = lov(fresh("Sizes"), "acme");
        // Inserting a key the list already holds is refused with the message exactly as written.
        refused(post(LOV + "/lov/inserted/Other").param("id", id).param("key", "s").param("type", "0"),
                "Error: Element of LOV is.");
        String unknown = new ObjectId().toString();
        // Each edit looks up the list id first, so an unknown id answers NOT_FOUND.
        refused(post(LOV + "/lov/updated/x").param("id", unknown).param("key", "s").param("type", "0"), NOT_FOUND);
        refused(post(LOV + "/lov/inserted/x").param("id", unknown).param("key", "s").param("type", "0"), NOT_FOUND);
        refused(delete(LOV + "/lov/removable/s").param("id", unknown), NOT_FOUND);
        refused(json("/lov/update/" + unknown, "{}"), NOT_FOUND);
    }

    @Test
    void replaceWholeList() throws Exception {
        String id = lov(fresh("Sizes"), "acme");
        String name = fresh("Shoes");
        // The update replaces name, company and values from the body while keeping the id, so the
        // old "Small" value is gone afterwards.
        mvc.perform(json("/lov/update/" + id, "{\"name\":\"" + name
                        + "\",\"company\":\"acme\",\"lovDocuments\":[{\"key\":\"42\",\"name\":\"EU 42\",\"type\":1}]}"))
                .andExpect(jsonPath("$.id").value(id))
                .andExpect(jsonPath("$.name").value(name));
        mvc.perform(get(LOV + "/lovs/" + id)).andExpect(jsonPath("$.lovDocuments[*].name", contains("EU 42")));
    }

    @Test
    void deleteList() throws Exception {
        String id = lov(fresh("Sizes"), "acme");
        ok(delete(LOV + "/lovs/removable/" + id));
        // Reading a deleted list answers 200 with an empty body.
        assertEquals("", ok(get(LOV + "/lovs/" + id)));
    }

    @Test
    void deleteRefusedWhileReferenced() throws Exception {
        String id = lov(fresh("Sizes"), "acme");
        // Held as an attribute of a type-11 node, the list cannot be deleted.
        ok(post(NODES + "/node/attributes/added/" + node(11, "company", "acme") + "," + id));
        refused(delete(LOV + "/lovs/removable/" + id), "Error: There is a link to the Node");
        String named = lov(fresh("Sizes"), "acme");
        // Another list whose value name equals this list's id counts as a link, and deletion is
        // refused with a different message.
        ok(json("/lovs/new", "{\"name\":\"" + fresh("Refs") + "\",\"lovs\":{\"k\":\"" + named + "\"}}"));
        refused(delete(LOV + "/lovs/removable/" + named), "Error: There is a link to the LOV");
    }
}
