// Stand-in for the MixPush library's RegisterType, which can't be had here.
package com.mixpush.core;

public enum RegisterType {
    notification
}
