/*
 * Manages value lists in the "lov" collection. Each list has a name, a company, a parent and a set
 * of entries, each with a key, a name and a type. init puts a unique index on name plus company
 * with a Russian primary-strength collation. Exact lookups use that collation, while findLOVs
 * matches name substrings case-insensitively. Entry edits load the whole list, change its entry
 * set in memory and save the list back. A list cannot be deleted while Utils.hasNodeRef reports a
 * reference or another list has an entry named with its id.
 */
package by.draderio.catalog.service.impl;

import by.draderio.catalog.exception.ICSException;
import by.draderio.catalog.model.LOVDocument;
import by.draderio.catalog.model.LOVDocuments;
import by.draderio.catalog.repository.LOVRepository;
import by.draderio.catalog.service.impl.common.Utils;

import com.mongodb.client.model.Collation;
import com.mongodb.client.model.CollationStrength;
import com.mongodb.client.model.IndexOptions;
import com.mongodb.client.model.Indexes;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;

import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

@Service
public class LOVService {

    private final MongoOperations operations;
    private final LOVRepository lovRepository;
    private final Utils utils;

    @PostConstruct
    public void init() {
        // Uniqueness covers the name and company pair, compared without regard to case or accents.
        // A second list with the same pair fails at save.
        operations.getCollection("lov")
                .createIndex(
                        Indexes.ascending("name", "company"),
                        new IndexOptions().unique(true).name("index_lov").collation(
                                Collation.builder().locale("ru").caseLevel(false).collationStrength(CollationStrength.PRIMARY).build()
                        )
                );
    }

    /**
     * Each map entry becomes one entry with type 0, so keys are unique on creation. A null map
     * yields a list with no entries.
     */
    public LOVDocuments createLOV(String name, HashMap<String, String> lovs, String company, String parent) throws IOException {
        LOVDocuments lovDocuments = new LOVDocuments();
        Set<LOVDocument> docs = new HashSet<>();
        if (lovs != null)
            for (String key : lovs.keySet()) {
                LOVDocument lovDocument = new LOVDocument();
                lovDocument.setKey(key);
                lovDocument.setName(lovs.get(key));
                lovDocument.setType(0);
                docs.add(lovDocument);
            }
        lovDocuments.setId(String.valueOf(new ObjectId()));
        lovDocuments.setName(name);
        lovDocuments.setLovDocuments(docs);
        lovDocuments.setCompany(company);
        lovDocuments.setParent(parent);

        return lovRepository.save(lovDocuments);
    }

    /**
     * Two checks run before deleting: a node reference, then any list whose entries include a name
     * equal to this id.
     */
    public void deleteLov(String id) throws ICSException {
        if (hasReference(id))
            throw new ICSException("Error: There is a link to the Node", Thread.currentThread().getStackTrace());
        // The dotted path matches a list when any element of its entry set has that name.
        if (operations.exists(
                new Query(Criteria.where("lovDocuments.name").is(id))
                .collation(org.springframework.data.mongodb.core.query.Collation.of("ru").caseLevel(false).strength(1)),
                LOVDocuments.class))
            throw new ICSException("Error: There is a link to the LOV", Thread.currentThread().getStackTrace());

        lovRepository.deleteById(id);
    }
    /**
     * Returns null for an unknown id; the value methods below turn that into ICSException.
     */
    public LOVDocuments findLOVById(String id) {
        return lovRepository.findById(id).orElse(null);
    }

    /**
     * The company match ignores case through the collation.
     */
    public List<LOVDocuments> findAllLOVbyCompany(String company) {
        return operations.find(
                new Query(Criteria.where("company").is(company))
                        .collation(org.springframework.data.mongodb.core.query.Collation.of("ru").caseLevel(false).strength(1)),
                LOVDocuments.class
        );
    }

    public List<LOVDocuments> findAll() {
        return lovRepository.findAll();
    }

