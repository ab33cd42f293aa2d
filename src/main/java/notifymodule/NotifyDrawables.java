package notifymodule;

import res.R;

public class NotifyDrawables {
    public static final int icon = R.drawable.icon;
}
