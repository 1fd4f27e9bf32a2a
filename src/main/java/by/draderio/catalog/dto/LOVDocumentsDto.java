package by.draderio.catalog.dto;

import by.draderio.catalog.model.LOVDocument;

import java.util.Set;

import lombok.Data;

/**
 * The same properties as LOVDocuments; ModelMapper maps them by name both ways.
 */
@Data
public class LOVDocumentsDto {
    private String id;
    private String name;
    private Set<LOVDocument> lovDocuments;
    private String company;
    private String parent;
}
