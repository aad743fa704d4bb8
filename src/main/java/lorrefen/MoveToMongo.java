/*
 * Applies one change event, read as JSON from a fixed file path, to a MongoDB database named by
 * the first program argument. The event object sits several levels deep in the parsed file, and
 * its "class" field picks the collection. Its "event" field then decides the write: set one field,
 * insert a whole document, delete by "_id", or push or pull an array value. Each run handles
 * exactly one event and opens one client connection.
 */
package lorrefen;

import com.mongodb.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import static com.mongodb.client.model.Filters.eq;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.bson.Document;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class MoveToMongo {

    /**
     * Needs at least one argument, but the file is read and parsed before args[0] is used, so a
     * missing argument fails only after parsing.
     */
    public static void main(String[] args) throws Exception{

        // DEFINE LOCATION OF NODE OUTPUT FILE
        String path = "/home/ubuntu/rawOutput.txt";

        // READ NODE OUTPUT FILE
        byte[] encoded = Files.readAllBytes(Paths.get(path));
        String fileContent = new String(encoded, StandardCharsets.UTF_8);

        // PARSE JSON
        JSONParser parser = new JSONParser();
        JSONObject jsonObject = (JSONObject) parser.parse(fileContent);

        // DEFINE MONGO DB NAME
        String mongoDbName = args[0];

        // CALL GENERAL FUNCTION
        prepareDataAndMongo(jsonObject, mongoDbName);
    }


    // PARSES NODE OUTPUT
    private static JSONObject parseDataObject(JSONObject data) throws ParseException {

        // Walks vout[0].items[0].data.json and takes only the first element at each array level;
        // any other shape throws a cast, index or null-pointer exception.
        JSONArray vout = (JSONArray) data.get("vout");
        JSONObject vout0 = (JSONObject) vout.get(0);
        JSONArray items = (JSONArray) vout0.get("items");
        JSONObject items0 = (JSONObject) items.get(0);
        JSONObject dataJson = (JSONObject) items0.get("data");
        JSONObject dataObject = (JSONObject) dataJson.get("json");
        System.out.println(dataObject);
        return dataObject;
    }

    public static void prepareDataAndMongo(JSONObject data, String mongoDbName) throws ParseException {
        JSONObject dataObject = parseDataObject(data);

        // SET UP MONGO CONNECTION, CLOSED WHEN THE WRITE ENDS OR THROWS
        try (MongoClient mongoClient = new MongoClient()) {
            MongoDatabase database = mongoClient.getDatabase(mongoDbName);
            // The collection name comes from the event's "class" value, so each class gets its own
            // collection.
            MongoCollection collection = database.getCollection(dataObject.get("class").toString());

            // INSERT WITH MONGO
            writeToMongo(dataObject, collection);
        }

    }

    public static void writeToMongo(JSONObject dataObject, MongoCollection collection) {


        // GET EVENT TYPE FROM OUTPUT
        String eventType = dataObject.get("event").toString();

        // IF SET
        if (eventType.equals("SET")){
            // The new value is looked up in the nested "data" object under the attribute name; if
            // that key is absent, the field is set to null.
            JSONObject dataNestedObject = (JSONObject) dataObject.get("data");
            Object value = dataNestedObject.get(dataObject.get("attribute").toString());
            collection.updateOne(eq("_id", dataObject.get("_id")), new Document("$set",
                    new Document(dataObject.get("attribute").toString(), value)));
        }


        // IF INITIAL CREATE
        if (eventType.equals("INITIALCREATION")){
            // "_id" is appended first; a "_id" key inside "data" would replace that value, since
            // the same key is appended again.
            Document document = new Document();
            document.append("_id", dataObject.get("_id"));
            JSONObject attributes = (JSONObject) dataObject.get("data");
            for (Iterator iterator = attributes.keySet().iterator(); iterator.hasNext();) {
                String key = (String) iterator.next();
                document.append(key, attributes.get(key));

            }
            collection.insertOne(document);
        }


        // IF DELETE
        if (eventType.equals("DELETE")){
            // Removes at most one document matching the event's "_id".
            collection.deleteOne(eq("_id", dataObject.get("_id")));
        }


        // IF ADD TO COLLECTION
        if (eventType.equals("ADDTOCOLLECTION")){
            JSONObject dataNestedObject = (JSONObject) dataObject.get("data");
            Object value = dataNestedObject.get(dataObject.get("attribute").toString());
            // A JSON array is pushed element by element, one update each: [a, b] gives two $push
            // calls, and an empty array gives none. Any other value is pushed as a single element.
            if (Collection.class.isAssignableFrom(value.getClass())){
                ArrayList<Object> valueArray = (ArrayList) value;
                for (Object item : valueArray){
                    collection.updateOne(eq("_id", dataObject.get("_id")),new Document("$push",
                            new Document(dataObject.get("attribute").toString(), item)));
                }
            } else{
                collection.updateOne(eq("_id", dataObject.get("_id")),new Document("$push",
                        new Document(dataObject.get("attribute").toString(), value)));
            }
        }

        // IF REMOVE FROM COLLECTION
        if (eventType.equals("REMOVEFROMCOLLECTION")){
            JSONObject unpackedData = (JSONObject) dataObject.get("data");
            // $pull removes every array element equal to this value from the matching document.
            Object value = unpackedData.get(dataObject.get("attribute"));
            collection.updateOne(eq("_id", dataObject.get("_id")),new Document("$pull",
                    new Document(dataObject.get("attribute").toString(), value)));
        }

    }


}
