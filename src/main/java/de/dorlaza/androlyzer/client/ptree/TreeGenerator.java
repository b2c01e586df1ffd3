package de.dorlaza.androlyzer.client.ptree;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A transformer class to transform json data to tree nodes
 */
public class TreeGenerator {

    private static final String CHILDREN_JSON_KEY = "children";
    private static final String ID_JSON_KEY = "id";
    private static final String SIZE_JSON_KEY = "size";

    /**
     * Creates a new tree from the given json object and parent node
     * @param pkgTreeJson The json object to process
     * @param parent The parent node
     * @return The tree node
     */
    public static FileNode createFileTree(JSONObject pkgTreeJson, FileNode parent) {
        // Builds nodes depth-first. A directory's size is the sum of its children's sizes.
        FileNode newFileNode;
        String name = "";
        String path = "";
        if(parent != null)
            path = parent.getPath();
        long fileSize = 0;

        try {
            name = pkgTreeJson.getString(ID_JSON_KEY);
            if(parent == null) {
                // The root's path is its own name. A child named "res" under "app" gets "app/res".
                path = name;
            } else {
                path = parent.getPath() + "/" + name;
            }

            // is a directory?
            if(pkgTreeJson.has(CHILDREN_JSON_KEY)) {
                JSONArray childrenArray = pkgTreeJson.getJSONArray(CHILDREN_JSON_KEY);
                // Created with size 0 before the children so they can link to it as parent. The
                // real size is set once they are summed.
                newFileNode = new FileNode(name, path, fileSize, true, parent);
                // for each child create file node and add to children list
                for(int i = 0; i < childrenArray.length(); ++i) {
                    FileNode childNode = createFileTree(childrenArray.getJSONObject(i), newFileNode);
                    if(childNode == null)
                        continue;
                    fileSize += childNode.getSize();
                    newFileNode.addChild(childNode);
                }
                newFileNode.setSize(fileSize);
            } else { // else it's a leaf node
                fileSize = Long.valueOf(pkgTreeJson.getString(SIZE_JSON_KEY));
                newFileNode = new FileNode(name, path, fileSize, false, parent);
            }
        } catch (JSONException e) {
            // On a missing key the node becomes a leaf. It keeps its name, its path and any size
            // summed so far, and drops the children already read. A missing id leaves an empty
            // name and the parent's path.
            newFileNode = new FileNode(name, path, fileSize, false, parent);
        } catch (NumberFormatException e) {
            // A non-numeric size yields null instead of a node.
            e.printStackTrace();
            return null;
        }

        return newFileNode;
    }
}
