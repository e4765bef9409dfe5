package experiverse.utils.manifest;

/**
 * Stand-in for the maker's outside result holder of a manifested file (not part of this project):
 * the path of the file on the remote machine and whether the manifest step wrote it.
 */
public class MFResult {

    private final String path;
    private final Boolean isTouched;

    public MFResult(String path, Boolean isTouched) {
        this.path = path;
        this.isTouched = isTouched;
    }

    public String getPath() {
        return path;
    }

    public Boolean isTouched() {
        return isTouched;
    }
}
