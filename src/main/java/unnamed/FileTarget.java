package unnamed;

import multime.MultiME;

/**
 * What the file menus work on in one pane: Config.linkTarget for the local listing (and the
 * link of a page), Config.frameTarget for the remote listing. The menus put the focused name
 * into address and enable their items by the other members.
 */
public final class FileTarget {
    /** The focused name or link address; "" when none. */
    public String address = "";
    /** Local entries can be opened, copied, moved and deleted. */
    public boolean openable = true;
    /** Remote entries can be read (downloaded). */
    public boolean readable = true;
    /** Remote pane: the listed remote folder, where a new folder goes; null before a listing. */
    public String link;
    private final boolean remote;

    public FileTarget(boolean remote) {
        this.remote = remote;
    }

    /** Kind of address: 1 folder, 2 page, 3 text, 4 image, 5 sound, 0 anything else. */
    public int kind() {
        String name = address == null ? "" : address.toLowerCase();
        if (FileUtil.isDirectory(name)) {
            return 1;
        } else if (FileUtil.isPageType(name)) {
            return 2;
        } else if (FileUtil.isTextType(name)) {
            return 3;
        } else if (FileUtil.isImageType(name)) {
            return 4;
        } else if (FileUtil.isAudioType(name)) {
            return 5;
        }
        return 0;
    }

    /** The remote pane has a connected server. */
    public boolean isAvailable() {
        return remote && Config.session != null && Config.session.isConnected();
    }

    static {
        MultiME.classLoaded("ft");
    }
}
