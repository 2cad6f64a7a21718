package com.galnovio.media.tools;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Pattern;

/**
 * Accepts the CPU core entries of /sys/devices/system/cpu/: "cpu" followed by digits.
 */
final class CpuFilter implements FileFilter {

	private static final Pattern CPU = Pattern.compile("cpu[0-9]+");

	@Override
	public boolean accept(File file) {
		return CPU.matcher(file.getName()).matches();
	}
}
