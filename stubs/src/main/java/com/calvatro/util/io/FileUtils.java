package com.calvatro.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.springframework.util.StreamUtils;

/** Stand-in for the maker's com.calvatro.util library: stream helpers over Spring. */
public class FileUtils {

	/** Copies the whole input to the output; neither stream is closed. */
	public static void pipeStream(InputStream in, OutputStream out) throws IOException {
		StreamUtils.copy(in, out);
	}
}
