/*
 * Builds download URLs for a SeeTest Windows installer on a TeamCity server, whose base address
 * comes from the teamcity.address system property or a fixed default. A version equal to the
 * shared, mutable masterVersion uses the bt2 build path; any other version uses a per-version
 * build configuration.
 */
package utils;

public class TCAddress {
    private static final String TEAMCITY_ADDRESS = System.getProperty("teamcity.address", "http://203.0.113.10:8090");
    /**
     * Shared by every caller, so setMasterVersion changes which versions take the bt2 path.
     */
    private static String masterVersion = "11.4";

    public static void main(String[] args) {
        String version = "11.4";
        System.out.println(TCAddress.getMasterVersion());
        String versionURL = TCAddress.getSTAVersionAddress(version);
        System.out.println(versionURL);

        // After this call, the same "11.4" request switches to the per-version path.
        TCAddress.setMasterVersion("11.5");
        System.out.println(TCAddress.getMasterVersion());
        versionURL = TCAddress.getSTAVersionAddress(version);
        System.out.println(versionURL);
    }

    public static String getSTAVersionAddress(String version) {
        // Every period is replaced, so "11.4" gives "11_4" for the file name and "114" for the
        // configuration id; a null version throws here.
        final String versionUnderScore = version.replace(".", "_");
        final String versionNoPeriod = version.replace(".", "");
        String versionURL;

        if (masterVersion.equals(version)) {
            versionURL = TEAMCITY_ADDRESS + "/guestAuth/repository/download/bt2/.lastSuccessful/SeeTest_windows_" + versionUnderScore + "_%7Bbuild.number%7D.exe";
        } else {
            versionURL = TEAMCITY_ADDRESS + "/guestAuth/repository/download/SeeTest_SeeTest" + versionNoPeriod + "/.lastSuccessful/SeeTest_windows_" + versionUnderScore + "_%7Bbuild.number%7D.exe";
        }
        return versionURL;
    }

    public static String getMasterVersion() {
        return masterVersion;
    }

    public static void setMasterVersion(String masterVersion) {
        TCAddress.masterVersion = masterVersion;
    }
}
