/*
 * Stand-in for the image picker library (com.esafirm.imagepicker), which no package registry
 * reachable here serves. It has only the members the app calls and does the real work through the
 * system: start() opens the system picker for images (several with multi()) for a result with its
 * own request code, and getImages turns the returned URIs into Images with a readable file path,
 * copying to the cache what is not a file.
 */
package com.esafirm.imagepicker.model;

/** A picked image, readable at getPath(). */
public class Image {

    private final String path;

    public Image(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
