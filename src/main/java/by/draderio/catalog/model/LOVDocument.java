package by.draderio.catalog.model;

import lombok.Data;

/**
 * One value of a list: its key, its name and its type.
 */
@Data
public class LOVDocument {
    private String key;
    private String name;
    private int type;
}
