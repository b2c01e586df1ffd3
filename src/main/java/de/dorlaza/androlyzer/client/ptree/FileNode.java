/*
 * Holds one node of a file tree: its name, slash-joined path, size, directory flag, parent link
 * and ordered child list. TreeGenerator builds the tree top-down. It passes the parent into each
 * constructor and then calls addChild. After the children are added it sets a directory's size
 * through setSize to the sum of their sizes.
 */
package de.dorlaza.androlyzer.client.ptree;

import java.util.ArrayList;

/**
 * Representing a File Node.
 *
 */
public class FileNode {
    /**
     * getChildren returns this same list, so callers that index it see the order in which addChild
     * appended the children.
     */
    private ArrayList<FileNode> children = new ArrayList<>();

    private String name;
    private String path;
    private boolean isDir;
    private long fileSize;
    private FileNode parent;

    public FileNode(String name, String path, long fileSize, boolean isDirectory, FileNode parent) {
        this.name = name;
        this.path = path;

        this.isDir = isDirectory;
        this.fileSize = fileSize;

        this.parent = parent;
    }

    /**
     * Only appends; the child's parent link comes from its own constructor, not from here.
     */
    public void addChild(FileNode n) {
        children.add(n);
    }

    public ArrayList<FileNode> getChildren() {
        return children;
    }

    public boolean isDirectory() {
        return this.isDir;
    }

    public FileNode getParent() { return this.parent; }

    public String getName() {
        return this.name;
    }

    public String getPath() { return this.path; }

    public long getSize() {
        return this.fileSize;
    }

    /**
     * Recurses through every descendant; the children's strings are concatenated with no separator
     * between them.
     */
    public String toString() {
        StringBuilder s = new StringBuilder();
        s.append(getName()).append("(").append(getPath()).append(" , ").append(getSize()).append(")");
        if(isDirectory()) {
            s.append(": {\n");
            for(FileNode child : getChildren()) {
                s.append(child.toString());
            }
            s.append("\n}");
        }

        return s.toString();
    }

    public void setSize(long size) {
        this.fileSize = size;
    }
}
