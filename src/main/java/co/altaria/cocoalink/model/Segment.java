/*
 * Mutable pair of a local id and a segmentId, filled through setters after the empty constructor.
 * The two ids are separate fields and can differ.
 */
package co.altaria.cocoalink.model;

/**
 * User segment the server assigned.
 */
public class Segment {
    private int id;
    private int segmentId;

    public Segment() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getSegmentId() {
        return segmentId;
    }

    public void setSegmentId(int segmentId) {
        this.segmentId = segmentId;
    }
}
