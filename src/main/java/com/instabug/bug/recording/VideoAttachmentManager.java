/*
 * Links a screen recording to a bug report by listening on two event buses. subscribeToRecording
 * initializes the recording helper, then listens for recording events: status 0 adds the video to
 * the bug held by BugReportController, marks it waiting and opens the bug report screen. Status 1
 * stores the encoded path on the bug's saved video attachment, and status 2 deletes that
 * attachment; both then mark the saved bug ready, submit bugs and end the recording subscription.
 * A second listener ends the recording subscription on any video processing action.
 */
package com.instabug.bug.recording;

import android.app.Activity;
import android.content.ContentValues;
import android.support.annotation.VisibleForTesting;

import com.instabug.bug.BugReportController;
import com.instabug.bug.BugReportIntentFactory;
import com.instabug.bug.database.BugStateUpdater;
import com.instabug.bug.model.Bug;
import com.instabug.library.core.eventbus.ScreenRecordingEventBus;
import com.instabug.library.core.eventbus.VideoProcessingServiceEventBus;
import com.instabug.library.internal.storage.cache.AttachmentsDbHelper;
import com.instabug.library.internal.video.InternalScreenRecordHelper;
import com.instabug.library.internal.video.ScreenRecordEvent;
import com.instabug.library.internal.video.VideoProcessingService;
import com.instabug.library.model.Attachment;
import com.instabug.library.tracking.InstabugInternalTrackingDelegate;
import com.instabug.library.util.InstabugSDKLogger;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;

public class VideoAttachmentManager {
    /**
     * Created on the first getInstance call and then reused, so every caller shares the two
     * subscriptions below.
     */
    private static VideoAttachmentManager mInstance;
    /**
     * The consumer built in subscribeToRecording captures bugId when it is created, so while this
     * subscription is still live, later calls with another bug id keep using the first one.
     */
    private Disposable recordingSubscription;
    private Disposable processingSubscription;

    public static VideoAttachmentManager getInstance() {
        if (mInstance == null)
            mInstance = new VideoAttachmentManager();

        return mInstance;
    }


    /**
     * Subscribes to the screen recording events of the given bug.
     *
     * @param bugId Bug id to attach the video on
     */
    public void subscribeToRecording(final String bugId) {
        InternalScreenRecordHelper.getInstance().init();

        // A fresh subscription is made only when none exists or the last one was disposed after
        // status 1 or 2, so repeated calls do not stack listeners.
        if (recordingSubscription == null || recordingSubscription.isDisposed()) {
            recordingSubscription = ScreenRecordingEventBus.getInstance()
                    .subscribe(new Consumer<ScreenRecordEvent>() {
                        @Override
                        public void accept(ScreenRecordEvent screenRecordEvent) throws Exception {
                            onRecordEvent(screenRecordEvent);
                        }


                        // Only statuses 0, 1 and 2 are handled; any other status is ignored and
                        // the subscription stays open.
                        public void onRecordEvent(ScreenRecordEvent screenRecordEvent) {
                            // 1: video encoded
                            if (screenRecordEvent.getStatus() == 1) {

                                InstabugSDKLogger.i(VideoAttachmentManager.this,"ENCODED EVENT RECEIVED");

                                // With a null bugId or no saved attachments, nothing is updated or
                                // submitted, but the subscription is still disposed below.
                                if (bugId != null) {
                                    // update the attachment
                                    ArrayList<Attachment> attachments = AttachmentsDbHelper.retrieve(bugId);
                                    if (attachments.size() > 0) {
                                        Attachment videoAttachment = findVideoAttachment(attachments);
                                        // The encoded path is stored before the bug is marked
                                        // ready, so the submit that follows sends the encoded
                                        // file. Without a video attachment the bug is still sent.
                                        if (videoAttachment != null) {
                                            setEncodedVideoPath(videoAttachment, screenRecordEvent.getVideoUri().getPath(), bugId);
                                        }

                                        ContentValues contentValues = new ContentValues();
                                        contentValues.put("bug_state", Bug.BugState.READY_TO_BE_SENT.name());
                                        BugStateUpdater.updateBug(bugId, contentValues);
                                        BugReportController.submitBugs();
                                    }
                                }

                                // dispose subscription
                                disposeSubscription();
                            } else if (screenRecordEvent.getStatus() == 0) {
                                // waiting video encoding
                                attachRecordedVideo(screenRecordEvent);
                                // Status 0 does not dispose the subscription, because the same
                                // listener must still receive the later status 1 or 2 for this
                                // recording.
                                startBugReportActivity();
                            } else if (screenRecordEvent.getStatus() == 2) {
                                // failed to encode video
                                if (bugId != null) {
                                    // remove the attachment
                                    ArrayList<Attachment> attachments = AttachmentsDbHelper.retrieve(bugId);
                                    if (attachments.size() > 0) {
                                        Attachment videoAttachment = findVideoAttachment(attachments);
                                        // An id of -1 means no row id is known for the attachment,
                                        // so the delete falls back to matching its name within
                                        // this bug.
                                        if (videoAttachment != null && videoAttachment.getId() != -1) {
                                            AttachmentsDbHelper.delete(videoAttachment.getId());
                                        } else if (videoAttachment != null) {
                                            AttachmentsDbHelper.delete(videoAttachment.getName(), bugId);
                                        }

                                        // Even when encoding fails, the bug is marked ready and
                                        // submitted, just without the video.
                                        ContentValues contentValues = new ContentValues();
                                        contentValues.put("bug_state", Bug.BugState.READY_TO_BE_SENT.name());
                                        BugStateUpdater.updateBug(bugId, contentValues);
                                        BugReportController.submitBugs();
                                    }
                                }

                                // dispose subscription
                                disposeSubscription();
                            }
                        }
                    });
        }

        // Any processing-service action ends the recording subscription; this listener is added
        // once and kept, like the recording subscription.
        if (processingSubscription == null || processingSubscription.isDisposed()) {
            processingSubscription = VideoProcessingServiceEventBus.getInstance()
                .subscribe(new Consumer<VideoProcessingService.Action>() {
                    @Override
                    public void accept(VideoProcessingService.Action action) throws Exception {
                        onProcessingAction(action);
                    }


                    public void onProcessingAction(VideoProcessingService.Action action) {
                        // disposeSubscription dereferences recordingSubscription without a null
                        // check, so this guard keeps an action that arrives before any recording
                        // subscription from reaching it.
                        if (recordingSubscription != null) {
                            disposeSubscription();
                        }
                    }
                });
        }
    }

