/*
 * RUNS MOVETOMONGO.PREPAREDATAANDMONGO AGAINST AN IN-MEMORY MONGO SERVER THAT STAYS BOUND TO
 * LOCALHOST:27017 FOR THE WHOLE CLASS. EACH TEST DROPS THE SHOP DATABASE, FEEDS EVENTS THROUGH
 * APPLY, THEN READS THE PEOPLE COLLECTION BACK TO CHECK THE EFFECT. IT COVERS INITIALCREATION,
 * SET, DELETE, ADDTOCOLLECTION AND REMOVEFROMCOLLECTION, PLUS A REPEATED ID AND AN EMPTY VOUT
 * ARRAY THAT MUST THROW.
 */
package lorrefen;

import static com.mongodb.client.model.Filters.eq;
import static org.junit.Assert.*;

import com.mongodb.MongoClient;
import com.mongodb.MongoWriteException;
import com.mongodb.client.MongoCollection;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import java.util.Arrays;
import org.bson.Document;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.*;

public class MoveToMongoTest {

    /**
     * SHARED BY ALL TESTS; THE SERVER MUST BE BOUND BEFORE THE CLIENT IS USED AND IS SHUT DOWN
     * ONLY AFTER THE CLIENT CLOSES.
     */
    private static MongoServer server;
    private static MongoClient client;
    private static MongoCollection<Document> people;

    @BeforeClass
    public static void startServer() {
        server = new MongoServer(new MemoryBackend());
        // THE CLIENT BELOW IS BUILT WITH NO ARGUMENTS, SO IT USES THE DRIVER DEFAULT OF
        // LOCALHOST:27017 AND FINDS THIS SERVER ONLY BECAUSE THE PORTS MATCH.
        server.bind("localhost", 27017);
        client = new MongoClient();
        people = client.getDatabase("shop").getCollection("people");
    }

    @AfterClass
    public static void stopServer() {
        client.close();
        server.shutdownNow();
    }

    @Before
    public void emptyDatabase() {
        // WITHOUT THIS, IDS SUCH AS 'A' WOULD SURVIVE FROM EARLIER TESTS AND A LATER CREATE WOULD
        // HIT A DUPLICATE KEY.
        client.getDatabase("shop").drop();
    }

    // WRAPS ONE EVENT (QUOTED WITH ') IN THE NODE OUTPUT AND RUNS IT AS THE PROGRAM DOES
    private static void apply(String event) throws Exception {
        String output = "{'vout':[{'items':[{'data':{'json':" + event + "}}]}]}";
        // EVERY SINGLE QUOTE BECOMES A DOUBLE QUOTE, SO AN EVENT CANNOT CARRY A LITERAL
        // APOSTROPHE.
        MoveToMongo.prepareDataAndMongo((JSONObject) new JSONParser().parse(output.replace('\'', '"')), "shop");
    }

    private static void create(Object id) throws Exception {
        apply("{'_id':" + id + ",'class':'people','event':'INITIALCREATION','data':{'name':'Ann','tags':['x','y']}}");
    }

    @Test
    public void initialCreationInsertsIdAndEveryDataKey() throws Exception {
        create("'a'");
        assertEquals(new Document("_id", "a").append("name", "Ann").append("tags", Arrays.asList("x", "y")),
                people.find(eq("_id", "a")).first());
    }

    @Test
    public void setReplacesOneAttributeAndIgnoresUnknownId() throws Exception {
        create("'a'");
        apply("{'_id':'a','class':'people','event':'SET','attribute':'name','data':{'name':'Bea'}}");
        // ID 'B' WAS NEVER CREATED, SO THE COUNT STAYING AT 1 SHOWS SET ADDS NO DOCUMENT.
        apply("{'_id':'b','class':'people','event':'SET','attribute':'name','data':{'name':'Cy'}}");
        assertEquals("Bea", people.find(eq("_id", "a")).first().get("name"));
        assertEquals(1, people.countDocuments());
    }

    @Test
    public void deleteRemovesTheDocument() throws Exception {
        create("'a'");
        create("'b'");
        apply("{'_id':'a','class':'people','event':'DELETE'}");
        assertNull(people.find(eq("_id", "a")).first());
        assertEquals(1, people.countDocuments());
    }

    @Test
    public void addToCollectionPushesArrayElementByElementAndSingleValues() throws Exception {
        create(7);
        apply("{'_id':7,'class':'people','event':'ADDTOCOLLECTION','attribute':'tags','data':{'tags':['z','v']}}");
        apply("{'_id':7,'class':'people','event':'ADDTOCOLLECTION','attribute':'tags','data':{'tags':'w'}}");
        // THE UNQUOTED 7 IS PARSED AS A LONG, SO THE STORED ID MATCHES 7L RATHER THAN INTEGER 7.
        assertEquals(Arrays.asList("x", "y", "z", "v", "w"), people.find(eq("_id", 7L)).first().get("tags"));
    }

    @Test
    public void removeFromCollectionPullsTheValue() throws Exception {
        create(7);
        apply("{'_id':7,'class':'people','event':'REMOVEFROMCOLLECTION','attribute':'tags','data':{'tags':'x'}}");
        assertEquals(Arrays.asList("y"), people.find(eq("_id", 7L)).first().get("tags"));
    }

    @Test(expected = MongoWriteException.class)
    public void secondInitialCreationOfOneIdFails() throws Exception {
        create("'a'");
        // THE SECOND INSERT REUSES _ID 'A', WHICH THE SERVER REJECTS AS A DUPLICATE KEY.
        create("'a'");
    }

    @Test(expected = IndexOutOfBoundsException.class)
    public void emptyVoutThrows() throws Exception {
        MoveToMongo.prepareDataAndMongo((JSONObject) new JSONParser().parse("{\"vout\":[]}"), "shop");
    }
}
