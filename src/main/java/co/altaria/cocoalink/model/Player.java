/*
 * Immutable leaderboard row: name, image, level and points are fixed in the constructor and read
 * back through getters only.
 */
package co.altaria.cocoalink.model;

/**
 * Leaderboard entry shown by PlayerAdapter.
 */
public class Player {
    private String name;
    private String image;
    private int level;
    /**
     * level and points are independent ints, and nothing here derives one from the other.
     */
    private int points;

    public Player(String name, String image, int level, int points) {
        this.name = name;
        this.image = image;
        this.level = level;
        this.points = points;
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }

    public int getLevel() {
        return level;
    }

    public int getPoints() {
        return points;
    }
}
