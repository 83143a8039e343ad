/*
 * Stand-in for the image picker library (com.esafirm.imagepicker), which no package registry
 * reachable here serves. It has only the members the app calls and does the real work through the
 * system: start() opens the system picker for images (several with multi()) for a result with its
 * own request code, and getImages turns the returned URIs into Images with a readable file path,
 * copying to the cache what is not a file.
 */
package com.esafirm.imagepicker.features;

/** When the picker returns; the system picker always returns once the choice is made (ALL). */
public enum ReturnMode {
    ALL
}
