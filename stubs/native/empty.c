/*
 * Stand-in for the native libraries that System.loadLibrary asks for and whose functions the Java
 * side never calls (avutil-55, swscale-4, swresample-2, avcodec-57, avformat-57, avfilter-6,
 * gnustl_shared, live555): built once under each name, with nothing in it.
 */
