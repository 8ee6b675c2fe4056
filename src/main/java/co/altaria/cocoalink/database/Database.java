/*
 * Stores the app's local data in one SQLite file opened through an inner SQLiteOpenHelper, and
 * offers insert, query, update and delete helpers per table: posts and their parts, ratings, quiz
 * responses, courses, post and app timing logs, error logs, messages, category tracking and banner
 * ads. The helper builds the full schema for a new file and runs a chain of numbered upgrade steps
 * when the stored version is older. Every data method works on the one shared ourDatabase handle,
 * so open(), or one of the methods that reopen the handle themselves, must run first. Most methods
 * catch exceptions and return false, null, zero or an empty list instead of throwing. Integer
 * status columns mark rows as pending, and the readers for pending work select status 0.
 */
package co.altaria.cocoalink.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import co.altaria.cocoalink.application.ApplicationController;
import co.altaria.cocoalink.model.AppLog;
import co.altaria.cocoalink.model.BannerAd;
import co.altaria.cocoalink.model.Course;
import co.altaria.cocoalink.model.ErrorLog;
import co.altaria.cocoalink.model.Message;
import co.altaria.cocoalink.model.Part;
import co.altaria.cocoalink.model.Post;
import co.altaria.cocoalink.model.PostLog;
import co.altaria.cocoalink.model.Rating;
import co.altaria.cocoalink.model.Response;
import co.altaria.cocoalink.model.ResponseMain;
import co.altaria.cocoalink.model.Settings;
import co.altaria.cocoalink.utility.StaticUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one DbHandler and the SQLiteDatabase it last handed out. Every query and write goes
 * through that handle, and close() makes it unusable until open() or a method that reopens the
 * handle itself runs again.
 */
public class Database {
    /**
     * This is the file name given to SQLiteOpenHelper. Changing it makes the helper create a new,
     * empty database instead of upgrading the existing one.
     */
    private static final String DATABASE_NAME = "Cocoalink";
    /**
     * SQLiteOpenHelper compares this number with the version stored in the file on the first
     * getWritableDatabase(). A new file runs onCreate, and an older one runs onUpgrade with both
     * numbers, so a file at version 4 gets onUpgrade(db, 4, 7). The helper's default onDowngrade
     * throws, so a file stored at a higher version than this cannot be opened. Raising the number
     * needs a matching upgrade step and switch case.
     */
    private static final int DATABASE_VERSION = 7;

    /**
     * This is the autoincrement row key shared by every table. The column-name constants are the
     * literal names in the on-disk schema, so changing a value breaks existing files unless an
     * upgrade step adds or renames the column.
     */
    public static final String ID = "id";

    /**
     * Cached posts. post_id is the id copied into Post.id by the readers. The local id key is used
     * only to order getPosts.
     */
    private static final String POSTS_TABLE = "posts";
    public static final String POST_ID = "post_id";
    public static final String TITLE = "title";
    public static final String GIST = "gist";
    public static final String COVER_MEDIA_TYPE_ID = "cover_media_type_id";
    public static final String COVER_MEDIA_CONTENT = "cover_media_content";
    public static final String COVER_MEDIA_EXT_SOURCE = "cover_media_ext_source";
    public static final String POST_TYPE = "post_type";
    public static final String USER_ID = "user_id";
    public static final String USER_NAME = "user_name";
    public static final String CATEGORY_ID = "category_id";
    public static final String CATEGORY_NAME = "category_name";
    public static final String CREATED_AT = "created_at";
    public static final String UPDATED_AT = "updated_at";
    public static final String USER_RATING = "user_rating";
    public static final String USER_REVIEW = "user_review";
    public static final String AVERAGE_RATING = "average_rating";
    /**
     * The posts table gets this column from onCreate, while upgraded files get it from step 2 with
     * 0 for old rows. post_logs uses the same name.
     */
    public static final String LOG_ID = "log_id";

    /**
     * Rating and review rows. Separate post, input and course id columns let the getters and
     * deleters look a rating up by any of the three. Files older than version 2 get course_id from
     * step 1.
     */
    private static final String RATINGS_TABLE = "ratings";
    public static final String INPUT_ID = "input_id";
    public static final String COURSE_ID = "course_id";
    public static final String RATING = "rating";
    public static final String REVIEW = "review";

    /**
     * One header row per quiz attempt, keyed by post_id and quiz_id, holding the question count, a
     * course id and a status flag. Competition attempts store post_id 0.
     */
    private static final String RESPONSES_MAIN_TABLE = "responses_main";
    public static final String QUIZ_ID = "quiz_id";
    public static final String COUNT = "count";
    public static final String STATUS = "status";

    /**
     * One row per answered question, keyed by post_id, quiz_id and question_id, holding the
     * selected option, its points, a course id and a status flag.
     */
    private static final String RESPONSES_TABLE = "responses";
    public static final String QUESTION_ID = "question_id";
    public static final String SELECTED = "selected";
    public static final String POINTS = "points";

    /**
     * Per-course points. earned_points and taken are overwritten as progress is saved, and status
     * moves from 0 to 1 through updateCourseStatus.
     */
    private static final String COURSES_TABLE = "courses";
    public static final String TOTAL_POINTS = "total_points";
    public static final String EARNED_POINTS = "earned_points";
    public static final String TAKEN = "taken";

    /**
     * Ordered pieces of a post's content. position is the index the part had in the list passed to
     * saveParts, and getParts sorts on it.
     */
    private static final String PARTS_TABLE = "parts";
    public static final String POST_PART_TYPE_ID = "post_part_type_id";
    public static final String CONTENT = "content";
    public static final String EXT_CONTENT = "ext_content";
    public static final String CAPTION = "caption";
    public static final String POSITION = "position";

    /**
     * Viewing sessions for posts, with start, end and duration stored as text. The getPostLogs
     * readers skip rows whose duration is still the empty string.
     */
    private static final String POST_LOGS_TABLE = "post_logs";
    public static final String START_TIME = "start_time";
    public static final String END_TIME = "end_time";
    public static final String DURATION = "duration";
    public static final String VIEW_COUNT = "view_count";

    /**
     * App session rows shaped like post_logs but without a post id. duration is declared INTEGER
     * here, yet the methods below read and write it as a string.
     */
    private static final String APP_LOGS_TABLE = "app_logs";

    /**
     * Error rows holding a full stack trace string and a date string chosen by the caller.
     */
    private static final String ERROR_LOGS_TABLE = "error_logs";
    public static final String EXCEPTION = "exception";
    public static final String DATE = "date";

    /**
     * Location columns of the tracking table, declared with DEFAULT 0. trackCategory supplies all
     * four explicitly.
     */
    public static final String COUNTRY_ID = "country_id";
    public static final String REGION_ID = "region_id";
    public static final String DISTRICT_ID = "district_id";
    public static final String ZONE_ID = "zone_id";

    /**
     * Messages with a server id, a type, a title, a body, a creation date and a read flag.
     * getMessagesUnread counts rows where read is 0, and updateMessageAsRead sets it to 1.
     */
    private static final String MESSAGES_TABLE = "messages";
    public static final String SERVER_ID = "server_d";
    public static final String MESSAGE_TYPE = "type";
    public static final String MESSAGE = "message";
    public static final String READ = "read";

    /**
     * One row per tracked category, holding a view counter and the location ids. getSettings and
     * the tracking helpers read from it.
     */
    private static final String TRACKING_TABLE = "tracking";
    public static final String CATEGORY_VIEW_COUNT = "category_view_count";

    /**
     * One row per saved banner with one content string for each of five size slots. saveBannerAds
     * writes "na" into size_two or size_three when the banner has no part for that dimension.
     */
    private static final String BANNER_ADS_TABLE = "banner_ads";
    public static final String SIZE_ONE = "size_one";
    public static final String SIZE_TWO = "size_two";
    public static final String SIZE_THREE = "size_three";
    public static final String SIZE_FOUR = "size_four";
    public static final String SIZE_FIVE = "size_five";
    public static final String EXPIRY_DATE = "expiry_date";

    /**
     * Used to build the helper, and passed to StaticUtils.saveErrorLogs by the banner-saving code.
     */
    private final Context mContext;
    /**
     * Shared by every data method. It is null until the first open and can later be closed, in
     * which case open() and the methods that reopen the handle themselves ask the helper for a new
     * one.
     */
    private SQLiteDatabase ourDatabase;
    /**
     * Created once in the constructor and kept for the object's lifetime, so reopening after
     * close() reuses the same helper.
     */
    private DbHandler ourHandler;


    /**
     * Only builds the helper. No file is created or opened until getWritableDatabase() runs,
     * either through open() or through a method that opens the handle itself.
     */
    public Database(Context c) {
        mContext = c;
        ourHandler = new DbHandler(mContext, DATABASE_NAME, null, DATABASE_VERSION);

        Log.d("Cocoalink 2.0", "Database Created");
    }

    /**
     * Owns the schema. SQLiteOpenHelper calls onCreate for a new file and onUpgrade when the
     * stored version is below DATABASE_VERSION. Both run inside a transaction that the helper
     * commits if the callback returns normally.
     */
    private class DbHandler extends SQLiteOpenHelper {
        public DbHandler(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, null, version);
        }

        /**
         * Builds the version 7 schema directly, so new installs do not run any upgrade step. A
         * column added in an upgrade step must also be added here, or new and upgraded files will
         * differ.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + POSTS_TABLE + " ( " + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + POST_ID + " INTEGER NOT NULL, " + TITLE + " TEXT NOT NULL, " + GIST + " TEXT NOT NULL, " + COVER_MEDIA_TYPE_ID + " INTEGER NOT NULL, " + COVER_MEDIA_CONTENT + " TEXT NOT NULL, " + COVER_MEDIA_EXT_SOURCE + " TEXT NOT NULL, " + POST_TYPE + " TEXT NOT NULL, " + USER_ID + " INTEGER NOT NULL, " + USER_NAME + " TEXT NOT NULL, " + CATEGORY_ID + " INTEGER NOT NULL, " + CATEGORY_NAME + " TEXT NOT NULL, " + CREATED_AT + " TEXT NOT NULL, " + UPDATED_AT + " TEXT NOT NULL, " + USER_RATING + " TEXT NOT NULL, " + USER_REVIEW + " TEXT NOT NULL, " + AVERAGE_RATING + " TEXT NOT NULL, " + LOG_ID + " INTEGER NOT NULL" + ");");
            db.execSQL("CREATE TABLE " + PARTS_TABLE + " ( " + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + POST_ID + " INTEGER NOT NULL, " + POST_PART_TYPE_ID + " INTEGER NOT NULL, " + CONTENT + " TEXT NOT NULL, " + EXT_CONTENT + " TEXT NOT NULL, " + CAPTION + " TEXT NOT NULL, " + POSITION + " INTEGER NOT NULL" + ");");
            db.execSQL("CREATE TABLE " + RATINGS_TABLE + " ( " + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + POST_ID + " INTEGER NOT NULL, " + INPUT_ID + " INTEGER NOT NULL, " + COURSE_ID + " INTEGER NOT NULL, " + RATING + " TEXT NOT NULL, " + REVIEW + " TEXT NOT NULL" + ");");
            // course_id defaults to 12, the same default that step 4 gives rows in files being
            // upgraded.
            db.execSQL("CREATE TABLE " + RESPONSES_MAIN_TABLE + " ( " + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + POST_ID + " INTEGER NOT NULL, " + QUIZ_ID + " INTEGER NOT NULL, " + COUNT + " INTEGER NOT NULL, " + COURSE_ID + " INTEGER NOT NULL DEFAULT 12, " + STATUS + " INTEGER NOT NULL" + ");");
            // Here too course_id defaults to 12, matching the ALTER in step 4, so a response
            // inserted without a course id reads 12 in both new and upgraded files.
            db.execSQL("CREATE TABLE " + RESPONSES_TABLE + " ( " + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + POST_ID + " INTEGER NOT NULL, " + QUIZ_ID + " INTEGER NOT NULL, " + QUESTION_ID + " INTEGER NOT NULL, " + SELECTED + " INTEGER NOT NULL, " + POINTS + " INTEGER NOT NULL, " + COURSE_ID + " INTEGER NOT NULL DEFAULT 12, " + STATUS + " INTEGER NOT NULL" + ");");
            db.execSQL("CREATE TABLE " + COURSES_TABLE + " ( " + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + COURSE_ID + " INTEGER NOT NULL, " + TOTAL_POINTS + " INTEGER NOT NULL, " + EARNED_POINTS + " INTEGER NOT NULL, " + TAKEN + " TEXT NOT NULL, " + STATUS + " INTEGER NOT NULL" + ");");
            // view_count is part of the fresh schema. Upgraded files get it from step 4, where
            // existing rows read 0.
            db.execSQL("CREATE TABLE " + POST_LOGS_TABLE + " ( " + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + USER_ID + " INTEGER NOT NULL, " + POST_ID + " INTEGER NOT NULL, " + START_TIME + " TEXT NOT NULL, " + END_TIME + " TEXT NOT NULL, " + DURATION + " TEXT NOT NULL, " + LOG_ID + " INTEGER NOT NULL, " + VIEW_COUNT + " INTEGER NOT NULL, " + STATUS + " INTEGER NOT NULL" + " );");
            db.execSQL("CREATE TABLE " + APP_LOGS_TABLE + " ( " + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + USER_ID + " INTEGER NOT NULL, " + START_TIME + " TEXT NOT NULL, "
                    + END_TIME + " TEXT NOT NULL, " + DURATION + " INTEGER NOT NULL, " + STATUS + " INTEGER NOT NULL" + " );");
            db.execSQL("CREATE TABLE " + ERROR_LOGS_TABLE + " ( " + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + EXCEPTION + " TEXT NOT NULL, " + DATE + " TEXT NOT NULL" + ");");
            db.execSQL("CREATE TABLE " + MESSAGES_TABLE + " ( " + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + SERVER_ID + " INTEGER NOT NULL, " + MESSAGE_TYPE + " INTEGER NOT NULL, "
                    + TITLE + " TEXT NOT NULL, " + MESSAGE + " TEXT NOT NULL, " + CREATED_AT + " TEXT NOT NULL, " + READ + " INTEGER NOT NULL" + " );");
            // The tracking columns are created here with the same definitions as the IF NOT EXISTS
            // statement in step 4.
            db.execSQL("CREATE TABLE " + TRACKING_TABLE + " ( " + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + CATEGORY_ID + " INTEGER NOT NULL, " + CATEGORY_VIEW_COUNT + " INTEGER NOT NULL DEFAULT 0, "
                    + COUNTRY_ID + " INTEGER NOT NULL DEFAULT 0, " + REGION_ID + " INTEGER NOT NULL DEFAULT 0, " + DISTRICT_ID + " INTEGER NOT NULL DEFAULT 0, " + ZONE_ID + " INTEGER NOT NULL DEFAULT 0, "
                    + CATEGORY_NAME + " TEXT NOT NULL" + ");");
            // IF NOT EXISTS matches the statement onUpgrade runs for target version 7, so both
            // paths end with the same banner_ads table.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + BANNER_ADS_TABLE + " ( " + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + TITLE + " TEXT NOT NULL, " + CATEGORY_NAME + " TEXT NOT NULL, "
                    + SIZE_ONE + " TEXT NOT NULL, " + SIZE_TWO + " TEXT NOT NULL, " + SIZE_THREE + " TEXT NOT NULL, " + SIZE_FOUR + " TEXT NOT NULL, " + SIZE_FIVE + " TEXT NOT NULL, " + EXPIRY_DATE + " TEXT NOT NULL" + ");");
        }

        /**
         * Each case lists every remaining step explicitly instead of falling through. A file at
         * version 3 runs steps 3, 4, 5 and 6, and then the newVersion switch creates banner_ads.
         * Adding a step 7 means appending it to every case and adding a case for oldVersion 7.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.d("Cocoalink 2.0", "Database Upgrade- Update Required");
            Log.d("Cocoalink 2.0", "Database Upgrade- Old Version: " + oldVersion);
            Log.d("Cocoalink 2.0", "Database Upgrade- New Version: " + newVersion);

            // A step numbered N turns a version N file into version N+1, which is why case N
            // starts with step N. An old version with no case, such as 7 or higher, skips this
            // switch entirely.
            switch (oldVersion) {
                case 1:
                    runUpgradeOnDatabaseVersion1(db);
                    runUpgradeOnDatabaseVersion2(db);
                    runUpgradeOnDatabaseVersion3(db);
                    runUpgradeOnDatabaseVersion4(db);
                    runUpgradeOnDatabaseVersion5(db);
                    runUpgradeOnDatabaseVersion6(db);
                    break;
                case 2:
                    runUpgradeOnDatabaseVersion2(db);
                    runUpgradeOnDatabaseVersion3(db);
                    runUpgradeOnDatabaseVersion4(db);
                    runUpgradeOnDatabaseVersion5(db);
                    runUpgradeOnDatabaseVersion6(db);
                    break;
                case 3:
                    runUpgradeOnDatabaseVersion3(db);
                    runUpgradeOnDatabaseVersion4(db);
                    runUpgradeOnDatabaseVersion5(db);
                    runUpgradeOnDatabaseVersion6(db);
                    break;
                case 4:
                    runUpgradeOnDatabaseVersion4(db);
                    runUpgradeOnDatabaseVersion5(db);
                    runUpgradeOnDatabaseVersion6(db);
                    break;
                case 5:
                    runUpgradeOnDatabaseVersion5(db);
                    runUpgradeOnDatabaseVersion6(db);
                    break;
                case 6:
                    runUpgradeOnDatabaseVersion6(db);
                    break;
            }
            // This switch is keyed on the target version rather than the old one. When the target
            // is 7, banner_ads is created if it is missing, whatever version the file started at.
            switch (newVersion) {
                case 7:
                    db.execSQL("CREATE TABLE IF NOT EXISTS " + BANNER_ADS_TABLE + " ( " + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + TITLE + " TEXT NOT NULL, " + CATEGORY_NAME + " TEXT NOT NULL, "
                            + SIZE_ONE + " TEXT NOT NULL, " + SIZE_TWO + " TEXT NOT NULL, " + SIZE_THREE + " TEXT NOT NULL, " + SIZE_FOUR + " TEXT NOT NULL, " + SIZE_FIVE + " TEXT NOT NULL, " + EXPIRY_DATE + " TEXT NOT NULL" + ");");
            }
        }
    }

    /**
     * Adds the courses table and gives ratings a course_id column. SQLite refuses ALTER TABLE ADD
     * for a NOT NULL column without a non-null default, so DEFAULT 0 is required and existing
     * ratings read course 0.
     */
    public void runUpgradeOnDatabaseVersion1(SQLiteDatabase db) {
        Log.d("Cocoalink 2.0", "Database Upgrade- Running Update On Version 1");
        Log.d("Cocoalink 2.0", "Database Upgrade- Running Upgrade On Version 1");
        // Errors are printed and swallowed, so onUpgrade still returns normally and the helper
        // stores the new version even if a statement here failed. A failure also skips the
        // statements after it, but only within this step. The later steps follow the same pattern.
        try {
            //Definition of New Tables
            db.execSQL("CREATE TABLE " + COURSES_TABLE + " ( " + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + COURSE_ID + " INTEGER NOT NULL, " + TOTAL_POINTS + " INTEGER NOT NULL, " + EARNED_POINTS + " INTEGER NOT NULL, " + TAKEN + " TEXT NOT NULL, " + STATUS + " INTEGER NOT NULL" + ");");
            //Updates Of Old Tables
            db.execSQL("ALTER TABLE " + RATINGS_TABLE + " ADD " + COURSE_ID + " INTEGER NOT NULL DEFAULT 0;");
            Log.d("Cocoalink 2.0", "Database Upgrade- Upgrade on DB Version 1 completed successfully");
        } catch (Exception e) {
            Log.d("Cocoalink 2.0", "Database Upgrade- Upgrade on DB Version 1 failed");
            e.printStackTrace();
        }
    }

