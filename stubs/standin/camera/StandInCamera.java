// Stand-in for the phone's camera (a device): holds the frame the run supplies, which the QR capture
// (lib_zxing stand-in CaptureFragment) takes as the next preview frame.
package standin.camera;

import android.graphics.Bitmap;

public final class StandInCamera {
    private static Bitmap sFrame;

    private StandInCamera() {
    }

    /** The image the camera will see next. */
    public static synchronized void setFrame(Bitmap frame) {
        sFrame = frame;
    }

    /** Takes the pending frame (null when the camera sees nothing yet). */
    public static synchronized Bitmap takeFrame() {
        Bitmap frame = sFrame;
        sFrame = null;
        return frame;
    }
}
