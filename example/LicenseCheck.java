// Example caller: run with java -cp target/classes example/LicenseCheck.java
public class LicenseCheck {
    public static void main(String[] args) {
        LicenseGate.ensureLicenseFolderExists();
        if (!LicenseGate.requireLicenseOrShowMessage()) {
            System.exit(1);
        }
        System.out.println("Licensed: the program may run.");
    }
}