    /**
     * Creates post_logs without view_count (step 4 adds it later) and app_logs, then gives posts a
     * log_id column whose existing rows read 0.
     */
    public void runUpgradeOnDatabaseVersion2(SQLiteDatabase db) {
        Log.d("Cocoalink 2.0", "Database Upgrade- Running Update On Version 2");
        Log.d("Cocoalink 2.0", "Database Upgrade- Running Upgrade On Version 2");
        try {
            //Definition of New Tables
            db.execSQL("CREATE TABLE " + POST_LOGS_TABLE + " ( " + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + USER_ID + " INTEGER NOT NULL, " + POST_ID + " INTEGER NOT NULL, " + START_TIME + " TEXT NOT NULL, " + END_TIME + " TEXT NOT NULL, " + DURATION + " TEXT NOT NULL, " + LOG_ID + " INTEGER NOT NULL, " + STATUS + " INTEGER NOT NULL" + " );");
            db.execSQL("CREATE TABLE " + APP_LOGS_TABLE + " ( " + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + USER_ID + " INTEGER NOT NULL, " + START_TIME + " TEXT NOT NULL, "
                    + END_TIME + " TEXT NOT NULL, " + DURATION + " INTEGER NOT NULL, " + STATUS + " INTEGER NOT NULL" + " );");
            //Updates Of Old Tables
            db.execSQL("ALTER TABLE " + POSTS_TABLE + " ADD " + LOG_ID + " INTEGER NOT NULL DEFAULT 0;");
            Log.d("Cocoalink 2.0", "Database Upgrade- Upgrade on DB Version 2 completed successfully");
        } catch (Exception e) {
            Log.d("Cocoalink 2.0", "Database Upgrade- Upgrade on DB Version 2 failed");
            e.printStackTrace();
        }
    }

    /**
     * Creates the messages table with the same definition onCreate uses. There is no IF NOT
     * EXISTS, so running this on a file that already has the table throws inside the try.
     */
    public void runUpgradeOnDatabaseVersion3(SQLiteDatabase db) {
        Log.d("Cocoalink 2.0", "Database Upgrade- Running Update On Version 3");
        try {
            //Definition of New Tables
            db.execSQL("CREATE TABLE " + MESSAGES_TABLE + " ( " + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + SERVER_ID + " INTEGER NOT NULL, " + MESSAGE_TYPE + " INTEGER NOT NULL, "
                    + TITLE + " TEXT NOT NULL, " + MESSAGE + " TEXT NOT NULL, " + CREATED_AT + " TEXT NOT NULL, " + READ + " INTEGER NOT NULL" + " );");
            Log.d("Cocoalink 2.0", "Database Upgrade- Upgrade on DB Version 3 completed successfully");
        } catch (Exception e) {
            Log.d("Cocoalink 2.0", "Database Upgrade- Upgrade on DB Version 3 failed");
            e.printStackTrace();
        }
    }

