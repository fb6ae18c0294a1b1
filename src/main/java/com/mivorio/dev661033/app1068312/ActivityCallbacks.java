package com.mivorio.dev661033.app1068312;

import android.content.Intent;
import android.os.Bundle;

/**
 * The activity callbacks that the player screens open to other objects: each screen declares
 * them public and implements both interfaces.
 */
public class ActivityCallbacks {

    /** Receives the results of activities that the screen started for a result. */
    public interface ResultListener {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    /** Follows the screen's lifecycle. */
    public interface StateListener {
        void onCreate(Bundle savedInstanceState);

        void onStart();

        void onResume();

        void onPause();

        void onStop();

        void onDestroy();

        void onSaveInstanceState(Bundle outState);
    }
}
