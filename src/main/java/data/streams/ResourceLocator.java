package data.streams;

import sheet.core.ObjectCopier;
import sheet.core.WrappedInternalError;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/** An `ARL' locates a resource. A resource locator may refer to: a file; a
    URL; a stream of byte data. Relative ARLs can be resolved against another
    ARL with resolve(), and relativize() expresses one ARL relative to
    another.
**/
public abstract class ResourceLocator {

    // Creation

    public static ResourceLocator getARL(File file) {
	return new FileARL(file);
    }

    public static ResourceLocator getARL(URL url) {
	return new UrlARL(url);
    }

    public static ResourceLocator getARL(InputStream is) {
	return new StreamARL(is);
    }

    public static ResourceLocator getARL(ChunkedByteStream cbs) {
	return new StreamARL(cbs);
    }

    /** Return a file ARL for `path', which uses / path separators and can be
        relative or absolute.
    **/
    public static ResourceLocator getARL(String path) {
	return new FileARL(new File(toPlatformPath(path)));
    }

    // Operations

    /** Return true if the ARL is absolute. **/
    public abstract boolean isAbsolute();

    /** Return true if the ARL is a relative path that can be resolved
	against another ARL.
    **/
    public abstract boolean isRelative();

    /** Return the ARL using O/S dependant path separators. **/
    public abstract String getNativePath();

    /** Return the ARL using / path separators. **/
    public abstract String getRelativePath();

    /** Return an ARL for `other' relative to `this'. If `other' can't be
	expressed relative to `this', it is returned unchanged.
    **/
    public abstract ResourceLocator relativize(ResourceLocator other) throws IOException;

    /** Return an absolute ARL for `this'. **/
    public abstract ResourceLocator getAbsoluteARL() throws IOException;

    /** Return an ARL for `other' resolved against `this'. If `other' isn't
	  relative it is returned unchanged.
    **/
    public abstract ResourceLocator resolve(ResourceLocator other) throws IOException;


    /** Return an unbuffered Java InputStream for the resource. **/
    public abstract InputStream getJavaInputStream() throws IOException;

    /** Return an unbuffered Java InputStream for `other' resolved against
        (this) ARL.
    **/
    public abstract InputStream getJavaInputStream(ResourceLocator other) throws IOException;

    /** Return the File referred to by (this) ARL, or null if there isn't one. **/
    public File getFile() {
	return null;
    }

    /** Return a SeekableInput stream for the resource. **/
    public SeekableInput getInputStream() throws IOException {
	return new InputStreamAdapter(getJavaInputStream());
    }

    /** Return a SeekableInput stream for the ARL appended with `other'. **/
    public SeekableInput getInputStream(ResourceLocator other) throws IOException {
	return new InputStreamAdapter(getJavaInputStream(other));
    }

    /** Return a random access SeekableInput stream for the resource. **/
    public SeekableInput getSeekableInputStream() throws IOException {
	return wrapSeekable(getInputStream());
    }

    /** Return a random access SeekableInputStream for the ARL appended with
        `other'.
    **/
    public SeekableInput getSeekableInputStream(ResourceLocator other) throws IOException {
	return wrapSeekable(getInputStream(other));
    }

    /** Return true if the resource exists. **/
    public boolean isExist() throws IOException {
        return true;
    }


    // Helpers

    protected SeekableInput wrapSeekable(SeekableInput seekableInput) throws IOException {
	// Non-seekable input is copied whole into memory so it can be seeked.
	return (seekableInput.isSeekable()) ? seekableInput : new ChunkedByteStream(seekableInput);
    }

    protected static String toSlashPath(String path) {
	return path.replace(File.separatorChar, '/');
    }

    protected static String toPlatformPath(String path) {
	return path.replace('/', File.separatorChar);
    }


    /** Return `other' resolved against `a' as an unbuffered Java InputStream,
        or return the InputStream for `other' if `a' is null.
    **/
    public static InputStream getJavaInputStream(ResourceLocator a, ResourceLocator other) throws IOException {
	// With a null `a', `other' is opened on its own, unresolved.
	return (a != null) ? a.getJavaInputStream(other) : other.getJavaInputStream();
    }

    public static SeekableInput getSeekableInputStream(ResourceLocator a, ResourceLocator other) throws IOException {
	return (a != null) ? a.getSeekableInputStream(other) : other.getSeekableInputStream();
    }


    // Domains

    static class FileARL extends ResourceLocator {

	final File file;

	// Relativity query

	private boolean relativeChecked;
	private boolean relative;

