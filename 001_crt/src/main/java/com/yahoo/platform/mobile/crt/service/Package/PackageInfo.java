/*
 * Holds the key names used in a package's package.json and related records, the parsed fields of
 * one package, and static checks that validate them. assertPackageInfo passes only when the folder
 * name equals the declared name and both type and version are non-empty. isApplicationPackage
 * separates "application" packages from the others.
 */
package com.yahoo.platform.mobile.crt.service.Package;

public class PackageInfo {

    /*
    package.json example:
    {
        "type": "application",
        "name": "orange",
        "version": "0.0.1_3ef73bd531a1dfab038fb83caad5e053a59ef4f9"
    }
    */
    static public final String KEY_PACKAGE_TYPE = "type";
    static public final String KEY_PACKAGE_NAME = "name";
    static public final String KEY_PACKAGE_VERSION = "version";
    static public final String KEY_PACKAGE_LOCAL = "local";
    static public final String KEY_PACKAGE_URL = "url";

    static public final String KEY_PACKAGE_KILLED = "killed";
    static public final String KEY_PACKAGE_COMMAND = "command";
    static public final String KEY_PACKAGE_SUBSCRIBED = "subscribed";

    static private final String PACKAGE_TYPE_APP = "application";

    public String mPackageName;
    public String mPackageType = "";
    public String mPackageVersion = "";
    public String mPackageLocal = "";
    public String mPackageUrl = "";

    /**
     * Exact, case-sensitive comparison; pkgFolder must not be null.
     */
    static public boolean assertPackageName(String pkgFolder, String pkgName) {
        return pkgFolder.equals(pkgName);
    }

    static public boolean assertPackageType(String pkgType) {
        return !pkgType.isEmpty();
    }

    static public boolean assertPackageVersion(String pkgVersion) {
        return !pkgVersion.isEmpty();
    }

    /**
     * Checks run in order name, type, version and stop at the first failure. For example, folder
     * "orange", name "orange", type "application" and version "" fail at the version check.
     */
    static public boolean assertPackageInfo(String pkgFolder, String pkgName, String pkgType, String pkgVersion) {
        return assertPackageName(pkgFolder, pkgName) &&
            assertPackageType(pkgType) &&
            assertPackageVersion(pkgVersion);
    }

    static public boolean isApplicationPackage(String pkgType) {
        return pkgType.equals(PACKAGE_TYPE_APP);
    }

}
