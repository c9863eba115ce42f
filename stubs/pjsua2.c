/* Stand-in for the native pjsua2 library: empty, so that System.loadLibrary("pjsua2") finds it. */