	/**
	 * The result is cached, since walking up the parents costs a loop per call.
	 */
	private void checkRelativity() {
	    if (!relativeChecked) {
		if (file.isAbsolute()) {
		    relative = false;
		} else {
		    // Relative if the topmost path element has a name
		    File parent, path = file;
		    // Walks up to the topmost element; a root such as "/" has an empty name, so only paths
		    // whose first element has a name count as relative.
		    while ((parent = path.getParentFile()) != null) {
			path = parent;
		    }
		    String name = path.getName();
		    relative = (name != null && name.length() > 0);
		}
		relativeChecked = true;
	    }
	}

	@Override
	public boolean isAbsolute() {
	    return file.isAbsolute();
	}

	@Override
	public boolean isRelative() {
	    checkRelativity();
	    return relative;
	}


	// Conversions

	@Override
	public String getNativePath() {
	    return file.getPath();
	}

	@Override
	public String getRelativePath() {
	    return toSlashPath(file.getPath());
	}

	// relativize()

	private boolean isDirectoryLike(File path) {
	    if (path.isDirectory()) {
		return true;
	    }
	    // A path with an empty name, such as a root, counts as a directory.
	    String filename = path.getName();
	    return filename == null || filename.length() == 0;
	}

	// Build the path of `next' relative to `base'; both are canonical.
	// `isDir' adds a trailing separator to the last element.
	private String buildRelativePath(File base, File next, boolean isDir) {
	    if (next.equals(base)) {
		return "";
	    }
	    File parent = next.getParentFile();
	    // At the top of the path, a root gets a trailing separator so that the names appended
	    // after it join correctly.
	    if (parent == null) {
		String path = next.getPath();
		if (path == null) {
		    path = "";
		} else if (path.length() > 0) {
		    char lastChar = path.charAt(path.length() - 1);
		    if (lastChar != File.separatorChar) {
			path += File.separatorChar;
		    }
		}
		return path;
	    } else {
		return buildRelativePath(base, parent, true) +
		    next.getName() +
		    (isDir ? File.separator : "");
	    }
	}

	@Override
	public ResourceLocator relativize(ResourceLocator a) throws IOException {
	    if (a instanceof FileARL) {
		// Canonical paths need to be analyzed, since "fnord" might really be
		// "Fnord", or a quite different location might be the same dir.
		File base = isDirectoryLike(file) ? file : file.getAbsoluteFile().getParentFile();
		base = base.getCanonicalFile();
		File path = ((FileARL) a).file.getCanonicalFile();
		return new FileARL(new File(buildRelativePath(base, path, path.isDirectory())));
	    } else {
		// No relative path for URL, etc.
		return a;
	    }
	}

	@Override
	public ResourceLocator getAbsoluteARL() throws IOException {
	    File path = file.getCanonicalFile();
	    // getCanonicalFile() returns a new File, so this usually yields a new FileARL.
	    return (path != file) ? new FileARL(path) : this;
	}


	// Operations

	private File directoryOf(File file) {
	    // Relative paths resolve against the folder holding a file, not against the file itself.
	    return file.isDirectory() ? file : file.getParentFile();
	}

	private File resolveFile(ResourceLocator relative) {
	    String relPath = toPlatformPath(relative.getRelativePath());
	    return new File(directoryOf(file), relPath);
	}

	@Override
	public ResourceLocator resolve(ResourceLocator relative) throws IOException {
	    // Non-relative ARLs, including URLs and streams, are returned as they are.
	    return relative.isRelative() ? new FileARL(resolveFile(relative)) : relative;
	}

	@Override
	public InputStream getJavaInputStream() throws IOException {
	    return new FileInputStream(file);
	}

	@Override
	public InputStream getJavaInputStream(ResourceLocator relative) throws IOException {
	    return relative.isRelative() ? new FileInputStream(resolveFile(relative)) : relative.getJavaInputStream();
	}

	@Override
	public File getFile() {
	    return file;
	}

	@Override
	public SeekableInput getSeekableInputStream() throws IOException {
	    // Opens the file directly for random access, with no copy into memory.
	    return RefCountedFile.create(file, "r");
	}

	@Override
	public SeekableInput getSeekableInputStream(ResourceLocator relative) throws IOException {
	    return relative.isRelative() ? RefCountedFile.create(resolveFile(relative), "r") : relative.getSeekableInputStream();
	}

	@Override
	public boolean isExist() throws IOException {
	    return file.exists();
	}

	@Override
	public String toString() {
	    return getClass().getName() + '@' + file.toString();
	}

	FileARL(File file) {
	    this.file = file;
	}
    }


    static class UrlARL extends ResourceLocator {

	private final URL url;

	@Override
	public boolean isAbsolute() {
	    return true;
	}

	@Override
	public boolean isRelative() {
	    return false;
	}


	// Conversions

	@Override
	public String getNativePath() {
	    return url.toString();
	}

	@Override
	public String getRelativePath() {
	    return url.toString();
	}

	// relativize()

