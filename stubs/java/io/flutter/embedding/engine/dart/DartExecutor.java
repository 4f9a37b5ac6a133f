// Stand-in for the Flutter embedding's DartExecutor, which can't be had here. Its messenger is the
// platform end of the channels; getDartMessenger() is the Dart end, for a caller that plays the Dart side
// (the real one has none: there the Dart code is at that end). Calls pass as MethodCall objects, not
// encoded bytes, and are delivered at once on the calling thread.
package io.flutter.embedding.engine.dart;

import java.util.HashMap;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class DartExecutor implements BinaryMessenger {

    private final Map<String, MethodChannel.MethodCallHandler> mPlatformHandlers = new HashMap<>();
    private final Map<String, MethodChannel.MethodCallHandler> mDartHandlers = new HashMap<>();

    private final BinaryMessenger mDartMessenger = new BinaryMessenger() {
        @Override
        public void send(String channel, MethodCall call, MethodChannel.Result callback) {
            deliver(mPlatformHandlers.get(channel), call, callback);
        }

        @Override
        public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
            putHandler(mDartHandlers, channel, handler);
        }
    };

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    public BinaryMessenger getDartMessenger() {
        return mDartMessenger;
    }

    @Override
    public void send(String channel, MethodCall call, MethodChannel.Result callback) {
        deliver(mDartHandlers.get(channel), call, callback);
    }

    @Override
    public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        putHandler(mPlatformHandlers, channel, handler);
    }

    private static void putHandler(Map<String, MethodChannel.MethodCallHandler> handlers, String channel,
                                   MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    // a call on a channel nobody listens to answers notImplemented, as an unanswered message does
    private static void deliver(MethodChannel.MethodCallHandler handler, MethodCall call, MethodChannel.Result callback) {
        MethodChannel.Result result = callback != null ? callback : new MethodChannel.Result() {
            @Override
            public void success(Object answer) {
            }

            @Override
            public void notImplemented() {
            }
        };
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(call, result);
        }
    }
}
