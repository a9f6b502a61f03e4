/*
 * Customises how the Capptain reach notifier renders in-app notifications. The constructor
 * resolves a notification icon once from app meta-data. The overlay and area ids always point at
 * the app's own layout whatever the notification key. prepareInAppArea then fills the area view
 * from the content: it shows or hides each element, and wires area clicks to the notification
 * action and the optional close button to exiting it.
 */
package ru.rentenix.capptain;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evriza.capptain.android.sdk.reach.CapptainDefaultNotifier;
import com.evriza.capptain.android.sdk.reach.CapptainReachInteractiveContent;
import com.evriza.capptain.utils.CapptainUtils;
import com.evriza.capptain.utils.ResourcesUtils;

import ru.rentenix.R;

public class CustomNotifier extends CapptainDefaultNotifier {

    /**
     * Drawable id looked up once at construction. It is 0 when the meta-data names no icon.
     */
    private final int mNotificationIcon;

    public CustomNotifier(Context context) {
        super(context);
        // The icon name is read from the app meta-data key "capptain:reach:notification:icon".
        Bundle appMetaData = CapptainUtils.getMetaData(context);
        mNotificationIcon = getIcon(appMetaData, "capptain:reach:notification:icon");
    }

    /**
     * Returns 0 without resolving anything when the key is absent. mContext is inherited from the
     * base notifier.
     */
    private int getIcon(Bundle appMetaData, String metaName) {
        String iconName = appMetaData.getString(metaName);
        return iconName != null ? ResourcesUtils.getDrawableId(mContext, iconName) : 0;
    }

    /**
     * The same overlay layout is used for every notification key.
     */
    @Override
    protected int getOverlayLayoutId(String notificationKey) {
        return R.layout.capptain_custom_notification_overlay;
    }

    @Override
    public Integer getOverlayViewId(String notificationKey) {
        return R.id.capptain_custom_notification_overlay;
    }

    @Override
    public Integer getInAppAreaId(String notificationKey) {
        return R.id.capptain_custom_notification_area;
    }

    /**
     * Each optional element is shown only when the content supplies it and hidden with GONE
     * otherwise. Views are looked up by resource name, so the layout must define the icon, title,
     * message and image views, or the casts and calls fail.
     */
    @Override
    protected void prepareInAppArea(final CapptainReachInteractiveContent content,
                                    final View notifAreaView) throws RuntimeException {

        ImageView icon = (ImageView) ResourcesUtils.getView(notifAreaView,
                "capptain_notification_icon");
        // When the content asks for an icon, the icon resolved at construction is used, not an
        // icon taken from the content.
        if (content.hasNotificationIcon()) {
            icon.setVisibility(View.VISIBLE);
            icon.setImageResource(mNotificationIcon);
        } else {
            icon.setVisibility(View.GONE);
        }
        TextView title = (TextView) ResourcesUtils.getView(notifAreaView,
                "capptain_notification_title");
        if (content.getNotificationTitle() == null)
            title.setVisibility(View.GONE);
        else {
            title.setVisibility(View.VISIBLE);
            title.setText(content.getNotificationTitle());
        }
        TextView message = (TextView) ResourcesUtils.getView(notifAreaView,
                "capptain_notification_message");
        if (content.getNotificationMessage() == null)
            message.setVisibility(View.GONE);
        else {
            message.setVisibility(View.VISIBLE);
            message.setText(content.getNotificationMessage());
        }
        ImageView image = (ImageView) ResourcesUtils.getView(notifAreaView,
                "capptain_notification_image");
        Bitmap bitmap = content.getNotificationImage();
        if (bitmap == null) {
            image.setVisibility(View.GONE);
        } else {
            image.setVisibility(View.VISIBLE);
            image.setImageBitmap(bitmap);
        }
        // Tapping anywhere in the area hides it before handing the tap to the content's action
        // with the inherited context.
        notifAreaView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifAreaView.setVisibility(View.GONE);
                content.actionNotification(mContext, true);
            }
        });

        View btnClose = ResourcesUtils.getView(notifAreaView,
                "capptain_notification_close");
        // The close button is optional in the layout, so a missing view is skipped rather than
        // dereferenced.
        if (btnClose != null) {
            if (content.isNotificationCloseable()) {
                btnClose.setVisibility(View.VISIBLE);
                btnClose.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        notifAreaView.setVisibility(View.GONE);
                        content.exitNotification(mContext);
                    }
                });
            } else
                btnClose.setVisibility(View.GONE);
        }
        // The close-area placeholder uses INVISIBLE when closeable, so it still takes up space,
        // and GONE otherwise, so the layout collapses.
        View placeholder = ResourcesUtils.getView(notifAreaView,
                "capptain_notification_close_area");
        if (placeholder != null) {
            if (content.isNotificationCloseable())
                placeholder.setVisibility(View.INVISIBLE);
            else
                placeholder.setVisibility(View.GONE);
        }
    }
}