    /**
     * Works on the in-memory bug from BugReportController rather than the database; the saved copy
     * is changed later through bugId when status 1 or 2 arrives.
     */
    @VisibleForTesting
    void attachRecordedVideo(ScreenRecordEvent screenRecordEvent) {
        // Associate video to bug
        BugReportController.getInstance().getBug().addAttachment(screenRecordEvent.getVideoUri(), Attachment.Type.EXTRA_VIDEO);

        // Update bug status to waiting video.
        BugReportController.getInstance().getBug().setBugState(Bug.BugState.WAITING_VIDEO);
    }

    /**
     * Updates both the given object and its stored row, so later reads from either source see the
     * encoded file and the encoded flag.
     */
    public void setEncodedVideoPath(Attachment attachment, String videoPath, String bugId) {
        attachment.setLocalPath(videoPath);
        attachment.setVideoEncoded(true);

        ContentValues contentValues = new ContentValues();
        contentValues.put("local_path", videoPath);
        contentValues.put("video_encoded", true);
        // Rows with a known id are updated by id; otherwise the row is matched by attachment name
        // plus bug id, as in the delete path above.
        if (attachment.getId() != -1) {
            AttachmentsDbHelper.update(attachment.getId(), contentValues);
        } else {
            AttachmentsDbHelper.update(attachment.getName(), bugId, contentValues);
        }
    }

    /**
     * Returns the last EXTRA_VIDEO in the list, or null for an empty list or one with no video.
     * For example, with attachments image, video A, video B, the loop starts at index 2 and
     * returns video B at once.
     */
    @VisibleForTesting
    Attachment findVideoAttachment(List<Attachment> attachments) {

        Attachment videoAttachment = null;

        // Search from the newest attachment backwards
        for (int i = attachments.size() - 1; i >= 0; i--) {
            Attachment attachment = attachments.get(i);

            if (attachment.getType() == Attachment.Type.EXTRA_VIDEO) {
                videoAttachment = attachment;
                break;
            }
        }

        return videoAttachment;
    }

    /**
     * Nothing opens when no current activity is tracked. The intent is built from the application
     * context, but it is launched from the current activity.
     */
    private void startBugReportActivity() {
        Activity instabugCurrentActivity =
                InstabugInternalTrackingDelegate.getInstance().getCurrentActivity();

        if (instabugCurrentActivity != null) {
            instabugCurrentActivity.startActivity(BugReportIntentFactory.createBugReportIntent(instabugCurrentActivity.getApplicationContext()));
        }
    }


    /**
     * Reports the shared recording helper's state; it does not depend on either subscription held
     * here.
     */
    public boolean isRecording() {
        return InternalScreenRecordHelper.getInstance().isRecording();
    }

    /**
     * Only the recording subscription is disposed here; the processing subscription stays live, so
     * it is reused by the next subscribeToRecording call.
     */
    private void disposeSubscription() {
        if (!recordingSubscription.isDisposed()) {
            recordingSubscription.dispose();
        }
    }
}
