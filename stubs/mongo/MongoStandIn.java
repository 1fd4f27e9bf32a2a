package mongo;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.Index;
import de.bwaldvogel.mongo.backend.IndexKey;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.backend.memory.MemoryDatabase;
import de.bwaldvogel.mongo.backend.memory.index.MemoryUniqueIndex;
import de.bwaldvogel.mongo.bson.BsonRegularExpression;
import de.bwaldvogel.mongo.bson.Document;

import java.util.List;

/**
 * Stand-in for a MongoDB server, which can't be installed here: mongo-java-server's in-memory
 * backend on 127.0.0.1, at the port given as the first argument (27017 by default). Data lives
 * only as long as the process. Collations are accepted but ignored. A unique index over several
 * fields leaves a query with a regular expression to a scan, since the package can't search such
 * an index by one.
 */
public class MongoStandIn {

    public static MongoServer start(int port) {
        MongoServer server = new MongoServer(new MemoryBackend() {
            @Override
            public MemoryDatabase openOrCreateDatabase(String databaseName) {
                return new MemoryDatabase(databaseName, getCursorRegistry()) {
                    @Override
                    protected Index<Integer> openOrCreateUniqueIndex(String collectionName, String indexName,
                                                                     List<IndexKey> keys, boolean sparse) {
                        return new MemoryUniqueIndex(indexName, keys, sparse) {
                            @Override
                            public synchronized boolean canHandle(Document query) {
                                if (isCompoundIndex()
                                        && query.values().stream().anyMatch(BsonRegularExpression::isRegularExpression)) {
                                    return false;
                                }
                                return super.canHandle(query);
                            }
                        };
                    }
                };
            }
        });
        server.bind("127.0.0.1", port);
        return server;
    }

    public static void main(String[] args) {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 27017);
    }
}
