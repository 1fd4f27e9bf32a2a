/*
 * Stores catalog nodes in the "ics" MongoDB collection and handles creating, finding and deleting
 * them and linking them to an image, a file and a set of attribute ids. Nodes form a tree through
 * parent_id. Nodes with type below 10 are the tree listed by getRootNodes and getChildNodes. Type
 * 10 nodes hold ids of other nodes and type 11 nodes hold ids of LOV lists, both as attributes.
 * Exact name lookups and deletes use the same Russian primary-strength collation as the unique
 * index built in init. Every delete first asks Utils.hasNodeRef for references and refuses while
 * one exists.
 */
package by.draderio.catalog.service.impl;

import by.draderio.catalog.exception.ICSException;
import by.draderio.catalog.model.FileDocument;
import by.draderio.catalog.model.ICSDocument;
import by.draderio.catalog.model.ImgDocument;
import by.draderio.catalog.model.LOVDocuments;
import by.draderio.catalog.repository.FilesRepository;
import by.draderio.catalog.repository.ICSRepository;
import by.draderio.catalog.repository.ImagesRepository;
import by.draderio.catalog.repository.LOVRepository;
import by.draderio.catalog.service.impl.common.Utils;

import com.mongodb.client.model.Collation;
import com.mongodb.client.model.CollationStrength;
import com.mongodb.client.model.IndexOptions;
import com.mongodb.client.model.Indexes;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;

import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

@Service
public class ICSService {
    private final MongoOperations operations;
    private final ICSRepository icsRepository;
    private final ImagesRepository imagesRepository;
    private final FilesRepository filesRepository;
    private final LOVRepository lovRepository;
    private final Utils utils;

    @PostConstruct
    public void init() {
        // Primary strength ignores case and accents, so the unique index treats "Bolt" and "bolt"
        // as the same name. A createNode call that repeats an existing name this way fails at
        // save.
        operations.getCollection("ics")
                .createIndex(
                        Indexes.ascending("name"),
                        new IndexOptions().unique(true).name("index_name").collation(
                                Collation.builder().locale("ru").caseLevel(false).collationStrength(CollationStrength.PRIMARY).build()
                        )
                );
    }

    /**
     * An unknown name throws ICSException from hasChildNodeByName, so nothing is removed silently.
     */
    public void deleteNodeByName(String name) throws ICSException {
        if (hasChildNodeByName(name))
            throw new ICSException("Error: node has objects referencing it", Thread.currentThread().getStackTrace());
        // The query uses the index's collation so that a name differing only in case still finds
        // the node. The unique index leaves at most one match.
        operations
                .findAllAndRemove(
                    new Query(Criteria.where("name").is(name)).collation(org.springframework.data.mongodb.core.query.Collation.of("ru").caseLevel(false).strength(1)),
                    ICSDocument.class
                );
    }
    /**
     * An unknown id fails inside hasChildNodeById with NoSuchElementException, not ICSException.
     */
    public void deleteNodeById(String id) throws ICSException {
        if (hasChildNodeById(id))
            throw new ICSException("Error: node has objects referencing it", Thread.currentThread().getStackTrace());
        icsRepository
                .deleteById(id);
    }
    /**
     * Only negative types are rejected; there is no upper bound. The id is generated here, before
     * the save.
     */
    public ICSDocument createNode(String name, String full_name, String parent_id, int type, String company, String img_id) throws ICSException {
        if (type < 0) {
            throw new ICSException("Error: type out of range", Thread.currentThread().getStackTrace());
        }
        ICSDocument icsDocument = new ICSDocument();
        icsDocument.set_id(new ObjectId().toString());
        icsDocument.setName(name);
        icsDocument.setFull_name(full_name);
        icsDocument.setType(type);
        icsDocument.setCompany(company);
        icsDocument.setImg_id(img_id);
        // A null or empty parent_id leaves parent_id unset, which makes a root node that
        // getRootNodes can find. A parent id that does not exist throws before anything is saved.
        if (parent_id != null && parent_id.length() > 0) {
            if (findById(parent_id) == null)
                throw new ICSException("Error: Parent's node not found", Thread.currentThread().getStackTrace());
            icsDocument.setParent_id(parent_id);
        }
        return icsRepository.save(icsDocument);
    }

