/*
 * Maps an image record in the "images" collection; Lombok's Data generates its accessors, equals
 * and hashCode.
 */
package by.draderio.catalog.model;

import lombok.Data;

import org.bson.types.Binary;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "images")
@Data
public class ImgDocument {
    @Id
    private String id;

    private String title;
    /**
     * Raw bytes, which Jackson writes under image.data as Base64.
     */
    private Binary image;
}
