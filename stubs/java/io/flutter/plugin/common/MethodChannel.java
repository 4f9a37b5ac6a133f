// Stand-in for the Flutter embedding's MethodChannel, which can't be had here: a named channel over a
// BinaryMessenger, used the same way at either end.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class MethodChannel {

    private final BinaryMessenger mMessenger;
    private final String mName;

    public MethodChannel(BinaryMessenger messenger, String name) {
        mMessenger = messenger;
        mName = name;
    }

    public void invokeMethod(String method, Object arguments) {
        invokeMethod(method, arguments, null);
    }

    // a map of arguments goes as a copy: the other end gets its values as they were when sent, as it
    // gets the encoded message in the embedding
    public void invokeMethod(String method, Object arguments, Result callback) {
        Object sent = arguments instanceof Map ? new HashMap<>((Map<?, ?>) arguments) : arguments;
        mMessenger.send(mName, new MethodCall(method, sent), callback);
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        mMessenger.setMessageHandler(mName, handler);
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void notImplemented();
    }
}
