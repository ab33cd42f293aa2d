package notifymodule;

import res.R;

public class NotifyStrings {
    public static final int channelName = R.string.notify_channel_name;
    public static final int badgeCount = R.string.badge_count;
}
