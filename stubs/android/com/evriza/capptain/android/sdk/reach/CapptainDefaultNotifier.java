/* Stand-in for the Capptain SDK's CapptainDefaultNotifier: puts the overlay layout over the
   activity's content (unless the activity's layout already has the overlay view), finds the in-app
   area in it and fills it through prepareInAppArea. */
package com.evriza.capptain.android.sdk.reach;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evriza.capptain.utils.ResourcesUtils;

public class CapptainDefaultNotifier implements CapptainNotifier {

    protected final Context mContext;

    public CapptainDefaultNotifier(Context context) {
        mContext = context;
    }

    /** Layout (by default "capptain_notification_overlay") that holds the overlay view; 0 for none. */
    protected int getOverlayLayoutId(String category) {
        return mContext.getResources().getIdentifier("capptain_notification_overlay", "layout",
                mContext.getPackageName());
    }

    @Override
    public Integer getOverlayViewId(String category) {
        return mContext.getResources().getIdentifier("capptain_notification_overlay", "id",
                mContext.getPackageName());
    }

    @Override
    public Integer getInAppAreaId(String category) {
        return mContext.getResources().getIdentifier("capptain_notification_area", "id",
                mContext.getPackageName());
    }

    /**
     * Default filling: the title and message go to the views named "capptain_notification_title"
     * and "capptain_notification_message" when present, and a tap on the area hides it and runs
     * the content's action.
     */
    protected void prepareInAppArea(final CapptainReachInteractiveContent content,
                                    final View notifAreaView) throws RuntimeException {
        TextView title = (TextView) ResourcesUtils.getView(notifAreaView, "capptain_notification_title");
        if (title != null) {
            title.setText(content.getNotificationTitle());
        }
        TextView message = (TextView) ResourcesUtils.getView(notifAreaView, "capptain_notification_message");
        if (message != null) {
            message.setText(content.getNotificationMessage());
        }
        notifAreaView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifAreaView.setVisibility(View.GONE);
                content.actionNotification(mContext, true);
            }
        });
    }

    @Override
    public boolean showInApp(Activity activity, CapptainReachInteractiveContent content) {
        String category = content.getCategory();
        Integer overlayId = getOverlayViewId(category);
        Integer areaId = getInAppAreaId(category);
        if (overlayId == null || overlayId == 0 || areaId == null || areaId == 0) {
            return false;
        }
        View overlay = activity.findViewById(overlayId);
        if (overlay == null) {
            int layoutId = getOverlayLayoutId(category);
            ViewGroup contentView = (ViewGroup) activity.findViewById(android.R.id.content);
            if (layoutId == 0 || contentView == null) {
                return false;
            }
            View inflated = LayoutInflater.from(activity).inflate(layoutId, contentView, false);
            overlay = inflated.findViewById(overlayId);
            if (overlay == null) {
                return false;
            }
            contentView.addView(inflated);
        }
        View area = overlay.findViewById(areaId);
        if (area == null) {
            return false;
        }
        prepareInAppArea(content, area);
        overlay.setVisibility(View.VISIBLE);
        area.setVisibility(View.VISIBLE);
        content.displayNotification(activity);
        return true;
    }
}
