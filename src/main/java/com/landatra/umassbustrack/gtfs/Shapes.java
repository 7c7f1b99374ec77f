/*
 * Gathers the points that share one shape ID as they are read, in any order, and then orders them
 * by sequence number so the list can be drawn as a path. Callers add all points first and sort
 * before reading getShapes.
 */
package com.landatra.umassbustrack.gtfs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The points of one shape ID. They arrive in no set order and are put in path order by
 * sortShapsBySequence.
 */
public class Shapes {
    private String shapeID;
    private ArrayList<Shape> shapes = new ArrayList<>();

    public Shapes(String shapeID) {
        this.shapeID = shapeID;
    }

    public void addShape(Shape shape) {
        shapes.add(shape);
    }

    public void sortShapsBySequence() {
        // Sorts in place, ascending, so sequences 3, 1, 2 become 1, 2, 3; points with equal
        // sequence keep their order because Collections.sort is stable.
        Collections.sort(shapes, new Comparator<Shape>() {
            @Override
            public int compare(Shape lhs, Shape rhs) {
                return Integer.compare(lhs.getSequence(), rhs.getSequence());
            }
        });
    }

    /**
     * Returns the live list, so later adds or sorts show through to the caller.
     */
    public ArrayList<Shape> getShapes() {
        return shapes;
    }

    public int count() {
        return shapes.size();
    }
}
