/* Stand-in for libmain.so, the native game, which is not part of this repository and is not
 * rebuilt here: an empty shared library, so that System.loadLibrary("main") succeeds. */
