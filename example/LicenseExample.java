import com.telvirel.license.handler.GrsxAnalysisLicenseHandlerUtil;

/**
 * Example: prints this machine's fingerprint for a soft code, then the verdict on the licence folder.
 * Run it with the README's command: java -cp (built classes and runtime dependencies) LicenseExample.java FOLDER SOFT_CODE
 */
public class LicenseExample {
    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: LicenseExample <licence folder, absolute path> <soft code>");
            System.exit(2);
        }
        System.out.println("fingerprint: " + GrsxAnalysisLicenseHandlerUtil.getServerInfo(args[1]));
        System.out.println("verdict: " + GrsxAnalysisLicenseHandlerUtil.analysisLicense(args[0], args[1]));
    }
}
