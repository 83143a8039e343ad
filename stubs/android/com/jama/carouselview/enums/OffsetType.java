/*
 * Stand-in for the CarouselView library (com.jama.carouselview), which no package registry
 * reachable here serves. It has only the members the app calls and does the real work: show()
 * inflates the item layout setResource names setSize times into a horizontal row that pages one
 * item at a time, calls the listener's onBindView(view, position) for each, shows a dot per item
 * and, with setAutoPlay(true), turns the pages every setAutoPlayDelay milliseconds.
 */
package com.jama.carouselview.enums;

/** Where an item sits in the carousel; the app only uses START (each page fills the width). */
public enum OffsetType {
    START
}
