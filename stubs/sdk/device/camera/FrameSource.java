// Stand-in for the phone camera (a device): CaptureActivity asks it for the frame the camera sees now;
// a test or the run command sets that frame (e.g. a QR code image) with setFrame, null = nothing in view.
package device.camera;

import android.graphics.Bitmap;

public final class FrameSource {

	private static Bitmap frame;

	private FrameSource() {
	}

	public static synchronized void setFrame(Bitmap bitmap) {
		frame = bitmap;
	}

	public static synchronized Bitmap currentFrame() {
		return frame;
	}
}
