package model;

/**
 * One playlist item: an audio file shipped in the app's assets.
 */
public class AudioItem {
    private final String fileName;
    private final String assetPath;

    public AudioItem(String fileName, String assetPath) {
        this.fileName = fileName;
        this.assetPath = assetPath;
    }

    // The file name with its extension, for example "tone.ogg".
    public String getFileName() {
        return fileName;
    }

    // The path inside the assets, for example "default/tone.ogg".
    public String getAssetPath() {
        return assetPath;
    }
}
