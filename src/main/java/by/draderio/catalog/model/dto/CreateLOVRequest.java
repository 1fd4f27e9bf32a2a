/*
 * JSON body for creating a list: a required name plus key-to-name pairs that become its values.
 */
package by.draderio.catalog.model.dto;

import java.util.HashMap;

import javax.validation.constraints.NotBlank;

import lombok.Data;

@Data
public class CreateLOVRequest {
    /**
     * A null, empty or whitespace-only name is refused with 400.
     */
    @NotBlank
    private String name;

    private HashMap<String, String> lovs;
    private String company;
    private String parent;
}
