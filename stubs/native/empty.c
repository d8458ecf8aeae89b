/* Stand-in for the maker's native libraries gnustl_shared and jniCEMca: empty shared libraries,
 * so that MCAApplication's System.loadLibrary calls succeed on the Android host. */
