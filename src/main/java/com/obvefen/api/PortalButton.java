/*
 * Layout-declared frame holding an image view whose tap presents the portal through the shared SDK
 * instance; the image comes from setResourceId or from getButton directly.
 */
package com.obvefen.api;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * A button, declared in a layout, whose tap presents the portal.
 */
public class PortalButton extends FrameLayout {

    private final ImageView button;

    public PortalButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        button = new ImageView(context);
        addView(button, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // presentActivity's false result is ignored, so a tap while something is shown or no host
        // is resumed does nothing.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ObveFen.getInstance().presentActivity(ObveFen.ActivityType.PORTAL);
            }
        });
    }

    public void setResourceId(int resId) {
        button.setImageResource(resId);
    }

    public ImageView getButton() {
        return button;
    }
}
