/*
 * Declares one callback that receives a moved file's name and a long total size.
 */
package it.dordalix.booktab.interfaces;

public interface FileCopierListener {
    void movedFile(String fileName, long totalSize);
}
