// Stand-in for the Facebook SDK's CallbackManager. The local login answers its callback directly,
// so no activity result is ever the SDK's to take.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    /** Answers whether the result was a Facebook dialog's; with the stand-in, never. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        private Factory() {
        }

        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
