/*
 * Spring Data CRUD access to FileDocument records in MongoDB, keyed by String ids.
 */
package by.draderio.catalog.repository;

import by.draderio.catalog.model.FileDocument;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface FilesRepository extends MongoRepository<FileDocument, String> {
}
