// Stand-in for the Flutter embedding's BinaryMessenger, which can't be had here: one end of the channels
// between the platform side and the Dart side. Calls pass as MethodCall objects instead of encoded bytes.
package io.flutter.plugin.common;

public interface BinaryMessenger {

    // sends a call to the other end's handler of the channel; callback gets the answer (may be null)
    void send(String channel, MethodCall call, MethodChannel.Result callback);

    // handles the calls the other end sends on the channel (null removes it)
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);
}
