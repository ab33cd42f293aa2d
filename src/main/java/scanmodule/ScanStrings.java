package scanmodule;

import res.R;

public class ScanStrings {
    public static final int noCameraPermission = R.string.no_camera_permission;
}
