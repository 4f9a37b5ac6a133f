// Stand-in for the Flutter embedding's FlutterEngine, which can't be had here: it runs no Dart code, it
// only holds the DartExecutor whose messenger joins the platform side's channels to their Dart side.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {

    private final DartExecutor mDartExecutor = new DartExecutor();

    public FlutterEngine(Context context) {
    }

    public DartExecutor getDartExecutor() {
        return mDartExecutor;
    }
}
