/*
 * Picks an image resource id for a given on-screen square size from candidates kept in their
 * natural sort order: the first candidate whose width reaches the size wins, otherwise the last
 * one.
 */
package com.brarato.musca.chess.puzzle.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SquareResourceScreenConfig {

    private List<SquareImageResource> resources;

    public SquareResourceScreenConfig(SquareImageResource... squaredImageResources)
    {
        resources = new ArrayList<SquareImageResource>(squaredImageResources.length);

        Collections.addAll(resources, squaredImageResources);
        Collections.sort(resources);
    }

    public int getBestMatchResourceId(float screenSquareSize)
    {
        for (SquareImageResource r: resources)
        {
            if (r.width >= screenSquareSize)
                return r.resourceId;
        }

        // No candidate is wide enough, so the last one in sort order is used. With no resources at
        // all, get(-1) throws IndexOutOfBoundsException.
        return resources.get(resources.size() - 1).resourceId;
    }
}
