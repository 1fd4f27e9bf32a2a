/*
 * Stores a named set of values in the "lov" collection, with an owning company and a parent
 * string; LOVDocumentsDto carries the same properties.
 */
package by.draderio.catalog.model;

import java.util.Set;

import lombok.Data;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "lov")
@Data
public class LOVDocuments {
    @Id
    private String id;

    private String name;
    /**
     * A Set, so two values equal in key, name and type collapse into one.
     */
    private Set<LOVDocument> lovDocuments;
    private String company;
    private String parent;
}
