/*
 * Holds fixed file names and identifiers as final instance fields, so code needs a Settings object
 * to read them, as Bass creates one.
 */
package ixledex.script;

public class Settings {
    public final String sourceCodeScript = "sourcecodelicense";
    public final String beWhichJar = "WHICH JAR DOES I NEED FOR ANDROID.txt";

    public final String ebId = "elektrobit";
    public final String ebLicense = "ElektrobitLicenseAgreement.txt";

    public final String gdukId = "gduk";
    public final String gdukLicense = "GdukLicenseAgreement.txt";
}
