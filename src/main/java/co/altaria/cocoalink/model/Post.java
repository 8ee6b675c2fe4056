/*
 * Mutable feed post that can be built in two ways: the empty constructor followed by setters, or
 * the long positional constructor. The positional constructor sets every field except likeCount
 * and userLiked, which then stay 0 and false. Each post carries its author, its category, cover
 * media fields, a rating and review next to an average rating, and four location levels, each held
 * both as a tag and as an id. Serializable, so the whole object can be written and read back as
 * one unit.
 */
package co.altaria.cocoalink.model;

import java.io.Serializable;

/**
 * News feed post (article, course lesson or ad), from the server or the posts table.
 */
public class Post implements Serializable {
    private int id;
    private String title;
    private String gist;
    /**
     * Besides real media type codes, the value 0 (together with id 0) and the value -1 mark
     * placeholder rows, so a new media type must not reuse either value.
     */
    private int coverMediaTypeId;
    private String coverMediaContent;
    private String coverMediaExtSource;
    /**
     * userId and userName are stored separately, and nothing keeps the name in step with the id.
     */
    private int userId;
    private String userName;
    /**
     * categoryId and categoryName are likewise independent, so changing one does not update the
     * other.
     */
    private int categoryId;
    private String categoryName;
    /**
     * createdAt and updatedAt are Strings, so ordering posts by them compares text. That matches
     * time order only when every value uses the same zero-padded, largest-unit-first layout.
     */
    private String createdAt;
    private String updatedAt;
    /**
     * userRating, userReview and averageRating are separate Strings, so they must be parsed before
     * any arithmetic, for example "4.5" to 4.5.
     */
    private String userRating;
    private String userReview;
    private String averageRating;
    /**
     * logId is 0 unless set, either by the positional constructor right after the rating fields or
     * by setLogId.
     */
    private int logId;
    /**
     * Each of the four location levels is held twice, once as a String tag and once as an int id.
     * The two halves are set independently, so a tag and its id can disagree.
     */
    private String countryLocationTag;
    private String zoneLocationTag;
    private String regionLocationTag;
    private String districtLocationTag;
    private int countryID;
    private int zoneID;
    private int regionID;
    private int districtID;
    /**
     * postType is free text, so a check with equals is an exact, case-sensitive match.
     */
    private String postType;
    /**
     * likeCount and userLiked are outside the positional constructor, so a post built with it
     * shows 0 likes and not liked until setLikeCount and setUserLiked are called.
     */
    private int likeCount;
    private boolean userLiked;

    public Post() {
    }

    /**
     * Only used with literals, to make placeholder rows: id 0 with coverMediaTypeId 0 is the
     * weather row, coverMediaTypeId -1 the editor header. Arguments up to logId follow the order
     * in which Database.insertPost logs the columns; then come the location tags and ids, each
     * from country down to district, and postType last. likeCount and userLiked are not taken;
     * PostsCache has no source for zoneLocationTag.
     */
    public Post(int id, String title, String gist, int coverMediaTypeId, String coverMediaContent,
            String coverMediaExtSource, int userId, String userName, int categoryId,
            String categoryName, String createdAt, String updatedAt, String userRating,
            String userReview, String averageRating, int logId, String countryLocationTag,
            String zoneLocationTag, String regionLocationTag, String districtLocationTag,
            int countryID, int zoneID, int regionID, int districtID, String postType) {
        // Assignments follow the parameter order. Many neighbouring parameters share a type, such
        // as the four String location tags followed by the four int ids, so swapping two arguments
        // still compiles and only shows up as wrong data.
        this.id = id;
        this.title = title;
        this.gist = gist;
        this.coverMediaTypeId = coverMediaTypeId;
        this.coverMediaContent = coverMediaContent;
        this.coverMediaExtSource = coverMediaExtSource;
        this.userId = userId;
        this.userName = userName;
        this.categoryId = categoryId;
        this.categoryName = categoryName;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.userRating = userRating;
        this.userReview = userReview;
        this.averageRating = averageRating;
        this.logId = logId;
        // Tags are assigned in the order country, zone, region, district, and the ids below follow
        // the same order.
        this.countryLocationTag = countryLocationTag;
        this.zoneLocationTag = zoneLocationTag;
        this.regionLocationTag = regionLocationTag;
        this.districtLocationTag = districtLocationTag;
        this.countryID = countryID;
        this.zoneID = zoneID;
        this.regionID = regionID;
        this.districtID = districtID;
        this.postType = postType;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getGist() {
        return gist;
    }

    public void setGist(String gist) {
        this.gist = gist;
    }

    public int getCoverMediaTypeId() {
        return coverMediaTypeId;
    }

    public void setCoverMediaTypeId(int coverMediaTypeId) {
        this.coverMediaTypeId = coverMediaTypeId;
    }

    public String getCoverMediaContent() {
        return coverMediaContent;
    }

    public void setCoverMediaContent(String coverMediaContent) {
        this.coverMediaContent = coverMediaContent;
    }

    public String getCoverMediaExtSource() {
        return coverMediaExtSource;
    }

    public void setCoverMediaExtSource(String coverMediaExtSource) {
        this.coverMediaExtSource = coverMediaExtSource;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public String getUserRating() {
        return userRating;
    }

    public void setUserRating(String userRating) {
        this.userRating = userRating;
    }

    public String getUserReview() {
        return userReview;
    }

    public void setUserReview(String userReview) {
        this.userReview = userReview;
    }

    public String getAverageRating() {
        return averageRating;
    }

    public void setAverageRating(String averageRating) {
        this.averageRating = averageRating;
    }

    public int getLogId() {
        return logId;
    }

    public void setLogId(int logId) {
        this.logId = logId;
    }

    public String getCountryLocationTag() {
        return countryLocationTag;
    }

    public void setCountryLocationTag(String countryLocationTag) {
        this.countryLocationTag = countryLocationTag;
    }

    public String getZoneLocationTag() {
        return zoneLocationTag;
    }

    public void setZoneLocationTag(String zoneLocationTag) {
        this.zoneLocationTag = zoneLocationTag;
    }

    public String getRegionLocationTag() {
        return regionLocationTag;
    }

    public void setRegionLocationTag(String regionLocationTag) {
        this.regionLocationTag = regionLocationTag;
    }

    public String getDistrictLocationTag() {
        return districtLocationTag;
    }

    public void setDistrictLocationTag(String districtLocationTag) {
        this.districtLocationTag = districtLocationTag;
    }

    public int getCountryID() {
        return countryID;
    }

    public void setCountryID(int countryID) {
        this.countryID = countryID;
    }

    public int getZoneID() {
        return zoneID;
    }

    public void setZoneID(int zoneID) {
        this.zoneID = zoneID;
    }

    public int getRegionID() {
        return regionID;
    }

    public void setRegionID(int regionID) {
        this.regionID = regionID;
    }

    public int getDistrictID() {
        return districtID;
    }

    public void setDistrictID(int districtID) {
        this.districtID = districtID;
    }

    public String getPostType() {
        return postType;
    }

    public void setPostType(String postType) {
        this.postType = postType;
    }

    public int getLikeCount() {
        return likeCount;
    }

    public void setLikeCount(int likeCount) {
        this.likeCount = likeCount;
    }

    public boolean isUserLiked() {
        return userLiked;
    }

    public void setUserLiked(boolean userLiked) {
        this.userLiked = userLiked;
    }
}
