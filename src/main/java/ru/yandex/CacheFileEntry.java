package ru.yandex;

/**
 * Directory and file name of a cache file.
 */
final class CacheFileEntry {

    /**
     * Directory of the file without a trailing separator; eraseAll joins it to name with one.
     */
    public String path;
    public String name;


    CacheFileEntry(String tpath, String tname) {
        path = tpath;
        name = tname;
    }

}
