/*
 * Built empty and filled only through setters, with dates and image URLs held as plain strings and
 * nothing parsed or checked. From outside, only sizeOne, sizeFour and sizeFive can be read back.
 */
package co.altaria.cocoalink.model;

/**
 * One row of the banner_ads table, with one image URL per screen size.
 */
public class BannerAd {
    private int id;
    private String title;
    private String categoryName;
    private String expiryDate;
    /**
     * Each size field holds its own image URL and is set separately; nothing here ties one to
     * another or requires any of them to be set.
     */
    private String sizeOne;
    private String sizeTwo;
    private String sizeThree;
    private String sizeFour;
    private String sizeFive;

    public BannerAd() {
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    public String getSizeOne() {
        return sizeOne;
    }

    public void setSizeOne(String sizeOne) {
        this.sizeOne = sizeOne;
    }

    public void setSizeTwo(String sizeTwo) {
        this.sizeTwo = sizeTwo;
    }

    public void setSizeThree(String sizeThree) {
        this.sizeThree = sizeThree;
    }

    public String getSizeFour() {
        return sizeFour;
    }

    public void setSizeFour(String sizeFour) {
        this.sizeFour = sizeFour;
    }

    public String getSizeFive() {
        return sizeFive;
    }

    public void setSizeFive(String sizeFive) {
        this.sizeFive = sizeFive;
    }
}