    /**
     * isNull matches a parent_id that is null or missing. The type cap keeps attribute nodes (10
     * and above) out even when they have no parent.
     */
    public List<ICSDocument> getRootNodes() {
        return operations.find(
                new Query(Criteria.where("parent_id").isNull().and("type").lt(10)),
                ICSDocument.class
        );
    }
    public List<ICSDocument> getChildNodes(String parent_id) {
        return operations.find(
                new Query(Criteria.where("parent_id").is(parent_id).and("type").lt(10)),
                ICSDocument.class
        );
    }
    /**
     * The type arrives as text; a non-numeric value throws NumberFormatException from parseInt.
     */
    public List<ICSDocument> getNodesByType(String type) {
        return operations.find(
                new Query(Criteria.where("type").is(Integer.parseInt(type))),
                ICSDocument.class
        );
    }
    /**
     * The trimmed input is quoted so it matches literally, case-insensitively, anywhere in the
     * name. For example "bolt" matches "Anchor Bolt".
     */
    public List<ICSDocument> getNodesByName(String name) {
        return operations.find(
                new Query(Criteria.where("name").regex(Pattern.quote(name.trim()), "i")),
                ICSDocument.class
        );
    }

    /**
     * Returns null when no name matches under the collation.
     */
    public ICSDocument getNodeByName(String name){
        return operations.findOne(
                new Query(Criteria.where("name").is(name)).collation(org.springframework.data.mongodb.core.query.Collation.of("ru").caseLevel(false).strength(1)),
                ICSDocument.class
        );
    }
    /**
     * Returns null for an unknown id; callers throughout this class test for that null.
     */
    public ICSDocument findById(String id) {
        return icsRepository.findById(id).orElse(null);
    }

    /**
     * An unknown image id leaves the node unchanged.
     */
    public ICSDocument addImage(String node_id, String img_id) throws ICSException {
        ICSDocument icsDocument = findById(node_id);
        if (icsDocument == null)
            throw new ICSException("Error: Node not found", Thread.currentThread().getStackTrace());

        ImgDocument imgDocument = imagesRepository.findById(img_id).orElse(null);
        if (imgDocument != null)
            icsDocument.setImg_id(img_id);

        // The save still runs when the image id was unknown, so the node comes back as it was
        // stored.
        return icsRepository.save(icsDocument);
    }

    /**
     * An unknown file id leaves file_id unchanged; the node is saved and returned either way.
     */
    public ICSDocument addFile(String node_id, String file_id) throws ICSException {
        ICSDocument icsDocument = findById(node_id);
        if (icsDocument == null)
            throw new ICSException("Error: Node not found", Thread.currentThread().getStackTrace());

        FileDocument fileDocument = filesRepository.findById(file_id).orElse(null);
        if (fileDocument != null)
            icsDocument.setFile_id(file_id);

        return icsRepository.save(icsDocument);
    }

