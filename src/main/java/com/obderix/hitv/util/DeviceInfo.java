/*
 * Collects device identity strings: a MAC address, build version, OS and chipset type, a product
 * id and an HM3 value. Most getters first check by reflection whether android.os.Build declares a
 * matching method and call it if so. Otherwise they fall back to system properties, the kernel
 * command line in /proc/cmdline, or network interface data. Most lookups swallow their exceptions,
 * so callers get null, an empty string or a single space depending on the path. No state is kept
 * between calls.
 */
package com.obderix.hitv.util;

import android.os.SystemProperties;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceInfo {

    /**
     * check if the named class declares a method with the given name
     */
    private static boolean checkMethodInClass(String className, String methodName) {
        try {
            Class mClass = Class.forName(className);
            // getDeclaredMethods ignores inherited methods. An unknown class or any lookup error
            // yields false.
            Method[] mMethods = mClass.getDeclaredMethods();
            for (Method method : mMethods) {
                if (method.getName().equals(methodName)) {
                    return true;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Creates a Build instance through its public no-argument constructor, then invokes the named
     * no-argument method on it. Returns null if the constructor or method is missing, the call
     * throws, or the result is not a String.
     */
    public static String getBuildMethod(String method_name) {
        String Getmethod = null;
        try {
            Class<?> mClass = Class.forName("android.os.Build");
            Constructor<?> mConstructor = mClass.getConstructor();
            Object mObject = mConstructor.newInstance();
            Method mMethod = mClass.getMethod(method_name);
            Getmethod = (String) mMethod.invoke(mObject);
        } catch (Exception e) {
        }
        return Getmethod;
    }

    /**
     * Returns only the first line of the file, or null for an empty file. The reader is closed
     * even when reading throws.
     */
    private static String readFile(String filename) throws Exception {
        BufferedReader mBufferedReader = new BufferedReader(new FileReader(
                filename), 1024);
        try {
            return mBufferedReader.readLine();
        } finally {
            mBufferedReader.close();
        }
    }

    /**
     * Splits the kernel command line on spaces, then splits each token on runs of '='. Each token
     * whose key is exactly HM3 appends its value, so repeated keys are concatenated. Example:
     * "quiet HM3=ABC x=1" yields "ABC". No HM3 key yields an empty string, and a read or parse
     * failure yields a single space.
     */
    private static String getHM3FromCMD() {
        String str = " ";
        try {
            String cmdLine = readFile("/proc/cmdline");
            Pattern mP1 = Pattern.compile("[ ]+");
            String[] mResult = mP1.split(cmdLine);
            StringBuilder mStringBuilder = new StringBuilder();
            for (int i = 0; i < (mResult.length); i++) {
                Pattern mP2 = Pattern.compile("[=]+");
                String[] mResult2 = mP2.split(mResult[i]);
                if (mResult2[0].equals("HM3")) {
                    mStringBuilder.append(mResult2[1]);
                }
            }
            str = mStringBuilder.toString();
        } catch (Exception ex) {
        }
        return str;
    }

    public static String getHM3() {
        String str;
        if (true == checkMethodInClass("android.os.Build", "getHM3")) {
            str = getBuildMethod("getHM3");
        } else {
            str = getHM3FromCMD();
        }
        return str;
    }

    /**
     * Walks the network interfaces in enumeration order and returns the hardware address of the
     * first one whose lowercased name matches the regex. The address is formatted as uppercase,
     * colon-separated hex pairs. Returns an empty string when nothing matches or when an error
     * occurs.
     */
    private static String getMacLevel9(String nicname_patt_rgx) {
        String str = "";
        try {
            Method getHardwareAddress_method = java.net.NetworkInterface.class
                    .getMethod("getHardwareAddress");
            for (Enumeration<java.net.NetworkInterface> en = java.net.NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements();) {
                java.net.NetworkInterface intf = en.nextElement();
                getHardwareAddress_method.invoke(intf);
                byte[] macb = (byte[]) getHardwareAddress_method.invoke(intf);
                if (macb != null) {
                    String name = intf.getName().toLowerCase();
                    StringBuffer sb = new StringBuffer();
                    for (int i = 0; i < macb.length; i++) {
                        if (i != 0) {
                            sb.append(':');
                        }
                        // Masking with 0xFF maps the signed byte to 0..255, and a single digit
                        // gets a leading zero. Example: byte 0x0A becomes "0a", and later "0A".
                        String s = Integer.toHexString(macb[i] & 0xFF);
                        sb.append(s.length() == 1 ? 0 + s : s);
                    }
                    str = sb.toString().toUpperCase();
                    // A non-matching interface resets str, so only an address whose interface name
                    // matches survives the loop.
                    if (name.matches(nicname_patt_rgx)) {
                        break;
                    } else {
                        str = "";
                    }
                }
            }
        } catch (java.net.SocketException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return str;
    }

    /**
     * Runs netcfg and matches each output line against name, UP/DOWN state, address and MAC
     * columns. Returns the uppercased MAC of the first line whose interface name matches, or an
     * empty string when nothing matches or an error occurs. The process is destroyed on every
     * path.
     */
    private static String getMacNetcfg(String nicname_patt_rgx) {
        String mac = "";
        Process p = null;
        try {
            p = Runtime.getRuntime().exec("netcfg");
            BufferedReader is = new BufferedReader(new InputStreamReader(
                p.getInputStream()));
            // The output is read only after the command exits. The loop below stops as soon as
            // ready() reports no buffered data.
            p.waitFor();
            Pattern result_pattern = Pattern
                .compile(
                    "^([a-z0-9]+)\\s+(UP|DOWN)\\s+([0-9./]+)\\s+.+\\s+([0-9a-f:]+)$",
                    Pattern.CASE_INSENSITIVE);
            while (is.ready()) {
                String info = is.readLine();
                Matcher m = result_pattern.matcher(info);
                if (m.matches()) {
                    String name = m.group(1).toLowerCase();
                    String mac_s = m.group(4).toUpperCase();
                    if (name.matches(nicname_patt_rgx)) {
                        mac = mac_s;
                        break;
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (p != null)
                p.destroy();
        }
        return mac;
    }

    /**
     * Tries the interface enumeration first and turns to netcfg only when that returns an empty
     * string. Both look for names made of eth followed by digits.
     */
    private static String getLANMac() {
        String str;
        str = getMacLevel9("eth[0-9]+");
        if (str.equals(""))
            str = getMacNetcfg("eth[0-9]+");
        if (TextUtils.isEmpty(str)) {
            str = str.toUpperCase();
        }
        return str;
    }

    /**
     * Prefers Build's getMac when it is declared, and otherwise uses the wired-interface lookup.
     */
    public static String getMac() {
        String str;
        if (true == checkMethodInClass("android.os.Build", "getMac"))
            str = getBuildMethod("getMac");
        else
            str = getLANMac();
        return str;
    }

    public static String getVersionNumber() {
        String str;
        if (true == checkMethodInClass("android.os.Build", "getVersionNumber"))
            str = getBuildMethod("getVersionNumber");
        else
            str = SystemProperties.get("ro.build.display.id");
        return str;
    }

    /**
     * Follows the same Build-first pattern as the getters above, with a system property as the
     * fallback.
     */
    public static String getOSType() {
        String str;
        if (true == checkMethodInClass("android.os.Build", "getOSType"))
            str = getBuildMethod("getOSType");
        else
            str = SystemProperties.get("ro.product.obderix.os");
        return str;
    }

    public static String getChipsetType() {
        String str;
        if (true == checkMethodInClass("android.os.Build", "getChipsetType"))
            str = getBuildMethod("getChipsetType");
        else
            str = SystemProperties.get("ro.product.obderix.chipset");
        return str;
    }

    /**
     * Does the same single-line read as readFile, but declares only IOException.
     */
    private static String readFromFile(String filename) throws IOException {
        BufferedReader reader = new BufferedReader(new FileReader(filename),
            1024);
        try {
            return reader.readLine();
        } finally {
            reader.close();
        }
    }

    /**
     * Parses the kernel command line the same way as getHM3FromCMD, but for the HM2 key, and a
     * token with no value is skipped instead of failing. An unreadable file yields a single space;
     * other runtime exceptions are not caught here.
     */
    public static String getProductVer() {
        try {
            String cmdLine = readFromFile("/proc/cmdline");
            Pattern p1 = Pattern.compile("[ ]+");
            String[] result = p1.split(cmdLine);
            StringBuilder prod = new StringBuilder();
            for (int i = 0; i < (result.length); i++) {
                Pattern p2 = Pattern.compile("[=]+");
                String[] result2 = p2.split(result[i]);
                if (result2[0].equals("HM2") && result2.length > 1) {
                    prod.append(result2[1]);
                }
            }
            return prod.toString();
        } catch (IOException e) {
            System.out.println("getProductVer IOException\n");
        } catch (NumberFormatException e) {
            System.out.println("getProductVer NumberFormatException\n");
        }
        return " ";

    }

    /**
     * Prefers Build's getPid when it is declared, and otherwise uses the HM2 value from the kernel
     * command line.
     */
    public static String getPid() {
        String str;
        if (true == checkMethodInClass("android.os.Build", "getPid"))
            str = getBuildMethod("getPid");
        else
            str = getProductVer();
        return str;
    }
}
