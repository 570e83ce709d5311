// Stands in for EasyHttp's ApplicationLifecycle (com.hjq.http.lifecycle).
package com.hjq.http.lifecycle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

/** An owner that is never destroyed, for requests that outlive the screens. */
public final class ApplicationLifecycle implements LifecycleOwner {

    private final Lifecycle mLifecycle = new Lifecycle() {
        @Override
        public void addObserver(LifecycleObserver observer) {
        }

        @Override
        public void removeObserver(LifecycleObserver observer) {
        }

        @Override
        public State getCurrentState() {
            return State.RESUMED;
        }
    };

    @Override
    public Lifecycle getLifecycle() {
        return mLifecycle;
    }
}
