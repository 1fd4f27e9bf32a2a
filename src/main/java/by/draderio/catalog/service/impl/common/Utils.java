/*
 * Spring service that checks whether any ICSDocument in MongoDB still points at a given id, by
 * running two existence queries and combining their results.
 */
package by.draderio.catalog.service.impl.common;

import by.draderio.catalog.model.ICSDocument;

import javax.annotation.PostConstruct;

import lombok.AllArgsConstructor;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.query.Collation;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

@AllArgsConstructor
@Service
public class Utils {
    /**
     * Set through the Lombok-generated constructor, so Spring injects it and it never changes
     * afterwards.
     */
    private final MongoOperations operations;

    @PostConstruct
    public void init() {

    }
    // True if any document refers to the id as its parent or among its attributes
    public boolean hasNodeRef(String id){
        // Collation "ru" at strength 1 compares only base letters, so the parent_id match ignores
        // case and accents.
        boolean verdict_root=operations.exists(
                new Query(
                        Criteria.where("parent_id").is(id)
                )
                        .collation(
                                Collation.of("ru")
                                        .caseLevel(false)
                                        .strength(1)
                        ), ICSDocument.class);
        // With a single value, all(id) matches documents whose attributes array contains id, using
        // the same loose collation.
        boolean verdict_attr=operations.exists(
                new Query(
                        Criteria.where("attributes").all(id)
                )
                        .collation(
                                Collation.of("ru")
                                        .caseLevel(false)
                                        .strength(1)
                        ), ICSDocument.class);
        // Both queries have already run by this point, and a hit in either one counts as a
        // reference.
        return verdict_root||verdict_attr;
    }
}
