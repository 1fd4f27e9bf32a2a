/*
 * Spring Data CRUD access to LOVDocuments records in MongoDB, keyed by String ids.
 */
package by.draderio.catalog.repository;

import by.draderio.catalog.model.LOVDocuments;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface LOVRepository extends MongoRepository<LOVDocuments, String> {
}
