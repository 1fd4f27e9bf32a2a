/*
 * Spring Data CRUD access to ImgDocument records in MongoDB, keyed by String ids.
 */
package by.draderio.catalog.repository;

import by.draderio.catalog.model.ImgDocument;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface ImagesRepository  extends MongoRepository<ImgDocument, String> {
}
