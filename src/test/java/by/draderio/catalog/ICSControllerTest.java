/*
 * Covers the node endpoints under /catalog/ics/nodes: creation and its refusals, deletion by name
 * or id unless something refers to the node, linking an image or a file, adding and removing
 * attributes, searches, and the attribute listings. Node types decide what works: type-10 owners
 * accept type-12 nodes of their own company, type-11 owners accept lists, and type-0 or type-1
 * nodes are refused attributes, so holds() writes such attributes through the repository. Each
 * helper call creates fresh nodes and names, so assertions using contains can expect only this
 * test's ids.
 */
package by.draderio.catalog;

import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.hamcrest.Matchers.empty;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.hasItems;
import static org.hamcrest.Matchers.matchesPattern;
import static org.hamcrest.Matchers.not;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import by.draderio.catalog.model.ICSDocument;
import by.draderio.catalog.repository.ICSRepository;

import com.jayway.jsonpath.JsonPath;

import java.util.Set;

import org.bson.types.ObjectId;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class ICSControllerTest extends CatalogTest {

    /**
     * Answered when a type-0 or type-1 node is asked to add or remove attributes.
     */
    static final String NOT_CORRECT = "Error: Type of node is not correct";

    @Autowired
    ICSRepository icsRepository;

    /**
     * Reads a node's generated name back, since node() answers only the id.
     */
    String name(String id) throws Exception {
        return JsonPath.read(ok(get(NODES + "/node/id/" + id)), "$.name");
    }

    @Test
    void initAnswersOk() throws Exception {
        // The init endpoint answers the plain text "OK", not JSON.
        mvc.perform(post(NODES + "/init")).andExpect(content().string("OK"));
    }

    @Test
    void createNodeUnderParent() throws Exception {
        String parent = node(1);
        String name = fresh("Bolts");
        // Every optional parameter is answered back under its own name, and type comes back as a
        // number.
        mvc.perform(post(NODES + "/node/new").param("name", name).param("full_name", "All bolts")
                        .param("type", "2").param("parent_id", parent).param("company", "acme"))
                .andExpect(jsonPath("$._id").value(matchesPattern("[0-9a-f]{24}")))
                .andExpect(jsonPath("$.name").value(name))
                .andExpect(jsonPath("$.full_name").value("All bolts"))
                .andExpect(jsonPath("$.type").value(2))
                .andExpect(jsonPath("$.parent_id").value(parent))
                .andExpect(jsonPath("$.company").value("acme"));
    }

    @Test
    void createNodeRefusals() throws Exception {
        // A negative type is refused as out of range.
        refused(post(NODES + "/node/new").param("name", fresh("n")).param("type", "-1"),
                "Error: type out of range");
        // A parent_id that names no node is refused.
        refused(post(NODES + "/node/new").param("name", fresh("n")).param("type", "1")
                .param("parent_id", new ObjectId().toString()), "Error: Parent's node not found");
        // Reusing an existing node's name answers 409 Conflict, not 400.
        mvc.perform(post(NODES + "/node/new").param("name", name(node(1))).param("type", "1"))
                .andExpect(status().isConflict());
        // Omitting type answers 400; no message is checked here.
        mvc.perform(post(NODES + "/node/new").param("name", fresh("n"))).andExpect(status().isBadRequest());
    }

    @Test
    void deleteNodeByNameAndById() throws Exception {
        String byName = node(1);
        ok(delete(NODES + "/node/removable/name/" + name(byName)));
        // Reading a deleted node answers 200 with an empty body, not an error.
        assertEquals("", ok(get(NODES + "/node/id/" + byName)));
        String byId = node(1);
        ok(delete(NODES + "/node/removable/id/" + byId));
        assertEquals("", ok(get(NODES + "/node/id/" + byId)));
    }

    @Test
    void deleteRefusedWhileReferenced() throws Exception {
        String parent = node(1);
        // The child's parent_id refers to the parent, which blocks deleting it both by name and by
        // id.
        node(2, "parent_id", parent);
        String refers = "Error: node has objects referencing it";
        refused(delete(NODES + "/node/removable/name/" + name(parent)), refers);
        refused(delete(NODES + "/node/removable/id/" + parent), refers);
        String attribute = node(12);
        // The path holds the owner id, then the attribute ids, comma-separated; being held by a
        // type-10 node blocks deleting the type-12 node too.
        ok(post(NODES + "/node/attributes/added/" + node(10) + "," + attribute));
        refused(delete(NODES + "/node/removable/id/" + attribute), refers);
    }

    /** Links the target to a new node, reads the link back, removes it and reads it again. */
    void linkReadAndRemove(String link, String read, String target) throws Exception {
        String node = node(1);
        // Paths take the owner id, a comma, then the target id; the read endpoint answers the bare
        // target id, and after removal an empty body.
        ok(post(NODES + "/node/" + link + "/added/" + node + "," + target));
        assertEquals(target, ok(get(NODES + "/node/" + read + "/" + node)));
        ok(delete(NODES + "/node/" + link + "/removable/" + node));
        assertEquals("", ok(get(NODES + "/node/" + read + "/" + node)));
    }

    @Test
    void linkImageReadAndRemove() throws Exception {
        // The image link reads back through "ImageId", with a capital I, while the file link reads
        // through "fileId".
        linkReadAndRemove("image", "ImageId", image());
    }

    @Test
    void linkFileReadAndRemove() throws Exception {
        linkReadAndRemove("file", "fileId", upload("content"));
    }

    @Test
    void addAndRemoveAttributes() throws Exception {
        String first = node(12, "company", "acme");
        String second = node(12, "company", "acme");
        String owner = node(10, "company", "acme");
        // Both attribute ids follow the owner in one comma list and land in the owner's attributes
        // set, in any order.
        mvc.perform(post(NODES + "/node/attributes/added/" + owner + "," + first + "," + second))
                .andExpect(jsonPath("$.attributes", containsInAnyOrder(first, second)));
        String list = lov(fresh("Sizes"), "acme");
        // A type-11 owner takes a list id in place of a node id.
        mvc.perform(post(NODES + "/node/attributes/added/" + node(11, "company", "acme") + "," + list))
                .andExpect(jsonPath("$.attributes", contains(list)));
        // Removal takes the same comma form and leaves the owner's attributes empty.
        ok(delete(NODES + "/node/attributes/removable/" + owner + "," + first + "," + second));
        mvc.perform(get(NODES + "/node/id/" + owner)).andExpect(jsonPath("$.attributes", empty()));
    }

    @Test
    void attributeRules() throws Exception {
        String attribute = node(12, "company", "acme");
        String added = NODES + "/node/attributes/added/";
        // A type-0 owner is refused for its type before any company check.
        refused(post(added + node(0) + "," + attribute), NOT_CORRECT);
        // A type-10 owner of company "other" refuses an "acme" attribute.
        refused(post(added + node(10, "company", "other") + "," + attribute),
                "Error: The list does not contain correct data");
        // A type-11 owner refuses a type-12 node, since it takes lists.
        refused(post(added + node(11, "company", "acme") + "," + attribute),
                "Error: The list does not contain correct data");
        // Removing attributes from a type-1 node is refused for its type as well.
        refused(delete(NODES + "/node/attributes/removable/" + node(1) + "," + attribute), NOT_CORRECT);
    }

    @Test
    void findNodes() throws Exception {
        String root = node(1);
        String child = node(2, "parent_id", root);
        String name = name(child);
        // Exact-name lookup answers one object, while the plural search answers an array.
        mvc.perform(get(NODES + "/node/name/" + name)).andExpect(jsonPath("$._id").value(child));
        // Dropping the 4-character "node" prefix leaves the 24 hex characters; upper-casing them
        // shows the search matches part of a name ignoring case.
        mvc.perform(get(NODES + "/nodes/name/" + name.substring(4).toUpperCase()))
                .andExpect(jsonPath("$[*]._id", contains(child)));
        // The root listing includes the parentless node and leaves out its child.
        mvc.perform(get(NODES + "/nodes/root"))
                .andExpect(jsonPath("$[*]._id", hasItem(root)))
                .andExpect(jsonPath("$[*]._id", not(hasItem(child))));
        mvc.perform(get(NODES + "/nodes/child/" + root)).andExpect(jsonPath("$[*]._id", contains(child)));
        mvc.perform(get(NODES + "/nodes/type/2"))
                .andExpect(jsonPath("$[*]._id", hasItem(child)))
                .andExpect(jsonPath("$[*]._id", not(hasItem(root))));
        mvc.perform(get(NODES + "/node/id/" + root)).andExpect(jsonPath("$.type").value(1));
    }

    /** Owner (type 10) under a type-1 parent under a type-0 node; each holds one attribute. */
    @Test
    void listAttributes() throws Exception {
        // A fresh company keeps the company-wide listing to the nodes made here.
        String company = fresh("co");
        String own = node(12, "company", company);
        String parents = node(12, "company", company);
        String tops = node(12, "company", company);
        String top = node(0, "company", company);
        String parent = node(1, "company", company, "parent_id", top);
        String owner = node(10, "company", company, "parent_id", parent);
        ok(post(NODES + "/node/attributes/added/" + owner + "," + own));
        holds(top, tops);
        holds(parent, parents);
        // The company listing answers the type-10 owner and all three type-12 attributes, but
        // neither the type-0 nor the type-1 node.
        mvc.perform(get(NODES + "/company-all-attributes/" + company))
                .andExpect(jsonPath("$[*]._id", containsInAnyOrder(own, parents, tops, owner)));
        // The global listing also holds other tests' nodes, so only membership is checked.
        mvc.perform(get(NODES + "/node/attributes/all")).andExpect(jsonPath("$[*]._id", hasItems(own, owner)));
        // By id, only the owner's own attribute is answered.
        mvc.perform(get(NODES + "/node/attributes/id/" + owner)).andExpect(jsonPath("$[*]._id", contains(own)));
        // This listing adds the type-1 parent's attribute but not the type-0 top's.
        mvc.perform(get(NODES + "/node/attributes/all/" + owner))
                .andExpect(jsonPath("$[*]._id", containsInAnyOrder(own, parents)));
    }

    /** Type-1 nodes take no attributes through the API, so this one is stored directly. */
    void holds(String node, String attribute) {
        // orElseThrow fails the test if the node is missing; Set.of replaces whatever attributes
        // the node held.
        ICSDocument document = icsRepository.findById(node).orElseThrow();
        document.setAttributes(Set.of(attribute));
        icsRepository.save(document);
    }

    @Test
    void attributeListsSkipWhatIsNotANode() throws Exception {
        // A type-10 node without attributes answers an empty array.
        mvc.perform(get(NODES + "/node/attributes/id/" + node(10))).andExpect(jsonPath("$", empty()));
        // The type-1 parent holds no attributes, so walking up still answers an empty array.
        mvc.perform(get(NODES + "/node/attributes/all/" + node(10, "parent_id", node(1))))
                .andExpect(jsonPath("$", empty()));
        String lovOwner = node(11, "company", "acme");
        ok(post(NODES + "/node/attributes/added/" + lovOwner + "," + lov(fresh("Sizes"), "acme")));
        // A list id held as an attribute is not a node, so the listing skips it.
        mvc.perform(get(NODES + "/node/attributes/id/" + lovOwner)).andExpect(jsonPath("$", empty()));
        // An owner id that names no node is refused rather than answering an empty array.
        refused(get(NODES + "/node/attributes/all/" + new ObjectId()), "Error: Node not found");
    }
}
