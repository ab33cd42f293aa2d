/*
 * Stand-in for the Huawei scan kit, which no registry here serves. The stand-in decodes every
 * format that ZXing reads, so the types asked for are not kept.
 */
package com.huawei.hms.ml.scan;

public class HmsScanAnalyzerOptions {
    public static class Creator {
        public Creator setHmsScanTypes(int types) {
            return this;
        }

        public HmsScanAnalyzerOptions create() {
            return new HmsScanAnalyzerOptions();
        }
    }
}
