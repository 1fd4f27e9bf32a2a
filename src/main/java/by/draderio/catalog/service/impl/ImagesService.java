/*
 * Saves uploaded images to ImagesRepository as BSON binary under a title, and reads or deletes
 * them by the id the repository assigns. addImage returns that id for later use with getImage and
 * deleteImage.
 */
package by.draderio.catalog.service.impl;

import by.draderio.catalog.model.ImgDocument;
import by.draderio.catalog.repository.ImagesRepository;

import java.io.IOException;

import javax.annotation.PostConstruct;

import org.bson.BsonBinarySubType;
import org.bson.types.Binary;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Service
public class ImagesService {
    private final ImagesRepository imagesRepository;

    @PostConstruct
    public void init() {
    }
    /**
     * Reads the whole upload into memory. insert returns the stored document, whose id is then
     * available.
     */
    public String addImage(String title, MultipartFile file) throws IOException {
        ImgDocument photo = new ImgDocument();
        photo.setTitle(title);
        photo.setImage(new Binary(BsonBinarySubType.BINARY, file.getBytes()));
        photo = imagesRepository.insert(photo);
        return photo.getId();
    }
    public ImgDocument getImage(String id) {
        // Optional.get throws NoSuchElementException for an unknown id instead of returning null.
        return imagesRepository.findById(id).get();
    }
    public void  deleteImage(String id) {
        imagesRepository.deleteById(id);
    }

    public ImagesService(final ImagesRepository imagesRepository) {
        this.imagesRepository = imagesRepository;
    }
}
