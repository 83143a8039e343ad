/*
 * Stand-in for the CarouselView library (com.jama.carouselview), which no package registry
 * reachable here serves. It has only the members the app calls and does the real work: show()
 * inflates the item layout setResource names setSize times into a horizontal row that pages one
 * item at a time, calls the listener's onBindView(view, position) for each, shows a dot per item
 * and, with setAutoPlay(true), turns the pages every setAutoPlayDelay milliseconds.
 */
package com.jama.carouselview.enums;

/** How the page indicator moves; the app only uses SLIDE (the dot of the page shown lights up). */
public enum IndicatorAnimationType {
    SLIDE
}
