/*
 * Stores each map as a folder holding map.json with the map content and queue.json with pending
 * edit actions. loadMap reads map.json and hands it to checkQueue, which replays the queued
 * actions onto the nodes, edges and mapProps; when a queue file could be read, it then saves the
 * patched map back and empties the queue, so each action applies once. saveMap and putQueue
 * overwrite their files and create folders as needed, and getImages lists the nodes that carry an
 * image. Read, parse and write errors are reported and swallowed, except a missing map file found
 * while opening it.
 */
package it.dordalix.booktab.maps;

import it.dordalix.booktab.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * *****************************************************************************
 * Map Provider, which fetches and saves the info
 * *****************************************************************************
 */
public class MapProvider {

    private static final String MAP_JSON = "map.json";


    /**
     * JSON array of pending actions, each with op, class and payload, replayed by checkQueue.
     */
    private static final String MAP_QUEUE = "queue.json";


    public static final String MAP_THUMB = "mapthumb.jpg";

    //Get a map file and load it
    public static MapModel getMap(String dirPath) throws FileNotFoundException {
        // Wraps the JSON in a model; if loadMap returns null the model holds no content and its
        // getName returns null.
        MapModel map = new MapModel();
        JSONObject thisMap = loadMap(dirPath);

        map.load(thisMap);

        return map;
    }

    /**
     * Applies queued actions in file order, so a later action sees the result of an earlier one:
     * for example, create node n1 followed by update n1 leaves the updated payload in the map.
     */
    private static JSONObject checkQueue(JSONObject map, String dirPath) {
        File mapQueueFile = getQueueFile(new File(dirPath));
        JSONArray queue = getQueue(mapQueueFile);

        // A null queue (no file, or one that can't be read or parsed) leaves the map untouched,
        // and nothing is saved.
        if (queue != null) {
            for (int i = 0; i < queue.length(); i++)
                try {
                    JSONObject action = queue.getJSONObject(i);

                    // optString yields an empty string for a missing key, so an action without op
                    // or class matches no branch and is ignored.
                    String actionType = action.optString("op");
                    String actionClass = action.optString("class");

                    if (actionClass.equals("mapProps")) {
                        // mapProps actions replace the whole props object rather than merging
                        // fields.
                        map.put("mapProps", action.get("payload"));
                    } else if (actionClass.equals("node")) {
                        JSONObject payload = action.getJSONObject("payload");
                        if (actionType.equals("create")) {
                            map.getJSONArray("nodes").put(payload);
                        } else if (actionType.equals("delete")) {
                            // Delete rebuilds the array without every node whose id matches: nodes
                            // a, b, c with payload id b become a, c; an unknown id leaves the
                            // array as it was.
                            JSONArray nodes = map.getJSONArray("nodes");
                            JSONArray newnodes = new JSONArray();
                            for (int j = 0; j < nodes.length(); j++) {
                                JSONObject node = nodes.getJSONObject(j);
                                if (!node.getString("id").equals(payload.getString("id"))) {
                                    newnodes.put(node);
                                }

                            }
                            map.put("nodes", newnodes);
                        } else if (actionType.equals("update")) {
                            // Update swaps the payload in at the position of each matching id,
                            // keeping the order; when nothing matches, the node is not added.
                            JSONArray nodes = map.getJSONArray("nodes");
                            JSONArray newnodes = new JSONArray();
                            for (int j = 0; j < nodes.length(); j++) {
                                JSONObject node = nodes.getJSONObject(j);
                                if (node.getString("id").equals(payload.getString("id"))) {
                                    newnodes.put(payload);
                                } else {
                                    newnodes.put(node);
                                }

                            }
                            map.put("nodes", newnodes);
                        }
                    } else if (actionClass.equals("edge")) {
                        // Edges follow the same create, delete and update rules as nodes, matched
                        // on their id.
                        JSONObject payload = action.getJSONObject("payload");
                        if (actionType.equals("create")) {
                            map.getJSONArray("edges").put(payload);
                        } else if (actionType.equals("delete")) {
                            JSONArray edges = map.getJSONArray("edges");
                            JSONArray newedges = new JSONArray();
                            for (int j = 0; j < edges.length(); j++) {
                                JSONObject edge = edges.getJSONObject(j);
                                if (!edge.getString("id").equals(payload.getString("id"))) {
                                    newedges.put(edge);
                                }

                            }
                            map.put("edges", newedges);
                        } else if (actionType.equals("update")) {
                            JSONArray edges = map.getJSONArray("edges");
                            JSONArray newedges = new JSONArray();
                            for (int j = 0; j < edges.length(); j++) {
                                JSONObject edge = edges.getJSONObject(j);
                                if (edge.getString("id").equals(payload.getString("id"))) {
                                    newedges.put(payload);
                                } else {
                                    newedges.put(edge);
                                }

                            }
                            map.put("edges", newedges);
                        }
                    }

                } catch (JSONException ex) {
                    Log.e("Fallita applicazione patch mappa", ex);
                }


            // Saving the patched map happens whenever a queue file was parsed, even if it was
            // empty; the queue file is then emptied, so the same actions are not applied
            // again on the next load.
            saveMap(map.toString(), dirPath);
            putQueue(new JSONArray(), mapQueueFile);
        }

        return map;
    }

