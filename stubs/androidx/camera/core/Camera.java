/*
 * Part of the CameraX stand-in (the camera is a device and is not rebuilt here; ProcessCameraProvider
 * tells how it works): the device's one back camera, with its info and
 * control. While open with an analysis use case, it hands that use case a frame made from the
 * picture file that the system property "camera.picture" names, about thirty times a second, as an
 * android.media.Image with its luminance plane. No file, no frames.
 */
package androidx.camera.core;

import android.graphics.ImageFormat;
import android.media.Image;
import android.util.Log;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

public final class Camera {
    private static final String TAG = "CameraStandIn";
    private static final long FRAME_MILLIS = 33;
    private final CameraInfo cameraInfo = new CameraInfo();
    private final CameraControl cameraControl = new CameraControl();
    private ScheduledExecutorService sensor;

    public CameraInfo getCameraInfo() {
        return cameraInfo;
    }

    public CameraControl getCameraControl() {
        return cameraControl;
    }

    /** Stand-in only, called by ProcessCameraProvider when use cases are bound. */
    public synchronized void open(UseCase... useCases) {
        close();
        ImageAnalysis analysis = null;
        for (UseCase useCase : useCases) {
            if (useCase instanceof ImageAnalysis) {
                analysis = (ImageAnalysis) useCase;
            }
        }
        String path = System.getProperty("camera.picture");
        BufferedImage picture = null;
        try {
            picture = path == null || path.isEmpty() ? null : ImageIO.read(new File(path));
        } catch (Exception e) {
            Log.e(TAG, "cannot read the picture " + path, e);
        }
        if (analysis == null || picture == null) {
            return;
        }
        int width = picture.getWidth();
        int height = picture.getHeight();
        byte[] luminance = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int rgb = picture.getRGB(x, y);
                luminance[y * width + x] = (byte) ((299 * ((rgb >> 16) & 0xff)
                        + 587 * ((rgb >> 8) & 0xff) + 114 * (rgb & 0xff)) / 1000);
            }
        }
        ImageAnalysis receiver = analysis;
        sensor = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "camera stand-in");
            thread.setDaemon(true);
            return thread;
        });
        sensor.scheduleAtFixedRate(() -> receiver.deliver(new Frame(width, height, luminance)),
                0, FRAME_MILLIS, TimeUnit.MILLISECONDS);
    }

    /** Stand-in only: stops the frames and the torch when the use cases are unbound. */
    public synchronized void close() {
        if (sensor != null) {
            sensor.shutdownNow();
            sensor = null;
        }
        cameraControl.enableTorch(false);
    }

    /** A grey frame: one luminance plane, a byte a pixel. */
    private static final class Frame extends Image {
        private final int width;
        private final int height;
        private final long timestamp = System.nanoTime();
        private final Plane[] planes;

        Frame(int width, int height, byte[] luminance) {
            this.width = width;
            this.height = height;
            ByteBuffer buffer = ByteBuffer.wrap(luminance).asReadOnlyBuffer();
            planes = new Plane[] {new Plane() {
                @Override
                public int getRowStride() {
                    return width;
                }

                @Override
                public int getPixelStride() {
                    return 1;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return buffer.duplicate();
                }
            }};
        }

        @Override
        public int getFormat() {
            return ImageFormat.YUV_420_888;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public long getTimestamp() {
            return timestamp;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Plane[] getPlanes() {
            return planes;
        }

        @Override
        public void close() {
        }
    }
}
