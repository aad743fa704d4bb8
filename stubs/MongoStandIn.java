// STAND-IN FOR THE MONGODB SERVER: STARTS THE IN-MEMORY MONGO-JAVA-SERVER ON LOCALHOST:27017
// AND SERVES UNTIL IT IS STOPPED. DATA IS LOST WHEN IT STOPS.
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

public class MongoStandIn {

    public static void main(String[] args) throws Exception {
        new MongoServer(new MemoryBackend()).bind("localhost", 27017);
        System.out.println("MongoDB stand-in serving on localhost:27017");
        Thread.currentThread().join();
    }
}
