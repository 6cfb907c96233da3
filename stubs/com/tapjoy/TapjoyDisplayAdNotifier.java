// Stand-in for Tapjoy's display-ad callback. This is a stand-in with only the members the app uses.
package com.tapjoy;

import android.view.View;

public interface TapjoyDisplayAdNotifier {
    void getDisplayAdResponse(View view);

    void getDisplayAdResponseFailed(String error);
}
