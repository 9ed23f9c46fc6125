/*
 * Groups two static nested helpers that each build their own data source from a Context. Product
 * reads raw values from a DeviceInfoProvider held by a SystemInfoHolder. It turns placeholder
 * values or unlisted products into null, so callers test for null rather than for sentinel
 * strings. BasicFunctionSdk passes the SDK name and version through from SdkInfo. It also exposes
 * the provider's supportedProducts list directly.
 */
package com.epson.moverio.util;

import android.content.Context;

import java.util.List;

public class Property {

    private final String TAG = Property.class.getSimpleName();

    public Property() {
        super();
    }

    public static class Product {

        private final String TAG = Product.class.getSimpleName();
        public Context context = null;
        public SystemInfoHolder systemInfoHolder = null;
        public static final String PROPERTY_MODEL_TYPE_STANDALONE = "Standalone";
        public static final String PROPERTY_MODEL_TYPE_IF = "Interface";
        public static final String PROPERTY_MODEL_TYPE_UNKNOWN = "Unknown";
        public static final String PROPERTY_PRODUCT_NAME_UNKNOWN = "Unknown";
        public static final String PROPERTY_SYSTEM_VERSION_UNKNOWN = "Unknown";

        public Product(Context mContext) {
            this.context = mContext;
            this.systemInfoHolder = new SystemInfoHolder(this.context);
        }

        /**
         * Returns the name only when it matches one of the five listed cases; any other value,
         * including "Unknown", yields null. A null name from the provider makes the string switch
         * throw NullPointerException.
         */
        public String getHeadsetProductName() {
            String strProductName = this.systemInfoHolder.system.getProductName();
            switch (strProductName) {
                case "BT-35E":
                case "BT-45C":
                case "BT-30C":
                case "BT-40":
                case "Debug device":
                    break;
                default:
                    strProductName = null;
                    break;
            }
            return strProductName;
        }

        @Deprecated
        public String getHeadsetSerialNumber() {
            String strSerialNumber = this.systemInfoHolder.system.getSerialNumber();
            // The serial is compared against the product-name constant; since it holds "Unknown",
            // a serial reported as "Unknown" becomes null.
            if (PROPERTY_PRODUCT_NAME_UNKNOWN.equals(strSerialNumber)) {
                strSerialNumber = null;
            }
            return strSerialNumber;
        }

        @Deprecated
        public String getHeadsetSystemVersion() {
            String strSystemVersion = this.systemInfoHolder.system.getFirmwareVersion();
            // A firmware version equal to the "Unknown" sentinel becomes null; any other string is
            // returned unchanged.
            if (PROPERTY_SYSTEM_VERSION_UNKNOWN.equals(strSystemVersion)) {
                strSystemVersion = null;
            }
            return strSystemVersion;
        }

        @Deprecated
        public boolean isHeadsetSerialNumberAcquisitionSupported() {
            // Starts false so BT-35E, BT-30C and any unlisted name report no support; only BT-45C,
            // BT-40 and "Debug device" set it true.
            boolean isHeadsetSerialNumberAcquisitionSupported = false;
            String strProductName = this.systemInfoHolder.system.getProductName();
            switch (strProductName) {
                case "BT-35E":
                    break;
                case "BT-45C":
                    isHeadsetSerialNumberAcquisitionSupported = true;
                    break;
                case "BT-30C":
                    break;
                case "BT-40":
                    isHeadsetSerialNumberAcquisitionSupported = true;
                    break;
                case "Debug device":
                    isHeadsetSerialNumberAcquisitionSupported = true;
                    break;
                default:
                    break;
            }
            return isHeadsetSerialNumberAcquisitionSupported;
        }

        public String getModelType() {
            String strModelType = this.systemInfoHolder.system.getDeviceModel();
            // Only the "Unknown" sentinel is mapped to null; "Standalone", "Interface" or any
            // other string from the provider is returned as is.
            if (PROPERTY_MODEL_TYPE_UNKNOWN.equals(strModelType)) {
                strModelType = null;
            }
            return strModelType;
        }
    }

    public static class BasicFunctionSdk {

        private final String TAG = BasicFunctionSdk.class.getSimpleName();
        public Context context = null;
        public SdkInfo sdkInfo= null;

        public BasicFunctionSdk(Context mContext) {
            this.context = mContext;
            // Each BasicFunctionSdk builds its own SdkInfo and, through it, a separate
            // DeviceInfoProvider.
            this.sdkInfo = new SdkInfo(this.context);
        }

        public String getSdkName() {
            return this.sdkInfo.getSdkName();
        }

        public String getSdkVersion() {
            return this.sdkInfo.getSdkVersion();
        }

        public List<String> getSupportedProductList() {
            // Returns the provider's list object itself, so changes made by the caller reach the
            // provider's field.
            return this.sdkInfo.system.supportedProducts;
        }
    }

}
