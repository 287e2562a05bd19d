package com.evsanix.app;

/**
 * Reads an M3U playlist into entries.
 */
final class PlaylistParser {
    private PlaylistParser() {}

    /** Receives each entry as it is read. */
    interface EntryConsumer {
        void accept(Entry entry) throws java.io.IOException;
    }

    /** One playlist item. The url is its identity. */
    static final class Entry {
        final String name, group, url, logo;

        Entry(String name, String group, String url, String logo) {
            this.name = name;
            this.group = group;
            this.url = url;
            this.logo = logo == null ? "" : logo;
        }
    }
}
