/*
 * Spring Data CRUD access to ICSDocument nodes in MongoDB, keyed by String ids.
 */
package by.draderio.catalog.repository;

import by.draderio.catalog.model.ICSDocument;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface ICSRepository extends MongoRepository<ICSDocument, String> {
}
