// Stand-in for Instabug (the served versions are not of this API; a bug-report service): only the members VideoAttachmentManager calls.
package com.instabug.library.core.eventbus;

import com.instabug.library.internal.video.VideoProcessingService;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

/** Actions are posted by the host (no processing service here) and reach the current subscribers. */
public class VideoProcessingServiceEventBus {
    private static VideoProcessingServiceEventBus instance;

    private final Subject<VideoProcessingService.Action> subject =
            PublishSubject.<VideoProcessingService.Action>create().toSerialized();

    private VideoProcessingServiceEventBus() {
    }

    public static synchronized VideoProcessingServiceEventBus getInstance() {
        if (instance == null) {
            instance = new VideoProcessingServiceEventBus();
        }
        return instance;
    }

    public Disposable subscribe(Consumer<VideoProcessingService.Action> consumer) {
        return subject.subscribe(consumer);
    }

    public void post(VideoProcessingService.Action action) {
        subject.onNext(action);
    }
}