    /**
     * Merges accepted ids into the node's existing attribute set. A type 10 node accepts ids of
     * existing nodes, and a type 11 node accepts ids of LOV lists. Either way, the companies must
     * match or one of them must be null. Nodes of any other type except 0 accept nothing and so
     * throw. Example: type 10 node of company A, ids [x (company A), y (company B), unknown z]:
     * only x is added, and y and z are dropped without error.
     */
    public ICSDocument addAttributes(String node_id, String[] nodes_id) throws ICSException {
        ICSDocument icsDocument = findById(node_id);
        if (icsDocument == null)
            throw new ICSException("Error: Node not found", Thread.currentThread().getStackTrace());
        if (icsDocument.getType() == 0)
            throw new ICSException("Error: Type of node is not correct", Thread.currentThread().getStackTrace());

        // The HashSet collapses ids that repeat, whether already stored or passed again.
        HashSet<String> set = new HashSet<>();
        if (icsDocument.getAttributes() != null) {
            set.addAll(List.of(icsDocument.getAttributes()));
        }
        // Stays true until at least one id is accepted. If none is accepted, the method throws and
        // nothing is saved, which includes an empty nodes_id.
        boolean verdict = true;
        for (String str: nodes_id) {
            if (icsDocument.getType() == 10 && findById(str) != null) {
                ICSDocument icsDoc = findById(str);
                if (icsDoc.getCompany() == null || icsDocument.getCompany() == null ||
                        icsDoc.getCompany().equals(icsDocument.getCompany())) {
                    set.add(str);
                    verdict = false;
                }
            }
            else if (icsDocument.getType() == 11 && lovRepository.findById(str).orElse(null) != null){
                LOVDocuments lovDocuments = lovRepository.findById(str).orElse(null);
                if (lovDocuments.getCompany() == null || icsDocument.getCompany() == null ||
                        lovDocuments.getCompany().equals(icsDocument.getCompany())) {
                    set.add(str);
                    verdict = false;
                }
            }
        }
        if (verdict)
            throw new ICSException("Error: The list does not contain correct data", Thread.currentThread().getStackTrace());
        icsDocument.setAttributes(set);
        return icsRepository.save(icsDocument);
    }

    /**
     * An unknown node id throws; otherwise the node is always saved.
     */
    public ICSDocument removeImage(String node_id) throws ICSException {
        ICSDocument icsDocument = findById(node_id);
        if (icsDocument == null)
            throw new ICSException("Error: Node not found", Thread.currentThread().getStackTrace());
        // Clears to an empty string rather than null.
        icsDocument.setImg_id("");
        return icsRepository.save(icsDocument);
    }

    public ICSDocument removeFile(String node_id) throws ICSException {
        ICSDocument icsDocument = findById(node_id);
        if (icsDocument == null)
            throw new ICSException("Error: Node not found", Thread.currentThread().getStackTrace());
        // Like removeImage, this clears to an empty string, so getFileID then returns "" rather
        // than null.
        icsDocument.setFile_id("");
        return icsRepository.save(icsDocument);
    }

    /**
     * Returns null if no file was ever set, and "" after removeFile.
     */
    public String getFileID(String node_id) throws ICSException {
        ICSDocument icsDocument = findById(node_id);
        if (icsDocument == null)
            throw new ICSException("Error: Node not found", Thread.currentThread().getStackTrace());
        return icsDocument.getFile_id();
    }

    public String getImageID(String node_id) throws ICSException {
        ICSDocument icsDocument = findById(node_id);
        if (icsDocument == null)
            throw new ICSException("Error: Node not found", Thread.currentThread().getStackTrace());
        return icsDocument.getImg_id();
    }

    /**
     * Unlike addAttributes, this rejects every type below 10. Ids not in the set are ignored, and
     * the node is saved even when nothing was removed.
     */
    public ICSDocument removeAttributes(String node_id, String[] nodes_id) throws ICSException {
        ICSDocument icsDocument = findById(node_id);
        if (icsDocument == null)
            throw new ICSException("Error: Node not found", Thread.currentThread().getStackTrace());
        if (icsDocument.getType() < 10)
            throw new ICSException("Error: Type of node is not correct", Thread.currentThread().getStackTrace());
        HashSet<String> set = new HashSet<>();
        if (icsDocument.getAttributes() != null) {
            set.addAll(List.of(icsDocument.getAttributes()));
        }
        if (set.size() > 0)
            for(String str: nodes_id) {
                set.remove(str);
            }
        icsDocument.setAttributes(set);
        return icsRepository.save(icsDocument);
    }
    /**
     * The collation makes the company match case-insensitive. Type above 9 selects attribute nodes
     * only.
     */
    public List<ICSDocument> getCompanyAllAttributes(String company) {
        return operations.find(
                new Query(Criteria.where("company").is(company).and("type").gt(9))
                        .collation(org.springframework.data.mongodb.core.query.Collation.of("ru").caseLevel(false).strength(1)),
                ICSDocument.class
        );
    }

