// Stand-in for the PhotoView library's PhotoViewAttacher (uk.co.senab.photoview): only the tap
// callback interface that the app uses with PhotoView. No setting.
package uk.co.senab.photoview;

import android.view.View;

public class PhotoViewAttacher {

    public interface OnViewTapListener {
        /**
         * x and y are the tap's position in the view.
         */
        void onViewTap(View view, float x, float y);
    }
}
