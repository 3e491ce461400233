package so1.sp.smartportal13.talk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The emoticon preview view. stop() ends any running animation.
 */
public class GifView extends View {

    public GifView(Context context) {
        super(context);
    }

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void stop() {
        clearAnimation();
        invalidate();
    }
}