    /**
     * Gives responses and responses_main a course_id column whose existing rows read 12, adds
     * view_count to post_logs with 0 for old rows, and creates tracking if it is missing. All four
     * statements share one try, so if the first ALTER fails, for example because course_id already
     * exists, view_count and tracking are not added by this step.
     */
    public void runUpgradeOnDatabaseVersion4(SQLiteDatabase db) {
        Log.d("Cocoalink 2.0", "Database Upgrade- Running Update On Version 4");
        try {
            //Updates Of Old Tables
            db.execSQL("ALTER TABLE " + RESPONSES_TABLE + " ADD " + COURSE_ID + " INTEGER NOT NULL DEFAULT 12;");
            db.execSQL("ALTER TABLE " + RESPONSES_MAIN_TABLE + " ADD " + COURSE_ID + " INTEGER NOT NULL DEFAULT 12;");
            Log.d("Cocoalink 2.0", "Database Upgrade- Upgrade on DB Version 4 completed successfully");
            //View count column on post logs and the new tracking table
            db.execSQL("ALTER TABLE " + POST_LOGS_TABLE + " ADD COLUMN " + VIEW_COUNT + " INTEGER NOT NULL DEFAULT 0");
            // IF NOT EXISTS lets this statement run on a file that already has a tracking table
            // without throwing.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TRACKING_TABLE + " ( " + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + CATEGORY_ID + " INTEGER NOT NULL, " + CATEGORY_VIEW_COUNT + " INTEGER NOT NULL DEFAULT 0, "
                    + COUNTRY_ID + " INTEGER NOT NULL DEFAULT 0, " + REGION_ID + " INTEGER NOT NULL DEFAULT 0, " + DISTRICT_ID + " INTEGER NOT NULL DEFAULT 0, " + ZONE_ID + " INTEGER NOT NULL DEFAULT 0, "
                    + CATEGORY_NAME + " TEXT NOT NULL" + ");");
            Log.d("Cocoalink 2.0", "Database Upgrade- Upgrade on DB Version 4 completed successfully");
        } catch (Exception e) {
            Log.d("Cocoalink 2.0", "Database Upgrade- Upgrade on DB Version 3 failed");
            e.printStackTrace();
        }
    }

    /**
     * Adds the external-source and post-type columns to posts and ext_content to parts as plain
     * nullable TEXT with no default. Existing rows read NULL in them, whereas a fresh file from
     * onCreate declares the same columns NOT NULL.
     */
    public void runUpgradeOnDatabaseVersion5(SQLiteDatabase db) {
        Log.d("Cocoalink 2.0", "Database Upgrade- Running Update On Version 5");
        try {
            //Updates Of Old Tables
            db.execSQL("ALTER TABLE " + POSTS_TABLE + " ADD COLUMN " + COVER_MEDIA_EXT_SOURCE + " TEXT;");
            db.execSQL("ALTER TABLE " + POSTS_TABLE + " ADD COLUMN " + POST_TYPE + " TEXT;");
            db.execSQL("ALTER TABLE " + PARTS_TABLE + " ADD COLUMN " + EXT_CONTENT + " TEXT;");
            Log.d("Cocoalink 2.0", "Database Upgrade- Upgrade on DB Version 5 completed successfully");
        } catch (Exception e) {
            Log.d("Cocoalink 2.0", "Database Upgrade- Upgrade on DB Version 5 failed");
            e.printStackTrace();
        }
    }

    /**
     * Creates error_logs if it is missing. The logged db.getVersion() still shows the old stored
     * version, because the helper writes the new version only after onUpgrade returns.
     */
    public void runUpgradeOnDatabaseVersion6(SQLiteDatabase db) {
        Log.d("Cocoalink 2.0", "Database Upgrade- Running Update On Version 6");
        Log.d("Cocoalink 2.0", String.valueOf(db.getVersion()));
        try {
            // Definition of New Tables
            db.execSQL("CREATE TABLE IF NOT EXISTS " + ERROR_LOGS_TABLE + " ( " + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + EXCEPTION + " TEXT NOT NULL, " + DATE + " TEXT NOT NULL" + ");");
            Log.d("Cocoalink 2.0", "Database Upgrade- Running Update On Version completed 6 successfully");
        } catch (Exception e) {
            Log.d("Cocoalink 2.0", "Database Upgrade- Upgrade on DB Version 6 failed");
            e.printStackTrace();
        }

    }

    //open the database again
    public Database open() {
        // Keeps the current handle while it is open and otherwise asks the helper for a writable
        // one, which may create or upgrade the file. Errors are printed and swallowed, so
        // ourDatabase can still be null or closed afterwards and the next data call fails.
        // Returning this lets callers chain calls, for example new Database(c).open().getPosts().
        try {
            if (ourDatabase == null) {
                ourDatabase = ourHandler.getWritableDatabase();
            } else {
                if (!ourDatabase.isOpen()) {
                    ourDatabase = ourHandler.getWritableDatabase();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return this;
    }

    //close the database
    public void close() throws SQLException {
        // Closes the shared handle but keeps the reference. open() sees isOpen() as false and
        // fetches a new one, and the null check only covers an object that was never opened.
        if (ourDatabase != null) {
            ourDatabase.close();
        }
    }

    /**
     * Empties the nine content and log tables but leaves error_logs, tracking and banner_ads as
     * they are. Any failure, including a null handle, is swallowed, and there is no transaction,
     * so the tables after the one that failed keep their rows.
     */
    public void logout() throws SQLException {
        try {
            ourDatabase.delete(POSTS_TABLE, null, null);
            ourDatabase.delete(PARTS_TABLE, null, null);
            ourDatabase.delete(RATINGS_TABLE, null, null);
            ourDatabase.delete(RESPONSES_MAIN_TABLE, null, null);
            ourDatabase.delete(RESPONSES_TABLE, null, null);
            ourDatabase.delete(COURSES_TABLE, null, null);
            ourDatabase.delete(POST_LOGS_TABLE, null, null);
            ourDatabase.delete(APP_LOGS_TABLE, null, null);
            ourDatabase.delete(MESSAGES_TABLE, null, null);
        } catch (Exception e) {

        }
    }

    /**
     * Deletes from the same nine tables as logout but lets exceptions reach the caller. Tables
     * emptied before the failing call stay empty, because no transaction wraps the deletes.
     */
    public void clear() throws SQLException {
        ourDatabase.delete(POSTS_TABLE, null, null);
        ourDatabase.delete(PARTS_TABLE, null, null);
        ourDatabase.delete(RATINGS_TABLE, null, null);
        ourDatabase.delete(RESPONSES_MAIN_TABLE, null, null);
        ourDatabase.delete(RESPONSES_TABLE, null, null);
        ourDatabase.delete(COURSES_TABLE, null, null);
        ourDatabase.delete(POST_LOGS_TABLE, null, null);
        ourDatabase.delete(APP_LOGS_TABLE, null, null);
        ourDatabase.delete(MESSAGES_TABLE, null, null);
    }

    /**
     * Writes the post row, then hands the parts to saveParts. The result of saveParts is not
     * checked, so true only means the post row was written; a null parts list still returns true.
     * post_id has no unique constraint, so inserting the same post twice leaves two rows.
     */
    public boolean insertPost(Post post, ArrayList<Part> parts) {
        try {
            ContentValues cv = new ContentValues();
            cv.put(POST_ID, post.getId());
            cv.put(TITLE, post.getTitle());
            cv.put(GIST, post.getGist());
            cv.put(COVER_MEDIA_TYPE_ID, post.getCoverMediaTypeId());
            cv.put(COVER_MEDIA_CONTENT, post.getCoverMediaContent());
            cv.put(COVER_MEDIA_EXT_SOURCE, post.getCoverMediaExtSource());
            cv.put(POST_TYPE, post.getPostType());
            cv.put(USER_ID, post.getUserId());
            cv.put(USER_NAME, post.getUserName());
            cv.put(CATEGORY_ID, post.getCategoryId());
            cv.put(CATEGORY_NAME, post.getCategoryName());
            cv.put(CREATED_AT, post.getCreatedAt());
            cv.put(UPDATED_AT, post.getUpdatedAt());
            cv.put(USER_RATING, post.getUserRating());
            cv.put(USER_REVIEW, post.getUserReview());
            cv.put(AVERAGE_RATING, post.getAverageRating());
            cv.put(LOG_ID, post.getLogId());
            // insertOrThrow turns a NOT NULL violation, such as a null title or a null ext source
            // on a fresh-schema file, into an exception that the catch maps to false before any
            // part is saved.
            ourDatabase.insertOrThrow(POSTS_TABLE, null, cv);
            Log.d("Cocoalink 2.0", "Post Post Id: " + post.getId());
            Log.d("Cocoalink 2.0", "Post Title: " + post.getTitle());
            Log.d("Cocoalink 2.0", "Post Gist: " + post.getGist());
            Log.d("Cocoalink 2.0", "Post Cover Media Type Id: " + post.getCoverMediaTypeId());
            Log.d("Cocoalink 2.0", "Post Cover Media Content: " + post.getCoverMediaContent());
            Log.d("Cocoalink 2.0", "Post Cover Media Content Ext Source: " + post.getCoverMediaExtSource());
            Log.d("Cocoalink 2.0", "Post User Id: " + post.getUserId());
            Log.d("Cocoalink 2.0", "Post User Name: " + post.getUserName());
            Log.d("Cocoalink 2.0", "Post Category Id: " + post.getCategoryId());
            Log.d("Cocoalink 2.0", "Post Category Name: " + post.getCategoryName());
            Log.d("Cocoalink 2.0", "Post Created At: " + post.getCreatedAt());
            Log.d("Cocoalink 2.0", "Post Updated At: " + post.getUpdatedAt());
            Log.d("Cocoalink 2.0", "Post User Rating: " + post.getUserRating());
            Log.d("Cocoalink 2.0", "Post User Review: " + post.getUserReview());
            Log.d("Cocoalink 2.0", "Post Average Rating: " + post.getAverageRating());
            Log.d("Cocoalink 2.0", "Post Log Id: " + post.getLogId());
            // Runs only after the post row exists, and stores each part with its list index as
            // position.
            saveParts(parts);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    //get posts from database
    public ArrayList<Post> getPosts() {
        // Reads every cached post, most recently inserted local row first because of the id DESC
        // order. Post.id receives post_id, not the local row key. If an error occurs, the posts
        // read so far are returned, which is an empty list when the handle was never opened.
        ArrayList<Post> posts = new ArrayList<>();
        try {
            Cursor cursor = ourDatabase.query(POSTS_TABLE, null, null, null, null, null, ID + " DESC");
            Log.d("Cocoalink 2.0", "Posts Count: " + cursor.getCount());
            while (cursor.moveToNext()) {
                Post post = new Post();
                post.setId(cursor.getInt(cursor.getColumnIndex(POST_ID)));
                post.setTitle(cursor.getString(cursor.getColumnIndex(TITLE)));
                post.setGist(cursor.getString(cursor.getColumnIndex(GIST)));
                post.setCoverMediaTypeId(cursor.getInt(cursor.getColumnIndex(COVER_MEDIA_TYPE_ID)));
                post.setCoverMediaContent(cursor.getString(cursor.getColumnIndex(COVER_MEDIA_CONTENT)));
                post.setCoverMediaExtSource(cursor.getString(cursor.getColumnIndex(COVER_MEDIA_EXT_SOURCE)));
                post.setPostType(cursor.getString(cursor.getColumnIndex(POST_TYPE)));
                post.setUserId(cursor.getInt(cursor.getColumnIndex(USER_ID)));
                post.setUserName(cursor.getString(cursor.getColumnIndex(USER_NAME)));
                post.setCategoryId(cursor.getInt(cursor.getColumnIndex(CATEGORY_ID)));
                post.setCategoryName(cursor.getString(cursor.getColumnIndex(CATEGORY_NAME)));
                post.setCreatedAt(cursor.getString(cursor.getColumnIndex(CREATED_AT)));
                post.setUpdatedAt(cursor.getString(cursor.getColumnIndex(UPDATED_AT)));
                post.setUserRating(cursor.getString(cursor.getColumnIndex(USER_RATING)));
                post.setUserReview(cursor.getString(cursor.getColumnIndex(USER_REVIEW)));
                post.setAverageRating(cursor.getString(cursor.getColumnIndex(AVERAGE_RATING)));
                post.setLogId(cursor.getInt(cursor.getColumnIndex(LOG_ID)));
                posts.add(post);
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return posts;
    }

    /**
     * Looks the post up by post_id and maps the first matching row. null means either no row
     * matched or the query failed.
     */
    public Post getPost(int postId) {
        try {
            // postId is an int concatenated straight into the clause, so the clause reads like
            // post_id = 42 and needs no escaping.
            String where = POST_ID + " = " + postId;
            Cursor cursor = ourDatabase.query(POSTS_TABLE, null, where, null, null, null, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                Post post = new Post();
                post.setId(cursor.getInt(cursor.getColumnIndex(POST_ID)));
                post.setTitle(cursor.getString(cursor.getColumnIndex(TITLE)));
                post.setGist(cursor.getString(cursor.getColumnIndex(GIST)));
                post.setCoverMediaTypeId(cursor.getInt(cursor.getColumnIndex(COVER_MEDIA_TYPE_ID)));
                post.setCoverMediaContent(cursor.getString(cursor.getColumnIndex(COVER_MEDIA_CONTENT)));
                post.setCoverMediaExtSource(cursor.getString(cursor.getColumnIndex(COVER_MEDIA_EXT_SOURCE)));
                post.setPostType(cursor.getString(cursor.getColumnIndex(POST_TYPE)));
                post.setUserId(cursor.getInt(cursor.getColumnIndex(USER_ID)));
                post.setUserName(cursor.getString(cursor.getColumnIndex(USER_NAME)));
                post.setCategoryId(cursor.getInt(cursor.getColumnIndex(CATEGORY_ID)));
                post.setCategoryName(cursor.getString(cursor.getColumnIndex(CATEGORY_NAME)));
                post.setCreatedAt(cursor.getString(cursor.getColumnIndex(CREATED_AT)));
                post.setUpdatedAt(cursor.getString(cursor.getColumnIndex(UPDATED_AT)));
                post.setUserRating(cursor.getString(cursor.getColumnIndex(USER_RATING)));
                post.setUserReview(cursor.getString(cursor.getColumnIndex(USER_REVIEW)));
                post.setAverageRating(cursor.getString(cursor.getColumnIndex(AVERAGE_RATING)));
                post.setLogId(cursor.getInt(cursor.getColumnIndex(LOG_ID)));
                cursor.close();
                return post;
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Deletes every row with this post_id and then its parts. The delete count is only logged, so
     * a post that was not stored still returns true.
     */
    public boolean deletePost(int postId) {
        try {
            String where = POST_ID + " = " + postId;
            Log.d("Cocoalink 2.0", ourDatabase.delete(POSTS_TABLE, where, null) + " rows deleted");
            Log.d("Cocoalink 2.0", "Post Id: " + postId + " deleted");
            deleteParts(postId);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Inserts the parts in list order with i as position, so getParts' position ASC returns them
     * in the same order. insertPart catches its own errors, so one failing part does not stop
     * later ones or change the true result. A null list throws at parts.size() and returns false.
     */
    public boolean saveParts(ArrayList<Part> parts) {
        try {
            for (int i = 0; i < parts.size(); i++) {
                insertPart(parts.get(i), i);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * index, not part.getIndex(), is what gets stored in position; the log line below prints the
     * Part's own index field.
     */
    public boolean insertPart(Part part, int index) {
        try {
            ContentValues cv = new ContentValues();
            cv.put(POST_ID, part.getPostId());
            cv.put(POST_PART_TYPE_ID, part.getPostPartTypeId());
            cv.put(CONTENT, part.getContent());
            cv.put(EXT_CONTENT, part.getExtContent());
            cv.put(CAPTION, part.getCaption());
            cv.put(POSITION, index);
            ourDatabase.insertOrThrow(PARTS_TABLE, null, cv);
            Log.d("Cocoalink 2.0", "Part Post Id: " + part.getPostId());
            Log.d("Cocoalink 2.0", "Part Post Part Type Id: " + part.getPostPartTypeId());
            Log.d("Cocoalink 2.0", "Part Content: " + part.getContent());
            Log.d("Cocoalink 2.0", "Part Ext Content: " + part.getExtContent());
            Log.d("Cocoalink 2.0", "Part Caption: " + part.getCaption());
            Log.d("Cocoalink 2.0", "Part Index: " + part.getIndex());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns one post's parts ordered by position. Parts saved as [text, image] come back as the
     * text with index 0, then the image with index 1. Part.id gets the local row key.
     */
    public ArrayList<Part> getParts(int postId) {
        ArrayList<Part> parts = new ArrayList<>();
        try {
            String where = POST_ID + " = " + postId;
            Cursor cursor = ourDatabase.query(PARTS_TABLE, null, where, null, null, null, POSITION + " ASC");
            Log.d("Cocoalink 2.0", "Parts Count: " + cursor.getCount());
            while (cursor.moveToNext()) {
                Part part = new Part();
                part.setId(cursor.getInt(cursor.getColumnIndex(ID)));
                part.setPostId(cursor.getInt(cursor.getColumnIndex(POST_ID)));
                part.setPostPartTypeId(cursor.getInt(cursor.getColumnIndex(POST_PART_TYPE_ID)));
                part.setContent(cursor.getString(cursor.getColumnIndex(CONTENT)));
                part.setExtContent(cursor.getString(cursor.getColumnIndex(EXT_CONTENT)));
                part.setCaption(cursor.getString(cursor.getColumnIndex(CAPTION)));
                part.setIndex(cursor.getInt(cursor.getColumnIndex(POSITION)));
                parts.add(part);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return parts;
    }

    /**
     * Removes every part row for the post. deletePost calls this after deleting the post row. The
     * count is only logged, and true is returned even when nothing matched.
     */
    public boolean deleteParts(int postId) {
        try {
            String where = POST_ID + " = " + postId;
            Log.d("Cocoalink 2.0", ourDatabase.delete(PARTS_TABLE, where, null) + " rows deleted");
            Log.d("Cocoalink 2.0", "Post Id: " + postId + " parts deleted");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Same pattern as saveParts: each message is inserted on its own, and a failure in
     * insertMessage does not stop the loop or change the returned true.
     */
    public boolean saveMessages(ArrayList<Message> messages) {
        try {
            for (int i = 0; i < messages.size(); i++) {
                insertMessage(messages.get(i));
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Does not check for an existing server id, so saving the same message twice leaves two rows.
     * The Message's date goes into created_at.
     */
    public boolean insertMessage(Message message) {
        try {
            ContentValues cv = new ContentValues();
            cv.put(SERVER_ID, message.getServerId());
            cv.put(TITLE, message.getTitle());
            cv.put(MESSAGE, message.getMessage());
            cv.put(READ, message.getRead());
            cv.put(MESSAGE_TYPE, message.getType());
            cv.put(CREATED_AT, message.getDate());
            ourDatabase.insertOrThrow(MESSAGES_TABLE, null, cv);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Orders unread messages (read 0) before read ones (read 1), newest local row first within
     * each group. Rows (id 3, read 1), (id 5, read 0) and (id 4, read 0) come back as 5, 4, 3.
     */
    public ArrayList<Message> getMessages() {
        ArrayList<Message> messages = new ArrayList<>();
        try {
            Cursor cursor = ourDatabase.query(MESSAGES_TABLE, null, null, null, null, null, READ + " ASC, " + ID + " DESC");
            Log.d("Cocoalink 2.0", "Messages Count: " + cursor.getCount());
            while (cursor.moveToNext()) {
                Message message = new Message();
                message.setId(cursor.getInt(cursor.getColumnIndex(ID)));
                message.setServerId(cursor.getInt(cursor.getColumnIndex(SERVER_ID)));
                message.setRead(cursor.getInt(cursor.getColumnIndex(READ)));
                message.setType(cursor.getInt(cursor.getColumnIndex(MESSAGE_TYPE)));
                message.setTitle(cursor.getString(cursor.getColumnIndex(TITLE)));
                message.setMessage(cursor.getString(cursor.getColumnIndex(MESSAGE)));
                message.setDate(cursor.getString(cursor.getColumnIndex(CREATED_AT)));
                messages.add(message);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return messages;
    }

    /**
     * Counts rows with read = 0 using the cursor size, so the rows themselves are not read. Errors
     * return 0, which looks the same as having nothing unread.
     */
    public int getMessagesUnread() {
        ArrayList<Message> messages = new ArrayList<>();
        try {
            Cursor cursor = ourDatabase.query(MESSAGES_TABLE, null, READ + "=0", null, null, null, null);
            Log.d("Cocoalink 2.0", "Messages Count: " + cursor.getCount());
            return cursor.getCount();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Matches the local row id that getMessages puts into Message.id, not the server id.
     */
    public void updateMessageAsRead(int id) {
        try {
            ContentValues cv = new ContentValues();
            cv.put(READ, 1);
            String where = ID + "=" + id;
            ourDatabase.update(MESSAGES_TABLE, cv, where, null);
            Log.d("Cocoalink 2.0", "Message Id: " + id + " taken updated");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each call adds a new row. The getters return only the first row that matches, so an existing
     * rating should be changed with updateRating rather than inserted again.
     */
    public boolean insertRating(int postId, int inputId, int courseId, String rating, String review) {
        try {
            ContentValues cv = new ContentValues();
            cv.put(POST_ID, postId);
            cv.put(INPUT_ID, inputId);
            cv.put(COURSE_ID, courseId);
            cv.put(RATING, rating);
            cv.put(REVIEW, review);
            ourDatabase.insertOrThrow(RATINGS_TABLE, null, cv);
            Log.d("Cocoalink 2.0", "DB Post Id: " + postId);
            Log.d("Cocoalink 2.0", "DB Input Id: " + inputId);
            Log.d("Cocoalink 2.0", "DB Course Id: " + courseId);
            Log.d("Cocoalink 2.0", "DB Rating: " + rating);
            Log.d("Cocoalink 2.0", "DB Review: " + review);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns the first ratings row with this post_id, or null when none matches or the query
     * fails.
     */
    public Rating getPostRating(int postId) {
        try {
            String where = POST_ID + " = " + postId;
            Cursor cursor = ourDatabase.query(RATINGS_TABLE, null, where, null, null, null, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                Rating rating = new Rating();
                rating.setId(cursor.getInt(cursor.getColumnIndex(ID)));
                rating.setPostId(cursor.getInt(cursor.getColumnIndex(POST_ID)));
                rating.setInputId(cursor.getInt(cursor.getColumnIndex(INPUT_ID)));
                rating.setCourseId(cursor.getInt(cursor.getColumnIndex(COURSE_ID)));
                rating.setRating(cursor.getString(cursor.getColumnIndex(RATING)));
                rating.setReview(cursor.getString(cursor.getColumnIndex(REVIEW)));
                cursor.close();
                return rating;
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same as getPostRating but matches input_id. With several rows for one input, the first row
     * found is returned.
     */
    public Rating getInputRating(int inputId) {
        try {
            String where = INPUT_ID + " = " + inputId;
            Cursor cursor = ourDatabase.query(RATINGS_TABLE, null, where, null, null, null, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                Rating rating = new Rating();
                rating.setId(cursor.getInt(cursor.getColumnIndex(ID)));
                rating.setPostId(cursor.getInt(cursor.getColumnIndex(POST_ID)));
                rating.setInputId(cursor.getInt(cursor.getColumnIndex(INPUT_ID)));
                rating.setCourseId(cursor.getInt(cursor.getColumnIndex(COURSE_ID)));
                rating.setRating(cursor.getString(cursor.getColumnIndex(RATING)));
                rating.setReview(cursor.getString(cursor.getColumnIndex(REVIEW)));
                cursor.close();
                return rating;
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same as getPostRating but matches course_id. Rows written before step 1 carry course 0, so
     * getCourseRating(0) can return one of them.
     */
    public Rating getCourseRating(int courseId) {
        try {
            String where = COURSE_ID + " = " + courseId;
            Cursor cursor = ourDatabase.query(RATINGS_TABLE, null, where, null, null, null, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                Rating rating = new Rating();
                rating.setId(cursor.getInt(cursor.getColumnIndex(ID)));
                rating.setPostId(cursor.getInt(cursor.getColumnIndex(POST_ID)));
                rating.setInputId(cursor.getInt(cursor.getColumnIndex(INPUT_ID)));
                rating.setCourseId(cursor.getInt(cursor.getColumnIndex(COURSE_ID)));
                rating.setRating(cursor.getString(cursor.getColumnIndex(RATING)));
                rating.setReview(cursor.getString(cursor.getColumnIndex(REVIEW)));
                cursor.close();
                return rating;
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Checks only the first row for the post. The stored text "" or exactly "0.0" counts as not
     * rated. "4.0" counts as rated, and so does "0", because the comparison is on exact text.
     * Errors return false.
     */
    public boolean isPostRated(int postId) {
        try {
            String where = POST_ID + " = " + postId;
            Cursor cursor = ourDatabase.query(RATINGS_TABLE, null, where, null, null, null, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                Rating rating = new Rating();
                rating.setId(cursor.getInt(cursor.getColumnIndex(ID)));
                rating.setPostId(cursor.getInt(cursor.getColumnIndex(POST_ID)));
                rating.setInputId(cursor.getInt(cursor.getColumnIndex(INPUT_ID)));
                rating.setCourseId(cursor.getInt(cursor.getColumnIndex(COURSE_ID)));
                rating.setRating(cursor.getString(cursor.getColumnIndex(RATING)));
                rating.setReview(cursor.getString(cursor.getColumnIndex(REVIEW)));

                // contentEquals compares the whole string, so "0.00" or " 0.0" count as rated.
                if (rating.getRating().isEmpty() || rating.getRating().contentEquals("0.0")) {
                    cursor.close();
                    return false;
                } else {
                    cursor.close();
                    return true;
                }
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Reads the first row for the post and treats a review that is empty after trim() as missing.
     * "  " gives false and "Good" gives true. No row or an error also gives false.
     */
    public boolean isPostReviewed(int postId) {
        try {
            String where = POST_ID + " = " + postId;
            Cursor cursor = ourDatabase.query(RATINGS_TABLE, null, where, null, null, null, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                Rating rating = new Rating();
                rating.setId(cursor.getInt(cursor.getColumnIndex(ID)));
                rating.setPostId(cursor.getInt(cursor.getColumnIndex(POST_ID)));
                rating.setInputId(cursor.getInt(cursor.getColumnIndex(INPUT_ID)));
                rating.setCourseId(cursor.getInt(cursor.getColumnIndex(COURSE_ID)));
                rating.setRating(cursor.getString(cursor.getColumnIndex(RATING)));
                rating.setReview(cursor.getString(cursor.getColumnIndex(REVIEW)));

                if (rating.getReview().trim().isEmpty()) {
                    cursor.close();
                    return false;
                } else {
                    cursor.close();
                    return true;
                }
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Same test as isPostRated, applied to the first row for the input id.
     */
    public boolean isInputRated(int inputId) {
        try {
            String where = INPUT_ID + " = " + inputId;
            Cursor cursor = ourDatabase.query(RATINGS_TABLE, null, where, null, null, null, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                Rating rating = new Rating();
                rating.setId(cursor.getInt(cursor.getColumnIndex(ID)));
                rating.setPostId(cursor.getInt(cursor.getColumnIndex(POST_ID)));
                rating.setInputId(cursor.getInt(cursor.getColumnIndex(INPUT_ID)));
                rating.setCourseId(cursor.getInt(cursor.getColumnIndex(COURSE_ID)));
                rating.setRating(cursor.getString(cursor.getColumnIndex(RATING)));
                rating.setReview(cursor.getString(cursor.getColumnIndex(REVIEW)));

                if (rating.getRating().isEmpty() || rating.getRating().contentEquals("0.0")) {
                    cursor.close();
                    return false;
                } else {
                    cursor.close();
                    return true;
                }
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Same test as isPostReviewed, applied to the first row for the input id.
     */
    public boolean isInputReviewed(int inputId) {
        try {
            String where = INPUT_ID + " = " + inputId;
            Cursor cursor = ourDatabase.query(RATINGS_TABLE, null, where, null, null, null, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                Rating rating = new Rating();
                rating.setId(cursor.getInt(cursor.getColumnIndex(ID)));
                rating.setPostId(cursor.getInt(cursor.getColumnIndex(POST_ID)));
                rating.setInputId(cursor.getInt(cursor.getColumnIndex(INPUT_ID)));
                rating.setCourseId(cursor.getInt(cursor.getColumnIndex(COURSE_ID)));
                rating.setRating(cursor.getString(cursor.getColumnIndex(RATING)));
                rating.setReview(cursor.getString(cursor.getColumnIndex(REVIEW)));

                if (rating.getReview().trim().isEmpty()) {
                    cursor.close();
                    return false;
                } else {
                    cursor.close();
                    return true;
                }
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Same test as isPostRated, applied to the first row for the course id.
     */
    public boolean isCourseRated(int courseId) {
        try {
            String where = COURSE_ID + " = " + courseId;
            Cursor cursor = ourDatabase.query(RATINGS_TABLE, null, where, null, null, null, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                Rating rating = new Rating();
                rating.setId(cursor.getInt(cursor.getColumnIndex(ID)));
                rating.setPostId(cursor.getInt(cursor.getColumnIndex(POST_ID)));
                rating.setInputId(cursor.getInt(cursor.getColumnIndex(INPUT_ID)));
                rating.setCourseId(cursor.getInt(cursor.getColumnIndex(COURSE_ID)));
                rating.setRating(cursor.getString(cursor.getColumnIndex(RATING)));
                rating.setReview(cursor.getString(cursor.getColumnIndex(REVIEW)));

                if (rating.getRating().isEmpty() || rating.getRating().contentEquals("0.0")) {
                    cursor.close();
                    return false;
                } else {
                    cursor.close();
                    return true;
                }
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Updates only rows that match all three ids. A rating stored with a different course id, such
     * as 0 from step 1, is left unchanged. The number of affected rows is not checked, so true
     * comes back even when nothing matched.
     */
    public boolean updateRating(int postId, int inputId, int courseId, String rating, String review) {
        try {
            ContentValues cv = new ContentValues();
            cv.put(RATING, rating);
            cv.put(REVIEW, review);
            String where = POST_ID + " = " + postId + " AND " + INPUT_ID + " = " + inputId + " AND " + COURSE_ID + " = " + courseId;
            ourDatabase.update(RATINGS_TABLE, cv, where, null);
            Log.d("Cocoalink 2.0", "Post Id: " + postId + " and Input Id: " + inputId + " and Course Id: " + courseId + " rating updated");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Removes every rating row for the post, whatever its input or course id. Returns true even
     * when nothing matched.
     */
    public boolean deletePostRating(int postId) {
        try {
            String where = POST_ID + " = " + postId;
            ourDatabase.delete(RATINGS_TABLE, where, null);
            Log.d("Cocoalink 2.0", "Post Id: " + postId + " deleted");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Removes every rating row with this input id and returns true unless the delete throws.
     */
    public boolean deleteInputRating(int inputId) {
        try {
            String where = INPUT_ID + " = " + inputId;
            ourDatabase.delete(RATINGS_TABLE, where, null);
            Log.d("Cocoalink 2.0", "Input Id: " + inputId + " deleted");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Removes every rating row with this course id. Passing 0 also removes rows that step 1 gave
     * course 0.
     */
    public boolean deleteCourseRating(int courseId) {
        try {
            String where = COURSE_ID + " = " + courseId;
            ourDatabase.delete(RATINGS_TABLE, where, null);
            Log.d("Cocoalink 2.0", "Course Id: " + courseId + " deleted");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Starts an attempt header with status 0, the value that getResponseMain and
     * getCompetitionResponseMain filter on. Repeated calls for the same post and quiz add more
     * headers.
     */
    public boolean insertResponseMain(int postId, int quizId, int count, int courseId) {
        try {
            ContentValues cv = new ContentValues();
            cv.put(POST_ID, postId);
            cv.put(QUIZ_ID, quizId);
            cv.put(COUNT, count);
            cv.put(STATUS, 0);
            cv.put(COURSE_ID, courseId);
            ourDatabase.insertOrThrow(RESPONSES_MAIN_TABLE, null, cv);
            Log.d("Cocoalink 2.0", "Response Main Post Id: " + postId);
            Log.d("Cocoalink 2.0", "Response Main Quiz Id: " + quizId);
            Log.d("Cocoalink 2.0", "Response Main Quiz Count: " + count);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns every header whatever its status, in the query's natural order. On error, the
     * headers read so far are returned.
     */
    public ArrayList<ResponseMain> getResponsesMain() {
        ArrayList<ResponseMain> responsesMain = new ArrayList<>();
        try {
            Cursor cursor = ourDatabase.query(RESPONSES_MAIN_TABLE, null, null, null, null, null, null);
            Log.d("Cocoalink 2.0", "Responses Main Count: " + cursor.getCount());
            while (cursor.moveToNext()) {
                ResponseMain rm = new ResponseMain();
                rm.setId(cursor.getInt(cursor.getColumnIndex(ID)));
                rm.setPostId(cursor.getInt(cursor.getColumnIndex(POST_ID)));
                rm.setQuizId(cursor.getInt(cursor.getColumnIndex(QUIZ_ID)));
                rm.setCount(cursor.getInt(cursor.getColumnIndex(COUNT)));
                rm.setStatus(cursor.getInt(cursor.getColumnIndex(STATUS)));
                rm.setCourseID(cursor.getInt(cursor.getColumnIndex(COURSE_ID)));
                responsesMain.add(rm);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return responsesMain;
    }

    /**
     * Returns only the pending header (status 0) for this post and quiz. Once
     * updateResponseMainStatus sets a different status, this returns null for the pair.
     */
    public ResponseMain getResponseMain(int postId, int quizId) {
        try {
            String where = POST_ID + " = " + postId + " AND " + QUIZ_ID + " = " + quizId + " AND " + STATUS + " = 0";
            Cursor cursor = ourDatabase.query(RESPONSES_MAIN_TABLE, null, where, null, null, null, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                ResponseMain rm = new ResponseMain();
                rm.setId(cursor.getInt(cursor.getColumnIndex(ID)));
                rm.setPostId(cursor.getInt(cursor.getColumnIndex(POST_ID)));
                rm.setQuizId(cursor.getInt(cursor.getColumnIndex(QUIZ_ID)));
                rm.setCount(cursor.getInt(cursor.getColumnIndex(COUNT)));
                rm.setStatus(cursor.getInt(cursor.getColumnIndex(STATUS)));
                rm.setCourseID(cursor.getInt(cursor.getColumnIndex(COURSE_ID)));
                cursor.close();
                return rm;
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Stores post_id 0 so the header belongs to no post. The other response-main methods can reach
     * it with postId 0.
     */
    public boolean insertCompetitionResponseMain(int quizId, int count, int courseId) {
        try {
            ContentValues cv = new ContentValues();
            cv.put(POST_ID, 0);
            cv.put(QUIZ_ID, quizId);
            cv.put(COUNT, count);
            cv.put(STATUS, 0);
            cv.put(COURSE_ID, courseId);
            ourDatabase.insertOrThrow(RESPONSES_MAIN_TABLE, null, cv);
            Log.d("Cocoalink 2.0", "Response Main Post Id: 0");
            Log.d("Cocoalink 2.0", "Response Main Quiz Id: " + quizId);
            Log.d("Cocoalink 2.0", "Response Main Quiz Count: " + count);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Filters on quiz id and status only, not post_id, so a pending header from a post with the
     * same quiz id also matches, and the first row found is returned.
     */
    public ResponseMain getCompetitionResponseMain(int quizId) {
        try {
            String where = QUIZ_ID + " = " + quizId + " AND " + STATUS + " = 0";
            Cursor cursor = ourDatabase.query(RESPONSES_MAIN_TABLE, null, where, null, null, null, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                ResponseMain rm = new ResponseMain();
                rm.setId(cursor.getInt(cursor.getColumnIndex(ID)));
                rm.setPostId(cursor.getInt(cursor.getColumnIndex(POST_ID)));
                rm.setQuizId(cursor.getInt(cursor.getColumnIndex(QUIZ_ID)));
                rm.setCount(cursor.getInt(cursor.getColumnIndex(COUNT)));
                rm.setStatus(cursor.getInt(cursor.getColumnIndex(STATUS)));
                rm.setCourseID(cursor.getInt(cursor.getColumnIndex(COURSE_ID)));
                cursor.close();
                return rm;
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Sets the status of every header for this post and quiz, whatever their previous status. Pass
     * postId 0 for competition headers.
     */
    public boolean updateResponseMainStatus(int postId, int quizId, int status) {
        try {
            ContentValues cv = new ContentValues();
            cv.put(STATUS, status);
            String where = POST_ID + " = " + postId + " AND " + QUIZ_ID + " = " + quizId;
            ourDatabase.update(RESPONSES_MAIN_TABLE, cv, where, null);
            Log.d("Cocoalink 2.0", "Post Id: " + postId + " and Quiz Id: " + quizId + " status updated");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Deletes every header for the post and quiz, pending or not. Individual response rows are
     * left in place.
     */
    public boolean deleteResponseMain(int postId, int quizId) {
        try {
            String where = POST_ID + " = " + postId + " AND " + QUIZ_ID + " = " + quizId;
            ourDatabase.delete(RESPONSES_MAIN_TABLE, where, null);
            Log.d("Cocoalink 2.0", "Post Id: " + postId + " and Quiz Id: " + quizId + " deleted");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Each call adds a row, so answering the same question twice leaves two rows, and
     * getResponsesCount(post, quiz, question) then reports 2.
     */
    public boolean insertResponse(int postId, int quizId, int questionId, int selected, int points, int courseId) {
        try {
            ContentValues cv = new ContentValues();
            cv.put(POST_ID, postId);
            cv.put(QUIZ_ID, quizId);
            cv.put(QUESTION_ID, questionId);
            cv.put(SELECTED, selected);
            cv.put(POINTS, points);
            cv.put(STATUS, 0);
            cv.put(COURSE_ID, courseId);
            ourDatabase.insertOrThrow(RESPONSES_TABLE, null, cv);
            Log.d("Cocoalink 2.0", "Response Post Id: " + postId);
            Log.d("Cocoalink 2.0", "Response Quiz Id: " + quizId);
            Log.d("Cocoalink 2.0", "Response Question Id: " + questionId);
            Log.d("Cocoalink 2.0", "Response Selected: " + selected);
            Log.d("Cocoalink 2.0", "Response Points: " + points);
            Log.d("Cocoalink 2.0", "Response Status: " + 0);
            Log.d("Cocoalink 2.0", "Response Status: " + courseId);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Stores post_id 0, matching insertCompetitionResponseMain, so these rows are found by passing
     * postId 0 to the post-keyed readers.
     */
    public boolean insertCompetitionResponse(int quizId, int questionId, int selected, int points, int courseId) {
        try {
            ContentValues cv = new ContentValues();
            cv.put(POST_ID, 0);
            cv.put(QUIZ_ID, quizId);
            cv.put(QUESTION_ID, questionId);
            cv.put(SELECTED, selected);
            cv.put(POINTS, points);
            cv.put(STATUS, 0);
            cv.put(COURSE_ID, courseId);
            ourDatabase.insertOrThrow(RESPONSES_TABLE, null, cv);
            Log.d("Cocoalink 2.0", "Response Post Id: 0");
            Log.d("Cocoalink 2.0", "Response Quiz Id: " + quizId);
            Log.d("Cocoalink 2.0", "Response Question Id: " + questionId);
            Log.d("Cocoalink 2.0", "Response Selected: " + selected);
            Log.d("Cocoalink 2.0", "Response Points: " + points);
            Log.d("Cocoalink 2.0", "Response Status: " + 0);
            Log.d("Cocoalink 2.0", "Response Status: " + courseId);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Runs without a where clause, so rows of every status and quiz are returned.
     */
    public ArrayList<Response> getResponses() {
        ArrayList<Response> responses = new ArrayList<>();
        try {
            Cursor cursor = ourDatabase.query(RESPONSES_TABLE, null, null, null, null, null, null);
            Log.d("Cocoalink 2.0", "Responses Count: " + cursor.getCount());
            while (cursor.moveToNext()) {
                Response r = new Response();
                r.setId(cursor.getInt(cursor.getColumnIndex(ID)));
                r.setPostId(cursor.getInt(cursor.getColumnIndex(POST_ID)));
                r.setQuizId(cursor.getInt(cursor.getColumnIndex(QUIZ_ID)));
                r.setQuestionId(cursor.getInt(cursor.getColumnIndex(QUESTION_ID)));
                r.setSelected(cursor.getInt(cursor.getColumnIndex(SELECTED)));
                r.setPoints(cursor.getInt(cursor.getColumnIndex(POINTS)));
                r.setStatus(cursor.getInt(cursor.getColumnIndex(STATUS)));
                responses.add(r);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return responses;
    }

    /**
     * Returns every row for one question of one attempt, including duplicates and rows of any
     * status.
     */
    public ArrayList<Response> getResponses(int postId, int quizId, int questionId) {
        ArrayList<Response> responses = new ArrayList<>();
        try {
            String where = POST_ID + " = " + postId + " AND " + QUIZ_ID + " = " + quizId + " AND " + QUESTION_ID + " = " + questionId;
            Cursor cursor = ourDatabase.query(RESPONSES_TABLE, null, where, null, null, null, null);
            Log.d("Cocoalink 2.0", "Responses Count: " + cursor.getCount());
            while (cursor.moveToNext()) {
                Response r = new Response();
                r.setId(cursor.getInt(cursor.getColumnIndex(ID)));
                r.setPostId(cursor.getInt(cursor.getColumnIndex(POST_ID)));
                r.setQuizId(cursor.getInt(cursor.getColumnIndex(QUIZ_ID)));
                r.setQuestionId(cursor.getInt(cursor.getColumnIndex(QUESTION_ID)));
                r.setSelected(cursor.getInt(cursor.getColumnIndex(SELECTED)));
                r.setPoints(cursor.getInt(cursor.getColumnIndex(POINTS)));
                r.setStatus(cursor.getInt(cursor.getColumnIndex(STATUS)));
                responses.add(r);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return responses;
    }

    /**
     * Runs without a where clause, so rows of every status are returned. Each Response carries its
     * status so callers can tell them apart.
     */
    public ArrayList<Response> getResponsesUnsynced() {
        ArrayList<Response> responses = new ArrayList<>();
        try {
            Cursor cursor = ourDatabase.query(RESPONSES_TABLE, null, null, null, null, null, null);
            Log.d("Cocoalink 2.0", "Responses Count: " + cursor.getCount());
            while (cursor.moveToNext()) {
                Response r = new Response();
                r.setId(cursor.getInt(cursor.getColumnIndex(ID)));
                r.setPostId(cursor.getInt(cursor.getColumnIndex(POST_ID)));
                r.setQuizId(cursor.getInt(cursor.getColumnIndex(QUIZ_ID)));
                r.setQuestionId(cursor.getInt(cursor.getColumnIndex(QUESTION_ID)));
                r.setSelected(cursor.getInt(cursor.getColumnIndex(SELECTED)));
                r.setPoints(cursor.getInt(cursor.getColumnIndex(POINTS)));
                r.setStatus(cursor.getInt(cursor.getColumnIndex(STATUS)));
                r.setCourseID(cursor.getInt(cursor.getColumnIndex(COURSE_ID)));
                responses.add(r);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return responses;
    }

    /**
     * This and getResponsesUnsynced() are the response readers that fill courseID. The others
     * leave it at the Response default.
     */
    public ArrayList<Response> getResponsesUnsynced(int postId, int quizId) {
        // Returns only the pending (status 0) answers for one post and quiz, which
        // updateResponseStatus can then mark with another value per question.
        ArrayList<Response> responses = new ArrayList<>();
        try {
            // Pass postId 0 for competition answers, since those rows are stored with post_id 0.
            String where = POST_ID + " = " + postId + " AND " + QUIZ_ID + " = " + quizId + " AND " + STATUS + " = 0" ;
            Cursor cursor = ourDatabase.query(RESPONSES_TABLE, null, where, null, null, null, null);
            Log.d("Cocoalink 2.0", "Responses Count: " + cursor.getCount());
            while (cursor.moveToNext()) {
                Response r = new Response();
                r.setId(cursor.getInt(cursor.getColumnIndex(ID)));
                r.setPostId(cursor.getInt(cursor.getColumnIndex(POST_ID)));
                r.setQuizId(cursor.getInt(cursor.getColumnIndex(QUIZ_ID)));
                r.setQuestionId(cursor.getInt(cursor.getColumnIndex(QUESTION_ID)));
                r.setSelected(cursor.getInt(cursor.getColumnIndex(SELECTED)));
                r.setPoints(cursor.getInt(cursor.getColumnIndex(POINTS)));
                r.setStatus(cursor.getInt(cursor.getColumnIndex(STATUS)));
                r.setCourseID(cursor.getInt(cursor.getColumnIndex(COURSE_ID)));
                responses.add(r);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return responses;
    }

    /**
     * Returns the first row for the question, or null when none exists. With duplicate answers,
     * which one comes first follows SQLite's scan order, because no ORDER BY is given.
     */
    public Response getResponse(int postId, int quizId, int questionId) {
        try {
            String where = POST_ID + " = " + postId + " AND " + QUIZ_ID + " = " + quizId + " AND " + QUESTION_ID + " = " + questionId;
            Cursor cursor = ourDatabase.query(RESPONSES_TABLE, null, where, null, null, null, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                Response r = new Response();
                r.setId(cursor.getInt(cursor.getColumnIndex(ID)));
                r.setPostId(cursor.getInt(cursor.getColumnIndex(POST_ID)));
                r.setQuizId(cursor.getInt(cursor.getColumnIndex(QUIZ_ID)));
                r.setQuestionId(cursor.getInt(cursor.getColumnIndex(QUESTION_ID)));
                r.setSelected(cursor.getInt(cursor.getColumnIndex(SELECTED)));
                r.setPoints(cursor.getInt(cursor.getColumnIndex(POINTS)));
                r.setStatus(cursor.getInt(cursor.getColumnIndex(STATUS)));
                cursor.close();
                return r;
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Sets the status of every row for the question, duplicates included. Returns true even when
     * no row matched.
     */
    public boolean updateResponseStatus(int postId, int quizId, int questionId, int status) {
        try {
            ContentValues cv = new ContentValues();
            cv.put(STATUS, status);
            String where = POST_ID + " = " + postId + " AND " + QUIZ_ID + " = " + quizId + " AND " + QUESTION_ID + " = " + questionId;
            ourDatabase.update(RESPONSES_TABLE, cv, where, null);
            Log.d("Cocoalink 2.0", "Post Id: " + postId + " and Quiz Id: " + quizId + " and Question Id: " + questionId + " status updated");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Counts every response row, pending and synced, using the cursor size. Errors return 0.
     */
    public int getResponsesCount() {
        try {
            Cursor cursor = ourDatabase.query(RESPONSES_TABLE, null, null, null, null, null, null);
            int count = cursor.getCount();
            cursor.close();
            return count;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Counts the rows for one question. A result above 1 means the question was answered more than
     * once.
     */
    public int getResponsesCount(int postId, int quizId, int questionId) {
        try {
            String where = POST_ID + " = " + postId + " AND " + QUIZ_ID + " = " + quizId + " AND " + QUESTION_ID + " = " + questionId;
            Cursor cursor = ourDatabase.query(RESPONSES_TABLE, null, where, null, null, null, null);
            int count = cursor.getCount();
            cursor.close();
            return count;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Starts the course with status 0 so it appears in getCoursesUnsyncedList and
     * getCoursesUnsyncedCount. course_id is not checked for an existing row, so duplicates are
     * possible.
     */
    public boolean insertCourse(int courseId, int totalPoints, int earnedPoints, String taken) {
        try {
            ContentValues cv = new ContentValues();
            cv.put(COURSE_ID, courseId);
            cv.put(TOTAL_POINTS, totalPoints);
            cv.put(EARNED_POINTS, earnedPoints);
            cv.put(TAKEN, taken);
            cv.put(STATUS, 0);
            ourDatabase.insertOrThrow(COURSES_TABLE, null, cv);
            Log.d("Cocoalink 2.0", "Course Id: " + courseId);
            Log.d("Cocoalink 2.0", "Course Total Points: " + totalPoints);
            Log.d("Cocoalink 2.0", "Course Earned Points: " + earnedPoints);
            Log.d("Cocoalink 2.0", "Course Taken: " + taken);
            Log.d("Cocoalink 2.0", "Course Status: " + 0);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Overwrites the value rather than adding to it: passing 30 to a row holding 20 leaves 30.
     * status is not changed, and every row with the course id is updated.
     */
    public boolean updateCourseEarnedPoints(int courseId, int earnedPoints) {
        try {
            ContentValues cv = new ContentValues();
            cv.put(EARNED_POINTS, earnedPoints);
            String where = COURSE_ID + " = " + courseId;
            ourDatabase.update(COURSES_TABLE, cv, where, null);
            Log.d("Cocoalink 2.0", "Course Id: " + courseId + " earned points updated with " + earnedPoints);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Replaces the taken text on every row of the course. A null taken makes Log.e throw before
     * the try, so the exception reaches the caller.
     */
    public boolean updateCourseTaken(int courseId, String taken) {
        Log.e("taaken", taken);
        try {
            ContentValues cv = new ContentValues();
            cv.put(TAKEN, taken);
            String where = COURSE_ID + " = " + courseId;
            ourDatabase.update(COURSES_TABLE, cv, where, null);
            Log.e("Cocoalink 2.0", "Course Id: " + courseId + " taken updated");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Moves the course's pending rows to status 1. Rows already at 1 are not matched, and
     * course_id is written back with the same value.
     */
    public boolean updateCourseStatus(int courseId) {
        try {
            ContentValues cv = new ContentValues();
            cv.put(COURSE_ID, courseId);
            cv.put(STATUS, 1);
            String where = COURSE_ID + " = " + courseId + " AND " + STATUS + " = 0";
            ourDatabase.update(COURSES_TABLE, cv, where, null);
            Log.d("Cocoalink 2.0", "Course Id: " + courseId + " status updated");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Course.id receives course_id. Returns null when the course is missing or the query fails.
     */
    public Course getCourse(int courseId) {

        // This check runs outside the try, so ourDatabase must already have been set by an earlier
        // open. It only reopens a handle that was closed.
        if (!ourDatabase.isOpen()){
            open();
        }
        try {
            String where = COURSE_ID + " = " + courseId;
            Cursor cursor = ourDatabase.query(COURSES_TABLE, null, where, null, null, null, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                Course c = new Course();
                c.setId(cursor.getInt(cursor.getColumnIndex(COURSE_ID)));
                c.setTotalPoints(cursor.getInt(cursor.getColumnIndex(TOTAL_POINTS)));
                c.setEarnedPoints(cursor.getInt(cursor.getColumnIndex(EARNED_POINTS)));
                c.setTaken(cursor.getString(cursor.getColumnIndex(TAKEN)));
                c.setStatus(cursor.getInt(cursor.getColumnIndex(STATUS)));
                cursor.close();
                return c;
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns pending courses (status 0). On error, the ones read so far are returned.
     */
    public ArrayList<Course> getCoursesUnsyncedList() {
        ArrayList<Course> courses = new ArrayList<>();
        try {
            Cursor cursor = ourDatabase.query(COURSES_TABLE, null, STATUS + " = 0", null, null, null, null);
            Log.d("Cocoalink 2.0", "Courses Count: " + cursor.getCount());
            while (cursor.moveToNext()) {
                Course course = new Course();
                course.setId(cursor.getInt(cursor.getColumnIndex(COURSE_ID)));
                course.setTotalPoints(cursor.getInt(cursor.getColumnIndex(TOTAL_POINTS)));
                course.setEarnedPoints(cursor.getInt(cursor.getColumnIndex(EARNED_POINTS)));
                course.setTaken(cursor.getString(cursor.getColumnIndex(TAKEN)));
                course.setStatus(cursor.getInt(cursor.getColumnIndex(STATUS)));
                courses.add(course);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return courses;
    }

    /**
     * Opens the handle itself, with the same logic as open(), so it works on a fresh instance, and
     * then counts pending courses. Returns 0 on error.
     */
    public int getCoursesUnsyncedCount() {
        try {
            if (ourDatabase == null) {
                ourDatabase = ourHandler.getWritableDatabase();
            } else {
                if (!ourDatabase.isOpen()) {
                    ourDatabase = ourHandler.getWritableDatabase();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            Cursor cursor = ourDatabase.query(COURSES_TABLE, null, STATUS + " = 0", null, null, null, null);
            int count = cursor.getCount();
            cursor.close();
            return count;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Opens the handle itself before inserting, so it can run before open(). Each new row gets
     * view_count 1. A failure is also written to error_logs through StaticUtils using the
     * application context.
     */
    public boolean insertPostLog(int userId, int postId, String startTime, String endTime, String duration, int logId, int status) {
        try {
            if (ourDatabase == null) {
                ourDatabase = ourHandler.getWritableDatabase();
            } else {
                if (!ourDatabase.isOpen()) {
                    ourDatabase = ourHandler.getWritableDatabase();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            ContentValues cv = new ContentValues();
            cv.put(USER_ID, userId);
            cv.put(POST_ID, postId);
            cv.put(START_TIME, startTime);
            cv.put(END_TIME, endTime);
            cv.put(DURATION, duration);
            cv.put(LOG_ID, logId);
            // view_count starts at 1 for every inserted log, and nothing here increments it.
            cv.put(VIEW_COUNT, 1);
            cv.put(STATUS, status);
            ourDatabase.insertOrThrow(POST_LOGS_TABLE, null, cv);
            Log.d("Cocoalink 2.0", "Post Log User Id: " + userId);
            Log.d("Cocoalink 2.0", "Post Log Post Id: " + postId);
            Log.d("Cocoalink 2.0", "Post Log Start Time: " + startTime);
            Log.d("Cocoalink 2.0", "Post Log End Time: " + endTime);
            Log.d("Cocoalink 2.0", "Post Log Duration: " + duration);
            Log.d("Cocoalink 2.0", "Post Log AppLog Id: " + logId);
            Log.d("Cocoalink 2.0", "Post Log Status: " + status);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            StaticUtils.saveErrorLogs(ApplicationController.getInstance().getApplicationContext(), e);
            return false;
        }
    }

    /**
     * Returns pending post logs (status 0) whose duration is not the empty string, so rows
     * inserted with "" duration are left until a duration is written.
     */
    public ArrayList<PostLog> getPostLogs() {
        ArrayList<PostLog> postLogs = new ArrayList<>();
        try {
            Cursor cursor = ourDatabase.query(POST_LOGS_TABLE, null, DURATION + " != '' AND " + STATUS + " = 0", null, null, null, null);
            Log.d("Cocoalink 2.0", "Post Logs Count: " + cursor.getCount());
            while (cursor.moveToNext()) {
                PostLog postLog = new PostLog();
                postLog.setId(cursor.getInt(cursor.getColumnIndex(ID)));
                postLog.setUserId(cursor.getInt(cursor.getColumnIndex(USER_ID)));
                postLog.setPostId(cursor.getInt(cursor.getColumnIndex(POST_ID)));
                postLog.setStartTime(cursor.getString(cursor.getColumnIndex(START_TIME)));
                postLog.setEndTime(cursor.getString(cursor.getColumnIndex(END_TIME)));
                postLog.setDuration(cursor.getString(cursor.getColumnIndex(DURATION)));
                postLog.setLogId(cursor.getInt(cursor.getColumnIndex(LOG_ID)));
                postLog.setViewCount(cursor.getInt(cursor.getColumnIndex(VIEW_COUNT)));
                postLog.setStatus(cursor.getInt(cursor.getColumnIndex(STATUS)));
                Log.d("Cocoalink 2.0", "Post Log Id: " + postLog.getId() + " | Post Log User Id: " + postLog.getUserId() + " | Post Log Post Id: " + postLog.getPostId() + " | Post Log Start Time: " + postLog.getStartTime() + " | Post Log End Time: " + postLog.getEndTime() + " | Post Log Duration: " + postLog.getDuration() + " | Post Log Log Id: " + postLog.getLogId() + " | Post Log Status: " + postLog.getStatus());
                postLogs.add(postLog);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return postLogs;
    }

    public ArrayList<PostLog> getPostLogs(String duration) {
        ArrayList<PostLog> postLogs = new ArrayList<>();
        try {
            // sqlEscapeString wraps the value in single quotes and doubles any quote inside it, so
            // "12" becomes '12' and is compared as text, the way the column stores it.
            Cursor cursor = ourDatabase.query(POST_LOGS_TABLE, null, DURATION + " = " + DatabaseUtils.sqlEscapeString(duration) + " AND " + STATUS + " = 0", null, null, null, null);
            Log.d("Cocoalink 2.0", "Post Logs Count: " + cursor.getCount());
            while (cursor.moveToNext()) {
                PostLog postLog = new PostLog();
                postLog.setId(cursor.getInt(cursor.getColumnIndex(ID)));
                postLog.setUserId(cursor.getInt(cursor.getColumnIndex(USER_ID)));
                postLog.setPostId(cursor.getInt(cursor.getColumnIndex(POST_ID)));
                postLog.setStartTime(cursor.getString(cursor.getColumnIndex(START_TIME)));
                postLog.setEndTime(cursor.getString(cursor.getColumnIndex(END_TIME)));
                postLog.setDuration(cursor.getString(cursor.getColumnIndex(DURATION)));
                postLog.setLogId(cursor.getInt(cursor.getColumnIndex(LOG_ID)));
                postLog.setViewCount(cursor.getInt(cursor.getColumnIndex(VIEW_COUNT)));
                postLog.setStatus(cursor.getInt(cursor.getColumnIndex(STATUS)));
                Log.d("Cocoalink 2.0", "Post Log Id: " + postLog.getId() + " | Post Log User Id: " + postLog.getUserId() + " | Post Log Post Id: " + postLog.getPostId() + " | Post Log Start Time: " + postLog.getStartTime() + " | Post Log End Time: " + postLog.getEndTime() + " | Post Log Duration: " + postLog.getDuration() + " | Post Log Log Id: " + postLog.getLogId() + " | Post Log Status: " + postLog.getStatus());
                postLogs.add(postLog);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return postLogs;
    }

    /**
     * Opens the handle itself, then matches the row only when id, post_id and log_id all agree.
     * null otherwise.
     */
    public PostLog getPostLog(int id, int postId, int logId) {
        try {
            if (ourDatabase == null) {
                ourDatabase = ourHandler.getWritableDatabase();
            } else {
                if (!ourDatabase.isOpen()) {
                    ourDatabase = ourHandler.getWritableDatabase();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            String where = ID + " = " + id + " AND " + POST_ID + " = " + postId + " AND " + LOG_ID + " = " + logId;
            Cursor cursor = ourDatabase.query(POST_LOGS_TABLE, null, where, null, null, null, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                PostLog postLog = new PostLog();
                postLog.setId(cursor.getInt(cursor.getColumnIndex(ID)));
                postLog.setUserId(cursor.getInt(cursor.getColumnIndex(USER_ID)));
                postLog.setPostId(cursor.getInt(cursor.getColumnIndex(POST_ID)));
                postLog.setStartTime(cursor.getString(cursor.getColumnIndex(START_TIME)));
                postLog.setEndTime(cursor.getString(cursor.getColumnIndex(END_TIME)));
                postLog.setDuration(cursor.getString(cursor.getColumnIndex(DURATION)));
                postLog.setLogId(cursor.getInt(cursor.getColumnIndex(LOG_ID)));
                postLog.setViewCount(cursor.getInt(cursor.getColumnIndex(VIEW_COUNT)));
                postLog.setStatus(cursor.getInt(cursor.getColumnIndex(STATUS)));
                Log.d("Cocoalink 2.0", "Post Log Id: " + postLog.getId() + " | Post Log User Id: " + postLog.getUserId() + " | Post Log Post Id: " + postLog.getPostId() + " | Post Log Start Time: " + postLog.getStartTime() + " | Post Log End Time: " + postLog.getEndTime() + " | Post Log Duration: " + postLog.getDuration() + " | Post Log Log Id: " + postLog.getLogId() + " | Post Log Status: " + postLog.getStatus());
                cursor.close();
                return postLog;
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Matches on the row id and post_id without log_id, so it still finds the row after
     * updatePostLogLogId has changed the log id.
     */
    public PostLog getPostLog(int id, int postId) {
        try {
            String where = ID + " = " + id + " AND " + POST_ID + " = " + postId;
            Cursor cursor = ourDatabase.query(POST_LOGS_TABLE, null, where, null, null, null, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                PostLog postLog = new PostLog();
                postLog.setId(cursor.getInt(cursor.getColumnIndex(ID)));
                postLog.setUserId(cursor.getInt(cursor.getColumnIndex(USER_ID)));
                postLog.setPostId(cursor.getInt(cursor.getColumnIndex(POST_ID)));
                postLog.setStartTime(cursor.getString(cursor.getColumnIndex(START_TIME)));
                postLog.setEndTime(cursor.getString(cursor.getColumnIndex(END_TIME)));
                postLog.setDuration(cursor.getString(cursor.getColumnIndex(DURATION)));
                postLog.setLogId(cursor.getInt(cursor.getColumnIndex(LOG_ID)));
                postLog.setViewCount(cursor.getInt(cursor.getColumnIndex(VIEW_COUNT)));
                postLog.setStatus(cursor.getInt(cursor.getColumnIndex(STATUS)));
                Log.d("Cocoalink 2.0", "Post Log Id: " + postLog.getId() + " | Post Log User Id: " + postLog.getUserId() + " | Post Log Post Id: " + postLog.getPostId() + " | Post Log Start Time: " + postLog.getStartTime() + " | Post Log End Time: " + postLog.getEndTime() + " | Post Log Duration: " + postLog.getDuration() + " | Post Log Log Id: " + postLog.getLogId() + " | Post Log Status: " + postLog.getStatus());
                cursor.close();
                return postLog;
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Matches on log_id alone. Several post logs can share one log id, and the first row found is
     * returned.
     */
    public PostLog getPostLog(int logId) {
        try {
            String where = LOG_ID + " = " + logId;
            Cursor cursor = ourDatabase.query(POST_LOGS_TABLE, null, where, null, null, null, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                PostLog postLog = new PostLog();
                postLog.setId(cursor.getInt(cursor.getColumnIndex(ID)));
                postLog.setUserId(cursor.getInt(cursor.getColumnIndex(USER_ID)));
                postLog.setPostId(cursor.getInt(cursor.getColumnIndex(POST_ID)));
                postLog.setStartTime(cursor.getString(cursor.getColumnIndex(START_TIME)));
                postLog.setEndTime(cursor.getString(cursor.getColumnIndex(END_TIME)));
                postLog.setDuration(cursor.getString(cursor.getColumnIndex(DURATION)));
                postLog.setLogId(cursor.getInt(cursor.getColumnIndex(LOG_ID)));
                postLog.setViewCount(cursor.getInt(cursor.getColumnIndex(VIEW_COUNT)));
                postLog.setStatus(cursor.getInt(cursor.getColumnIndex(STATUS)));
                Log.d("Cocoalink 2.0", "Post Log Id: " + postLog.getId() + " | Post Log User Id: " + postLog.getUserId() + " | Post Log Post Id: " + postLog.getPostId() + " | Post Log Start Time: " + postLog.getStartTime() + " | Post Log End Time: " + postLog.getEndTime() + " | Post Log Duration: " + postLog.getDuration() + " | Post Log Log Id: " + postLog.getLogId() + " | Post Log Status: " + postLog.getStatus());
                cursor.close();
                return postLog;
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Takes the last row of the post's logs. No ORDER BY is given, so which row is last follows
     * SQLite's scan order for the table.
     */
    public PostLog getPostLogLastEntry(int postId) {
        try {
            String where = POST_ID + " = " + postId;
            Cursor cursor = ourDatabase.query(POST_LOGS_TABLE, null, where, null, null, null, null);
            if (cursor.getCount() > 0) {
                cursor.moveToLast();
                PostLog postLog = new PostLog();
                postLog.setId(cursor.getInt(cursor.getColumnIndex(ID)));
                postLog.setUserId(cursor.getInt(cursor.getColumnIndex(USER_ID)));
                postLog.setPostId(cursor.getInt(cursor.getColumnIndex(POST_ID)));
                postLog.setStartTime(cursor.getString(cursor.getColumnIndex(START_TIME)));
                postLog.setEndTime(cursor.getString(cursor.getColumnIndex(END_TIME)));
                postLog.setDuration(cursor.getString(cursor.getColumnIndex(DURATION)));
                postLog.setLogId(cursor.getInt(cursor.getColumnIndex(LOG_ID)));
                postLog.setViewCount(cursor.getInt(cursor.getColumnIndex(VIEW_COUNT)));
                postLog.setStatus(cursor.getInt(cursor.getColumnIndex(STATUS)));
                Log.d("Cocoalink 2.0", "Post Log Id: " + postLog.getId() + " | Post Log User Id: " + postLog.getUserId() + " | Post Log Post Id: " + postLog.getPostId() + " | Post Log Start Time: " + postLog.getStartTime() + " | Post Log End Time: " + postLog.getEndTime() + " | Post Log Duration: " + postLog.getDuration() + " | Post Log Log Id: " + postLog.getLogId() + " | Post Log Status: " + postLog.getStatus());
                cursor.close();
                return postLog;
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Matches on id, post_id and log_id from the PostLog. If updatePostLogLogId changed the log id
     * after the PostLog was read, no row matches, and true is still returned.
     */
    public boolean updatePostLogStartTime(PostLog postLog, String startTime) {
        try {
            ContentValues cv = new ContentValues();
            cv.put(START_TIME, startTime);
            String where = ID + " = " + postLog.getId() + " AND " + POST_ID + " = " + postLog.getPostId() + " AND " + LOG_ID + " = " + postLog.getLogId();
            ourDatabase.update(POST_LOGS_TABLE, cv, where, null);
            Log.d("Cocoalink 2.0", "Post Log Id: " + postLog.getId() + " Post Id: " + postLog.getPostId() + " Log Id: " + postLog.getLogId() + " updated with Start Time: " + startTime);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Same matching rule as updatePostLogStartTime; only end_time is written, and duration keeps
     * its old value.
     */
    public boolean updatePostLogEndTime(PostLog postLog, String endTime) {
        try {
            ContentValues cv = new ContentValues();
            cv.put(END_TIME, endTime);
            String where = ID + " = " + postLog.getId() + " AND " + POST_ID + " = " + postLog.getPostId() + " AND " + LOG_ID + " = " + postLog.getLogId();
            ourDatabase.update(POST_LOGS_TABLE, cv, where, null);
            Log.d("Cocoalink 2.0", "Post Log Id: " + postLog.getId() + " Post Id: " + postLog.getPostId() + " Log Id: " + postLog.getLogId() + " updated with End Time: " + endTime);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Writes end time and duration into the post_logs row with the largest id, which is the most
     * recently inserted post log, using raw SQL with both values escaped. app_logs is not changed.
     * Errors are written to error_logs through StaticUtils.
     */
    public void updateAppLogEndTime(String endTime, String duration) {
        try {
            // The MAX(id) subquery selects the target row inside the same statement, so no
            // separate read is needed.
            String where = "UPDATE " + POST_LOGS_TABLE + " SET " + END_TIME + " = " + DatabaseUtils.sqlEscapeString(endTime) + ", " + DURATION + " = " + DatabaseUtils.sqlEscapeString(duration) + " WHERE " + ID + " = (SELECT MAX(" + ID + ") FROM " + POST_LOGS_TABLE + ")";
            Log.d("QQ", "updateAppLogEndTime: " + where + " and (SELECT MAX(" + ID + ") FROM " + POST_LOGS_TABLE + ")");
            ourDatabase.execSQL(where);
        } catch (Exception e) {
            StaticUtils.saveErrorLogs(ApplicationController.getInstance().getApplicationContext(), e);
            e.printStackTrace();
        }
    }

    /**
     * Same matching rule as the other post-log updaters. Writing a non-empty duration makes the
     * row visible to getPostLogs() while its status is 0.
     */
    public boolean updatePostLogDuration(PostLog postLog, String duration) {
        try {
            ContentValues cv = new ContentValues();
            cv.put(DURATION, duration);
            String where = ID + " = " + postLog.getId() + " AND " + POST_ID + " = " + postLog.getPostId() + " AND " + LOG_ID + " = " + postLog.getLogId();
            ourDatabase.update(POST_LOGS_TABLE, cv, where, null);
            Log.d("Cocoalink 2.0", "Post Log Id: " + postLog.getId() + " Post Id: " + postLog.getPostId() + " Log Id: " + postLog.getLogId() + " updated with Duration: " + duration);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Matches id and post_id only, so it can change log_id. After the change, a PostLog read
     * earlier no longer matches the id, post_id and log_id updaters.
     */
    public boolean updatePostLogLogId(int id, int postId, int logId) {
        try {
            ContentValues cv = new ContentValues();
            cv.put(LOG_ID, logId);
            String where = ID + " = " + id + " AND " + POST_ID + " = " + postId;
            ourDatabase.update(POST_LOGS_TABLE, cv, where, null);
            Log.d("Cocoalink 2.0", "Post Log Id: " + id + " and Post Id: " + postId + " log Id updated with " + logId);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Same three-key match as the other updaters. Setting any status other than 0 hides the row
     * from both getPostLogs readers.
     */
    public boolean updatePostLogStatus(PostLog postLog, int status) {
        try {
            ContentValues cv = new ContentValues();
            cv.put(STATUS, status);
            String where = ID + " = " + postLog.getId() + " AND " + POST_ID + " = " + postLog.getPostId() + " AND " + LOG_ID + " = " + postLog.getLogId();
            ourDatabase.update(POST_LOGS_TABLE, cv, where, null);
            Log.d("Cocoalink 2.0", "Post Log Id: " + postLog.getId() + " and Post Id: " + postLog.getPostId() + " and Log Id: " + postLog.getLogId() + " status updated with " + status);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The caller supplies all values, including status. Rows written with "" duration stay out of
     * getAppLogs until updateAppLogEndTime writes one.
     */
    public boolean insertAppLog(int userId, String startTime, String endTime, String duration, int status) {
        try {
            ContentValues cv = new ContentValues();
            cv.put(USER_ID, userId);
            cv.put(START_TIME, startTime);
            cv.put(END_TIME, endTime);
            cv.put(DURATION, duration);
            cv.put(DURATION, duration);
            cv.put(STATUS, status);
            ourDatabase.insertOrThrow(APP_LOGS_TABLE, null, cv);
            Log.d("Cocoalink 2.0", "App Alive User Id: " + userId);
            Log.d("Cocoalink 2.0", "App Alive Start Time: " + startTime);
            Log.d("Cocoalink 2.0", "App Alive End Time: " + endTime);
            Log.d("Cocoalink 2.0", "App Alive Duration: " + duration);
            Log.d("Cocoalink 2.0", "App Alive Status: " + status);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns pending app logs (status 0) whose duration is not the empty string. On error, the
     * ones read so far are returned.
     */
    public ArrayList<AppLog> getAppLogs() {
        ArrayList<AppLog> appLogs = new ArrayList<>();
        try {
            Cursor cursor = ourDatabase.query(APP_LOGS_TABLE, null, DURATION + " != '' AND " + STATUS + " = 0", null, null, null, null);
            Log.d("Cocoalink 2.0", "App Alive App Logs Count: " + cursor.getCount());
            while (cursor.moveToNext()) {
                AppLog appLog = new AppLog();
                appLog.setId(cursor.getInt(cursor.getColumnIndex(ID)));
                appLog.setUserId(cursor.getInt(cursor.getColumnIndex(USER_ID)));
                appLog.setStartTime(cursor.getString(cursor.getColumnIndex(START_TIME)));
                appLog.setEndTime(cursor.getString(cursor.getColumnIndex(END_TIME)));
                appLog.setDuration(cursor.getString(cursor.getColumnIndex(DURATION)));
                appLog.setStatus(cursor.getInt(cursor.getColumnIndex(STATUS)));
                Log.d("Cocoalink 2.0", "App Log Id: " + appLog.getId() + " | App Log User Id: " + appLog.getUserId() + " | App Log Start Time: " + appLog.getStartTime() + " | App Log End Time: " + appLog.getEndTime() + " | App Log Duration: " + appLog.getDuration() + " | App Log Status: " + appLog.getStatus());
                appLogs.add(appLog);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return appLogs;
    }

    /**
     * Looks up one app log by its local row id. Returns null when the row is missing or the query
     * fails.
     */
    public AppLog getAppLog(int id) {
        try {
            String where = ID + " = " + id;
            Cursor cursor = ourDatabase.query(APP_LOGS_TABLE, null, where, null, null, null, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                AppLog appLog = new AppLog();
                appLog.setId(cursor.getInt(cursor.getColumnIndex(ID)));
                appLog.setUserId(cursor.getInt(cursor.getColumnIndex(USER_ID)));
                appLog.setStartTime(cursor.getString(cursor.getColumnIndex(START_TIME)));
                appLog.setEndTime(cursor.getString(cursor.getColumnIndex(END_TIME)));
                appLog.setDuration(cursor.getString(cursor.getColumnIndex(DURATION)));
                appLog.setStatus(cursor.getInt(cursor.getColumnIndex(STATUS)));
                Log.d("Cocoalink 2.0", "App Log Id: " + appLog.getId() + " | App Log User Id: " + appLog.getUserId() + " | App Log Start Time: " + appLog.getStartTime() + " | App Log End Time: " + appLog.getEndTime() + " | App Log Duration: " + appLog.getDuration() + " | App Log Status: " + appLog.getStatus());
                cursor.close();
                return appLog;
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Matches end_time by exact escaped text, so the string must equal the stored one character
     * for character. The first match is returned.
     */
    public AppLog getAppLog(String endTime) {
        try {
            String where = END_TIME + " = " + DatabaseUtils.sqlEscapeString(endTime);
            Cursor cursor = ourDatabase.query(APP_LOGS_TABLE, null, where, null, null, null, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                AppLog appLog = new AppLog();
                appLog.setId(cursor.getInt(cursor.getColumnIndex(ID)));
                appLog.setUserId(cursor.getInt(cursor.getColumnIndex(USER_ID)));
                appLog.setStartTime(cursor.getString(cursor.getColumnIndex(START_TIME)));
                appLog.setEndTime(cursor.getString(cursor.getColumnIndex(END_TIME)));
                appLog.setDuration(cursor.getString(cursor.getColumnIndex(DURATION)));
                appLog.setStatus(cursor.getInt(cursor.getColumnIndex(STATUS)));
                Log.d("Cocoalink 2.0", "App Log Id: " + appLog.getId() + " | App Log User Id: " + appLog.getUserId() + " | App Log Start Time: " + appLog.getStartTime() + " | App Log End Time: " + appLog.getEndTime() + " | App Log Duration: " + appLog.getDuration() + " | App Log Status: " + appLog.getStatus());
                cursor.close();
                return appLog;
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Derives duration with StaticUtils.getSecondsBetweenDates from the stored start time and the
     * new end time, so both strings must be in the form that helper parses. The row is matched by
     * id alone.
     */
    public boolean updateAppLogEndTime(AppLog appLog, String endTime) {
        try {
            ContentValues cv = new ContentValues();
            String duration = StaticUtils.getSecondsBetweenDates(appLog.getStartTime(), endTime);
            cv.put(END_TIME, endTime);
            cv.put(DURATION, duration);
            String where = ID + " = " + appLog.getId();
            ourDatabase.update(APP_LOGS_TABLE, cv, where, null);
            Log.d("Cocoalink 2.0", "App Alive Id: " + appLog.getId() + " updated with End Time: " + endTime + " Duration: " + duration);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Matches by row id only. Any status other than 0 removes the row from getAppLogs.
     */
    public boolean updateAppLogStatus(int id, int status) {
        try {
            ContentValues cv = new ContentValues();
            cv.put(STATUS, status);
            String where = ID + " = " + id;
            ourDatabase.update(APP_LOGS_TABLE, cv, where, null);
            Log.d("Cocoalink 2.0", "App Alive Id: " + id + " status updated with " + status);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Stores Log.getStackTraceString(e). SQLiteDatabase.insert returns -1 instead of throwing on a
     * constraint failure, such as a null date, and that value is not checked, so true can come
     * back without a row being written.
     */
    public boolean insertErrorLog(Exception e, String date) {
        try {
            ContentValues cv = new ContentValues();
            cv.put(EXCEPTION, Log.getStackTraceString(e));
            cv.put(DATE, date);
            ourDatabase.insert(ERROR_LOGS_TABLE, null, cv);
            return true;
        } catch (Exception e1) {
            e1.printStackTrace();
            return false;
        }
    }

    /**
     * Deletes the error row by its local id and returns true unless the delete throws.
     */
    public boolean deleteErrorLog(int id) {
        String where = ID + " = " + id;
        try {
            ourDatabase.delete(ERROR_LOGS_TABLE, where, null);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns every stored error with its id, so each one can be passed to deleteErrorLog. On
     * error, the errors read so far are returned.
     */
    public List<ErrorLog> getErrorLogs() {
        List<ErrorLog> errorLogs = new ArrayList<>();
        try {
            Cursor cursor = ourDatabase.query(ERROR_LOGS_TABLE, null, null, null, null, null, null);
            while (cursor.moveToNext()) {
                ErrorLog errorLog = new ErrorLog();
                errorLog.setId(cursor.getInt(cursor.getColumnIndex(ID)));
                errorLog.setException(cursor.getString(cursor.getColumnIndex(EXCEPTION)));
                errorLog.setDate(cursor.getString(cursor.getColumnIndex(DATE)));
                errorLogs.add(errorLog);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return errorLogs;
    }

    /**
     * True when at least one tracking row has this category id. Errors return false, which looks
     * the same as not tracked.
     */
    public boolean isCategoryTracked(int categoryID) {
        try {
            String where = CATEGORY_ID + " = " + categoryID;
            Cursor cursor = ourDatabase.query(TRACKING_TABLE, null, where, null, null, null, null);

            if (cursor.getCount() > 0) {
                cursor.close();

                return true;
            }
            cursor.close();
            return false;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Inserts a row with view count 1 without checking isCategoryTracked, so calling it twice for
     * one category leaves two rows. Callers that want one row per category check first and call
     * updateTrackedCategoryCount instead.
     */
    public void trackCategory(int categoryID, String categoryName, int countryID, int regionID, int districtID, int zoneID) {
        try {
            ContentValues cv = new ContentValues();
            cv.put(CATEGORY_ID, categoryID);
            cv.put(CATEGORY_NAME, categoryName);
            cv.put(CATEGORY_VIEW_COUNT, 1);
            cv.put(COUNTRY_ID, countryID);
            cv.put(REGION_ID, regionID);
            cv.put(DISTRICT_ID, districtID);
            cv.put(ZONE_ID, zoneID);

            ourDatabase.insertOrThrow(TRACKING_TABLE, null, cv);
            Log.d("Cocoalink 2.0", "App Alive categoryID: " + categoryID);
            Log.d("Cocoalink 2.0", "App Alive categoryName: " + categoryName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Increments the count in SQL, so reading and writing happen in one statement. The argument is
     * matched against category_id, not the row id, and every row for that category goes up by one:
     * a count of 3 becomes 4.
     */
    public void updateTrackedCategoryCount(int id) {
        try {
            String sql = "UPDATE " + TRACKING_TABLE + " SET " + CATEGORY_VIEW_COUNT + " = " + CATEGORY_VIEW_COUNT + " + " + 1
                    + " WHERE " + CATEGORY_ID + " = " + id;
            ourDatabase.execSQL(sql);
            Log.d("Cocoalink 2.0", "App Alive Id: " + id + " status updated with ");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Empties the tracking table. logout and clear leave it alone, so this is the one method here
     * that removes tracked categories.
     */
    public void clearTrackingData() {
        try {
            ourDatabase.delete(TRACKING_TABLE, null, null);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True when the table has any row, logging every category name along the way. An empty table
     * or an error gives false.
     */
    public boolean isAnyCategoryTracked() {
        try {
            Cursor cursor = ourDatabase.query(TRACKING_TABLE, null, null, null, null, null, null);

            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    Log.d("currently", cursor.getString(cursor.getColumnIndex(CATEGORY_NAME)));
                }

                cursor.close();

                return true;
            } else {
                cursor.close();
                Log.d("currently", "OOps!");
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Returns null, not an empty list, when nothing is tracked or the query fails, so callers must
     * check for null before iterating.
     */
    public ArrayList<Integer> getTrackedCategoriesIDs() {
        try {
            Cursor cursor = ourDatabase.query(TRACKING_TABLE, null, null, null, null, null, null);

            ArrayList<Integer> result = new ArrayList<>();

            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    result.add(cursor.getInt(cursor.getColumnIndex(CATEGORY_ID)));
                    Log.d("TRACKING", cursor.getString(cursor.getColumnIndex(CATEGORY_ID)));
                }

                cursor.close();
                Log.d("Settings", "-----------------------QUERIED TRACKING IDs------------------------>");

                return result;
            } else {
                cursor.close();
                Log.d("currently", "OOps!");
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Builds one Settings per tracking row, copying category, country, region and zone ids, the
     * view count as total reads, and the name; district_id is not copied. An empty table gives an
     * empty list, and an exception gives null.
     */
    public ArrayList<Settings> getSettings() {

        ArrayList<Settings> result = new ArrayList<>();


        try {
            Cursor cursor = ourDatabase.query(TRACKING_TABLE, null, null, null, null, null, null);

            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {

                    Settings allSettings = new Settings();

                    allSettings.setCategoryID(cursor.getInt(cursor.getColumnIndex(CATEGORY_ID)));
                    allSettings.setCountryID(cursor.getInt(cursor.getColumnIndex(COUNTRY_ID)));
                    allSettings.setRegionID(cursor.getInt(cursor.getColumnIndex(REGION_ID)));
                    allSettings.setZoneID(cursor.getInt(cursor.getColumnIndex(ZONE_ID)));
                    allSettings.setTotalReads(cursor.getInt(cursor.getColumnIndex(CATEGORY_VIEW_COUNT)));
                    allSettings.setCategoryName(cursor.getString(cursor.getColumnIndex(CATEGORY_NAME)));

                    result.add(allSettings);

                    Log.d("Settings", cursor.getString(cursor.getColumnIndex(CATEGORY_ID)));
                }

                cursor.close();
                Log.d("Settings", "-----------------------QUERIED SETTINGS------------------------>");

                return result;
            } else {
                cursor.close();
                Log.d("Settings", "OOps!");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return result;
    }

    /**
     * Looks a banner up by its local row id. Returns null when it is missing or the query fails.
     */
    public BannerAd getBannerAd(int id){

        String where = ID + " = " + id;
        BannerAd b = null;

        try {
            Cursor cursor = ourDatabase.query(BANNER_ADS_TABLE, null, where, null, null, null, null);

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                b = new BannerAd();
                b.setId(cursor.getInt(cursor.getColumnIndex(ID)));
                b.setCategoryName(cursor.getString(cursor.getColumnIndex(CATEGORY_NAME)));
                b.setTitle(cursor.getString(cursor.getColumnIndex(TITLE)));
                b.setExpiryDate(cursor.getString(cursor.getColumnIndex(EXPIRY_DATE)));
                b.setSizeFive(cursor.getString(cursor.getColumnIndex(SIZE_FIVE)));
                b.setSizeFour(cursor.getString(cursor.getColumnIndex(SIZE_FOUR)));
                b.setSizeThree(cursor.getString(cursor.getColumnIndex(SIZE_THREE)));
                b.setSizeTwo(cursor.getString(cursor.getColumnIndex(SIZE_TWO)));
                b.setSizeOne(cursor.getString(cursor.getColumnIndex(SIZE_ONE)));

                Log.d("ADS--", cursor.getString(cursor.getColumnIndex(TITLE)));

                cursor.close();
                Log.d("Ads", "-----------------------QUERIED BANNER-ONE-AD------------------------>");

                return b;
            } else {
                cursor.close();
                Log.d("Ads", "OOps!");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return b;
    }

    /**
     * ORDER BY RANDOM() shuffles the rows and the first one is taken, so repeated calls can return
     * different banners. Returns null when the table is empty or the query fails.
     */
    public BannerAd getBannerAd() {

        BannerAd b = null;

        try {
            Cursor cursor = ourDatabase.query(BANNER_ADS_TABLE, null, null, null, null, null, " RANDOM() ");

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                b = new BannerAd();
                b.setId(cursor.getInt(cursor.getColumnIndex(ID)));
                b.setCategoryName(cursor.getString(cursor.getColumnIndex(CATEGORY_NAME)));
                b.setTitle(cursor.getString(cursor.getColumnIndex(TITLE)));
                b.setExpiryDate(cursor.getString(cursor.getColumnIndex(EXPIRY_DATE)));
                b.setSizeFive(cursor.getString(cursor.getColumnIndex(SIZE_FIVE)));
                b.setSizeFour(cursor.getString(cursor.getColumnIndex(SIZE_FOUR)));
                b.setSizeThree(cursor.getString(cursor.getColumnIndex(SIZE_THREE)));
                b.setSizeTwo(cursor.getString(cursor.getColumnIndex(SIZE_TWO)));
                b.setSizeOne(cursor.getString(cursor.getColumnIndex(SIZE_ONE)));


                Log.d("ADS--", cursor.getString(cursor.getColumnIndex(TITLE)));

                cursor.close();
                Log.d("Ads", "-----------------------QUERIED BANNER-ONE-AD------------------------>");

                return b;
            } else {
                cursor.close();
                Log.d("Ads2", "OOps!");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return b;
    }


    /**
     * Returns every saved banner. An empty table gives an empty list, and an exception gives null.
     */
    public ArrayList<BannerAd> getBannerAds() {

        ArrayList<BannerAd> result = new ArrayList<>();


        try {
            Cursor cursor = ourDatabase.query(BANNER_ADS_TABLE, null, null, null, null, null, null);

            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {

                    BannerAd b = new BannerAd();

                    b.setId(cursor.getInt(cursor.getColumnIndex(ID)));
                    b.setCategoryName(cursor.getString(cursor.getColumnIndex(CATEGORY_NAME)));
                    b.setTitle(cursor.getString(cursor.getColumnIndex(TITLE)));
                    b.setExpiryDate(cursor.getString(cursor.getColumnIndex(EXPIRY_DATE)));
                    b.setSizeFive(cursor.getString(cursor.getColumnIndex(SIZE_FIVE)));
                    b.setSizeFour(cursor.getString(cursor.getColumnIndex(SIZE_FOUR)));
                    b.setSizeThree(cursor.getString(cursor.getColumnIndex(SIZE_THREE)));
                    b.setSizeTwo(cursor.getString(cursor.getColumnIndex(SIZE_TWO)));
                    b.setSizeOne(cursor.getString(cursor.getColumnIndex(SIZE_ONE)));


                    result.add(b);

                    Log.d("ADS--", cursor.getString(cursor.getColumnIndex(TITLE)));
                }

                cursor.close();
                Log.d("Ads", "-----------------------QUERIED BANNER-ADS------------------------>");
            } else {
                cursor.close();
                Log.d("Ads1", "OOps!");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return result;
    }

    /**
     * Deletes one banner by its local row id. Errors are printed and ignored.
     */
    public void removeBannerAd(int id){

        String where = ID + " = " + id;

        try {
            ourDatabase.delete(BANNER_ADS_TABLE, where, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Empties banner_ads. logout and clear leave the table alone.
     */
    public void removeBannerAds(){
        try {
            ourDatabase.delete(BANNER_ADS_TABLE, null, null);

        } catch (Exception e) {
            e.printStackTrace();
            }

    }

    /**
     * Expects category_name, title, expiry_date and a parts array whose objects carry dimension
     * and content. A missing key makes getString or getJSONArray throw, and the catch saves the
     * error and inserts nothing. The two availability checks pick one of four branches so that
     * size_two and size_three get "na" when their dimension is absent, keeping those NOT NULL
     * columns filled.
     */
    public void saveBannerAds(JSONObject singleBanner) {

        try {

            ContentValues cv = new ContentValues();
            cv.put(CATEGORY_NAME, singleBanner.getString("category_name"));
            cv.put(TITLE, singleBanner.getString("title"));
            cv.put(EXPIRY_DATE, singleBanner.getString("expiry_date"));

            // For parts [320x50, 460x60, 728x90, 300x250], the second branch runs: the first three
            // fill size_one, size_four and size_five, 300x250 fills size_three, and size_two
            // becomes "na".
            JSONArray  mBannerParts = singleBanner.getJSONArray("parts");

                    // Neither 320x100 nor 300x250 is present, so the switch handles only the three
                    // base sizes and both optional columns get "na" below.
                    if (!isSizeTwoAvailable(mBannerParts) && !isSizeThreeAvailable(mBannerParts)){

                        for (int i = 0; i < mBannerParts.length(); i++) {

                            switch (mBannerParts.getJSONObject(i).getString("dimension")) {
                                case "320x50":
                                    cv.put(SIZE_ONE, mBannerParts.getJSONObject(i).getString("content"));
                                    break;
                                case "460x60":
                                    cv.put(SIZE_FOUR, mBannerParts.getJSONObject(i).getString("content"));
                                    break;
                                case "728x90":
                                    cv.put(SIZE_FIVE, mBannerParts.getJSONObject(i).getString("content"));
                                    break;
                            }
                        }

                        cv.put(SIZE_TWO, "na");
                        cv.put(SIZE_THREE, "na");
                    }else if (!isSizeTwoAvailable(mBannerParts) && isSizeThreeAvailable(mBannerParts)){
                        for (int i = 0; i < mBannerParts.length(); i++) {

                            switch (mBannerParts.getJSONObject(i).getString("dimension")) {
                                case "320x50":
                                    cv.put(SIZE_ONE, mBannerParts.getJSONObject(i).getString("content"));
                                    break;
                                case "460x60":
                                    cv.put(SIZE_FOUR, mBannerParts.getJSONObject(i).getString("content"));
                                    break;
                                case "728x90":
                                    cv.put(SIZE_FIVE, mBannerParts.getJSONObject(i).getString("content"));
                                    break;

                                case "300x250":
                                    cv.put(SIZE_THREE, mBannerParts.getJSONObject(i).getString("content"));
                                    break;
                            }
                        }

                        cv.put(SIZE_TWO, "na");
                    }
                    else if (isSizeTwoAvailable(mBannerParts) && !isSizeThreeAvailable(mBannerParts)){
                        for (int i = 0; i < mBannerParts.length(); i++) {

                            switch (mBannerParts.getJSONObject(i).getString("dimension")) {
                                case "320x50":
                                    cv.put(SIZE_ONE, mBannerParts.getJSONObject(i).getString("content"));
                                    break;
                                case "460x60":
                                    cv.put(SIZE_FOUR, mBannerParts.getJSONObject(i).getString("content"));
                                    break;
                                case "728x90":
                                    cv.put(SIZE_FIVE, mBannerParts.getJSONObject(i).getString("content"));
                                    break;
                                case "320x100":
                                    cv.put(SIZE_TWO, mBannerParts.getJSONObject(i).getString("content"));
                                    break;

                            }
                        }

                        cv.put(SIZE_THREE, "na");
                    }
                    else if (isSizeTwoAvailable(mBannerParts) && isSizeThreeAvailable(mBannerParts)){
                        for (int i = 0; i < mBannerParts.length(); i++) {

                            switch (mBannerParts.getJSONObject(i).getString("dimension")) {
                                case "320x50":
                                    cv.put(SIZE_ONE, mBannerParts.getJSONObject(i).getString("content"));
                                    break;
                                case "460x60":
                                    cv.put(SIZE_FOUR, mBannerParts.getJSONObject(i).getString("content"));
                                    break;
                                case "728x90":
                                    cv.put(SIZE_FIVE, mBannerParts.getJSONObject(i).getString("content"));
                                    break;
                                case "320x100":
                                    cv.put(SIZE_TWO, mBannerParts.getJSONObject(i).getString("content"));
                                        break;
                                case "300x250":
                                    cv.put(SIZE_THREE, mBannerParts.getJSONObject(i).getString("content"));
                                    break;

                            }
                        }
                    }

            // size_one, size_four and size_five have no fallback, so a banner without 320x50,
            // 460x60 or 728x90 leaves a NOT NULL column unset. insertOrThrow then throws, and the
            // catch records the error without inserting. If a dimension appears twice, the later
            // content wins, because cv.put replaces the value.
            Log.d("Parts Json", mBannerParts.toString());
            ourDatabase.insertOrThrow(BANNER_ADS_TABLE, null, cv);

        } catch (Exception e) {
            e.printStackTrace();
            StaticUtils.saveErrorLogs(mContext, e);
        }
    }

    /**
     * Scans the parts for a dimension containing "320x100". The switch cases in saveBannerAds
     * compare whole strings, so a value such as "320x100 " counts as present here but fills no
     * column. A JSON error is saved through StaticUtils and reported as not available.
     */
    private boolean isSizeTwoAvailable(JSONArray mBannerParts) {
        try {
            for (int x = 0; x < mBannerParts.length(); x++) {

                if (mBannerParts.getJSONObject(x).getString("dimension").contains("320x100")) {

                    return true;
                }
            }
        } catch (JSONException e) {
            StaticUtils.saveErrorLogs(mContext, e);

        }

        return false;

    }

    /**
     * Same scan as isSizeTwoAvailable, looking for "300x250". It returns on the first hit, and a
     * JSON error is saved and reported as not available.
     */
    private boolean isSizeThreeAvailable(JSONArray mBannerParts) {
        try {
            for (int x = 0; x < mBannerParts.length(); x++) {

                if (mBannerParts.getJSONObject(x).getString("dimension").contains("300x250")) {

                    return true;
                }

            }

        } catch (JSONException e) {
            StaticUtils.saveErrorLogs(mContext, e);

        }

        return false;

    }

}
