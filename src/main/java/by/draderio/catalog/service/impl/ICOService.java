/*
 * Manages ICO entries as raw BSON documents in the "ico" collection. Each entry is tied to an ICS
 * node through icsDocId and, optionally, to a stored file through attachment_file_id. Spring runs
 * init after construction to create the indexes, including the unique designation-and-company key
 * that rejects duplicate inserts. createICO checks the node through ICSService, and file attach
 * and detach go through manageFile, which checks the file through FilesService. Searches build
 * case-insensitive substring filters over any fields.
 */
package by.draderio.catalog.service.impl;

import by.draderio.catalog.exception.ICSException;
import by.draderio.catalog.model.FileDocument;
import by.draderio.catalog.model.ICSDocument;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Collation;
import com.mongodb.client.model.CollationStrength;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.IndexOptions;
import com.mongodb.client.model.Indexes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

@Service
public class ICOService {

    private final ICSService icsService;

    private final FilesService fileService;

    private final MongoCollection<Document> collection;

    public ICOService(final MongoOperations operations, final ICSService icsService, final FilesService fileService) throws ICSException {
        this.icsService = icsService;
        this.fileService = fileService;

        this.collection = operations.getCollection("ico");
    }

    @PostConstruct
    public void init() {
        // The collation follows Russian rules at primary strength, so case and accents are
        // ignored. Designation "Ab-1" with company "Acme" therefore clashes with "ab-1" and
        // "ACME", and the server rejects the second insert.
        collection.createIndex(Indexes.ascending("designation", "company"),
            new IndexOptions().unique(true).name("index_ico").
                collation(Collation.builder().locale("ru").caseLevel(false).
                    collationStrength(CollationStrength.PRIMARY).build()));

        // This index on the node reference is not unique, so many ICOs may share one icsDocId.
        collection.createIndex(Indexes.ascending("icsDocId"),
            new IndexOptions().name("index_ref"));

        collection.createIndex(Indexes.ascending("company"),
            new IndexOptions().name("index_name"));
    }

    public Document createICO(final HashMap<String, String> attributes) throws ICSException {

        validation(attributes);

        // The node must exist. If the node names a company, that company must equal the ICO's; a
        // node with a null company accepts any company.
        ICSDocument doc = icsService.getNodeById(attributes.get("icsDocId"));
        if (doc == null){
            throw new ICSException("Error: icsDocument not found", Thread.currentThread().getStackTrace());
        }

        if (doc.getCompany() != null && !doc.getCompany().equals(attributes.get("company"))) {
            throw new ICSException("Error: company from document not equal company from ICO",
                Thread.currentThread().getStackTrace());
        }

        // Every attribute is copied as a string field after a fresh ObjectId. For example,
        // {designation: "A1", company: "X", icsDocId: "n1"} becomes those three fields plus _id.
        // An "_id" key in the map overwrites the generated ObjectId with its string value.
        Document document = new Document();
        document.append("_id", new ObjectId());
        for (String  key: attributes.keySet()){
            document.append(key, attributes.get(key));
        }

        collection.insertOne(document);

        return document;
    }

    public void deleteICO(final String  id) throws ICSException {
        // new ObjectId throws IllegalArgumentException for a string that is not a 24-digit hex id.
        // A valid id that matches no entry deletes nothing.
        Bson query = Filters.eq("_id", new ObjectId(id));
        collection.deleteOne(query);
    }

    public Document deleteFile(final String id) throws ICSException, IOException {
        return manageFile(id, null);
    }

    public Document addFile(final String id, final String file_id) throws ICSException, IOException {
        return manageFile(id, file_id);
    }

    public List<Document> getICOs(final HashMap<String, String> attributes) throws ICSException {
        if (attributes.isEmpty()) {
            throw new ICSException("Error: list of attributes are empty", Thread.currentThread().getStackTrace());
        }

        Query query = new Query();

        // Each value is escaped with Pattern.quote and matched case-insensitively anywhere in its
        // field, and every criterion must hold. For example, {designation: "a.b"} matches "XA.BY"
        // but not "axb".
        for (String key: attributes.keySet()){
            query.addCriteria(Criteria.where(key).regex(Pattern.quote(attributes.get(key)), "i"));
        }

        return collection.find(query.getQueryObject()).into(new ArrayList<>());
    }

    private void validation(final HashMap<String, String> attributes) throws ICSException {
        if (attributes.isEmpty()) {
            throw new ICSException("Error: list of attributes are empty", Thread.currentThread().getStackTrace());
        }

        if (!attributes.containsKey("designation")) {
            throw new ICSException("Error: designation not found", Thread.currentThread().getStackTrace());
        }

        if (!attributes.containsKey("company")) {
            throw new ICSException("Error: company not found", Thread.currentThread().getStackTrace());
        }

        if (!attributes.containsKey("icsDocId")) {
            throw new ICSException("Error: icsDocId not found", Thread.currentThread().getStackTrace());
        }
    }

    private Document manageFile(final String id, final String file_id) throws ICSException, IOException {
        Bson query = Filters.eq("_id", new ObjectId(id));

        Document document = collection.find(query).first();

        if (document == null){
            throw new ICSException("Error: ICO not found", Thread.currentThread().getStackTrace());
        }

        // Any existing attachment is dropped first, so a null file_id detaches the file and a
        // non-null one replaces the old link.
        if (document.containsKey("attachment_file_id")) {
            document.remove("attachment_file_id");
        }

        if (file_id != null) {
            // getFile serves only to prove that the file exists. It opens a GridFS stream, which
            // is closed at once.
            FileDocument file = fileService.getFile(file_id);
            if (file == null) {
                throw new ICSException("Error: File not found", Thread.currentThread().getStackTrace());
            }
            if (file.getStream() != null) {
                file.getStream().close();
            }

            document.append("attachment_file_id", file_id);
        }

        // The whole document is written back, so changes made by others between the find and this
        // replace are overwritten.
        collection.replaceOne(query, document);
        return document;
    }

    public String getFile(final String id) throws ICSException, IOException {
        Bson query = Filters.eq("_id", new ObjectId(id));

        Document document = collection.find(query).first();

        if (document == null){
            throw new ICSException("Error: ICO not found", Thread.currentThread().getStackTrace());
        }

        if (document.containsKey("attachment_file_id")) {
            return (String) document.get("attachment_file_id");
        }

        // An empty string, not null, means the ICO has no attachment.
        return "";
    }
}
