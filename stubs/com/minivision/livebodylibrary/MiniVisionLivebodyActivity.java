// Stand-in for the MiniVision live-body SDK's detection screen (the phone's camera with its face
// detector): it answers at once with the face image the run supplies.
package com.minivision.livebodylibrary;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class MiniVisionLivebodyActivity extends Activity {

    /** The face photo the camera "sees" (a JPEG or PNG file the run supplies). */
    public static String imagePath;
    /** The detector's verdict: 1 a live face, 0 a fake face. */
    public static int detectResultCode = 1;
    /** True: the user leaves the check, so it answers RESULT_CANCELED. */
    public static boolean cancelled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (cancelled) {
            setResult(RESULT_CANCELED);
        } else {
            Intent data = new Intent();
            data.putExtra("detectResultCode", detectResultCode);
            data.putExtra("imagePath", imagePath);
            setResult(RESULT_OK, data);
        }
        finish();
    }
}
