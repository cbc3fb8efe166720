package com.danielstone.materialaboutlibrary.items;

/**
 * Stand-in for material-about-library: what an item does when it is tapped.
 */
public interface MaterialAboutItemOnClickAction {

    void onClick();
}
