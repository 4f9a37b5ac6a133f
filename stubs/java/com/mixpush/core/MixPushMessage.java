// Stand-in for the MixPush library's MixPushMessage, which can't be had here: a pushed message (no server
// here sends one, and the app reads none of its members).
package com.mixpush.core;

public class MixPushMessage {
}
