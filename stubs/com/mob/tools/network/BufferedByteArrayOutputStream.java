// Stand-in for MobTools' com.mob.tools.network.BufferedByteArrayOutputStream.
package com.mob.tools.network;

import java.io.ByteArrayOutputStream;

public class BufferedByteArrayOutputStream extends ByteArrayOutputStream {
}