    /**
     * Returns one entry per node that has an image, holding the node id and the image name as
     * path; without a nodes array the list is empty.
     */
    public static ArrayList<MapImage> getImages(JSONObject m) {

        ArrayList<MapImage> images = new ArrayList<MapImage>();

        JSONArray nodes = null;
        try {
            nodes = m.getJSONArray("nodes");
        } catch (JSONException e) {
            Log.e("Ex gettings nodes", e);
        }


        if (nodes != null)
            for (int i = 0; i < nodes.length(); i++)
                try {
                    JSONObject node = nodes.getJSONObject(i);
                    if (node.has("image")) {
                        MapImage image = new MapImage();

                        image.id = node.getString("id");

                        JSONObject imgParams = node.getJSONObject("image");

                        image.path = imgParams.getString("name");

                        images.add(image);
                    }

                } catch (JSONException ex) {
                    // A node missing its id or image name is logged and left out, while the other
                    // nodes are still read.
                    Log.e("Ex adding nodeimage", ex);
                }


        return images;


    }

    //Reads the map file, applies the pending queue and returns it
    public static JSONObject loadMap(String dirPath) throws FileNotFoundException {
        // Stays null, and is returned as null, when map.json is absent or can't be read or parsed.
        JSONObject map = null;

        File cacheDir = new File(dirPath);
        File cacheFile = new File(cacheDir, MAP_JSON);

        if (cacheFile.exists()) {
            FileInputStream in = null;
            BufferedReader fileIn = null;

            try {
                in = new FileInputStream(cacheFile);
                fileIn = new BufferedReader(new InputStreamReader(in));

                StringBuilder builder = new StringBuilder();
                String buffer;
                // readLine drops the line breaks; JSON needs none outside strings, so the joined
                // text parses the same.
                while ((buffer = fileIn.readLine()) != null) {
                    builder.append(buffer);
                }

                map = new JSONObject(builder.toString());
                // Replaying the queue here also rewrites map.json and clears queue.json on disk,
                // so loading has side effects.
                map = checkQueue(map, dirPath);

            } catch (FileNotFoundException e) {
                Log.e("BOOKTAB", "File non esistente.");
                // Rethrown because the file existed a moment earlier; callers of loadMap and
                // getMap must handle it.
                throw e;
            } catch (IOException e) {
                Log.e("BOOKTAB", "Failed to read map for " + dirPath + ": " +
                        e.getMessage());
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (fileIn != null) {
                        fileIn.close();
                    }
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException e) {
                }
            }
        }

        return map;
    }

    //Writes a String to the map file in the given directory
    public static void saveMap(String objectToWrite, String dirPath) {
        try {

            File cacheDir = new File(dirPath);

            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }

            File cacheFile = new File(cacheDir, MAP_JSON);
            FileOutputStream in = new FileOutputStream(cacheFile);
            in.write(objectToWrite.getBytes());
            in.close();


        } catch (IOException e) {
            Log.e("BOOKTAB", "Failed to write map for " + dirPath + ": " +
                    e.getMessage());
        }
    }

    //Get the map Queue file
    public static File getQueueFile(File mapPath) {
        return new File(mapPath, MAP_QUEUE);
    }

    //Reads the map queue
    public static JSONArray getQueue(File queueFile) {
        JSONArray queue = null;


        // Returns null when the file is absent or unreadable, which checkQueue treats as nothing
        // to replay.
        if (queueFile.exists()) {
            FileInputStream in = null;
            BufferedReader fileIn = null;

            try {
                in = new FileInputStream(queueFile);
                fileIn = new BufferedReader(new InputStreamReader(in));

                StringBuilder builder = new StringBuilder();
                String buffer;
                while ((buffer = fileIn.readLine()) != null) {
                    builder.append(buffer);
                }

                queue = new JSONArray(builder.toString());

            } catch (IOException e) {
                Log.e("BOOKTAB", "Failed to read cache for " + queueFile.getAbsolutePath() + ": " +
                        e.getMessage());
            } catch (JSONException e) {
                Log.e("BOOKTAB", "Failed to parse cache for " + queueFile.getAbsolutePath() + ": " +
                        e.getMessage());
            } finally {
                try {
                    if (fileIn != null) {
                        fileIn.close();
                    }
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException e) {
                }
            }
        }

        return queue;
    }


    //Writes the map queue file
    public static void putQueue(JSONArray objectToWrite, File queueFile) {
        try {
            // The parent folders are made only when the queue file doesn't exist yet, so a first
            // write into a new map folder can succeed.
            if (!queueFile.exists()) {
                queueFile.getParentFile().mkdirs();
            }

            FileOutputStream in = new FileOutputStream(queueFile);
            in.write(objectToWrite.toString().getBytes());
            in.close();


        } catch (IOException e) {
            Log.e("BOOKTAB", "Failed to write cache map for " + queueFile.getAbsolutePath() + ": " +
                    e.getMessage());
        }
    }


}
