/*
 * Maps one node of the "ics" MongoDB collection; Lombok's @Data supplies the accessors that are
 * not written out here.
 */
package by.draderio.catalog.model;

import java.util.Set;

import lombok.Data;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "ics")
@Data
public class ICSDocument {
    @Id
    private String _id;

    private String name;
    private String parent_id;
    private String full_name;
    private int type;
    private String[] attributes;

    public String[] getAttributes() {
        return attributes;
    }

    /**
     * This setter replaces the generated one. It copies the set into an array in the set's
     * iteration order, and a null set throws NullPointerException.
     */
    public void setAttributes(Set<String> attributes) {
        this.attributes = attributes.toArray(new String[0]);
    }

    private String company;
    private String img_id;
    private String file_id;
    public ICSDocument(){
    }
}
