// Stand-in for the Flutter embedding's FlutterActivity (io.flutter.embedding.android), which can't be had
// here: a plain Activity that creates its engine when created and hands it to configureFlutterEngine.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {

    private FlutterEngine mFlutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFlutterEngine = new FlutterEngine(this);
        configureFlutterEngine(mFlutterEngine);
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    // protected in the embedding; public here so that a caller playing the Dart side reaches the engine
    public FlutterEngine getFlutterEngine() {
        return mFlutterEngine;
    }
}
