package scanmodule;

import res.R;

public class ScanBools {
    public static final int requestStorage = R.bool.request_storage;
}
