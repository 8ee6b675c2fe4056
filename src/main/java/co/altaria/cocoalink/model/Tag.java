/*
 * Serializable post tag holding a numeric id and a display name; neither value is checked when
 * set.
 */
package co.altaria.cocoalink.model;

import java.io.Serializable;

/**
 * Post tag.
 */
public class Tag implements Serializable {
    private int id;
    private String name;

    public Tag() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
