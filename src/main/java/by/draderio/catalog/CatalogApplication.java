package by.draderio.catalog;

import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;

import io.swagger.v3.oas.annotations.enums.SecuritySchemeType;
import io.swagger.v3.oas.annotations.security.SecurityScheme;

import org.bson.types.ObjectId;
import org.modelmapper.ModelMapper;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.jackson.Jackson2ObjectMapperBuilderCustomizer;
import org.springframework.context.annotation.Bean;

/**
 * Starts the service. Declares the BearerAuth scheme that every controller's SecurityRequirement
 * names; no token is checked.
 */
@SpringBootApplication
@SecurityScheme(name = "BearerAuth", type = SecuritySchemeType.HTTP, scheme = "bearer")
public class CatalogApplication {

    public static void main(String[] args) {
        SpringApplication.run(CatalogApplication.class, args);
    }

    @Bean
    public ModelMapper modelMapper() {
        return new ModelMapper();
    }

    /**
     * Writes an ObjectId, such as a product's _id, as its hex string.
     */
    @Bean
    public Jackson2ObjectMapperBuilderCustomizer objectIdAsHex() {
        return builder -> builder.serializerByType(ObjectId.class, ToStringSerializer.instance);
    }
}
