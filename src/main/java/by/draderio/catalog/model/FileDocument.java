package by.draderio.catalog.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.InputStream;

import lombok.Data;

import org.springframework.data.annotation.Id;
import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A file's record; file_id is the GridFS id of its content. The stream is set on reading and is
 * neither stored nor written to JSON.
 */
@Document(collection = "files")
@Data
public class FileDocument {
    @Id
    private String id;

    private String title;
    private String type;
    private String file_id;

    @Transient
    @JsonIgnore
    private InputStream stream;
}
