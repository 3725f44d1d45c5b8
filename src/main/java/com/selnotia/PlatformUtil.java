/*
 * Answers platform questions from JVM properties and builds an ordered list of folders where
 * TrueType fonts may be found.
 */
package com.selnotia;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Util for platform
 *
 */
public class PlatformUtil {

	/**
	 * Judges Unix only by the path separator being '/', independent of isWindows, which reads
	 * os.name instead.
	 */
	public static boolean isUnix() {
		return File.separatorChar == '/';
	}

	/**
	 * Reads os.name on each call; the prefix test is case sensitive.
	 */
	public static boolean isWindows() {
		return System.getProperty("os.name").startsWith("Windows");
	}

	/**
	 * Returns a raw List of String paths in search order; the non-Windows entries and the two
	 * fixed Windows paths are added without checking that they exist, so callers must skip missing
	 * folders.
	 */
	public static List getFontDirectories() {
		ArrayList fdPaths = new ArrayList();

		// Any system whose os.name does not start with "Windows" gets the fixed Unix and X11 list.
		if (!isWindows()) {
			fdPaths.add("/usr/X/lib/X11/fonts/TrueType");
			fdPaths.add("/usr/share/fonts/default/TrueType");
			fdPaths.add("/usr/openwin/lib/X11/fonts/TrueType");
			fdPaths.add("/usr/openwin/lib/locale/euro_fonts/X11/fonts/TrueType");
			fdPaths.add("/usr/openwin/lib/locale/iso_8859_2/X11/fonts/TrueType");
			fdPaths.add("/usr/openwin/lib/locale/iso_8859_5/X11/fonts/TrueType");
			fdPaths.add("/usr/openwin/lib/locale/iso_8859_7/X11/fonts/TrueType");
			fdPaths.add("/usr/openwin/lib/locale/iso_8859_8/X11/fonts/TrueType");
			fdPaths.add("/usr/openwin/lib/locale/iso_8859_9/X11/fonts/TrueType");
			fdPaths
					.add("/usr/openwin/lib/locale/iso_8859_13/X11/fonts/TrueType");
			fdPaths
					.add("/usr/openwin/lib/locale/iso_8859_15/X11/fonts/TrueType");
			fdPaths.add("/usr/openwin/lib/locale/ar/X11/fonts/TrueType");
			fdPaths
					.add("/usr/openwin/lib/locale/hi_IN.UTF-8/X11/fonts/TrueType");
			fdPaths.add("/usr/openwin/lib/locale/ja/X11/fonts/TT");
			fdPaths.add("/usr/openwin/lib/locale/ko/X11/fonts/TrueType");
			fdPaths.add("/usr/openwin/lib/locale/ko.UTF-8/X11/fonts/TrueType");
			fdPaths.add("/usr/openwin/lib/locale/KOI8-R/X11/fonts/TrueType");
			fdPaths
					.add("/usr/openwin/lib/locale/ru.ansi-1251/X11/fonts/TrueType");
			fdPaths.add("/usr/openwin/lib/locale/th_TH/X11/fonts/TrueType");
			fdPaths.add("/usr/openwin/lib/locale/zh_TW/X11/fonts/TrueType");
			fdPaths.add("/usr/openwin/lib/locale/zh_TW.BIG5/X11/fonts/TT");
			fdPaths.add("/usr/openwin/lib/locale/zh_HK.BIG5HK/X11/fonts/TT");
			fdPaths
					.add("/usr/openwin/lib/locale/zh_CN.GB18030/X11/fonts/TrueType");
			fdPaths.add("/usr/openwin/lib/locale/zh/X11/fonts/TrueType");
			fdPaths.add("/usr/openwin/lib/locale/zh.GBK/X11/fonts/TrueType");

			fdPaths.add("/usr/X11R6/lib/X11/fonts/TrueType");
			fdPaths.add("/usr/X11R6/lib/X11/fonts/truetype");
			fdPaths.add("/usr/X11R6/lib/X11/fonts/tt");
			fdPaths.add("/usr/X11R6/lib/X11/fonts/TTF");
			fdPaths.add("/usr/X11R6/lib/X11/fonts/OTF");

			fdPaths.add("/usr/share/fonts/ja/TrueType");
			fdPaths.add("/usr/share/fonts/truetype");
			fdPaths.add("/usr/share/fonts/ko/TrueType");
			fdPaths.add("/usr/share/fonts/zh_CN/TrueType");
			fdPaths.add("/usr/share/fonts/zh_TW/TrueType");
			fdPaths
					.add("/var/lib/defoma/x-ttcidfont-conf.d/dirs/TrueType");
		} else { // Windows
			// The windir folder's fonts subfolder is added only when both folders exist; for
			// windir "C:\Windows" that gives "C:\Windows\fonts", which may duplicate the generic
			// "C:\windows\Fonts" added after it.
			File winDirectory = null;
			String windir = System.getProperty("windir");
			if ((windir != null) && (windir.length() > 0)) {
				winDirectory = new File(windir);
				if (winDirectory.exists() && winDirectory.isDirectory()) {
					File fontsDirectory = new File(winDirectory, "fonts");
					if (fontsDirectory.exists() && fontsDirectory.isDirectory())
						fdPaths.add(fontsDirectory.getAbsolutePath());
				}
			}

			// try on generic paths
			fdPaths.add("C:\\WINNT\\Fonts");
			fdPaths.add("C:\\windows\\Fonts");
		}
		// On every platform the JRE's own lib/fonts folder is appended last, and only if it
		// exists.
		File rtFontsDirectory = new File(System.getProperty("java.home"),
				"lib/fonts");
		if (rtFontsDirectory.exists())
			fdPaths.add(rtFontsDirectory.getAbsolutePath());

		return fdPaths;
	}
}
