// Stand-in for Instabug (the served versions are not of this API; a bug-report service): only the members VideoAttachmentManager calls.
package com.instabug.library.core.eventbus;

import com.instabug.library.internal.video.ScreenRecordEvent;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

/** Events are posted by the host (no recorder here) and reach the current subscribers. */
public class ScreenRecordingEventBus {
    private static ScreenRecordingEventBus instance;

    private final Subject<ScreenRecordEvent> subject = PublishSubject.<ScreenRecordEvent>create().toSerialized();

    private ScreenRecordingEventBus() {
    }

    public static synchronized ScreenRecordingEventBus getInstance() {
        if (instance == null) {
            instance = new ScreenRecordingEventBus();
        }
        return instance;
    }

    public Disposable subscribe(Consumer<ScreenRecordEvent> consumer) {
        return subject.subscribe(consumer);
    }

    public void post(ScreenRecordEvent event) {
        subject.onNext(event);
    }
}
