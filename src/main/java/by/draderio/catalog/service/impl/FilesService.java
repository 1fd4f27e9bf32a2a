/*
 * Stores uploaded files in two parts: the bytes go into MongoDB GridFS, and a FileDocument record
 * saved through the repository holds the type, the title and the GridFS id. Reads resolve the
 * record first and then its GridFS entry by that id, so a record can exist while its content is
 * absent. Lookups of unknown ids return null or do nothing instead of throwing. Any stream handed
 * out stays open until the caller closes it.
 */
package by.draderio.catalog.service.impl;

import by.draderio.catalog.exception.ICSException;
import by.draderio.catalog.model.FileDocument;
import by.draderio.catalog.repository.FilesRepository;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.gridfs.model.GridFSFile;

import java.io.IOException;
import java.io.InputStream;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.gridfs.GridFsOperations;
import org.springframework.data.mongodb.gridfs.GridFsTemplate;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Service
public class FilesService {

    private final MongoOperations mongo_operations;
    private final FilesRepository filesRepository;
    private final GridFsTemplate gridFsTemplate;
    private final GridFsOperations operations;

    private final MongoCollection<Document> collection;

    public FilesService(final MongoOperations mongo_operations, final GridFsTemplate gridFsTemplate,
        final GridFsOperations operations, final FilesRepository filesRepository) throws ICSException {
        this.mongo_operations = mongo_operations;
        this.gridFsTemplate = gridFsTemplate;
        this.operations = operations;
        this.filesRepository = filesRepository;


        this.collection = mongo_operations.getCollection("files");
    }

    /**
     * Returns the FileDocument's id, not the GridFS id. If the insert fails after the store, the
     * GridFS content stays behind without a record.
     */
    public String uploadFile(final String title, final String type, final MultipartFile file) throws IOException {

        DBObject metaData = new BasicDBObject();
        metaData.put("type", type);
        metaData.put("title", title);

        ObjectId id;
        try (InputStream content = file.getInputStream()) {
            // file.getName() is the multipart form field name, not the client's file name. The try
            // block closes the upload stream once GridFS has read it.
            id = gridFsTemplate.store(content, file.getName(), file.getContentType(), metaData);
        }

        FileDocument document = new FileDocument();
        document.setType(type);
        document.setTitle(title);
        document.setFile_id(id.toString());

        filesRepository.insert(document);

        return document.getId();
    }

    /**
     * Returns null when no FileDocument has this id. Otherwise an open GridFS stream is attached
     * to the returned document, unless its GridFS content is gone, and the caller owns closing it.
     */
    public FileDocument getFile(final String id) throws IllegalStateException, IOException {
        FileDocument file = filesRepository.findById(id).orElse(null);
        if (file == null){
            return null;
        }

        // Matches the GridFS _id against the file_id string that the record saved at upload.
        GridFSFile file_fs = gridFsTemplate.findOne(new Query(Criteria.where("_id").
            is(file.getFile_id())));
        if (file_fs != null){
            file.setStream(operations.getResource(file_fs).getInputStream());
        }

        return file;
    }

    /**
     * Calls getFile and closes its stream, then looks up the same GridFS entry again and opens a
     * second stream. Returns null when either record is missing.
     */
    public InputStream getFileStream(final String id) throws IllegalStateException, IOException {
        FileDocument file = getFile(id);

        if (file == null){
            return null;
        }
        // The stream opened by getFile is closed here so that it does not leak, because a fresh
        // stream is opened below after a second lookup.
        if (file.getStream() != null){
            file.getStream().close();
        }

        GridFSFile file_fs = gridFsTemplate.findOne(new Query(Criteria.where("_id").
            is(file.getFile_id())));

        if (file_fs == null){
            return null;
        }
        return operations.getResource(file_fs).getInputStream();
    }

    /**
     * Deletes the GridFS content and the FileDocument record. An unknown id is a silent no-op.
     */
    public void deleteFile(final String id) {
        FileDocument file = filesRepository.findById(id).orElse(null);
        if (file == null){
            return;
        }

        // The GridFS content is removed before the record. If the record delete then fails, the
        // record points at content that no longer exists.
        operations.delete(new Query(Criteria.where("_id").is(file.getFile_id())));
        filesRepository.deleteById(id);
    }

}