    public List<ICSDocument> getAllAttributes() {
        return operations.find(
                new Query(Criteria.where("type").gt(9)),
                ICSDocument.class
        );
    }
    /**
     * An unknown node id throws ICSException; attribute ids that are not nodes are skipped.
     */
    public List<ICSDocument> getNodeIdAttributes(String id) throws ICSException {
        ICSDocument icsDocument = findById(id);
        if (icsDocument == null)
            throw new ICSException("Error: Node not found", Thread.currentThread().getStackTrace());

        // Results follow the order of the stored attribute ids, one lookup per id.
        List<ICSDocument> list = new ArrayList<>();
        if (icsDocument.getAttributes() != null)
            for (String attr_id : icsDocument.getAttributes())
            {
                ICSDocument icsAttrDocument = findById(attr_id);
                if (icsAttrDocument != null)
                    list.add(icsAttrDocument);
            }
        return list;
    }

    /**
     * Collects the attributes of the node itself and of its ancestors, climbing only while each
     * parent exists and has type 1. Example: N (type 2) under P1 (type 1) under P2 (type 0)
     * gathers the attributes of N and P1; P2 ends the walk.
     */
    public List<ICSDocument> getNodeIdAllAttributes(String id) throws ICSException {
        ICSDocument icsDocument = findById(id);
        if (icsDocument == null)
            throw new ICSException("Error: Node not found", Thread.currentThread().getStackTrace());

        List<ICSDocument> list_nodes = new ArrayList<>();
        list_nodes.add(icsDocument);

        ICSDocument parent_node = icsDocument;
        String node_id = icsDocument.getParent_id();
        // node_id is always taken from parent_node, so the loop test and the next lookup refer to
        // the same parent id.
        while (parent_node.getParent_id() != null)
        {
           parent_node = findById(node_id);
           if (parent_node != null && parent_node.getType() == 1) {
               node_id = parent_node.getParent_id();
               list_nodes.add(parent_node);
           }
           else
               break;
        }
        List<ICSDocument> list = new ArrayList<>();
        for (ICSDocument node : list_nodes)
        {
            if (node.getAttributes() != null)
                for (String attr_id : node.getAttributes())
                {
                    ICSDocument icsAttrDocument = findById(attr_id);
                    if (icsAttrDocument != null)
                        list.add(icsAttrDocument);
                }
        }
        // Removes duplicates shared between levels, which relies on ICSDocument's equals and
        // hashCode; the order is not kept.
        return new ArrayList<>(new HashSet<>(list));
    }

    /**
     * Same as findById; null when the id is unknown.
     */
    public ICSDocument getNodeById(String id) {
        return findById(id);
    }

    /**
     * Throws when the name is unknown, which makes deleteNodeByName fail instead of doing nothing.
     */
    private boolean hasChildNodeByName(String name) throws ICSException {
        ICSDocument doc = getNodeByName(name);
        if (doc == null) {
            throw new ICSException("Error: Node not found", Thread.currentThread().getStackTrace());
        }
        return hasReference(doc.get_id());
    }

    private boolean hasChildNodeById(String id) throws ICSException {
        // orElseThrow without an argument throws NoSuchElementException for an unknown id.
        ICSDocument doc = icsRepository.findById(id).orElseThrow();
        return hasReference(doc.get_id());
    }

    private boolean hasReference(String id) {
        return utils.hasNodeRef(id);
    }

    public ICSService(final MongoOperations operations, final ICSRepository icsRepository, final ImagesRepository imagesRepository, final FilesRepository filesRepository, final LOVRepository lovRepository, final Utils utils) {
        this.operations = operations;
        this.icsRepository = icsRepository;
        this.imagesRepository = imagesRepository;
        this.filesRepository = filesRepository;
        this.lovRepository = lovRepository;
        this.utils = utils;
    }
}