    /**
     * The unique index allows at most one match; a missing list throws instead of returning null.
     */
    public LOVDocuments findLOV(String name, String company) throws ICSException {
        LOVDocuments lovDocuments = operations.findOne(
                new Query(Criteria.where("name").is(name).and("company").is(company)).collation(org.springframework.data.mongodb.core.query.Collation.of("ru").caseLevel(false).strength(1)),
                LOVDocuments.class
        );
        if (lovDocuments == null)
            throw new ICSException("Error: LOV not found.", Thread.currentThread().getStackTrace());
        return lovDocuments;
    }

    /**
     * Only the name is a case-insensitive substring match. No collation is set, so the company
     * must match exactly, including case.
     */
    public List<LOVDocuments> findLOVs(String name, String company) {
        return operations.find(
                new Query(Criteria.where("name").regex(Pattern.quote(name.trim()), "i").and("company").is(company)),
                LOVDocuments.class
        );
    }

    /**
     * Keys are compared with equals, so case matters. An unknown key changes nothing, yet the list
     * is still saved and returned without error.
     */
    public LOVDocuments updateValue(String id, String key, String name, int type) throws ICSException {
        LOVDocuments lovDocuments = findLOVById(id);
        if (lovDocuments == null)
            throw new ICSException("Error: LOV not found.", Thread.currentThread().getStackTrace());

        for (LOVDocument lovDocument : lovDocuments.getLovDocuments()) {
            if (lovDocument.getKey().equals(key)) {
                lovDocument.setName(name);
                lovDocument.setType(type);
                break;
            }
        }
        lovRepository.save(lovDocuments);
        return lovDocuments;
    }

    /**
     * Copies company, parent, name and entries wholesale from updated, including null values; only
     * the id is kept. A rename onto an existing name and company pair fails at save on the unique
     * index.
     */
    public LOVDocuments update(String id, LOVDocuments updated) throws ICSException {
        LOVDocuments lovDocuments = findLOVById(id);
        if (lovDocuments == null)
            throw new ICSException("Error: LOV not found.", Thread.currentThread().getStackTrace());
        lovDocuments.setCompany(updated.getCompany());
        lovDocuments.setParent(updated.getParent());
        lovDocuments.setName(updated.getName());
        lovDocuments.setLovDocuments(updated.getLovDocuments());

        lovRepository.save(lovDocuments);
        return lovDocuments;
    }

    public LOVDocuments insertValue(String id, String key, String name, int type) throws ICSException {
        LOVDocuments lovDocuments = findLOVById(id);
        if (lovDocuments == null)
            throw new ICSException("Error: LOV not found.", Thread.currentThread().getStackTrace());

        // Set when the key already exists, which makes the insert throw before anything changes.
        boolean verdict = false;
        for (LOVDocument lovDocument : lovDocuments.getLovDocuments()) {
            if (lovDocument.getKey().equals(key)) {
                verdict = true;
                break;
            }
        }
        if (verdict) {
            throw new ICSException("Error: Element of LOV is.", Thread.currentThread().getStackTrace());
        }

        LOVDocument lovDocument = new LOVDocument();
        lovDocument.setKey(key);
        lovDocument.setName(name);
        lovDocument.setType(type);
        // New entries are added to the stored entry set, then the whole list is saved.
        lovDocuments.getLovDocuments().add(lovDocument);
        lovRepository.save(lovDocuments);
        return lovDocuments;
    }

    public LOVDocuments deleteValue(String id, String key) throws ICSException {
        LOVDocuments lovDocuments = findLOVById(id);
        if (lovDocuments == null)
            throw new ICSException("Error: LOV not found.", Thread.currentThread().getStackTrace());

        // The loop stops right after remove. Going on iterating the set after it changed would
        // throw ConcurrentModificationException. An unknown key leaves the list unchanged, but it
        // is still saved.
        for (LOVDocument lovDocument : lovDocuments.getLovDocuments()) {
            if (lovDocument.getKey().equals(key)) {
                lovDocuments.getLovDocuments().remove(lovDocument);
                break;
            }
        }
        lovRepository.save(lovDocuments);
        return lovDocuments;
    }

    private boolean hasReference(String id) {
        return utils.hasNodeRef(id);
    }

    public LOVService(final MongoOperations operations, final LOVRepository lovRepository, final Utils utils) {
        this.operations = operations;
        this.lovRepository = lovRepository;
        this.utils = utils;
    }
}
