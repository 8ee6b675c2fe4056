/*
 * Mutable leaderboard row with an id, a rank, an image, a name, an achievement text and total
 * points. Being Serializable, it can be written whole.
 */
package co.altaria.cocoalink.model;

import java.io.Serializable;

/**
 * Leaderboard row of a course or competition.
 */
public class Ranking implements Serializable {
    private int id;
    /**
     * rank is stored rather than computed from totalPoints, so a row's rank can disagree with its
     * points, and any sorting is the caller's job.
     */
    private int rank;
    private String image;
    private String name;
    /**
     * achievement is free text, kept apart from the numeric totalPoints.
     */
    private String achievement;
    private int totalPoints;

    public Ranking() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAchievement() {
        return achievement;
    }

    public void setAchievement(String achievement) {
        this.achievement = achievement;
    }

    public int getTotalPoints() {
        return totalPoints;
    }

    public void setTotalPoints(int totalPoints) {
        this.totalPoints = totalPoints;
    }
}
