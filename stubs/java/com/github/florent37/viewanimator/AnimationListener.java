// Stand-in for the listeners of the ViewAnimator library (com.github.florent37.viewanimator.AnimationListener); the library isn't served here.
package com.github.florent37.viewanimator;

import android.view.View;

public class AnimationListener {

    /**
     * Called once when the whole animation has ended.
     */
    public interface Stop {
        void onStop();
    }

    /**
     * Called on every frame of a custom(...) animation with the current value.
     */
    public interface Update {
        void update(View view, float value);
    }
}
