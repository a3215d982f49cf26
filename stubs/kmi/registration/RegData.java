package kmi.registration;

/** STAND-IN: the registration details a product asks the licence check about. */
public class RegData {
    private final String _product;
    private String _moduleName;
    private final String _hwId;

    public RegData(String product, String moduleName, String version, String company, String years, String hwId,
                   short code) {
        _product = product;
        _moduleName = moduleName;
        _hwId = hwId;
    }

    public void setModuleName(String moduleName) {
        _moduleName = moduleName;
    }

    public String toString() {
        return _product + " " + _moduleName + " on " + _hwId;
    }
}
