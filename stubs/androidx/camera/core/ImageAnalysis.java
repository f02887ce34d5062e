/*
 * Part of the CameraX stand-in (the camera is a device and is not rebuilt here; ProcessCameraProvider
 * tells how it works): the analysis use case. Its analyzer holds at most
 * one frame: frames that come while one is open are dropped, as with STRATEGY_KEEP_ONLY_LATEST.
 * The frames keep the picture's size and orientation.
 */
package androidx.camera.core;

import android.util.Size;

import java.util.concurrent.Executor;

public final class ImageAnalysis extends UseCase {
    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;
    private Executor executor;
    private Analyzer analyzer;
    private boolean frameOpen;

    private ImageAnalysis() {
    }

    public void setTargetRotation(int rotation) {
    }

    public synchronized void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    synchronized void deliver(android.media.Image frame) {
        if (analyzer == null || frameOpen) {
            return;
        }
        frameOpen = true;
        Analyzer receiver = analyzer;
        executor.execute(() -> receiver.analyze(new ImageProxy(frame, () -> {
            synchronized (this) {
                frameOpen = false;
            }
        })));
    }

    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    public static final class Builder {
        public Builder setTargetResolution(Size size) {
            return this;
        }

        public Builder setBackpressureStrategy(int strategy) {
            return this;
        }

        public ImageAnalysis build() {
            return new ImageAnalysis();
        }
    }
}
