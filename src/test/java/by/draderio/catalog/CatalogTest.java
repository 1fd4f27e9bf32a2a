package by.draderio.catalog;

import de.bwaldvogel.mongo.MongoServer;
import mongo.MongoStandIn;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;

/**
 * Starts the whole application against the MongoDB stand-in from stubs/, on a free port.
 */
@SpringBootTest
@AutoConfigureMockMvc
public abstract class CatalogTest {

    static final MongoServer mongo = MongoStandIn.start(0);

    @Autowired
    protected MockMvc mvc;

    @DynamicPropertySource
    static void mongoUri(DynamicPropertyRegistry registry) {
        registry.add("spring.data.mongodb.uri",
                () -> "mongodb://127.0.0.1:" + mongo.getLocalAddress().getPort() + "/catalog");
    }
}
