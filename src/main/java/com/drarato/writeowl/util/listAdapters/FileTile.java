package com.drarato.writeowl.util.listAdapters;

/**
 * One row of a file list: the file name, its date text and the icon's drawable id. Tiles are
 * equal when their file names are, so a list of tiles tells whether a name is already taken.
 */
public class FileTile {
    private String fileName;
    private String dateCreated;
    /**
     * A drawable resource id, 0 until set.
     */
    private int image_id;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(String dateCreated) {
        this.dateCreated = dateCreated;
    }

    public int getImage_id() {
        return image_id;
    }

    public void setImage_id(int image_id) {
        this.image_id = image_id;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        FileTile that = (FileTile) o;
        // Only fileName counts; date and image are ignored. Two null names are equal.
        return fileName != null ? fileName.equals(that.fileName) : that.fileName == null;
    }

    @Override
    public int hashCode() {
        // Agrees with equals: built from fileName alone, and 0 for null.
        return fileName != null ? fileName.hashCode() : 0;
    }
}
