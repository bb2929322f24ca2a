/* Stand-in for the password control's native library: the Java stand-in cn.passguard.PassGuardEdit does the work; this only lets System.loadLibrary("PassGuard") succeed. */