	// Return `url' as a path relative to `base', or null if it isn't below `base'
	private String relativeUrlPath(URL base, URL url) {
	    try {
		if (url.equals(base)) {
		    return "";
		} else {
		    URL parent = null;
		    String urlPath = url.toString();
		    char lastChar = urlPath.charAt(urlPath.length() - 1);
		    if (lastChar != '/') {
			parent = new URL(url, "./");
		    }
		    // When "./" gives back the URL itself, "../" is needed so that the recursion still
		    // moves up.
		    if (parent == null || parent.equals(url)) {
			parent = new URL(url, "../");
		    }
		    String parentString = parent.toString();
		    if (!urlPath.startsWith(parentString)) {
			return null;
		    }
		    String path = relativeUrlPath(base, parent);
		    return (path != null) ? path + urlPath.substring(parentString.length()) : null;
		}
	    } catch(MalformedURLException exception) {
		throw new WrappedInternalError(exception);
	    }
	}

	@Override
	public ResourceLocator relativize(ResourceLocator a) throws IOException {
	    if (a instanceof UrlARL) {
		// "./" turns the URL of a document into the folder holding it, so siblings relativize to a
		// bare name.
		URL base = new URL(url, "./");
		URL next = ((UrlARL) a).url;
		String relative = relativeUrlPath(base, next);
		// A result under the base becomes a relative file ARL, which resolve() on a UrlARL turns
		// back into a URL.
		return (relative != null) ? getARL(new File(toPlatformPath(relative))) : a;
	    } else {
		// No relative path for file, etc.
		return a;
	    }
	}

	@Override
	public ResourceLocator getAbsoluteARL() throws IOException {
	    return this;
	}

	// Operations

	@Override
	public ResourceLocator resolve(ResourceLocator relative) throws IOException {
	    return relative.isRelative() ? new UrlARL(new URL(url, relative.getRelativePath())) : relative;
	}

	@Override
	public InputStream getJavaInputStream() throws IOException {
	    return openStream(url);
	}

	private static InputStream openStream(URL url) throws IOException {
	    return isHttpUrl(url) ? openHttpConnection(url) : url.openStream();
	}

	private static boolean isHttpUrl(URL url) {
	    String protocol = url.getProtocol();
	    return protocol.equalsIgnoreCase("http") || protocol.equalsIgnoreCase("https");
	}

	private static InputStream openHttpConnection(URL url) throws IOException {
	    URLConnection connection = url.openConnection();
	    String authUser = url.getUserInfo();
	    // Send the user info of the URL as basic authentication.
	    if (authUser != null && authUser.length() > 0) {
		// The user-info part, e.g. "user:pass", is sent as it is in the Basic header.
		String base64 = ObjectCopier.base64Encode(authUser);
		connection.setRequestProperty("Authorization", "Basic " + base64);
	    }
	    return connection.getInputStream();
	}

	@Override
	public InputStream getJavaInputStream(ResourceLocator relative) throws IOException {
	    return relative.isRelative() ? openStream(new URL(url, relative.getRelativePath())) : relative.getJavaInputStream();
	}

	@Override
	public String toString() {
	    return getClass().getName() + '@' + url.toString();
	}

	UrlARL(URL url) {
	    this.url = url;
	}
    }


    static class StreamARL extends ResourceLocator {

	private final ChunkedByteStream data;

	@Override
	public boolean isAbsolute() {
	    return true;
	}

	@Override
	public boolean isRelative() {
	    return false;
	}


	// Conversions

	@Override
	public String getNativePath() {
	    return null;
	}

	@Override
	public String getRelativePath() {
	    return null;
	}

	/**
	 * A stream has no path, so relativize and resolve both return the stream itself.
	 */
	@Override
	public ResourceLocator relativize(ResourceLocator a) throws IOException {
	    return this;
	}

	@Override
	public ResourceLocator getAbsoluteARL() throws IOException {
	    return this;
	}

	// Operations

	@Override
	public ResourceLocator resolve(ResourceLocator relative) throws IOException {
	    return this;
	}

	@Override
	public InputStream getJavaInputStream() throws IOException {
	    // Each call makes a new copy of all the bytes, so every stream starts at byte 0.
	    return new ByteArrayInputStream(data.toByteArray());
	}

	@Override
	public InputStream getJavaInputStream(ResourceLocator relative) throws IOException {
	    return new ByteArrayInputStream(data.toByteArray());
	}
	
	StreamARL(ChunkedByteStream data_) {
	    data = data_;
	}

	/**
	 * The whole input is read into memory right away; an IOException is rethrown wrapped.
	 */
	StreamARL(InputStream is) {
	    try {
		data = new ChunkedByteStream(is);
	    } catch (IOException ex) {
		throw new WrappedInternalError(ex);
	    }
	}
    }
}
